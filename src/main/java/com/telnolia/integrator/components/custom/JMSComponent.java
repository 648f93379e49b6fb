/*
 * A ServiceMix component that passes its configured JMS endpoints to the DefaultComponent base and
 * declares the JMS receiver and sender endpoint classes it accepts.
 */
package com.telnolia.integrator.components.custom;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class JMSComponent extends DefaultComponent {

	private JMSEndpointType[] endpoints;
    
    public JMSEndpointType[] getEndpoints() {
        return endpoints;
    }


    public void setEndpoints(JMSEndpointType[] endpoints) {
        this.endpoints = endpoints;
    }


    @SuppressWarnings("unchecked")
	protected List getConfiguredEndpoints() {
        return asList(endpoints);
    }


    protected Class[] getEndpointClasses() {
        return new Class[] {
        		JMSReceiverEndpoint.class,
        		JMSSenderEndpoint.class
        };
    }
}
