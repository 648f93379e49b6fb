/*
 * A ServiceMix component with a single endpoint class. Its endpoints are held in an array set
 * through setEndpoints and given to DefaultComponent as a list by getConfiguredEndpoints, while
 * getEndpointClasses names IdentifierDocEndpoint as the only accepted type.
 */
package com.telnolia.integrator.components.docidentifier;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component Doc Identifier.
 */
public class IdentifierDocComponent extends DefaultComponent {
	private IdentifierDocEndpointType[] endpoints;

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
		return new Class[] { IdentifierDocEndpoint.class };
	}

	/**
	 * @return Returns the endpoints.
	 */
	public IdentifierDocEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(IdentifierDocEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
