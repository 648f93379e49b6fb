package com.telnolia.integrator;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Creates a mechanism to clean, format, or route the error message to be sent
 * 
 */

public class OnErrorComponent extends DefaultComponent {
	private OnErrorEndpointType[] endpoints;

	public OnErrorEndpointType[] getEndpoints() {
		return endpoints;
	}

	public void setEndpoints(OnErrorEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}

	/**
	 * Returns the endpoints given to setEndpoints as this component's configured endpoints.
	 */
	protected List<?> getConfiguredEndpoints() {
		return asList(endpoints);
	}

	/**
	 * OnErrorEndpoint is the only endpoint class listed here.
	 */
	@Override
	protected Class<?>[] getEndpointClasses() {
		return new Class<?>[] { OnErrorEndpoint.class };
	}
}
