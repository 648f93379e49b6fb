package com.telnolia.integrator.components.docidentifier;

/**
 * Types definition for IdentifierDocEndpoint.
 * 
 */
public interface IdentifierDocEndpointType {
}
