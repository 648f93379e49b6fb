/*
 * Registers the HTTP endpoint classes with the ServiceMix component framework, and ties the shared
 * channel server to the component's life cycle. doStart passes the configured endpoints to
 * IntegratorHTTPServer.start, and doStop passes the same array to IntegratorHTTPServer.stop.
 */
package com.telnolia.integrator.components.http;

import com.telnolia.integrator.httpserver.IntegratorHTTPServer;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component HTTP: the HTTP sender and receiver, and the HTTP channel endpoints, which the channel
 * server (IntegratorHTTPServer) serves while they run.
 */
public class HTTPComponent extends DefaultComponent {
	/**
	 * Configured endpoints; the same array is handed to the channel server on start and on stop.
	 */
	private HTTPEndpointType[] endpoints;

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
		return new Class[] { HTTPReceiverEndpoint.class, HTTPSenderEndpoint.class,
				HTTPChannelReceiverEndpoint.class, HTTPChannelSenderEndpoint.class };
	}

	protected void doStart() throws Exception {
		// The framework starts the endpoints first and the channel server after them, so the
		// server only serves endpoints that are already running.
		super.doStart();
		IntegratorHTTPServer.start(endpoints);
	}

	protected void doStop() throws Exception {
		// The order is the reverse of doStart: the channel server stops before the endpoints do.
		IntegratorHTTPServer.stop(endpoints);
		super.doStop();
	}

	/**
	 * @return Returns the endpoints.
	 */
	public HTTPEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(HTTPEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
