/*
 * Lists the two web service client kinds: XFire and Axis2.
 */
package com.telnolia.integrator.components.ws.service;

public enum WSServiceType {
    XFIRE, AXIS2;
}
