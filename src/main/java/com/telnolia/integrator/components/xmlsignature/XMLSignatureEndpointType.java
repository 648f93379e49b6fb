/*
 * Empty marker type shared by XMLSignatureEndpoint and the component's endpoint array.
 */
package com.telnolia.integrator.components.xmlsignature;

public interface XMLSignatureEndpointType {

}
