/*
 * Defines the contract for a web-service client. It covers setters and getters for the endpoint,
 * header, SOAP version, SSL parameters and WSDL definition, two invoke overloads that return
 * bytes, and access to the stored request and response messages with their times.
 */
package com.telnolia.utils.network;

import com.telnolia.utils.network.params.SSLParameters;

import java.util.Date;

import javax.wsdl.Definition;

import org.w3c.dom.Element;

public interface WebServiceClient {
	/* Parameters */
	public SSLParameters getSSLParameters();
	
	public void setSSLParameters(SSLParameters sslParams);
	
	public String getUrl();
	
	public void setUrl(String url);
	
	public Element getHeader();
	
	public void setHeader(Element header);
	
	public String[] getOperationParameters();
	
	public void setOperationParameters(String... paramNames);
	
	public String getSoapVersion();
	
	public void setSoapVersion(String soapVersion);
	
	public Definition getDefinition();

	public void setDefinition(Definition definition);
	
	/* Invoking methods */
	public byte[] invoke(String method, Object[] params) throws Exception;
	
	/**
	 * This overload takes an explicit namespace for the operation. Both overloads declare throws
	 * Exception, so callers must handle any checked failure.
	 */
	public byte[] invoke(String namespace, String method, Object[] params) throws Exception;
	
	public void setStoreSoapMessages(boolean storeSoapMessages);
	
	public byte[] getRequestSoapMessage();
	
	public byte[] getResponseSoapMessage();
	
	public Date getRequestSoapDate();
	
	public Date getResponseSoapDate();
	
	/**
	 * <p>Define se caracteres especiais devem ser removidos do XML.</p>
	 */
	public void setRemoveSpecialChars(boolean b);
	public boolean isRemoveSpecialChars();	
}
