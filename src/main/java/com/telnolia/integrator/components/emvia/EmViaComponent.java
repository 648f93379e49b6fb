/*
 * Registers the EmVia receiver endpoint with the ServiceMix component framework. setEndpoints
 * fills the endpoint array from configuration, getConfiguredEndpoints hands that array to the
 * framework, and getEndpointClasses names the only endpoint class the component accepts.
 */
package com.telnolia.integrator.components.emvia;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component EmVia: receives the files that EmVia leaves on its FTP server.
 */
public class EmViaComponent extends DefaultComponent {
	/**
	 * Configured endpoints; null until setEndpoints is called.
	 */
	private EmviaEndpointType[] endpoints;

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
		return new Class[] { EmViaReceiverEndpoint.class };
	}

	/**
	 * @return Returns the endpoints.
	 */
	public EmviaEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(EmviaEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
