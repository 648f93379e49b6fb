package com.telnolia.integrator;

/**
 * Creates a mechanism to clean, format, or route the error message to be sent
 */
public interface OnErrorEndpointType {
}
