/*
 * Sends an IntegratorMessage to a SOAP web service and tries each configured endpoint URL in turn
 * until one works. sendMessage drives each attempt: initCommonConfigurations loads the SSL
 * certificate and has the subclass create a client, initConfigurations lets the subclass configure
 * it, getWSDL loads and parses the WSDL once into wsdlDef, getOperationArguments builds the call
 * arguments, and invoke calls the service. The first result is turned into bytes and stored in the
 * message according to the configured return type. Subclasses supply the client lifecycle through
 * the abstract methods and share params, urlIndex, wsdlDef and cert with this class. After every
 * attempt the client is closed, and when there are several URLs it is also reset.
 */
package com.telnolia.integrator.components.ws.service;

import com.telnolia.integrator.tools.network.AbstractSSLCertificate;
import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;
import com.telnolia.integrator.CompanyInfo;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ws.OperationParameter;
import com.telnolia.integrator.components.ws.WSServiceParams;
import com.telnolia.integrator.components.ws.WSUtils;
import com.telnolia.integrator.components.ws.wsdl.WSDLReaderNGImpl;
import com.telnolia.integrator.tools.network.ConnectionUtils;
import com.telnolia.integrator.tools.network.HTTPConnectException;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.jbi.JBIException;
import javax.jbi.management.DeploymentException;
import javax.wsdl.Definition;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis2.AxisFault;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.codehaus.xfire.fault.XFireFault;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class AbstractWSService {

	/**
	 * Return-type code compared with params.getReturnType() in buildComponentResult: the service
	 * result replaces the message payload.
	 */
	public static final int SERVICE_RESULT = 0;
	
	/**
	 * Return-type code: the message keeps its original payload.
	 */
	public static final int ORIGINAL_MESSAGE = 1;
	
	/**
	 * Return-type code: the original message and the service result are wrapped together in one
	 * WebServicesDoc XML document.
	 */
	public static final int BOTH = 2;

	protected transient IntegratorLog log = new IntegratorLog(getClass());

    protected WSServiceParams params = new WSServiceParams();
    
    /**
     * Index into params.getUrlList() of the URL that last got a working client;
     * initCommonConfigurations starts its search here, and getCurrentUrl reads it.
     */
    protected transient int urlIndex;
    
	/**
	 * Parsed WSDL cached across calls; getWSDL fetches and parses only while this is null, so the
	 * first successful read is reused for every later URL and message.
	 */
	protected transient Definition wsdlDef;

	/**
	 * SSL certificate loaded once from the SSL parameters and passed to every HTTP connection and
	 * to the WSDL reader.
	 */
	protected transient AbstractSSLCertificate cert;

	/**
	 * Shared by writeXml, which creates a fresh Transformer from it on each call.
	 */
	private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

	public AbstractWSService(final WSServiceParams params) {
		this.params = params;
	}

    /**
     * Returns null for any type other than XFIRE or AXIS2, so callers must check the result.
     */
    public static AbstractWSService getService(final WSServiceType type, final WSServiceParams params) {
    	AbstractWSService svc = null;
    	if (type == WSServiceType.XFIRE) {
    		svc = new XFireWSService(params);
    	} else if (type == WSServiceType.AXIS2) {
    		svc = new Axis2WSService(params);
    	}
    	return svc;
    }
    
    /**
     * Loads the certificate only on the first call with SSL enabled, then tries createClient on up
     * to one URL per list entry, starting at urlIndex and wrapping around. For example, with 3
     * URLs and urlIndex 2, a failure moves to 0 and then to 1. If every attempt fails, the last
     * wrapped exception is thrown and urlIndex is left unchanged. With an empty list the loop
     * never runs and nothing is thrown.
     */
    private void initCommonConfigurations() throws JBIException {
    	log.debug("Configuring SSLCertificate..");
    	if (this.params.getSslParams().isEnabled() && cert == null) {
    	    this.cert = this.params.getSslParams().getSSLCertificate();
            if (log.isTraceEnabled()) {
                log.trace("Certificate: " + this.cert.getCertAlias());
            }
    	}
    	log.debug("SSLCertificate configured");

		int urlIndex = this.urlIndex;
        JBIException exc = null;

        // The loop variable is never read; the loop only bounds the number of attempts to the list
        // length.
        for (@SuppressWarnings("unused") String element : this.params.getUrlList()) {
            log.debug("Creating soap client for URL " + this.params.getUrlList()[urlIndex]);
            try {
                createClient(urlIndex);
                exc = null;
                break;
            } catch (Exception e) {
                // Modulo keeps the index in range, so a failure on the last URL wraps back to the
                // first.
                urlIndex = (urlIndex + 1) % this.params.getUrlList().length;
                exc = new JBIException(e);
                log.debug("Failed: " + exc.getMessage());
            }
        }

        if (exc != null) {
            throw exc;
        }

        // Stored only on success, so the next call starts from the URL that worked.
        this.urlIndex = urlIndex;
    }

    protected abstract void initConfigurations();

    protected abstract void createClient(int urlIndex) throws IntegratorException;
        
    protected abstract void setUrlToClient(int urlIndex);

    protected abstract Object[] invoke(Object[] operationArguments, final IntegratorMessage msg) throws IntegratorException;

	protected abstract void closeClient();
	
	protected abstract void resetClient();
	
    /**
     * Reads the WSDL bytes either over HTTP, when the matching getWsdlIsUrlList flag is true, or
     * from a file named by the URL entry under integrator.conf.dir/data/wsdl. It then parses them
     * with WSDLReaderNGImpl into wsdlDef. The HttpClient is created in both cases and handed to
     * the reader, even when the bytes come from a file.
     */
    protected void getWSDL(int urlIndex) throws Exception {
		HttpMethodBase httpget = null;
        ConnectionUtils connUtils = new ConnectionUtils();
        HttpClient httpclient = new HttpClient();
        
    	if (wsdlDef == null) {
    		log.debug("Retrieving WSDL...");
    		byte []response = null;
    		if (params.getWsdlIsUrlList()[urlIndex]) {
                httpget = new GetMethod(this.params.getUrlList()[urlIndex]);
                // Asks the server to close the connection after the response, so no connection is
                // kept open after the GET.
                httpget.addRequestHeader("Connection", "close");

				log.debug("Setting HttpClient timeout");
				
				httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(params.getConnectionTimeout());
				httpclient.getHttpConnectionManager().getParams().setSoTimeout(params.getSocketTimeout());

				if (log.isDebugEnabled()) {
					log.debug("HttpClient timeout setted to -> " + httpclient.getHttpConnectionManager().getParams().getConnectionTimeout() + "ms");
					log.debug("Setting HttpGet method timeout");
				}
                
                if (this.params.getHttpAuthParams().isEnabled()) {
                	URL urlAux = new URL(params.getUrlList()[urlIndex]);
                	int urlPort = urlAux.getPort();            	
                	if (urlPort < 0) {
                		if (urlAux.getProtocol().equals("https")) {
                			urlPort = 443;
                		} else {
                			urlPort = 80;
                		}
                	}
	                // Preemptive authentication sends the credentials with the first request
	                // instead of waiting for a 401 challenge. The configured password is stored
	                // Base64-encoded and is decoded to UTF-8 text here.
	                httpclient.getParams().setAuthenticationPreemptive(true);
	                Credentials defaultcreds = new UsernamePasswordCredentials(this.params.getHttpAuthParams().getUsername(), NGBase64.decodeToUTF8(this.params.getHttpAuthParams().getPassword()));
		                httpclient.getState().setCredentials(new AuthScope(urlAux.getHost(), 
		                		urlPort, 
		                		AuthScope.ANY_REALM), 
		                		defaultcreds);
                }
                httpget.getParams().setSoTimeout(params.getSocketTimeout());

                if (log.isDebugEnabled()) {
					log.debug("HttpGet method timeout setted to -> " + httpget.getParams().getSoTimeout() + "ms");
                    
                }
                connUtils.executeConnection(httpclient, httpget, cert);
                
                String str = httpget.getStatusLine().toString();
                log.debug("Get WSDL status code: " + str);
                int statusCode = httpget.getStatusCode();  
                // Any 4xx or 5xx status aborts with HTTPConnectException carrying that status, so
                // sendMessage moves on to the next URL.
                if (httpget.getStatusCode() >= 400) {	                	
                	HTTPConnectException exc = new HTTPConnectException(statusCode);	
                    log.error("------------------------------------------");
                    log.error(exc.getMessage());
                	log.error(exc.getStatusCodeDescription());
                    log.error("------------------------------------------");
                    
                    throw exc;
                }
	            response = IOUtils.toByteArray(httpget.getResponseBodyAsStream());
	            if (log.isTraceEnabled()) {
	            	log.trace("HTTP Response Body with WSDL definition : " + response);
	            }
	            
	            if (log.isDebugEnabled()) {
	                if (httpclient.getHostConfiguration() != null) {
	                    log.debug("HTTPClient information:");
	                    log.debug("  Host Configuration");
	                    log.debug("    Host name: " + httpclient.getHostConfiguration().getHost());
                        try {
                            log.debug("    Host URL: " + httpclient.getHostConfiguration().getHostURL());
                        } catch (final Throwable ex) {
                            log.debug("    Host URL: Failed to obtain");
                        }
	                    log.debug("    Port: " + httpclient.getHostConfiguration().getPort());
	                    log.debug("    Proxy host: " + httpclient.getHostConfiguration().getProxyHost());
	                    log.debug("    Proxy port: " + httpclient.getHostConfiguration().getProxyPort());
	                }
	                if (httpclient.getParams() != null) {
	                    log.debug("  Virtual host: " + httpclient.getParams().getVirtualHost());
	                }
	            }
    		} else {
	            String path = System.getProperty("integrator.conf.dir") + File.separator 
                    + "data" + File.separator
                    + "wsdl";
	            
	            File file = new File(path, this.params.getUrlList()[urlIndex]);
	            InputStream input = null;
	            try {
	            	// A missing file is rethrown as IntegratorException naming the full path, so
	            	// the log shows where the file was expected.
	            	input = new FileInputStream(file);
	            	response = IOUtils.toByteArray(input);
	            } catch (FileNotFoundException fnfe) {
	            	throw new IntegratorException("Could not find resource: " + file.getPath() + 
	            			". Make sure it is located in the data/wsdl folder.", fnfe);
	            } finally {
	            	if (input != null) {
	            		input.close();
	            	}
	            }	            
    		}
            
            if (log.isDebugEnabled()) {
            	log.debug("Reading WSDL definition");
        	}
            ByteArrayInputStream reader = null;
            try
            {
            	reader = new ByteArrayInputStream(response);
            	InputSource src = new InputSource(reader);
            	// The same HttpClient, ConnectionUtils and certificate are given to the reader,
            	// together with the URL entry and the downloaded bytes.
            	wsdlDef = new WSDLReaderNGImpl(connUtils, httpclient, cert).readWSDL(this.params.getUrlList()[urlIndex], src);
            	reader.close();                
            } catch (Exception e) {
        		log.info("--------------------------------------------------");
        		log.info(e.getMessage() + this.params.getUrlList()[urlIndex]);
        		log.info("--------------------------------------------------");
            	// The error is logged with the URL entry appended and then rethrown unchanged, so
            	// wsdlDef stays null and the next attempt fetches again.
            	throw e;
            } finally {
            	if (reader != null) {
            		reader.close();
            	}
            }
    	}
    }

    /**
     * Tries at most one attempt per URL, passing the attempt number to getWSDL, printWSInfo and
     * setUrlToClient. It returns the updated message on the first success, or null when the
     * service returns nothing. If every attempt fails, the last exception is thrown. With an empty
     * URL list no attempt runs and null is returned.
     */
    public IntegratorMessage sendMessage(final IntegratorMessage msg) throws Exception {
    	Exception exc = null;
    	
    	int retry = 0;
    	while (retry < this.params.getUrlList().length) {
    		try {
		    	log.debug("Executing...", msg);
		    	initCommonConfigurations();
				
		    	initConfigurations();
		    	
		    	getWSDL(retry);
		    	
		    	printWSInfo(msg, retry);
		    	
		    	log.debug("Adding Operations", msg);
		    	
		    	// These properties are set before the arguments are built, so a parameter of type
		    	// Property can pass APP_NAME or APP_MSG_ID to the service.
		    	if (msg != null) {
			    	msg.setProperty("APP_NAME", CompanyInfo.getCompanyNameFromConfig());
			    	msg.setProperty("APP_MSG_ID", msg.getUniqueID());
		    	}
		    	final Object[] operationArguments = getOperationArguments(msg);
		    	log.debug("OperationArguments: " + operationArguments.length, msg);

		    	try {
		    		log.debug("Invoking client after take wsdl", msg);
		    				    		
		    		setUrlToClient(retry);
		    		
		            Object []result = invoke(operationArguments, msg);
		            
		            // A null result, an empty array or a null first element all count as no
		            // answer; null is returned and the finally block still closes the client.
		            if (result == null || result.length == 0 || result[0] == null) {
		        		log.debug("NO MESSAGE RETURN", msg);
		            	return null;
		            } 

		        	byte [] message = null;
		        	
		            log.debug("Result size : " + result.length, msg);
		            if (log.isTraceEnabled()) {
		            	log.trace("SOAP Response Result : " + result[0], msg);
		            }

		            // Only result[0] is used; any further elements are ignored.
		            message = getServiceResultByType(msg, result[0], false);
		            
		            buildComponentResult(msg, message);
		            
		            return msg;
			    } catch (final Exception e) {
			    	// The fault check looks at the exception and at its direct cause, so a service
			    	// fault wrapped once by the client is still logged at info level before being
			    	// rethrown.
			    	if (e instanceof AxisFault ||
			    		e instanceof XFireFault ||
			    		(e.getCause() != null && e.getCause() instanceof AxisFault) ||
			    		(e.getCause() instanceof XFireFault)) {
		        		log.info("------------------------------------------------------");
			    		log.info("O WebService retornou o seguinte erro: " + e.getMessage());
		        		log.info("------------------------------------------------------");
			    	}
			    	throw e;
				} finally {
					if (log.isDebugEnabled()) {
						log.debug("Finished", msg);
					}
					// This runs on success, on no-answer and on failure, so the client is closed
					// after every attempt.
					closeClient();
					if (params.getUrlList().length > 1) {
						// With several URLs, urlIndex goes back to 0, so initCommonConfigurations
						// on the next attempt or message starts again from the first URL.
						urlIndex = 0;	            							 
						resetClient();
					}
				}	    		
    		} catch (final Exception e) {
    			exc = e; 
    			// The error is logged for every attempt except the last, because the last
    			// exception is thrown to the caller after the loop.
    			if (retry < params.getUrlList().length - 1) {
    				log.error("Error on WSSender: " + e.getMessage());
    				log.debug("Stack trace", e);
    			}		            	
    		}
    		retry++;
    	}
        
        if (exc == null) return null;
        
        throw exc;
	}

	/**
	 * Any return type other than the three constants leaves the message untouched. For BOTH, a
	 * result that fails to parse as XML is decoded with a guessed charset and stored as the text
	 * of ServiceResult. An empty result becomes an empty element named empty.
	 */
	private void buildComponentResult(final IntegratorMessage msg, final byte[] message) throws Exception,
			UnsupportedEncodingException {
		if (this.params.getReturnType() == SERVICE_RESULT) 
		{
		    msg.setMessage(message);
		} 
		else if (this.params.getReturnType() == ORIGINAL_MESSAGE)
		{
		    msg.setMessage(msg.getMessage());
		}
		else if (this.params.getReturnType() == BOTH)
		{
			XMLDoc origDoc = msg.getMessageAsXMLDocWithNameSpaces();
			XMLElement resultXML = null;
			String resultXMLText = null;
			if (message.length > 0) {
				try {
					final InputSource input = new InputSource(new ByteArrayInputStream(message));
					XMLDoc resultDoc = XMLParser.parse(input, true);
					resultXML = resultDoc.getRoot();
				} catch (SAXException e) {
					CharsetToolkit ctk = new CharsetToolkit(message);
					resultXMLText = new String(message, ctk.guessEncoding());
				}
			} else {
				resultXML = new XMLElement("empty");
			}
			XMLElement root = new XMLElement("WebServicesDoc");
			XMLElement original = new XMLElement("OriginalMessage");
			original.add(origDoc.getRoot());
			XMLElement serviceResult = new XMLElement("ServiceResult");
			if (resultXML == null) {
				serviceResult.setText(resultXMLText);
			} else {
				serviceResult.add(resultXML);
			}
			root.add(original);
			root.add(serviceResult);
			XMLDoc doc = new XMLDoc(root);
			// XFire with returnBodyRoot uses the platform default charset; every other case
			// encodes the combined document in the charset guessed from the result bytes.
			if (this.params.isReturnBodyRoot() && this instanceof XFireWSService) {
				msg.setMessage(doc.toString().getBytes());
			} else {
				String encoding = new CharsetToolkit(message).guessEncoding();
				msg.setMessage(doc.toString().getBytes(encoding));
			}
		}
	}

	/**
	 * A DOM Document is serialized through writeXml, a byte array is returned as is, and any other
	 * object is converted with toString. That text is encoded with the charset
	 * StringUtils.tryGetXmlEncoding finds in it, with UTF-8 passed as the fallback. The object
	 * must not be null.
	 */
	protected byte[] getServiceResultByType(final IntegratorMessage msg, final Object obj, boolean omitXmlDeclaration) 
			throws TransformerException, IOException, UnsupportedEncodingException {
		byte[] message;
		if (obj instanceof Document) {
		    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    try {
			    writeXml((Document) obj, bos, omitXmlDeclaration);
			    message = bos.toByteArray();
		    } finally {
				bos.close();
		    }
		} else if (obj instanceof byte[]) {
		    message = (byte[])obj;
		} else {
			String str = obj.toString();
			// Results whose text starts with this marker are also written to the info log.
			if (str.startsWith("Integrator Service Result")) {
				log.info(str, msg);
			}
			String encoding = StringUtils.tryGetXmlEncoding(str, "UTF-8");
			
			message = str.getBytes(encoding);
		}
		return message;
	}

	/**
	 * A new Transformer is made for each call because a Transformer is not meant to be shared
	 * between concurrent transforms. The output is indented, and the XML declaration is left out
	 * only when omitXmlDeclaration is true.
	 */
	public static void writeXml(final Node node, final OutputStream oStream, boolean omitXmlDeclaration) throws TransformerException 
	{
		final Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		if (omitXmlDeclaration) {
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		}
		transformer.transform(new DOMSource(node), new StreamResult(oStream));
	}

    /**
     * Sends an empty IntegratorMessage, so the arguments come only from configured values and
     * properties, and the result is the updated message or null.
     */
    public Object receiveMessage() throws Exception {
		return sendMessage(new IntegratorMessage());
    }

    public void validate() throws DeploymentException {
		// The check runs only when both lists are present. For example, 3 URLs with 2 WSDL flags
		// fail deployment with "(3 vs. 2)".
		if (this.params.getUrlList() != null && this.params.getWsdlIsUrlList() != null && this.params.getUrlList().length != this.params.getWsdlIsUrlList().length) { 
	    	throw new DeploymentException("WSDL path list length does not match WSDL parameter list length (" + 
	    			this.params.getUrlList().length +
	    			" vs. " +
	    			this.params.getWsdlIsUrlList().length + ")");
		}
    }
    
    /**
     * With no parameter tokens, one empty-string argument is sent. Otherwise each configured
     * parameter gives one argument, converted by its data type, which is matched ignoring case.
     * For example, type number with value "42" gives Integer 42, and a non-numeric value throws
     * NumberFormatException. Boolean.valueOf yields true only for "true" in any case. Property
     * reads the message property named by the value, defaulting to "". Unknown types pass the
     * configured value unchanged.
     */
    private Object[] getOperationArguments(final IntegratorMessage msg) throws FileNotFoundException, IOException,
	    ParserConfigurationException, SAXException {
		if (this.params.getParamsTokens() == null) return new Object[] {""};
		
		final int size = this.params.getParams().size();
		final Object[] objParams = new Object[size];
		for (int i = 0; i < size; i++) {                                                                	
		    OperationParameter opParam = (OperationParameter)this.params.getParams().get(i);                                                                    
		    final String type = opParam.getDataType();
		    Object value = opParam.getDataValue();
		    if (type.equalsIgnoreCase("big number")) {
		    	value = Long.valueOf(value.toString());
		    } else if (type.equalsIgnoreCase("number")) {
		    	value = Integer.valueOf(value.toString());
		    } else if (type.equalsIgnoreCase("decimal")) {
		    	value = Double.valueOf(value.toString());
		    } else if (type.equalsIgnoreCase("boolean")) {
		    	value = Boolean.valueOf(value.toString());
		    } else if (type.equalsIgnoreCase("file")) {
		    	// The file path is the configured value, and IOUtils.toString reads the file with
		    	// the platform default charset.
		    	InputStream input = new FileInputStream(new File((String)value));
		    	try {
			    	String fileContent = IOUtils.toString(input);
			    	value = fileContent;
		    	} finally {
		    		input.close();
		    	}
		    } else if (type.equalsIgnoreCase("XMLDocument")) {
		    	value = msg.getMessageAsDocument();
		    } else if (type.equalsIgnoreCase("IntegratorMessage")) {
		    	value = WSUtils.prepareIntegratorMessage(WSUtils.XSD_STRING, msg.getMessage());
		    } else if (type.equalsIgnoreCase("IntegratorMessageAsBinary")) {
		    	value = msg.getMessage();
		    } else if (type.equalsIgnoreCase("Property")) {
		    	value = msg.getProperty((String) value, "");
		    }
	        
			objParams[i] = value;
		}

		if (log.isDebugEnabled()) {
			for (Object object : objParams) {
			    final String string = object.toString();
			    // Values containing binary characters are left out of the debug log.
			    if (!StringUtils.hasBinaryCharacters(string)) {
			    	log.debug("Param : " + string, msg);
			    }
			}
		}
		return objParams;
    }
    
    private void printWSInfo(final IntegratorMessage msg, final int urlIndex)
    {
    	if (log.isDebugEnabled()) 
    	{
    		log.debug("#=======================================================#", msg);
    		log.debug("# --- Web Service Client Properties", msg);
    		log.debug("# --- URL: " + this.params.getUrlList()[urlIndex], msg);
            // Any failure while resolving the host, including a malformed URL, is caught here, so
            // the debug output never stops the send.
            try {
                URL url2 = new URL(this.params.getUrlList()[urlIndex]);
                // URLs without an explicit port report -1, which InetSocketAddress rejects
                int port = url2.getPort() < 0 ? url2.getDefaultPort() : url2.getPort();
                InetSocketAddress isa = new InetSocketAddress(url2.getHost(), port);
                if (isa.isUnresolved()) {
                    log.debug("# --- IP Address: Unresolved", msg);
                } else {
                    log.debug("# --- IP Address: " + isa.getAddress().getHostAddress(), msg);
                }
            } catch (final Throwable ex) {
                log.debug("# --- IP Address: Could not resolve IP address", msg);
            }
    		log.debug("# --- Operation: " + this.params.getOperation(), msg);
    		log.debug("# --- Parameters: "+ this.params.getParamsTokens(), msg);
    		log.debug("# --- Use WS-Security: " + this.params.getWsSecurityParams().isEnabled(), msg);
    		log.debug("# --- Use WS-Addressing: " + this.params.isUseWSAddressing(), msg);
    		log.debug("# --- Return Type: " + this.params.getReturnType(), msg);    		
    		// Only the first enabled certificate source in this order is logged: file, Windows,
    		// True Access, PKCS#11, then JCE.
    		if (this.params.getSslParams().isEnabled()) 
    		{
    			log.debug("# --- SSL Parameters:", msg);
    			log.debug("# ---   SSL Port: " + this.params.getSslParams().getPort(), msg);
    			if (this.params.getSslParams().isUseFile()) 
    			{
    				log.debug("# ---   Type: File", msg);
    				log.debug("# ---   Keystore: " + this.params.getSslParams().getFileKeystore(), msg);
    				log.debug("# ---   Certificate Alias: " + this.params.getSslParams().getFileCertAlias(), msg);
    			} 
    			else if (this.params.getSslParams().isUseWindows()) 
    			{
    				log.debug("# ---   Type: Windows", msg);
    				log.debug("# ---   Certificate Alias: " + this.params.getSslParams().getWindowsCertAlias(), msg);
    			}
    			else if (this.params.getSslParams().isUseTrueAccess())
    			{
                    log.debug("# ---   Type: True Access", msg);
                    log.debug("# ---   HSM Address: " + this.params.getSslParams().getTacHost() + ":" + this.params.getSslParams().getTacPort(), msg);
                    log.debug("# ---   Certificate Alias: " + this.params.getSslParams().getTacCertAlias(), msg);
    			}
    			else if (this.params.getSslParams().isUsePKCS11())
    			{
                    log.debug("# ---   Type: PKCS#11", msg);
                    log.debug("# ---   Certificate Alias: " + this.params.getSslParams().getPkcs11CertAlias(), msg);
    			}
    			else if (this.params.getSslParams().isUseJCE())
    			{
                    log.debug("# ---   Type: JCE", msg);
                    log.debug("# ---   JCE Keystore type: " + this.params.getSslParams().getJceKeystoreType(), msg);
                    log.debug("# ---   Certificate Alias: " + this.params.getSslParams().getJceCertAlias(), msg);
    			}
    		}
    		log.debug("#=======================================================#", msg);
    	}
    }

	/**
	 * Because sendMessage resets urlIndex to 0 after each send when several URLs exist, this then
	 * reports the first URL rather than the last one used.
	 */
	public String getCurrentUrl() {
		return this.params.getUrlList()[this.urlIndex];
	}

	public WSServiceParams getParams() {
		return this.params;
	}

	public void setParams(WSServiceParams params) {
		this.params = params;
	}
}
