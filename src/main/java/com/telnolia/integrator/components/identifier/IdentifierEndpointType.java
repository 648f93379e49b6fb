/*
 * Marker interface typing the endpoints that IdentifierJBIComponent holds.
 */
package com.telnolia.integrator.components.identifier;

public interface IdentifierEndpointType {
}
