package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.tools.network.AbstractSSLCertificate;
import com.telnolia.integrator.tools.network.FileSSLCertificate;
import com.telnolia.integrator.tools.network.JCESSLCertificate;
import com.telnolia.integrator.tools.network.NativeSSLCertificate;
import com.telnolia.integrator.tools.network.PKCS11SSLCertificate;
import com.telnolia.integrator.tools.network.TrueAccessSSLCertificate;
import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ws.handlers.EncryptHandler;
import com.telnolia.integrator.components.ws.handlers.SignatureHandler;
import com.telnolia.integrator.components.ws.handlers.SoapActionHandler;
import com.telnolia.integrator.components.ws.handlers.SoapMessageHandler;
import com.telnolia.integrator.components.ws.handlers.UsenameTokenHandler;
import com.telnolia.integrator.components.ws.handlers.WSFaultHandler;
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
import java.net.URL;
import java.util.LinkedList;

import javax.jbi.JBIException;
import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.io.IOUtils;
import org.codehaus.xfire.addressing.AddressingHeadersFactory200408;
import org.codehaus.xfire.addressing.AddressingInHandler;
import org.codehaus.xfire.addressing.AddressingOperationInfo;
import org.codehaus.xfire.addressing.AddressingOutHandler;
import org.codehaus.xfire.addressing.EndpointReference;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.fault.XFireFault;
import org.codehaus.xfire.service.OperationInfo;
import org.codehaus.xfire.util.DOMUtils;
import org.codehaus.xfire.util.dom.DOMOutHandler;
import org.jdom.Element;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Web Service sender component
 */
public class WSSender
{

    /**
     * The <code>NG_VERSION</code> attribute is the specification <br/>
     * version of this compoment.
     */
    public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0001$";

    /**
     * The <code>wsdlDef</code> attribute is the specification
     * definition of a web service but if this attribute contains a WSDL its
     * cannot overrite by a new one
     * 
     */
    private transient Definition wsdlDef;

    /**
     * When true, url is fetched over HTTP for the WSDL and also used as the endpoint. When false,
     * url names a WSDL resource under data/wsdl.
     */
    private transient boolean wsdlIsURL = true;
    
    /**
     * The <code>url</code> attribute is the URL address of the web service
     * 
     */
    private String url;

    /**
     * The <code>operation</code> attribute is the specific operation for the
     * URL
     * 
     */
    private String operation;

    /**
     * The <code>useSSL</code> attribute is a flag that receives the values
     * true or false to configure the number of the connection according the
     * transmission type used
     */
    private boolean useSSL;

    /**
     * The <code>useWSSecurity</code> attribute is a flag that receives the
     * values true or false to activate or desactive the WS-Security
     */
    private boolean useWSSecurity;

    /**
     * The <code>useWSAddressing</code> attribute is a flag that receives the
     * values true or false to activate or desactive the WS-Addressing
     * 
     */
    private boolean useWSAddressing;

    /**
     * The <code>useSignature</code> attribute is a flag that receives the
     * values true or false to activate or desactive the digital signed messages
     * 
     */
    private boolean useSignature;

    /**
     * The <code>useCipher</code> attribute is a flag that receives the values
     * true or false to activate or desactive the cipher messages
     * 
     */
    private boolean useCipher;

    /**
     * The <code>useSoapAction</code> attribute is a flag that receives the
     * values true or false to activate or desactive the soap action
     * 
     */
    private boolean useSoapAction;

    /**
     * The <code>soapAction</code> attribute is a keyword used in SOAP action
     * of array specification field
     * 
     */
    private String soapAction;

    /**
     * The <code>sslUseFile</code> attribute is a flag that receives the value
     * true or false activating the use of a certificate file
     */
    private boolean sslUseFile;

    /**
     * The <code>returnType</code> attribute defines the type of the returned
     * message
     */
    private int returnType;

    /**
     * The <code>sslPort</code> attribute is the number of the socket of the
     * SSL connection
     * 
     */
    private String sslPort = "443";
    /**
     * The <code>sslKeystore</code> attribute is the file path of the
     * keystore
     * 
     */
    private String sslKeystore;

    /**
     * The <code>sslKeystorePassword</code> attribute is the password to acess
     * the certificate located in the data store.
     */
    private String sslKeystorePassword;

    /**
     * The <code>sslCertificate</code> attribute is the alias of the
     * certificate located in the data store and it's used to send to the service
     * server
     */
    private String sslCertificate;

    /**
     * The <code>sslUseWindows</code> attribute is a flag that receives the
     * value true or false defining the use of a certificate in windows keystore
     */
    private boolean sslUseWindows;

    /**
     * The <code>sslNativeCertificate</code> attribute is the certificate used
     * in the connection
     */
    private String sslNativeCertificate;

    /**
     * The <code>sslUseTrueAccess</code> attribute is a flag that receives the
     * value true or false defining the use of a certificate in a hardware HSM
     */
    private boolean sslUseTrueAccess;

    /**
     * The <code>sslHost</code> attribute is the address of the HSM
     * 
     */
    private String sslHost;

    /**
     * The <code>sslPortTrueAccess</code> attribute is the port related
     * to the HSM
     * 
     */
    private String sslPortTrueAccess = "4433";

    /**
     * The <code>sslUser</code> attribute is the user to access the HSM server
     */
    private String sslUser;

    /**
     * The <code>sslUserPwd</code> attribute is the password to user in the HSM
     * server
     */
    private String sslUserPwd;

    /**
     * The <code>sslTrueAccessKey</code> attribute is the password to signature
     * in the HSM server
     */
    private String sslTrueAccessKey;
    /**
     * The <code>sslTrueAccessCert</code> attribute is the alias to certificate
     * used in the HSM server
     */
    private String sslTrueAccessCert;

    /**
     * The <code>sslUsePKCS11</code> attribute is a flag that receives the
     * value true or false defining the use of a certificate in PKCS11
     * accessible certificate
     */
    private boolean sslUsePKCS11;

    /**
     * The <code>sslKSPwdPKCS11</code> attribute is the password to acess the
     * PKCS11 keystore
     */
    private String sslKSPwdPKCS11;

