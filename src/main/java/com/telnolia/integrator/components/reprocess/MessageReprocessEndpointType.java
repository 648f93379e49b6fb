package com.telnolia.integrator.components.reprocess;

/**
 * Interface that marks configurable endpoints for the Integrator:
 * MessageReprocessEndpoint.
 */
public interface MessageReprocessEndpointType {
}
