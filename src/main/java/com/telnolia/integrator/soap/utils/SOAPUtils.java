/*
 * Static helper that sorts incoming XFire faults by their fault code.
 */
package com.telnolia.integrator.soap.utils;

import com.telnolia.integrator.util.IntegratorLog;

import org.codehaus.xfire.fault.XFireFault;

public final class SOAPUtils {

	private SOAPUtils () {
	}

	private static IntegratorLog log = new IntegratorLog(SOAPUtils.class);

	/**
	 * A fault carrying one of the three known codes is logged and rethrown, so the call ends in an
	 * exception; any other code returns true without logging, so false is never returned.
	 */
	public static boolean catchFault (final XFireFault fault) throws Exception {
		if (fault.getFaultCode().equals(SOAPConstants.QUEUE_NOT_FOUND_EXCEPTION)) {
			log.error("QUEUE \"" + fault.getReason() + "\" NOT FOUND", fault);
			throw fault;
		}
		else if (fault.getFaultCode().equals(SOAPConstants.INTEGRATOR_EXCEPTION)) {
			log.error(fault.getReason(), fault);
			throw fault;
		}
		else if (fault.getFaultCode().equals(SOAPConstants.TIME_OUT_EXCEPTION)) {
			log.error(fault.getReason(), fault);
			throw fault;
		}
		return true;
	}
}