    /**
     * The <code>sslCertPKCS11</code> attribute is the alias of the certificate
     * to be used
     */
    private transient String sslCertPKCS11;

    /**
     * The <code>sslUseJCE</code> attribute is a flag that receives the value
     * true or false defining the use of a certificate in a JCE keystore
     */
    private boolean sslUseJCE;

    /**
     * The <code>sslKSTypeJCE</code> attribute is the type of the keystore used
     * to send the certificate to the web service server
     */
    private String sslKSTypeJCE;

    /**
     * The <code>sslKSPwdJCE</code> attribute is the password to acess the
     * keystore used to send the certificate to the web service server
     */
    private String sslKSPwdJCE;

    /**
     * The <code>sslCertJCE</code> attribute is the alias of the certificate to
     * be used in JCE
     */
    private transient String sslCertJCE;

    /**
     * The <code>wssPasswordToken</code> attribute is the password to accept
     * the digested message in the confirmation of the service
     * 
     */
    private String wssPasswordToken;

    /**
     * The <code>wssUsernameToken</code> attribute is the user name accept may
     * be digested in WS-Security message
     * 
     */
    private String wssUsernameToken;

    /**
     * The <code>wssPasswordType</code> attribute defines how the attribute
     * wssPasswordToken is sent in the token
     */
    private String wssPasswordType = "text";

    /**
     * The <code>signKeystore</code> attribute is the file path in where the
     * digital signature certificate is located
     */
    private String signKeystore;

    /**
     * The <code>signKeystorePass</code> attribute is the password to acess
     * the file path in where the digital signature certificate is located
     */
    private String signKeystorePass;

    /**
     * The <code>signAlias</code> attribute is the certificate alias
     */
    private String signAlias;

    /**
     * The <code>signAliasPass</code> attribute is the password to
     * acess the certificate alias
     */
    private String signAliasPass;

    /**
     * The <code>cipherKeystore</code> attribute is the file path in where
     * the cipher certificate is located
     */
    private String cipherKeystore;

    /**
     * The <code>cipherKeystorePass</code> attribute is the password to
     * acess the cipher certificate
     */
    private String cipherKeystorePass;

    /**
     * The <code>cipherAlias</code> attribute is the certificate alias
     */
    private String cipherAlias;

    /**
     * The <code>cipherAliasPass</code> attribute is the password to
     * acess the certificate alias
     */
    private String cipherAliasPass;

    /**
     * The <code>useHttpAuth</code> attribute is the HTTP authentication on
     * the URL
     */
    private transient boolean useHttpAuth;

    /**
     * The <code>httpAuthUser</code> attribute is the user of the HTTP
     * authentication on the URL
     */
    private transient String httpAuthUser;

    /**
     * The <code>httpAuthPass</code> attribute is the password to authentication
     * on the URL if it's useHttpAuth is true
     */
    private transient String httpAuthPass;

    /**
     * The <code>paramsTokens</code> attribute is the parameter to invoke a
     * method with type structure in a web service.
     */
    private String paramsTokens;

    /**
     * The <code>connectionTimeout</code> attribute is the connection timeout
     * for HTTP connections.
     */
    private int connectionTimeout = 60000;

    /**
     * The <code>socketTimeout</code> attribute is the socket timeout for HTTP
     * connections.
     */
    private int socketTimeout = 60000;
    
    /**
     * The <code>faultHandler</code> attribute is the fault handler used in the
     * client configuration
     */
    private final transient WSFaultHandler faultHandler = new WSFaultHandler();

    /**
     * Values accepted by returnType. 0 returns the service result, 1 returns the original message,
     * and 2 returns both wrapped in one XML document.
     */
    protected static final int SERVICE_RESULT = 0;
    protected static final int ORIGINAL_MESSAGE = 1;
    protected static final int BOTH = 2;

    private transient AbstractSSLCertificate cert;
    
    private transient Client client;
    
    private transient OperationInfo opInfo;
    
    private final transient ConnectionUtils connUtils = new ConnectionUtils();
    
    /**
     * IntegratorLog object
     */
    public transient IntegratorLog log = new IntegratorLog(WSSender.class);
    
    /**
     * Only controls logging of failed calls. Exceptions are rethrown either way.
     */
    private boolean hideServiceError;
    /**
     * Constructor with a WSDL definition
     */
    public WSSender(Definition wsdlDef)
    {
        super();
	this.wsdlDef = wsdlDef;
    }
    /**
     * Constructor default
     */
    public WSSender() 
    {
	super();
    }
    
