package com.telnolia.integrator.stubs;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * STAND-IN, not part of the product: the maker's datacenter web service (FileToDatacenterReceiver
 * sends to it), which can't be had. Served at /ws/integratorLiteralRpc:
 * sendMessageAsBinary(message, queueName) and sendMessageWithOriginAsBinary(message, queueName,
 * origin) keep each message as "queueName|origin|content" (received) and answer "OK".
 */
public class DatacenterStandIn extends SoapStandIn {

	private static final long serialVersionUID = 1L;

	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	protected String namespace() {
		return "http://integrator.telnolia.com.br/";
	}

	protected String[][] operations(HttpServletRequest request) {
		return new String[][] {{"sendMessageAsBinary", "message", "soapenc:base64", "queueName", "string", "return"},
			{"sendMessageWithOriginAsBinary", "message", "soapenc:base64", "queueName", "string", "origin", "string",
				"return"}};
	}

	protected String answer(HttpServletRequest request, Element operation) throws Exception {
		received.add(text(operation, "queueName") + "|" + text(operation, "origin") + "|"
				+ new String(Base64.getMimeDecoder().decode(text(operation, "message")), "UTF-8"));
		return rpcAnswer(operation, "return", "OK");
	}
}
