/*
 * Holds every setting for one web service call and keeps two derived arrays in step with their raw
 * strings. urlList and wsdlIsUrlList run parallel by index: slot 0 carries the main url and
 * wsdlIsURL, and slots from 1 on come from the semicolon-separated alternative strings.
 * setParamsTokens likewise recompiles the parameter list whenever the token string is set. The
 * nested params objects and the fault handler are created together with the holder.
 */
package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.components.ws.handlers.WSFaultHandler;
import com.telnolia.integrator.components.ws.params.HttpAuthenticationParams;
import com.telnolia.integrator.components.ws.params.SSLParams;
import com.telnolia.integrator.components.ws.params.WSEncryptionParams;
import com.telnolia.integrator.components.ws.params.WSSecurityParams;
import com.telnolia.integrator.components.ws.params.WSSignatureParams;
import com.telnolia.utils.array.ArrayUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WSServiceParams {

	private String url;
	private boolean wsdlIsURL = true;
	private String altUrls;
	private String altWsdlIsUrls;
	
	/**
	 * Null until setUrl or a non-blank setAltUrls. getUrlList returns this array itself, not a
	 * copy.
	 */
	private String[] urlList;
	/**
	 * Null until setWsdlIsURL or a non-blank setAltWsdlIsUrls, even though wsdlIsURL defaults to
	 * true. Its length comes only from the alternative flag string, independently of urlList.
	 */
	private boolean[] wsdlIsUrlList;
	
	private String operation;
	private String paramsTokens;
	private List<OperationParameter> params = new LinkedList<OperationParameter>();
	private int returnType;	
	
	private boolean useSoapAction;
	private String soapAction;
	
	private boolean useWSAddressing;
	
	private boolean returnBodyRoot;
	private boolean returnFullTag;
	
	private SSLParams sslParams = new SSLParams();
	private WSSecurityParams wsSecurityParams = new WSSecurityParams();
	private WSSignatureParams wsSignatureParams = new WSSignatureParams();
	private WSEncryptionParams wsEncryptionParams = new WSEncryptionParams();
	private HttpAuthenticationParams httpAuthParams = new HttpAuthenticationParams();
	
	/**
	 * One fault handler per holder, created with it and never replaced.
	 */
	private final WSFaultHandler faultHandler = new WSFaultHandler(); 
		
	/**
	 * Both timeouts default to 60000 and are stored as given, with no range check.
	 */
	private int connectionTimeout = 60000;
	private int socketTimeout = 60000;
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
		// When a list already exists, only slot 0 is replaced, so alternates set earlier survive;
		// otherwise a one-element list is created.
		if ( urlList == null ) {
			urlList = new String[]{url};
		} else {
			urlList[0] = url;
		}
	}
	
	public boolean isWsdlIsURL() {
		return wsdlIsURL;
	}
	
	public void setWsdlIsURL(boolean wsdlIsURL) {
		this.wsdlIsURL = wsdlIsURL;
		if ( wsdlIsUrlList == null ) {
			wsdlIsUrlList = new boolean[]{wsdlIsURL};
		} else {
			wsdlIsUrlList[0] = wsdlIsURL;
		}
	}
	
	public String getAltUrls() {
		return altUrls;
	}
	
	public void setAltUrls(String altUrls) {
		
		setAltUrls(
				altUrls, new ArrayUtils.StringProcessor() {

					public String process(String string) {
						return string;
					}
					
				}
				);
		
	}
	
	public void setAltUrls(String altUrls, ArrayUtils.StringProcessor stringProcessor) {

		this.altUrls = altUrls;
		
		// Blank or null input stores the field but leaves urlList as it was, so earlier alternates
		// are not cleared.
		if ( StringUtils.isNotBlank(this.altUrls) ) {
			
			// Only one trailing ';' is removed, so for "a;b;" the split works on "a;b".
			if ( this.altUrls.endsWith(";") ) {
				this.altUrls = this.altUrls.substring(0, this.altUrls.length()-1);
			}
			
			// the main url stays first, followed by the alternative ones
			String[] arr = ArrayUtils.filterEmptyStrings(this.altUrls.split(";"), stringProcessor);
			urlList = new String[arr.length+1];
			// Copies the url current at this moment; a later setUrl still overwrites slot 0 of
			// this new array.
			urlList[0] = url;
			System.arraycopy(arr, 0, urlList, 1, arr.length);			
			
		}	
		
	}

	public String getAltWsdlIsUrls() {
		return altWsdlIsUrls;
	}
	
	public void setAltWsdlIsUrls(String altWsdlIsUrls) {
		
		this.altWsdlIsUrls = altWsdlIsUrls;
		
		if ( StringUtils.isNotBlank(this.altWsdlIsUrls) ) {
			
			if ( this.altWsdlIsUrls.endsWith(";") ) {
				this.altWsdlIsUrls = this.altWsdlIsUrls.substring(0, this.altWsdlIsUrls.length()-1);
			}
			
			String[] arr = ArrayUtils.filterEmptyStrings(this.altWsdlIsUrls.split(";"));
			wsdlIsUrlList = new boolean[arr.length+1];
			wsdlIsUrlList[0] = wsdlIsURL;
			for ( int i=0; i<arr.length; i++ ) {
				// Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1"
				// give false. With wsdlIsURL true, "true;x" yields {true, true, false}.
				wsdlIsUrlList[i+1] = Boolean.parseBoolean(arr[i]);
			}
			
		}	
		
	}
	
	public String getOperation() {
		return operation;
	}
	
	public void setOperation(String operation) {
		this.operation = operation;
	}
	
	public String getParamsTokens() {
		return paramsTokens;
	}
	
	public void setParamsTokens(String paramsTokens) {
		this.paramsTokens = paramsTokens;
		// Each call replaces params with a fresh compile of the tokens. setParams, by contrast,
		// swaps the list without touching paramsTokens, so the two can differ.
		this.params = ParamsHelper.compileParams(paramsTokens);
	}

	public List<OperationParameter> getParams() {
		return params;
	}

	public void setParams(List<OperationParameter> params) {
		this.params = params;
	}

	public int getReturnType() {
		return returnType;
	}
	
	public void setReturnType(int returnType) {
		this.returnType = returnType;
	}	
	
	public boolean isUseSoapAction() {
		return useSoapAction;
	}
	
	public void setUseSoapAction(boolean useSoapAction) {
		this.useSoapAction = useSoapAction;
	}
	
	public String getSoapAction() {
		return soapAction;
	}
	
	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}
	
	public boolean isUseWSAddressing() {
		return useWSAddressing;
	}
	
	public void setUseWSAddressing(boolean useWSAddressing) {
		this.useWSAddressing = useWSAddressing;
	}
	
	public SSLParams getSslParams() {
		return sslParams;
	}
	
	public void setSslParams(SSLParams sslParams) {
		this.sslParams = sslParams;
	}
	
	public WSSecurityParams getWsSecurityParams() {
		return wsSecurityParams;
	}
	
	public void setWsSecurityParams(WSSecurityParams wsSecurityParams) {
		this.wsSecurityParams = wsSecurityParams;
	}
	
	public WSSignatureParams getWsSignatureParams() {
		return wsSignatureParams;
	}
	
	public void setWsSignatureParams(WSSignatureParams wsSignatureParams) {
		this.wsSignatureParams = wsSignatureParams;
	}
	
	public WSEncryptionParams getWsEncryptionParams() {
		return wsEncryptionParams;
	}
	
	public void setWsEncryptionParams(WSEncryptionParams wsEncryptionParams) {
		this.wsEncryptionParams = wsEncryptionParams;
	}
	
	public HttpAuthenticationParams getHttpAuthParams() {
		return httpAuthParams;
	}
	
	public void setHttpAuthParams(HttpAuthenticationParams httpAuthParams) {
		this.httpAuthParams = httpAuthParams;
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getSocketTimeout() {
		return socketTimeout;
	}
	
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public WSFaultHandler getFaultHandler() {
		return faultHandler;
	}
	
	public String[] getUrlList() {
		return urlList;
	}
	
	public boolean[] getWsdlIsUrlList() {
		return wsdlIsUrlList;
	}

	public boolean isReturnBodyRoot() {
		return returnBodyRoot;
	}

	public void setReturnBodyRoot(boolean returnBodyRoot) {
		this.returnBodyRoot = returnBodyRoot;
	}

	public boolean isReturnFullTag() {
		return returnFullTag;
	}

	public void setReturnFullTag(boolean returnFullTag) {
		this.returnFullTag = returnFullTag;
	}	
	
}
