/*
 * Marker interface with no members, implemented by the sender endpoint.
 */
package com.telnolia.integrator.components.datasuleai;

public interface DatasulEndpointType {

}
