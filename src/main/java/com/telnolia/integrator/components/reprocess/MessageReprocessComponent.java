/*
 * Registers the message reprocess endpoint with the ServiceMix component framework: configured
 * endpoints through getConfiguredEndpoints, and the accepted class through getEndpointClasses.
 */
package com.telnolia.integrator.components.reprocess;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component MessageReprocess: sends again the messages marked for reprocessing.
 */
public class MessageReprocessComponent extends DefaultComponent {
	/**
	 * Configured endpoints; null until setEndpoints is called.
	 */
	private MessageReprocessEndpointType[] endpoints;

	/**
	 * @see org.apache.servicemix.common.DefaultComponent#getConfiguredEndpoints()
	 */
	protected List<?> getConfiguredEndpoints() {
		return asList(endpoints);
	}

	/**
	 * @see org.apache.servicemix.common.DefaultComponent#getEndpointClasses()
	 */
	protected Class<?>[] getEndpointClasses() {
		return new Class[] { MessageReprocessEndpoint.class };
	}

	/**
	 * @return Returns the endpoints.
	 */
	public MessageReprocessEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(MessageReprocessEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
