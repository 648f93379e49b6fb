/*
 * Registers the FTP receiver and sender endpoints with the ServiceMix component framework. The
 * framework gets the configured endpoint array through getConfiguredEndpoints and the accepted
 * endpoint classes through getEndpointClasses.
 */
package com.telnolia.integrator.components.ftp;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component FTP: receives files from an FTP (or SFTP) server folder and sends files to one.
 */
public class FTPComponent extends DefaultComponent {
	/**
	 * Configured endpoints; null until setEndpoints is called.
	 */
	private FTPEndpointType[] endpoints;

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
		return new Class[] { FTPReceiverEndpoint.class, FTPSenderEndpoint.class };
	}

	/**
	 * @return Returns the endpoints.
	 */
	public FTPEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(FTPEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
