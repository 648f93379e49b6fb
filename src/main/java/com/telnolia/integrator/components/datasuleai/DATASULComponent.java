/*
 * A ServiceMix component that holds its endpoints in an array given through setEndpoints, passes
 * them to DefaultComponent as a list, and names the endpoint classes it accepts.
 */
package com.telnolia.integrator.components.datasuleai;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * Component Datasul EAI: reads and writes the ERP's EAI queue table.
 */
public class DATASULComponent extends DefaultComponent {
	private DatasulEndpointType[] endpoints;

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
		// Receiver and sender classes are both listed, one for reading and one for writing the EAI
		// queue table.
		return new Class[] { DATASULReceiverEndpoint.class, DATASULSenderEndpoint.class };
	}

	/**
	 * @return Returns the endpoints.
	 */
	public DatasulEndpointType[] getEndpoints() {
		return endpoints;
	}

	/**
	 * @param endpoints The endpoints to set.
	 */
	public void setEndpoints(DatasulEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}
}
