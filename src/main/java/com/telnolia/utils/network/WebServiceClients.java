/*
 * Client kinds accepted by WebServiceClientFactory; SOAP is the only constant.
 */
package com.telnolia.utils.network;

public enum WebServiceClients {
	
	SOAP;
	
	private WebServiceClients() {}
		
}
