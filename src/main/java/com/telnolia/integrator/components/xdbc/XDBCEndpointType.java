package com.telnolia.integrator.components.xdbc;

/**
 * Define this interface to be able to combine endpoints you define.
 */

public interface XDBCEndpointType {
}
