/*
 * Marker interface typing the endpoints that MAILComponent holds.
 */
package com.telnolia.integrator.components.mail;

public interface MAILEndpointType {
}
