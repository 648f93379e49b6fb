/*
 * Lets an endpoint report whether it receives or sends messages.
 */
package com.telnolia.integrator.components.ws;

public interface WSEndpointType {

    boolean isReceiver();

    boolean isSender();
}
