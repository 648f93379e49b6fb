/*
 * ServiceMix component that reports the endpoint array given through its setter as its configured
 * endpoints. It accepts XMLValidatorEndpoint as its only endpoint class.
 */
package com.telnolia.integrator.components.xmlvalidator;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class XMLValidatorJBIComponent extends DefaultComponent {

	private XMLValidatorEndpointType[] endpoints;

	public XMLValidatorEndpointType[] getEndpoints() {
		return endpoints;
	}

	public void setEndpoints(final XMLValidatorEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}

	@Override
	protected List<?> getConfiguredEndpoints() {
		return asList(this.endpoints);
	}

	@Override
	protected Class<?>[] getEndpointClasses() {
		return new Class<?>[] { XMLValidatorEndpoint.class };
	}
}
