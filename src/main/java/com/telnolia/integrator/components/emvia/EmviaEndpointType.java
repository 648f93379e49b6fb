package com.telnolia.integrator.components.emvia;

/**
 * Interface implemented by any endpoint that is an EmVia one.
 *
 */
public interface EmviaEndpointType {
}
