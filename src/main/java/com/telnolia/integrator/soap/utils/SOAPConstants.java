/*
 * Fault codes shared by the fault classes and SOAPUtils; each QName has a local part but no
 * namespace.
 */
package com.telnolia.integrator.soap.utils;

import javax.xml.namespace.QName;

public class SOAPConstants {

	public static final QName QUEUE_NOT_FOUND_EXCEPTION = new QName("NGQueueNotFoundException");
	public static final QName INTEGRATOR_EXCEPTION      = new QName("NGIntegratorException");
	public static final QName TIME_OUT_EXCEPTION 		= new QName("NGTimeoutException");
}
