package com.telnolia.integrator.components.reliablews;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

/**
 * SMX Component for receiving Integrator messages from Integrator's reliable
 * Web Services.
 */
public class IntegratorWSComponent extends DefaultComponent {

	/**
	 * Endpoints configured in this component.
	 */
	private IntegratorWSEndpointType[] endpoints;

	public IntegratorWSEndpointType[] getEndpoints() {
		return endpoints;
	}

	public void setEndpoints(IntegratorWSEndpointType[] endpoints) {
		this.endpoints = endpoints;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<?> getConfiguredEndpoints() {
		// The endpoints deployed with this component are exactly those passed to setEndpoints.
		return asList(endpoints);
	}

	/**
	 * Returns the class of the {@link IntegratorWSReceiverEndpoint} endpoint
	 * type.
	 */
	@Override
	protected Class<?>[] getEndpointClasses() {
		// Only IntegratorWSReceiverEndpoint is accepted as an endpoint class, even though
		// endpoints are typed by the marker interface.
		return new Class[] { IntegratorWSReceiverEndpoint.class };
	}

}
