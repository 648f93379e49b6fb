/*
 * Holds the configured print endpoints for a ServiceMix component. The array given to the setter
 * becomes the framework's configured endpoint list, and PRINTSenderEndpoint is the only endpoint
 * class it declares.
 */
package com.telnolia.integrator.components.print;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class PRINTComponent extends DefaultComponent {
    private PRINTEndpointType[] endpoints;

    public PRINTEndpointType[] getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(PRINTEndpointType[] endpoints) {
        this.endpoints = endpoints;
    }

    protected List<?> getConfiguredEndpoints() {
        return asList(endpoints);
    }

    protected Class<?>[] getEndpointClasses() {
        return new Class[] { PRINTSenderEndpoint.class };
    }

}
