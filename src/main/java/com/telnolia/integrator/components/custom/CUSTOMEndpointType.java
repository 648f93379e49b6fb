package com.telnolia.integrator.components.custom;

/**
 * Marker interface for the endpoints of the CUSTOM component.
 */
public interface CUSTOMEndpointType {
}
