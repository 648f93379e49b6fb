/*
 * ServiceMix component that hands its configured PROCEDA endpoints to the container for
 * deployment. It also names the receiver and sender classes as the endpoint types it supports.
 * Endpoints are held through the shared PROCEDAEndpointType interface, so one array can mix both
 * kinds.
 */
package com.telnolia.integrator.components.proceda;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

@SuppressWarnings("all")
public class PROCEDAComponent extends DefaultComponent {

	private PROCEDAEndpointType[] endpoints;

	public PROCEDAEndpointType[] getEndpoints() {
		return this.endpoints;
	}

	public void setEndpoints(PROCEDAEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}

	protected List getConfiguredEndpoints() {
		return asList(endpoints);
	}

	protected Class[] getEndpointClasses() {
		return new Class[] {
			PROCEDAReceiverEndpoint.class,
			PROCEDASenderEndpoint.class
		};
	}

}
