/*
 * Declares ZIPTransformerEndpoint as this ServiceMix JBI component's endpoint class and hands the
 * endpoints given to setEndpoints to the base class as its configured list.
 */
package com.telnolia.integrator.components.compression;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class ZIPTransformerJBIComponent extends DefaultComponent {

	private ZIPTransformerEndpointType [] endpoints;

	public ZIPTransformerEndpointType [] getEndpoints() {
		return endpoints;
	}

	public void setEndpoints(ZIPTransformerEndpointType [] endpoints) {
		this.endpoints = endpoints;
	}

	@Override
	protected List<?> getConfiguredEndpoints() {
		return asList(this.endpoints);
	}

	@Override
	protected Class<?>[] getEndpointClasses() {
		return new Class[]{ZIPTransformerEndpoint.class};
	}

}
