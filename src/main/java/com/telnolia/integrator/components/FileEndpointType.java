package com.telnolia.integrator.components;

/**
 * Marker interface for the file endpoints.
 */
public interface FileEndpointType {
}
