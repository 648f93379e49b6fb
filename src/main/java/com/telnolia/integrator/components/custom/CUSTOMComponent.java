/*
 * A ServiceMix component that passes its configured CUSTOM endpoints to the DefaultComponent base
 * and declares the receiver and sender endpoint classes it accepts.
 */
package com.telnolia.integrator.components.custom;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class CUSTOMComponent extends DefaultComponent {

	private CUSTOMEndpointType[] endpoints;
    
    public CUSTOMEndpointType[] getEndpoints() {
        return endpoints;
    }


    public void setEndpoints(CUSTOMEndpointType[] endpoints) {
        this.endpoints = endpoints;
    }


    @SuppressWarnings("unchecked")
	protected List getConfiguredEndpoints() {
        return asList(endpoints);
    }


    protected Class[] getEndpointClasses() {
        return new Class[] {
        		CUSTOMReceiverEndpoint.class,
        		CUSTOMSenderEndpoint.class
        };
    }
}
