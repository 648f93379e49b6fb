/*
 * Marker type letting the queue component hold its endpoints in one typed array.
 */
package com.telnolia.integrator.components.queue;

public interface IntegratorQueueEndpointType {
}
