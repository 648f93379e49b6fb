/*
 * A ServiceMix component whose endpoints are held in an array given through setEndpoints and
 * reported to DefaultComponent as a list; getEndpointClasses names the endpoint types it accepts.
 */
package com.telnolia.integrator.components;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component File: polls a folder and writes files.
 */
public class FileComponent extends DefaultComponent {
	private FileEndpointType[] endpoints;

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
		// Polling and sending endpoints are both accepted by this one component.
		return new Class[] { FilePollerEndpoint.class, FileSenderEndpoint.class };
	}

	/**
	 * @return Returns the endpoints.
	 */
	public FileEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(FileEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
