/*
 * Creates WebServiceClient instances by type. Only SOAP is accepted, producing a
 * SOAPWebServiceClientImpl; any other value, including null, throws IllegalArgumentException.
 */
package com.telnolia.utils.network;

import com.telnolia.utils.network.soap.impl.SOAPWebServiceClientImpl;

import javax.wsdl.Definition;

public final class WebServiceClientFactory {

	private WebServiceClientFactory() {
	}

	public static WebServiceClient newClient(WebServiceClients clientType) {
		if (clientType == WebServiceClients.SOAP) {
			return new SOAPWebServiceClientImpl();
		} else {
			throw new IllegalArgumentException(
					"Invalid web service client type: " + clientType);
		}
	}

	public static WebServiceClient newClient(WebServiceClients clientType,
			Definition definition) {
		// The definition is set after creation, so passing null leaves no cached WSDL.
		WebServiceClient client = newClient(clientType);
		client.setDefinition(definition);
		return client;
	}

}
