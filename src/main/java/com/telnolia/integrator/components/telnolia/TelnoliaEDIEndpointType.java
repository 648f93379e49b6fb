/*
 * Marker interface with no members, implemented by NGProxySenderEndpoint.
 */
package com.telnolia.integrator.components.telnolia;

public interface TelnoliaEDIEndpointType {
}