    /**
     * Builds the SSL certificate, the SOAP client and the operation info. sendMessage calls this
     * lazily when no client exists yet. Errors from client creation are wrapped in JBIException,
     * and a FileNotFoundException is reported as "URL not found".
     */
    public void initConfigurations() throws JBIException{
	log.debug("Configuring SSLCertificate..");
        // The certificate is built once and kept, because cert must be null to enter. Only the
        // first flag that is set is used, checked in this order: file, Windows keystore, HSM,
        // PKCS11, JCE. Setting several flags never combines them. sslPort is parsed before any
        // branch, so a non-numeric value throws NumberFormatException from this method rather than
        // a JBIException.
        if (useSSL && cert == null)
        {
            int sslPortInt = Integer.parseInt(sslPort);
            if (sslUseFile)
            {
        	cert = new FileSSLCertificate(sslPortInt, sslCertificate, sslKeystorePassword, sslKeystore);
            }
            else if (sslUseWindows)
            {
                cert = new NativeSSLCertificate(sslPortInt, sslNativeCertificate, sslKeystorePassword);
            }
            else if (sslUseTrueAccess)
            {
                
            // In the HSM branch the HSM port string is parsed here, so a non-numeric
            // sslPortTrueAccess fails only when this branch is chosen. The default is "4433".
            cert = new TrueAccessSSLCertificate(sslPortInt, sslTrueAccessCert, sslUserPwd, sslHost,
                    Integer.parseInt(sslPortTrueAccess), sslUser, sslUserPwd);
            }
            else if (sslUsePKCS11)
            {
                // PKCS11 and JCE passwords are stored Base64-encoded by their setters and decoded
                // only here, unlike the other password setters, which decode when the value is
                // set. The same decoded value is passed twice to the certificate constructor.
                String pwdDecoded = NGBase64.decodeToUTF8(sslKSPwdPKCS11);
                cert = new PKCS11SSLCertificate(sslPortInt, sslCertPKCS11, pwdDecoded, pwdDecoded);
            }
            else if (sslUseJCE)
            {
                String pwdDecoded = NGBase64.decodeToUTF8(sslKSPwdJCE);
                cert = new JCESSLCertificate(sslPortInt, sslCertJCE, pwdDecoded, sslKSTypeJCE, pwdDecoded);
            }

            if ( log.isTraceEnabled()) {
        	log.trace("Certificate: " + cert.getCertAlias());
            }
        }
        log.debug("SSLCertificate configured");
        
        log.debug("Creating soap client");
        try
        {   
            createClient();
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException gets its own message because it is the one failure that is
            // reported as an unreachable URL.
            throw new JBIException("URL not found:" + e.getMessage(), e);
        }
        catch (Exception e)
        {
            throw new JBIException(e);
        }

        log.debug("Getting operation info..");
        // The operation name must match an operation in the WSDL the client was built from. This
        // lookup runs after createClient, so the client is never null here unless createClient
        // threw.
        opInfo =  client.getService().getServiceInfo().getOperation(operation);
        
        log.debug("Operation info returned");
        // Addressing information is attached to the operation itself, so it applies to every later
        // invocation through this opInfo.
        if (useWSAddressing)
        {
            opInfo.setProperty(AddressingInHandler.ADRESSING_FACTORY.toString(),
                    new AddressingHeadersFactory200408());
            AddressingOperationInfo aoi = new AddressingOperationInfo(opInfo);
            // endpoint address without the query string (e.g. "?wsdl")
            if (url.indexOf('?') > -1)
            {
                aoi.setTo(url.substring(0, url.indexOf('?')));
            }
            else
            {
                aoi.setTo(url);
            }
            EndpointReference replyToAddr = new EndpointReference();
            Element elm = new Element("ReplyTo");
            Element addrElm = new Element("Address");
            // Under WS-Addressing 2004/08 the anonymous role asks the service to send its reply
            // back on the same HTTP connection.
            addrElm.setText("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
            elm.addContent(addrElm);
            replyToAddr.setElement(elm);
            aoi.setReplyTo(replyToAddr);
            opInfo.setProperty("addressingOperationInfo", aoi);
        }
    }


    /**
     * Send the message to the target service
     * 
     * @param msg
     *            Integrator Message
     * @return Received message (if any)
     * @throws JBIException
     * @throws XFireFault
     */
    public IntegratorMessage sendMessage(IntegratorMessage msg)
            throws Exception
    {
    	log.debug("executing...",msg);
    	
    	this.printWSInfo(msg);
	// The first send triggers configuration. Properties set after that point do not change the
	// certificate, the client or its handlers.
	if (this.client == null) {
	    this.initConfigurations();
	}

	log.debug("Adding Operations",msg);

        Object[] operationArguments = this.getOperationArguments(msg);
        
        if (log.isDebugEnabled())
        {
            log.debug("OperationArguments: " + operationArguments.length, msg);
        }
        try
        {       
                log.debug("Invoking client after take wsdl",msg);
                // When the WSDL came from a URL, the endpoint is forced to that URL without its
                // query string, as in the addressing To header. When the WSDL was a classpath
                // resource, or was given to the constructor with wsdlIsURL left true, the endpoint
                // follows the same rule only in the first case. With wsdlIsURL false the endpoint
                // stays as declared in the WSDL.
                if(wsdlIsURL){
                    if (url.indexOf('?') > -1)
                    {
                        client.setUrl(url.substring(0, url.indexOf('?')));
                    }
                    else
                    {
                        client.setUrl(url);
                    }
                }
                
                Object[] result = connUtils.invokeClient(
                        client, opInfo, operationArguments, cert, msg);

                // Only the first element of the service result is used. A null or empty result, or
                // a null first element, yields NO_MESSAGE whatever returnType is.
                if (result == null || result.length == 0 ||
                	result[0] == null)
                {
                    log.debug("NO MESSAGE RETURN", msg);
                    return IntegratorMessage.NO_MESSAGE;
                }else if (log.isDebugEnabled()) {
                    log.debug("Result size : " + result.length,msg);
                }
                
                if (log.isTraceEnabled())
                {       
                	log.trace("SOAP Response Result : " + result[0], msg);
                }

                Object obj = result[0];
            
                IntegratorMessage resultMsg = new IntegratorMessage();
                
                byte[] message = null;
            
                // A DOM result is serialised as XML. Any other object is turned into bytes through
                // its toString form.
                if (obj instanceof Document)
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        DOMUtils.writeXml((Document) obj, bos);
                        message = bos.toByteArray();
                    } finally {
                        if (bos != null) {
                            bos.close();
                        }
                    }
                }
                else
                {
                    message = obj.toString().getBytes();
                }
                
                // returnType takes SERVICE_RESULT (0), ORIGINAL_MESSAGE (1) or BOTH (2). Any other
                // value returns a new IntegratorMessage whose message was never set.
                if(returnType == WSSender.SERVICE_RESULT){
                    resultMsg.setMessage(message);
                } else if(returnType == WSSender.ORIGINAL_MESSAGE){
                    resultMsg.setMessage(msg.getMessage());
                } else if(returnType == WSSender.BOTH) {
                    // BOTH wraps both documents in one, for example
                    // <WebServicesDoc><OriginalMessage>(original
                    // root)</OriginalMessage><ServiceResult>(result
                    // root)</ServiceResult></WebServicesDoc>. The original message must parse as
                    // XML, and a non-empty result must too, or this branch throws.
                    XMLDoc origDoc = msg.getMessageAsXMLDoc();
                    
                    XMLElement resultXML;

                    if (message.length > 0)
                    {
                        XMLDoc resultDoc = XMLParser.parse(message);
                        resultXML = resultDoc.getRoot();
                    }
                    else
                    {
                        // An empty result body is represented by an <empty/> element, so
                        // ServiceResult always has one child.
                        resultXML = new XMLElement("empty");
                    }
                    
                    XMLElement root = new XMLElement("WebServicesDoc");
                    XMLElement original = new XMLElement("OriginalMessage");
                    original.add(origDoc.getRoot());
                    XMLElement serviceResult = new XMLElement("ServiceResult");
                    serviceResult.add(resultXML);
                    
                    root.add(original);
                    root.add(serviceResult);
                    
                    XMLDoc doc = new XMLDoc(root);
                    resultMsg.setMessage(doc.toString().getBytes());
                }
                    
                return resultMsg;

        } catch (XFireFault e) {
            if (!this.hideServiceError){
                log.info("--------------------------------------------------", msg);
                log.info("Erro recebido do serviço " + operation + ":", msg);
                log.info("--------------------------------------------------", msg);
                log.debug(e.getMessage(), e, msg);
            }
            
            throw e;
        } catch (Exception e) {
            if (!this.hideServiceError){
                if(log.isDebugEnabled())
                {
                    log.debug("Exception ocurred->" + e.getMessage(), msg);
                    log.debug(e.getMessage(), e, msg);
                }
            }
            
            throw e;
        }
        
