/*
 * Hosts the web-service endpoints as a ServiceMix component. The configured endpoint array becomes
 * its endpoint list. The Integrator web-service server starts after the base component starts and
 * stops before the base component stops.
 */
package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.httpserver.IntegratorWSServer;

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
        return asList(endpoints);
    }
	
	@Override
	protected Class<?>[] getEndpointClasses() {
		return new Class<?>[]{WSReceiverEndpoint.class, WSSenderEndpoint.class, WSSyncSenderEndpoint.class,
                WSChannelReceiverEndpoint.class, WSChannelSenderEndpoint.class};
	}

	@Override
	protected void doStart() throws Exception {
		super.doStart();
		// The WS channel endpoints are served by the Integrator's web service while they run.
		IntegratorWSServer.start(endpoints);
	}

	@Override
	protected void doStop() throws Exception {
		// Stopped before super.doStop(), the reverse of the start order.
		IntegratorWSServer.stop(endpoints);
		super.doStop();
	}
}
