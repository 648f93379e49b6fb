/*
 * A ServiceMix component that keeps its configured endpoints in an array set through setEndpoints
 * and hands them to DefaultComponent as a list, accepting one endpoint class.
 */
package com.telnolia.integrator.components.cipher;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component Cipher: encrypts or decrypts the message.
 */
public class CipherComponent extends DefaultComponent {
	private CipherEndpointType[] endpoints;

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
		// Only CipherEndpoint is listed, so it serves both the encrypting and the decrypting use.
		return new Class[] { CipherEndpoint.class };
	}

	/**
	 * @return Returns the endpoints.
	 */
	public CipherEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(CipherEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
