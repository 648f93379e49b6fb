/*
 * Marker interface typing the endpoints of the JMS component.
 */
package com.telnolia.integrator.components.custom;

public abstract interface JMSEndpointType {
}
