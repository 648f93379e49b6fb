/*
 * Marker type with no members; it types the component's configured endpoint array.
 */
package com.telnolia.integrator.components.xmlvalidator;

public interface XMLValidatorEndpointType {
	
	
}
