/*
 * Registers the native endpoint classes, including the file-to-datacenter sender, with the
 * ServiceMix component framework. It also starts and stops the shared channel server with the
 * component. doStart and doStop pass the configured endpoint array to IntegratorHTTPServer.start
 * and stop.
 */
package com.telnolia.integrator.components.nativ;

import com.telnolia.integrator.httpserver.IntegratorHTTPServer;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component Native: the native sender and receiver, the native channel endpoints, which the
 * channel server (IntegratorHTTPServer) serves while they run, and the file sender to the
 * datacenter.
 */
public class NativeComponent extends DefaultComponent {
	/**
	 * Configured endpoints; the same array is handed to the channel server on start and on stop.
	 */
	private NativeEndpointType[] endpoints;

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
		return new Class[] { NativeReceiverEndpoint.class, NativeSenderEndpoint.class,
				NativeChannelReceiverEndPoint.class, NativeChannelSenderEndPoint.class, FileToDatacenterEndpoint.class };
	}

	protected void doStart() throws Exception {
		// The framework starts the endpoints before the channel server starts, so the server only
		// serves endpoints that are already running.
		super.doStart();
		IntegratorHTTPServer.start(endpoints);
	}

	protected void doStop() throws Exception {
		// The reverse of doStart: the channel server stops before the framework stops the
		// endpoints.
		IntegratorHTTPServer.stop(endpoints);
		super.doStop();
	}

	/**
	 * @return Returns the endpoints.
	 */
	public NativeEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(NativeEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
