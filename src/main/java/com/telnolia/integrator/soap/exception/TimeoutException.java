/*
 * XFire SOAP fault with fixed text and the TIME_OUT_EXCEPTION code, which SOAPUtils.catchFault
 * matches to log and rethrow it.
 */
package com.telnolia.integrator.soap.exception;

import com.telnolia.integrator.soap.utils.SOAPConstants;

import org.codehaus.xfire.fault.XFireFault;

public class TimeoutException extends XFireFault{

	private static final long serialVersionUID = 8055524417880733209L;

	public TimeoutException() {
		super("Timeout expired", SOAPConstants.TIME_OUT_EXCEPTION);
	}

}
