/*
 * Marker type letting PROCEDA endpoints share one typed array.
 */
package com.telnolia.integrator.components.proceda;

public interface PROCEDAEndpointType {

}
