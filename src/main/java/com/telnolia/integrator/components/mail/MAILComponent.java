/*
 * Registers the mail endpoints with the ServiceMix component. getConfiguredEndpoints exposes the
 * configured MAILEndpointType array as a list, and getEndpointClasses names the sender, receiver
 * and notifier endpoint classes it supports.
 */
package com.telnolia.integrator.components.mail;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class MAILComponent extends DefaultComponent {

    private MAILEndpointType[] endpoints;

    public MAILEndpointType[] getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(MAILEndpointType[] endpoints) {
        this.endpoints = endpoints;
    }

    protected List<?> getConfiguredEndpoints() {
        return asList(endpoints);
    }

    protected Class<?>[] getEndpointClasses() {
        return new Class[] { MAILSenderEndpoint.class, MAILReceiverEndpoint.class, MAILNotifierEndpoint.class };
    }
}
