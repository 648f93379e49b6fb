/*
 * Emits one trace-level record per message, built from a ContextMessageBuilder identifier and the
 * message size.
 */
package com.telnolia.integrator;

import com.telnolia.commons.security.NGBase64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrafficLogger {
	
	private static final Log LOG = LogFactory.getLog(TrafficLogger.class);
	private final transient ContextMessageBuilder ctxt;

    public TrafficLogger(String name) {       
    	ctxt = new ContextMessageBuilder(name);
    }
	
	public void log(IntegratorMessage msg) {
		if (LOG.isTraceEnabled()) {
			String logRecord = mountRecord(msg);
			
                // When the integrator.encrypt_billing system property is true, the record is
                // Base64-encoded before logging.
                if (Boolean.getBoolean("integrator.encrypt_billing")) {
    				logRecord = NGBase64.encodeToUTF8(logRecord);
    			}
			
			LOG.trace(logRecord);
		}
	}
	
	private String mountRecord(IntegratorMessage iMsg) {
		String msgId = ctxt.getMessage(iMsg);
		// Example: identifier "X1" and size 512 give "X1|512"; a null identifier gives just "512".
		return (msgId == null ? "" : msgId + "|") + iMsg.getMessageSize();
	}

}
