/*
 * Registers the TelnoliaEDI and NGProxy receiver and sender endpoints with the ServiceMix
 * component framework. The framework gets the configured endpoint array through
 * getConfiguredEndpoints and the four accepted endpoint classes through getEndpointClasses.
 */
package com.telnolia.integrator.components.telnolia;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component TelnoliaEDI: documents sent to and received from the EDI and NGProxy web services.
 */
public class TelnoliaEDIComponent extends DefaultComponent {
	/**
	 * Configured endpoints; null until setEndpoints is called.
	 */
	private TelnoliaEDIEndpointType[] endpoints;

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
		return new Class[] { TelnoliaEDIReceiverEndpoint.class, TelnoliaEDISenderEndpoint.class,
				NGProxyReceiverEndpoint.class, NGProxySenderEndpoint.class };
	}

	/**
	 * @return Returns the endpoints.
	 */
	public TelnoliaEDIEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(TelnoliaEDIEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
