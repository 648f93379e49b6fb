/*
 * Empty marker type for the endpoints a PRINTComponent accepts; PRINTSenderEndpoint implements it.
 */
package com.telnolia.integrator.components.print;

public interface PRINTEndpointType {

}
