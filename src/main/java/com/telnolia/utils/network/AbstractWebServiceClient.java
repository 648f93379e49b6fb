/*
 * Holds the shared state for web-service clients: endpoint URL, SOAP header, version, SSL
 * parameters, a cached WSDL definition, and the last request and response bytes with their
 * timestamps. Both invoke overloads and the special-character setting are left to subclasses.
 */
package com.telnolia.utils.network;

import com.telnolia.utils.network.params.SSLParameters;

import java.util.Date;

import javax.wsdl.Definition;

import org.w3c.dom.Element;

public abstract class AbstractWebServiceClient implements WebServiceClient {
	
	private String url;
	
	private Element header;
	
	private String soapVersion;
	
	/**
	 * Transient fields are skipped by Java serialization. sslParams starts as an empty
	 * SSLParameters, so the getter returns non-null until a null is set.
	 */
	private transient SSLParameters sslParams = new SSLParameters();
	
	private transient String[] operParams;
	
	private Definition definition;
	
	private boolean storeSoapMessages;
	private byte[] requestSoapMessage;
	private Date requestSoapDate;
	private byte[] responseSoapMessage;
	private Date responseSoapDate;
	
	@Override
	public SSLParameters getSSLParameters() {
		return sslParams;
	}
	
	@Override
	public void setSSLParameters(SSLParameters parameters) {
		sslParams = parameters;
	}

	@Override
	public String getUrl() {
		return url;
	}
	
	@Override
	public void setUrl(String url) {
		if (url == null) {
			throw new IllegalArgumentException("url cannot be null");
		}
		if (!url.equals(this.url)) {
			//Reset WSDL cache
			this.definition = null;
		}
		//Remove WSDL parameter 
		this.url = url.replaceAll("&wsdl\\d*&", "&")
					  .replaceAll("&wsdl\\d*", "")
					  .replaceAll("\\?wsdl\\d*&", "?")
					  .replaceAll("\\?wsdl\\d*", "");
	}

	@Override
	public Element getHeader() {
		return header;
	}
	
	@Override
	public void setHeader(Element header) {
		this.header = header;
	}

	@Override
	public String[] getOperationParameters() {
		return operParams;
	}
	
	@Override
	public void setOperationParameters(String... paramNames) {
		this.operParams = paramNames;
	}

	@Override
	public String getSoapVersion() {
		return soapVersion;
	}
	
	@Override
	public void setSoapVersion(String soapVersion) {
		this.soapVersion = soapVersion;
	}

	@Override
	public Definition getDefinition() {
		return definition;
	}
	
	@Override
	public void setDefinition(Definition definition) {
		this.definition = definition;
	}

	public boolean isStoreSoapMessages() {
		return storeSoapMessages;
	}

	@Override
	public void setStoreSoapMessages(boolean storeSoapMessages) {
		this.storeSoapMessages = storeSoapMessages;
	}

	@Override
	public byte[] getRequestSoapMessage() {
		return requestSoapMessage;
	}

	/**
	 * Each message setter stamps its own Date at call time, so the timestamps record when the
	 * bytes were stored.
	 */
	public void setRequestSoapMessage(byte[] requestSoapMessage) {
		this.requestSoapDate = new Date();
		this.requestSoapMessage = requestSoapMessage;
	}

	@Override
	public byte[] getResponseSoapMessage() {
		return responseSoapMessage;
	}

	public void setResponseSoapMessage(byte[] responseSoapMessage) {
		this.responseSoapMessage = responseSoapMessage;
		this.responseSoapDate = new Date();
	}
	
	@Override
	public Date getRequestSoapDate() {
		return this.requestSoapDate;
	}

	@Override
	public Date getResponseSoapDate() {
		return this.responseSoapDate;
	}

}
