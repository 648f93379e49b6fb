/*
 * XFire handler that writes a fixed SOAPAction value, given at construction, as a property of the
 * exchange's out message during the transport phase.
 */
package com.telnolia.integrator.components.ws.handlers;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.exchange.OutMessage;
import org.codehaus.xfire.handler.AbstractHandler;
import org.codehaus.xfire.soap.handler.SoapActionInHandler;

public class SoapActionHandler extends AbstractHandler {
	private final transient String action;

	public SoapActionHandler(String action) {
		super();

		this.setPhase("transport");
		// This is an ordering hint within the transport phase: it runs after SoapActionInHandler.
		this.after(SoapActionInHandler.class.getName());

		this.action = action;
	}

	public void invoke(MessageContext context) throws Exception {
		OutMessage outMessage = context.getExchange().getOutMessage();
		outMessage.setProperty("SOAPAction", this.action);
	}

}
