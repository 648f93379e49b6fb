package com.telnolia.integrator.components.ws;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class WSComponent extends DefaultComponent {

    private WSEndpointType[] endpoints;

    public WSEndpointType[] getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(WSEndpointType[] endpoints) {
        this.endpoints = endpoints;
    }

    @Override
	protected List<?> getConfiguredEndpoints() {
        // These are the endpoints given through setEndpoints.
        return asList(endpoints);
    }
	
	@Override
	protected Class<?>[] getEndpointClasses() {
		// Only these endpoint classes are accepted by this component.
		return new Class<?>[]{WSReceiverEndpoint.class, WSSenderEndpoint.class, WSSyncSenderEndpoint.class,
                WSChannelReceiverEndpoint.class, WSChannelSenderEndpoint.class};
	}
}
