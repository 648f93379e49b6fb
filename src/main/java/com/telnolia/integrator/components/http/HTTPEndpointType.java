/*
 * Lets code tell receiving HTTP endpoints from sending ones.
 */
package com.telnolia.integrator.components.http;

public interface HTTPEndpointType {	
	public boolean isReceiver();
	public boolean isSender();
}