        finally {
            if (log.isDebugEnabled())
            {
                log.debug("finished", msg);
                log.debug("Closing client connection",msg);

                log.debug("Client connection closed",msg);
            }
    	
            // Runs whether the invocation returned or threw, including the early NO_MESSAGE
            // return.
            client.close();
        }
    }

    /**
     * Closes the client if one exists. A RuntimeException from close is logged and not rethrown,
     * so callers can use this during shutdown.
     */
    public void closeClient()
    {
        try
        {
            if (client != null)
            {
                client.close();
            }
        }
        catch (RuntimeException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Init client
     * 
     * @throws Exception
     *             e
     */
    private void createClient() throws Exception
    {
        log.debug("createClient():");
        GetMethod httpget = null;
        
        try
        {
            // Client creation happens once per instance. Later calls return without fetching the
            // WSDL again.
            if (client == null)
            {
        	// A Definition given to the constructor, or read by an earlier call, is reused, and no
        	// HTTP request or resource read happens.
        	if(wsdlDef==null){
        	    byte[] response = null;
        	    if(wsdlIsURL){
            		HttpClient httpclient = new HttpClient();
            		
            		httpget = new GetMethod(url);
            		
            		// Asks the server to close the connection after sending the WSDL, so the
            		// connection is not kept open for reuse.
            		httpget.addRequestHeader("Connection", "close");
            		
            		log.debug("Setting HttpClient timeout");
            		httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
            		httpclient.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);
            		log.debug("HttpClient timeout setted to -> " +     
            			httpclient.getHttpConnectionManager().getParams().getConnectionTimeout() + "ms");
            		
            		log.debug("Setting HttpGet method timeout");
            		httpget.getParams().setSoTimeout(socketTimeout);
            		log.debug("HttpGet method timeout setted to -> " +     
            			httpget.getParams().getSoTimeout() + "ms");
            		
            		log.debug("Setting url for ConnectionUtils :" + url);
            		log.debug("use HTTP Auth ? " + (useHttpAuth ? "yes" : "no"));
            		
            		// Credentials apply only to the host and port of url, in any realm. Preemptive
            		// mode sends them with the first request instead of waiting for a challenge.
            		if (useHttpAuth)
            		{		
            			URL urlAux = new URL(url);
            			
            			int urlPort = urlAux.getPort();
            			if (urlPort < 0) {
            				if (urlAux.getProtocol().equals("https")) {
            					urlPort = 443;
            				} else {
            					urlPort = 80;
            				}
            			}
            			log.debug("HTTP port : " + urlPort);
            			
            			httpclient.getParams().setAuthenticationPreemptive(
            					true);
            			
            			log.debug("HTTP Auth User : " + httpAuthUser);
            			log.debug("HTTP Auth Pass : ******");
            			
            			Credentials defaultcreds = 
            				new UsernamePasswordCredentials(httpAuthUser,
            						httpAuthPass);
            			
            			httpclient.getState().setCredentials(
            					new AuthScope(urlAux.getHost(), urlPort,
            							AuthScope.ANY_REALM),
            							defaultcreds);
            		}
            		
            		log.debug("Cert : " + cert);
            		
            		connUtils.executeConnection(httpclient, httpget, cert);

            		String str = httpget.getStatusLine().toString();
            		log.debug("Get WSDL status code: " + str);
            		int statusCode = httpget.getStatusCode();
            
            		// Any 4xx or 5xx status aborts client creation with HTTPConnectException
            		// before the body is read.
            		if (httpget.getStatusCode() >= 400)
            		{
            			HTTPConnectException exc = new HTTPConnectException(
            					statusCode);

            			log.debug("------------------------------------------");
            			log.debug(String.valueOf(statusCode));
            			log.debug(exc.getMessage());
            			log.debug(exc.getStatusCodeDescription());
            			log.debug("------------------------------------------");
            
            			throw exc;
            		}
            
            		response = IOUtils.toByteArray(httpget
            				.getResponseBodyAsStream());
            
            		log.debug("HTTP Response Body with WSDL definition : " + response);
        	    }else{
        		// With wsdlIsURL false, url is a resource name under data/wsdl on the system class
        		// path. For example, "svc.wsdl" and "/svc.wsdl" both resolve to
        		// "data/wsdl/svc.wsdl", because a separator is added only when url does not start
        		// with one.
        		String path = "data/wsdl";
        		if(!url.startsWith("/") && !url.startsWith("\\")){
        		    path += "/";
        		}
        		log.debug("Path + URL : " + path + url);
        		InputStream input = ClassLoader.getSystemResourceAsStream(path + url);
        		try {
        		    response = IOUtils.toByteArray(input);
        		} finally {
        		    if (input != null) {
        			input.close();
        		    }
        		}
        		
        	    }
            
            		    			    	
            		log.debug("Reading WSDL definition");
				ByteArrayInputStream reader = null;
				try {
					reader = new ByteArrayInputStream(response);
					InputSource src = new InputSource(reader);
					// The WSDL is parsed with no base URI, so any relative imports inside it have
					// no location to resolve against.
					this.wsdlDef = WSDLFactory.newInstance().newWSDLReader()
							.readWSDL(null, src);
					reader.close();
				} catch (Exception e) {
					log.info("--------------------------------------------------");
					log.info(e.getMessage() + url);
					log.info("--------------------------------------------------");
					throw e;
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
        	}
            
        	this.client = new Client(this.wsdlDef, null);
            
            	// The same HTTP credentials are passed to the SOAP client, so the service calls
            	// authenticate preemptively as well as the WSDL fetch.
            	if (useHttpAuth)
            	{
            	    this.client.setProperty("username", this.httpAuthUser);
            	    this.client.setProperty("password", this.httpAuthPass);

            	    HttpClientParams params = new HttpClientParams();
            	    params.setAuthenticationPreemptive(true);

            	    this.client.setProperty("httpClient.params", params);
            	}
            
            	log.debug("Adding Handlers"); 
            	this.addHandlers(client);
            	
            }
        }
        finally
        {
            log.debug("Release connection GetMethod...");
	    if (httpget != null)
	    {
		httpget.releaseConnection();
	    }
	    log.debug("Connection GetMethod released!");
        }
    }

    /**
     * Add handlers in the soap client
     * 
     * @param client
     *            SOAP client
     */
    protected void addHandlers(Client client)
    {
        log.debug("AddHandlers();");
        // Out handlers are registered in this order: DOM output, SOAP action, addressing, username
        // token, signature, encryption, and the message handler last. Reordering changes the
        // sequence in which they are added to the client.
        client.addOutHandler(new DOMOutHandler());

        if (useSoapAction)
        {
            log.debug("Usando SOAP Action");
            // An empty or null soapAction is replaced by the operation name and stored in the
            // field, so getSoapAction returns that name afterwards.
            if(soapAction == null || soapAction.equals(""))
            {
                soapAction = operation;
                log.debug("SOAP Action : " + operation);
            }
            client.addOutHandler(new SoapActionHandler(soapAction));
        }

        // The shared faultHandler is registered once per client, because addHandlers is only
        // reached when a new client is created.
        client.addFaultHandler(faultHandler);

        if (useWSAddressing)
        {
            client.addOutHandler(new AddressingOutHandler());
        }

        if (useWSSecurity)
        {
            UsenameTokenHandler uth = 
                new UsenameTokenHandler(wssUsernameToken, wssPasswordToken,
                wssPasswordType);
            client.addOutHandler(uth);
        }

        if (useSignature)
        {
            SignatureHandler sigHandler = new SignatureHandler(signKeystore,
        	    signKeystorePass, signAlias, signAliasPass);
            client.addOutHandler(sigHandler);
        }

        if (useCipher)
        {
            EncryptHandler encHandler = new EncryptHandler(cipherKeystore,
        	    cipherKeystorePass, cipherAlias, cipherAliasPass);
            client.addOutHandler(encHandler);
        }
        
        log.debug("Adding in, out and fault SOAPMessageHandlers");

        client.addInHandler(new SoapMessageHandler());
        client.addOutHandler(new SoapMessageHandler());
        client.addFaultHandler(new SoapMessageHandler());
        
    }

    /**
     * Creates an array of <code>Object</code> for the arguments of the web
     * service execution operation
     * 
     * @param msg
     *            Integrator message
     * @return The arguments from the operation
     * @throws Exception
     *             e
     * @throws FileNotFoundException
     *             e
     * @throws IOException
     *             e
     */
    private Object[] getOperationArguments(IntegratorMessage msg)
            throws Exception, FileNotFoundException, IOException
    {
        LinkedList<OperationParameter> params = new LinkedList<OperationParameter>();

        // Without parameter tokens the operation is called with a single empty-string argument,
        // not with no arguments.
        if(paramsTokens == null){
            return new Object[]{""};
        }
        
            params = ParamsHelper.compileParams(paramsTokens);

            int size = params.size();
            Object[] objParams = new Object[size];

            for (int i = 0; i < size; i++)
            {
                OperationParameter opParam = params.get(i);

                String type = opParam.getDataType();
                Object value = opParam.getDataValue();

                // Type names are matched ignoring case. An unrecognised type passes the compiled
                // value through unchanged. Numeric conversions throw NumberFormatException on
                // non-numeric text. For "boolean", any text other than "true" in any case becomes
                // false.
                if (type.equalsIgnoreCase("big number"))
                {
                    value = Long.valueOf(value.toString());
                }
                else if (type.equalsIgnoreCase("number"))
                {
                    value = Integer.valueOf(value.toString());
                }
                else if (type.equalsIgnoreCase("decimal"))
                {
                    value = Double.valueOf(value.toString());
                }
                else if (type.equalsIgnoreCase("boolean"))
                {
                    value = Boolean.valueOf(value.toString());
                }
                else if (type.equalsIgnoreCase("file"))
                {
                    // For "file" the value is a path, and the argument becomes the whole file
                    // content as text. A missing file throws FileNotFoundException.
                    InputStream input = new FileInputStream(new File((String) value));
                    try {
                        String fileContent = IOUtils.toString(input);
                	value = fileContent;
                    } finally {
                	input.close();
                    }
                }
                else if (type.equalsIgnoreCase("XMLDocument"))
                {
                    // "XMLDocument", "IntegratorMessage" and "IntegratorMessageAsBinary" ignore
                    // the compiled value and take the current message instead.
                    value = msg.getMessageAsDocument();
                }
                else if (type.equalsIgnoreCase("IntegratorMessage"))
                {
                    value = WSUtils.prepareIntegratorMessage(WSUtils.XSD_STRING, msg
                            .getMessage());
                }
                else if (type.equalsIgnoreCase("IntegratorMessageAsBinary"))
                {
                    value = msg.getMessage();
                }

                objParams[i] = value;
            }

            if (log.isDebugEnabled())
            {
                for (Object object : objParams)
                {
                    log.debug("Param : " + object, msg);
                }
            }
            return objParams;
    }

    /**
     * Get operation
     * 
     * @return Operation name
     */
    public String getOperation()
    {
        return operation;
    }

    /**
     * Set operation
     * 
     * @param operation
     *            Operation name
     */
    public void setOperation(String operation)
    {
        this.operation = operation;
    }

    /**
     * Get certificate alias to send to the web service server
     * 
     * @return certificate alias to send to the web service server
     */
    public String getSslCertificate()
    {
        return sslCertificate;
    }

    /**
     * Set certificate alias to send to the web service server
     * 
     * @param sslCertificate
     *            certificate alias to send to the web service server
     */
    public void setSslCertificate(String sslCertificate)
    {
        this.sslCertificate = sslCertificate;
    }

    /**
     * Get keystore file path
     * 
     * @return Keystore file path
     */
    public String getSslKeystore()
    {
        return sslKeystore;
    }

    /**
     * Set keystore file path
     * 
     * @param sslKeystore
     *            Keystore file path
     */
    public void setSslKeystore(String sslKeystore)
    {
        this.sslKeystore = sslKeystore;
    }

    /**
     * Get Keysore password
     * 
     * @return Keystore file password
     */
    public String getSslKeystorePassword()
    {
        return sslKeystorePassword;
    }

    /**
     * Set Keysore password
     * 
     * @param sslKeystorePassword
     *            Keystore file password
     */
    public void setSslKeystorePassword(String sslKeystorePassword)
    {
        // Callers pass the password Base64-encoded. It is stored decoded, so the getter returns
        // plain text.
        this.sslKeystorePassword = NGBase64.decodeToUTF8(sslKeystorePassword);
    }

    /**
     * Get port
     * 
     * @return Socket port
     */
    public String getSslPort()
    {
        return sslPort;
    }

    /**
     * Set port
     * 
     * @param sslPort
     *            Socket port
     */
    public void setSslPort(String sslPort)
    {
        this.sslPort = sslPort;
    }


    /**
     * Get URL
     * 
     * @return URL
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Set URL
     * 
     * @param url
     *            URL
     */
    public void setUrl(String url)
    {
        this.url = url;
    }


    /**
     * Get SLL flag
     * 
     * @return SSL flag
     */
    public boolean isUseSSL()
    {
        return useSSL;
    }


    /**
     * Set SLL flag
     * 
     * @param useSSL
     *            SSL flag
     */
    public void setUseSSL(boolean useSSL)
    {
        this.useSSL = useSSL;
    }

    /**
     * Get password to the token
     * 
     * @return Password to the token
     */
    public String getWssPasswordToken()
    {
        return wssPasswordToken;
    }


    /**
     * Set password to the token
     * 
     * @param wssPasswordToken
     *            Password to the token
     */
    public void setWssPasswordToken(String wssPasswordToken)
    {
        // Decoded on set, like the other password setters that call decodeToUTF8.
        this.wssPasswordToken = NGBase64.decodeToUTF8(wssPasswordToken);
    }

    /**
     * Returns if the password in the token is digested or not
     * 
     * @return The type of the password used in WS-Security header
     */
    public String getWssPasswordType()
    {
        return wssPasswordType;
    }

    /**
     * Set if the password in the token is digested or not
     * 
     * @param wssPasswordType
     *            The type of the password used in WS-Security header
     */
    public void setWssPasswordType(String wssPasswordType)
    {
        this.wssPasswordType = wssPasswordType;
    }

    /**
     * Gets the user name of the User Name Token
     * 
     * @return User name of the User Name Token
     */
    public String getWssUsernameToken()
    {
        return wssUsernameToken;
    }

    /**
     * Sets the user name of the User Name Token
     * 
     * @param wssUsernameToken
     *            User name of the User Name Token
     */
    public void setWssUsernameToken(String wssUsernameToken)
    {
        this.wssUsernameToken = wssUsernameToken;
    }

    /**
     * Gets if used the WS-Security
     * 
     * @return Flag value
     */
    public boolean isUseWSSecurity()
    {
        return useWSSecurity;
    }


    /**
     * Sets if used the WS-Security
     * 
     * @param useWSSecurity
     *            Flag value
     */
    public void setUseWSSecurity(boolean useWSSecurity)
    {
        this.useWSSecurity = useWSSecurity;
    }

    /**
     * Returning the tokens (compiled)
     * 
     * @return The param with the data tokens
     */
    public String getParamsTokens()
    {
        return paramsTokens;
    }


    /**
     * Setting the tokens (compiled)
     * 
     * @param paramsTokens
     *            The param with the data tokens
     */
    public void setParamsTokens(String paramsTokens)
    {
        this.paramsTokens = paramsTokens;
    }


    public String getCipherAlias()
    {
        return cipherAlias;
    }


    public void setCipherAlias(String cipherAlias)
    {
        this.cipherAlias = cipherAlias;
    }


    public String getCipherAliasPass()
    {
        return cipherAliasPass;
    }


    public void setCipherAliasPass(String cipherAliasPass)
    {
        this.cipherAliasPass = NGBase64.decodeToUTF8(cipherAliasPass);
    }


    public String getCipherKeystore()
    {
        return cipherKeystore;
    }


    public void setCipherKeystore(String cipherKeystore)
    {
        this.cipherKeystore = cipherKeystore;
    }


    public String getCipherKeystorePass()
    {
        return cipherKeystorePass;
    }


    public void setCipherKeystorePass(String cipherKeystorePass)
    {
        this.cipherKeystorePass = NGBase64.decodeToUTF8(cipherKeystorePass);
    }


    public String getSignAlias()
    {
        return signAlias;
    }


    public void setSignAlias(String signAlias)
    {
        this.signAlias = signAlias;
    }


    public String getSignAliasPass()
    {
        return signAliasPass;
    }


    public void setSignAliasPass(String signAliasPass)
    {
        this.signAliasPass = NGBase64.decodeToUTF8(signAliasPass);
    }


    public String getSignKeystore()
    {
        return signKeystore;
    }


    public void setSignKeystore(String signKeystore)
    {
        this.signKeystore = signKeystore;
    }


    public String getSignKeystorePass()
    {
        return signKeystorePass;
    }


    public void setSignKeystorePass(String signKeystorePass)
    {
        this.signKeystorePass = NGBase64.decodeToUTF8(signKeystorePass);
    }


    public boolean isUseCipher()
    {
        return useCipher;
    }


    public void setUseCipher(boolean useCipher)
    {
        this.useCipher = useCipher;
    }


    public boolean isUseSoapAction()
    {
        return useSoapAction;
    }


    public void setUseSoapAction(boolean useSoapAction)
    {
        this.useSoapAction = useSoapAction;
    }


    public boolean isUseSignature()
    {
        return useSignature;
    }


    public void setSoapAction(String soapAction)
    {
        this.soapAction = soapAction;
    }

    public String getSoapAction()
    {
        return soapAction;
    }


    public void setUseSignature(boolean useSignature)
    {
        this.useSignature = useSignature;
    }


    public boolean isUseWSAddressing()
    {
        return useWSAddressing;
    }


    public void setUseWSAddressing(boolean useWSAddressing)
    {
        this.useWSAddressing = useWSAddressing;
    }

    public String getSslNativeCertificate()
    {
        return sslNativeCertificate;
    }

    public void setSslNativeCertificate(String sslNativeCertificate)
    {
        this.sslNativeCertificate = sslNativeCertificate;
    }

    /**
     * Get flag to use file
     * 
     * @return The use of a certificate file
     */
    public boolean isSslUseFile()
    {
        return sslUseFile;
    }

    /**
     * Get returnType
     * 
     * @return The kind of treatement that the message will have
     */
    public int getReturnType()
    {
        return returnType;
    }

    /**
     * Set returnType
     * 
     * @param returnType
     *            The kind of treatement that the message will have
     */
    public void setReturnType(int returnType)
    {
        this.returnType = returnType;
    }

    /**
     * Set sslUseFile
     * 
     * @param sslUseFile
     *            The use of a certificate file
     */
    public void setSslUseFile(boolean sslUseFile)
    {
        this.sslUseFile = sslUseFile;
    }

    /**
     * Set sslUseWindows
     * 
     * @param sslUseWindows
     *            Set the use of a certificate in the MS Windows keystore
     */
    public void setSslUseWindows(boolean sslUseWindows)
    {
        this.sslUseWindows = sslUseWindows;
    }

    /**
     * Get sslUseWindows
     * 
     * @return Get the use of a certificate in the MS Windows keystore
     */
    public boolean isSslUseWindows()
    {
        return sslUseWindows;
    }

    /**
     * HSM certificate used
     */

    public void setSslUseTrueAccess(boolean sslUseTrueAccess)
    {
        this.sslUseTrueAccess = sslUseTrueAccess;
    }


    public boolean isSslUseTrueAccess()
    {
        return sslUseTrueAccess;
    }


    public void setSslHost(String sslHost)
    {
        this.sslHost = sslHost;
    }


    public String getSslHost()
    {
        return sslHost;
    }



    public void setSslPortTrueAccess(String sslPortTrueAccess)
    {
        this.sslPortTrueAccess = sslPortTrueAccess;
    }


    public String getSslPortTrueAccess()
    {
        return sslPortTrueAccess;
    }


    public void setSslUser(String sslUser)
    {
        this.sslUser = sslUser;
    }


    public String getSslUser()
    {
        return sslUser;
    }


    /**
     * Stored exactly as given, with no Base64 decoding, and passed as is to the HSM certificate.
     */
    public void setSslUserPwd(String sslUserPwd)
    {
        this.sslUserPwd = sslUserPwd;
    }


    public String getSslUserPwd()
    {
        return sslUserPwd;
    }



    public void setSslTrueAccessKey(String sslTrueAccessKey)
    {
        this.sslTrueAccessKey = sslTrueAccessKey;
    }


    public String getSslTrueAccessKey()
    {
        return sslTrueAccessKey;
    }


    public void setSslTrueAccessCert(String sslTrueAccessCert)
    {
        this.sslTrueAccessCert = sslTrueAccessCert;
    }

    /**
     * Set sslUsePKCS11
     * 
     * @param sslUsePKCS11
     *            Set the use of a certificate from a PKCS11 keystore
     */
    public void setSslUsePKCS11(boolean sslUsePKCS11)
    {
        this.sslUsePKCS11 = sslUsePKCS11;
    }

    /**
     * Set the keystore password if applicable
     * 
     * @param sslKSPwdJCE
     *            Set the keystore password if applicable
     */
    public void setSslKSPwdJCE(String sslKSPwdJCE)
    {
        // Stored still encoded. It is decoded only when the JCE certificate is built.
        this.sslKSPwdJCE = sslKSPwdJCE;
    }

    /**
     * Get the keystore password if applicable
     * 
     * @return The keystore password if applicable
     */
    public String getSslKSPwdJCE()
    {
        return sslKSPwdJCE;
    }

    /**
     * Set the keystore type if applicable
     * 
     * @param sslKSTypeJCE
     *            Set the keystore type if applicable
     */
    public void setSslKSTypeJCE(String sslKSTypeJCE)
    {
        this.sslKSTypeJCE = sslKSTypeJCE;
    }

    /**
     * Get the keystore type if applicable
     * 
     * @return The keystore type if applicable
     */
    public String getSslKSTypeJCE()
    {
        return sslKSTypeJCE;
    }

    /**
     * Set the certificate
     * 
     * @param sslJCECert
     *            Set the certificate
     */
    public void setSslJCECert(String sslJCECert)
    {
        // Writes sslCertJCE, the alias used by the JCE branch, despite the different parameter
        // name.
        this.sslCertJCE = sslJCECert;
    }

    /**
     * Set the password
     * 
     * @param sslKSPwdPKCS11
     *            Set the password
     */
    public void setSslKSPwdPKCS11(String sslKSPwdPKCS11)
    {
        // Stored still encoded. It is decoded only when the PKCS11 certificate is built.
        this.sslKSPwdPKCS11 = sslKSPwdPKCS11;
    }

    /**
     * Get the password
     * 
     * @return Get the password
     */
    public String getSslKSPwdPKCS11()
    {
        return sslKSPwdPKCS11;
    }

    /**
     * Set the PKCS11 certificate alias
     * 
     * @param sslPKCS11Cert
     *            The PKCS11 certificate alias
     */
    public void setSslPKCS11Cert(String sslPKCS11Cert)
    {
        this.sslCertPKCS11 = sslPKCS11Cert;
    }

    /**
     * Is using PKCS11
     * 
     * @return Use PKCS11 to send certificate
     */
    public boolean isSslUsePKCS11()
    {
        return sslUsePKCS11;
    }

    /**
     * Get the PKCS11 certificate alias
     * 
     * @return The PKCS11 certificate alias
     */
    public String getSslPKCS11Cert()
    {
        return sslCertPKCS11;
    }

    /**
     * Set use JCE
     * 
     * @param sslUseJCE
     *            Set the use of JCE
     */
    public void setSslUseJCE(boolean sslUseJCE)
    {
        this.sslUseJCE = sslUseJCE;
    }

    /**
     * Is JCE used
     * 
     * @return Is JCE used
     */
    public boolean isSslUseJCE()
    {
        return sslUseJCE;
    }

    /**
     * Get certificate from HSM
     * 
     * @return Certificate from HSM
     */
    public String getSslTrueAccessCert()
    {
        return sslTrueAccessCert;
    }

    public void setWsdlIsURL(boolean wsdlIsURL){
        this.wsdlIsURL = wsdlIsURL;
    }

    /**
     * @param useHttpAuth
     *            the useHttpAuth to set
     */
    public void setUseHttpAuth(boolean useHttpAuth)
    {
        this.useHttpAuth = useHttpAuth;
    }

    /**
     * @param httpAuthUser
     *            the httpAuthUser to set
     */
    public void setHttpAuthUser(String httpAuthUser)
    {
        this.httpAuthUser = httpAuthUser;
    }

    /**
     * @param httpAuthPass
     *            the httpAuthPass to set
     */
    public void setHttpAuthPass(String httpAuthPass)
    {
        // Decoded on set. Both the WSDL fetch and the SOAP client use the decoded value.
        this.httpAuthPass = NGBase64.decodeToUTF8(httpAuthPass);
    }


    /**
     * Get the connectionTimeout property
     * 
     * @return The timeout of the connection
     */
    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }



    /**
     * Set the connectionTimeout property
     * 
     * @param connectionTimeout
     *            The timeout of the connection
     */
    public void setConnectionTimeout(int connectionTimeout)
    {
        // Only the setters forward the timeout to connUtils. The field default of 60000 ms (60 s)
        // is used directly only for the WSDL fetch.
        this.connectionTimeout = connectionTimeout;
        this.connUtils.setConnTimeout(connectionTimeout);
    }

    /**
     * Get the socketTimeout property
     * 
     * @return The socket timeout
     */
    public int getSocketTimeout()
    {
        return socketTimeout;
    }



    /**
     * Set the socketTimeout property
     * 
     * @param socketTimeout
     *            The socket timeout
     */
    public void setSocketTimeout(int socketTimeout)
    {
        // As with the connection timeout, the 60000 ms default reaches connUtils only through this
        // setter.
        this.socketTimeout = socketTimeout;
        this.connUtils.setSocketTimeout(socketTimeout);
    }

    
    
    public boolean isHideServiceError() {
		return hideServiceError;
	}
	
    public void setHideServiceError(boolean hideServiceError) {
		this.hideServiceError = hideServiceError;
	}
    
    public Definition getWsdlDefinition() {
	return wsdlDef;
    }
    
    /**
     * Logs the configuration only at debug level, and logs certificate aliases only for the SSL
     * source that initConfigurations would choose, using the same order.
     */
    private void printWSInfo(IntegratorMessage msg)
    {
        if (this.log.isDebugEnabled())
        {
            this.log
                .debug(
                    "#=======================================================#",
                    msg);
            this.log.debug("# --- PRINT PROPERTIES", msg);
            this.log.debug("# --- URL: " + url, msg);
            this.log.debug("# --- OPERATION: " + operation, msg);
            this.log.debug("# --- PARAMS TOKENS: " + paramsTokens, msg);
            this.log.debug("# --- USE WS-Security: " + useWSSecurity, msg);
            this.log.debug(
            "# --- USE useWSAddressing: " + useWSAddressing,
            msg);
            this.log.debug("# --- ReturnType: " + returnType, msg);

            if (this.useSSL)
            {
                this.log.debug("# --- sslUseFile: " + sslUseFile, msg);
                this.log.debug("# --- sslUseWindows: " + 
                        sslUseWindows, msg);
                this.log.debug(
                        "# --- sslUseTrueAccess: " + sslUseTrueAccess,
                        msg);
                this.log.debug(
                        "# --- sslUsePKCS11: " + sslUsePKCS11,msg);
                this.log.debug("# --- sslUseJCE: " + sslUseJCE,
                		    msg);
                this.log.debug("# --- SSL Port: " + sslPort,
                		    msg);
                if (this.sslUseFile)
                {
                    this.log.debug("# --- keyStore : " + sslKeystore,
                		    msg);
                    this.log.debug("# --- CERTIFICATE : " + sslCertificate,
                		    msg);
                    
                } else if (sslUseWindows)
                {
                    this.log.debug(
                    "# --- CERTIFICATE : " + sslNativeCertificate,
                    msg);
                    
                } else if (sslUseTrueAccess)
                {
                    this.log.debug("# --- HSM Host : " + sslHost,msg);
                    this.log.debug("# --- HSM Port : "
                	    + sslPortTrueAccess, msg);    
                    this.log.debug(
                    "# --- CERTIFICATE : " + sslTrueAccessCert,
                    msg);
                    
                } else if (this.sslUsePKCS11)
                {
                    this.log.debug("# --- CERTIFICATE : "
                	    + sslCertPKCS11);
                    
                } else if (this.sslUseJCE)
                {
                    this.log.debug("# --- Type : " + sslKSTypeJCE);
                    this.log
                    .debug("# --- CERTIFICATE : " + sslCertJCE);
                    
                }
            } 
            this.log
            .debug(
                "#=======================================================#",
                msg);
        }
    }
    
}
