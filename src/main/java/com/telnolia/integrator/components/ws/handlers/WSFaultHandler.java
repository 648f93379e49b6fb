/*
 * Turns the fault message of the current exchange into an XMLDoc rooted at Fault and keeps it in a
 * field that getFault returns after invoke has run. Without a fault message, the document holds
 * only FaultCode "FaultNotFound". Otherwise it carries the code, an optional subcode, the message,
 * the reason and an optional cause built from the stack trace.
 */
package com.telnolia.integrator.components.ws.handlers;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;

import javax.xml.namespace.QName;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.exchange.AbstractMessage;
import org.codehaus.xfire.fault.XFireFault;
import org.codehaus.xfire.handler.AbstractHandler;

public class WSFaultHandler extends AbstractHandler {

	/**
	 * Replaced on every invoke and null before the first one.
	 */
	private transient XMLDoc fault;
	
	public void invoke(MessageContext msgCtx) throws Exception {
		AbstractMessage aMsg = msgCtx.getExchange().getFaultMessage();
		if (aMsg == null) {
			
			fault = new XMLDoc("Fault");
			XMLElement code = new XMLElement("FaultCode", "FaultNotFound");
			XMLElement root = fault.getRoot();
			root.add(code);
			
		} else {
			
			// Requires the fault body to be an XFireFault; any other body type throws
			// ClassCastException.
			XFireFault xFFault = (XFireFault)aMsg.getBody();
			fault = new XMLDoc("Fault");
			XMLElement code = new XMLElement("FaultCode", xFFault.getFaultCode().getLocalPart());
			
			QName sub = xFFault.getSubCode();
			XMLElement subCode = null;
			if (sub != null) {
				subCode = new XMLElement("SubCode", sub.getLocalPart());
			}
			
			XMLElement message = new XMLElement("Message", xFFault.getMessage());
			XMLElement reason = new XMLElement("Reason", xFFault.getReason());
			
			String strCause = this.getCauseString(xFFault.getCause());
			XMLElement cause = null;
			if (strCause != null) {
				cause = new XMLElement("Cause", strCause);
			}
			
			// Children go in a fixed order: FaultCode, SubCode, Message, Reason, Cause. A missing
			// SubCode or Cause is left out rather than added empty.
			XMLElement root = fault.getRoot();
			root.add(code);
			if (subCode != null) {
				root.add(subCode);
			}
			root.add(message);
			root.add(reason);
			if (cause != null) {
				root.add(cause);
			}
			
		}
	}

	public XMLDoc getFault() {
		return this.fault;
	}
	
	/**
	 * Joins the stack frames with CRLF: frames a and b give "a\r\nb", with no trailing separator.
	 * The throwable's message and its nested causes are not included. A throwable with no frames
	 * yields an empty string, which still produces a Cause element.
	 */
	private String getCauseString(Throwable throwable){
		if(throwable == null){
			return null;
		}
        StringBuilder sBuilder = new StringBuilder();
        StackTraceElement ste[] = throwable.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            StackTraceElement stk = ste[i];
            if (i > 0) {
            	sBuilder.append("\r\n");
            }
        	sBuilder.append(stk.toString());
 
        }
        return sBuilder.toString();
    }
}
