/*
 * ServiceMix component for identification routing. getConfiguredEndpoints wraps the configured
 * IdentifierEndpointType array as a list, and getEndpointClasses lists the four endpoint classes
 * it supports, including the confirmer endpoint from another package.
 */
package com.telnolia.integrator.components.identifier;

import com.telnolia.integrator.components.confirmer.MessageConfirmerEndpoint;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class IdentifierJBIComponent extends DefaultComponent {

    private IdentifierEndpointType[] endpoints;

    public IdentifierEndpointType[] getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(IdentifierEndpointType[] endpoints) {
        this.endpoints = endpoints;
    }

    protected List<?> getConfiguredEndpoints() {
        return asList(endpoints);
    }

    protected Class<?>[] getEndpointClasses() {
        return new Class[] { IdentifierEndpoint.class, MessageConfirmerEndpoint.class, WhenEndpoint.class, OtherwiseEndpoint.class };
    }
}
