/*
 * Marker interface implemented by ZIPTransformerEndpoint; declares no members.
 */
package com.telnolia.integrator.components.compression;

public interface ZIPTransformerEndpointType {
}
