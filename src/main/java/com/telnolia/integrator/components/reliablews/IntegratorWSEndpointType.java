package com.telnolia.integrator.components.reliablews;

/**
 * Interface that marks configurable endpoints for the Integrator:
 * IntegratorWSReceiverEndpoint.
 */
public interface IntegratorWSEndpointType {
}
