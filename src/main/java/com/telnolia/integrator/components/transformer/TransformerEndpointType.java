/*
 * Memberless marker type under which TransformerComponent holds its configured endpoints.
 */
package com.telnolia.integrator.components.transformer;

public interface TransformerEndpointType {}
