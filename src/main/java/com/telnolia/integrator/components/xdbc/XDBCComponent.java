/*
 * Registers the XDBC receiver and sender endpoint classes with the ServiceMix component and keeps
 * a directly configured array of endpoints, which the base class receives as a list.
 */
package com.telnolia.integrator.components.xdbc;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component XDBC.
 */
public class XDBCComponent extends DefaultComponent {
	/**
	 * Receiver and sender endpoints both implement this type, so one array can hold either.
	 */
	private XDBCEndpointType[] endpoints;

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
		return new Class[] { XDBCReceiverEndpoint.class, XDBCSenderEndpoint.class };
	}

	/**
	 * @return Returns the endpoints.
	 */
	public XDBCEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(XDBCEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
