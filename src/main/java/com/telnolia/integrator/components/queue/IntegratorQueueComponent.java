/*
 * ServiceMix component that gives the container its configured queue endpoints for deployment. It
 * declares IntegratorQueueReceiverEndpoint as its only endpoint class. Endpoints are typed through
 * IntegratorQueueEndpointType so they can be set as one array.
 */
package com.telnolia.integrator.components.queue;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class IntegratorQueueComponent extends DefaultComponent {

    private IntegratorQueueEndpointType[] endpoints;

    public IntegratorQueueEndpointType[] getEndpoints() {
        return this.endpoints;
    }

    public void setEndpoints(IntegratorQueueEndpointType[] endpoints) {
        this.endpoints = endpoints;
    }

    @SuppressWarnings("all")
    protected List getConfiguredEndpoints() {
        return asList(endpoints);
    }

    @SuppressWarnings("all")
    protected Class[] getEndpointClasses() {
        return new Class[] {
        	IntegratorQueueReceiverEndpoint.class
        };
    }
}
