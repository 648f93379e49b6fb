package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.commons.security.NGBase64;
import com.telnolia.integrator.components.ws.handlers.PasswordHandler;
import com.telnolia.integrator.components.ws.handlers.SoapActionHandler;
import com.telnolia.integrator.components.ws.handlers.WSFaultHandler;
import com.telnolia.integrator.jbi.ReceiverLegacyComponent;
import com.telnolia.integrator.soap.utils.SOAPUtils;
import com.telnolia.integrator.tools.network.AbstractSSLCertificate;
import com.telnolia.integrator.tools.network.ConnectionUtils;
import com.telnolia.integrator.tools.network.FileSSLCertificate;
import com.telnolia.integrator.tools.network.JCESSLCertificate;
import com.telnolia.integrator.tools.network.NativeSSLCertificate;
import com.telnolia.integrator.tools.network.PKCS11SSLCertificate;
import com.telnolia.integrator.tools.network.TrueAccessSSLCertificate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Properties;

import javax.jbi.JBIException;
import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.servicemix.jbi.MissingPropertyException;
import org.apache.ws.security.util.Base64;
import org.apache.xerces.dom.DocumentImpl;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.fault.XFireFault;
import org.codehaus.xfire.security.wss4j.WSS4JOutHandler;
import org.codehaus.xfire.service.OperationInfo;
import org.codehaus.xfire.util.DOMUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * <p>
 * 	Classe que representa o componente de recebimento WSReceiver.
 * </p>
 */
public class WSReceiver extends ReceiverLegacyComponent {
	
	
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0001$";
    
    /**
     * The parsed WSDL is cached so that a client can be rebuilt without reading it again.
     */
    private transient Definition wsdlDef;
    
    /**
     * When true, url is fetched over HTTP; when false, it names a classpath resource under
     * data/wsdl.
     */
    private transient boolean wsdlIsURL = true;

	/** Atributo referente à URL que será acessado */
	private String url;

	/** Atributo referente à operação chamada no WS */
	private String operation;

	/** Atributo referente à SOAP Action do WS */
	private String soapAction;

	/** Atributo referente ao uso de WS-Security */
	private boolean useWSSecurity;

	/** Atributo referente ao uso de SSL */
	private boolean useSSL;

	/** Atributo referente à utilizacao de certificado em arquivo */
	private boolean sslUseFile;

	/** Atributo referente à utilizacao do certificado existente no windows */
	private boolean sslUseWindows;

	/** Atributo referente à utilizaçao do HSM True Access */
	private boolean sslUseTrueAccess;

	/** Atributo referente à utilização de KeyStore PKCS11 */
	private boolean sslUsePKCS11;

	/** Atributo referente à utilização de KeyStore JCE */
	private boolean sslUseJCE;

	/** Atributo referente ao host HSM */
	private String sslHost;

	private String sslPortTrueAccess;

	private String sslUser;

	private String sslUserPwd;

	private String sslTrueAccessKey;

	private String sslTrueAccessCert;

	/** Atributo referente ao Port */
	private String sslPort;

	/** Atributo referente ao keyStore */
	private String sslKeystore;

	/** Atributo referente à senha para acesso ao keyStore. */
	private String sslKeystorePassword;

	/** Atributo referente à Chave privada do certificado digital. */
	private String sslCertificate;

	private String sslNativeCertificate;

	/** Atributo referente ao passwordPKCS11 */
	private String sslKSPwdPKCS11;

	private transient String sslCertPKCS11;

	private String sslKSTypeJCE;

    private String sslKSPwdJCE;

    private transient String sslCertJCE;

	/** WS-Security password token */
	private String wssPasswordToken;

	/** WS-Security username token */
	private String wssUsernameToken;

	/** WS-Security password type */
	private String wssPasswordType;

	private String paramsTokens;
	
	/**
	 * Milliseconds. This and socketTimeout are applied to the WSDL download in createClient.
	 */
	private int connectionTimeout = 60000;
	
	private int socketTimeout     = 60000;

	/** WS fault handler */
	private final transient WSFaultHandler faultHandler = new WSFaultHandler();

	private final transient ConnectionUtils conUtils = new ConnectionUtils();

	/** Stores the certificate configurations */
	private transient AbstractSSLCertificate cert;

	/**
	 * A null value makes receiveMessages run initConfigurations before invoking.
	 */
	private transient Client client;

	public void initConfigurations() throws JBIException {
		if (url == null || url.equals("")) {
			throw new MissingPropertyException("URL");
		}
		if (operation == null || operation.equals("")) {
			throw new MissingPropertyException("OPERATION");
		}
		setSOAPAction();
		// The certificate is built before the client because the WSDL download in createClient
		// passes cert to the connection.
		createSSLCertificate();
		log.info("Creating client");
		try {
			createClient();
		} 
                catch(FileNotFoundException e){
                throw new JBIException("URL not found:"+e.getMessage(),e);
                }
                catch (Exception e) {
			throw new JBIException(e);
		}

		/** adds WS fault handler */
		client.addFaultHandler(faultHandler);
		/** adds the SOAP Action handler */
		client.addOutHandler(new SoapActionHandler(soapAction));
		log.debug("Dynamic Client created");
		// The WS-Security handler is added after the SOAP Action handler, so it comes later in the
		// out-handler list.
		try {
			setWSSecurityParams();
		} catch (MissingPropertyException e) {
			closeClient();
			client = null;
			throw e;
		}
	}

	private void setSOAPAction() {
		if (soapAction == null || soapAction.equals("")) {
			// An unset SOAP Action defaults to the operation name.
			soapAction = operation;
		}
	}

	/**
	 * Both tokens are checked only when WS-Security is on. A missing one throws after the client
	 * and its other handlers already exist.
	 */
	private void setWSSecurityParams() throws MissingPropertyException {
		if (useWSSecurity) {
			if (wssUsernameToken == null || wssUsernameToken.equals("")) {
				throw new MissingPropertyException("WSS_USERNAME");
			}
			if (wssPasswordToken == null || wssPasswordToken.equals("")) {
				throw new MissingPropertyException("WSS_PASSWORD");
			}
			client.addOutHandler(createWSSecurityHandler());
		}
	}

	/**
	 * Runs only when SSL is on and no certificate exists yet, so a built certificate is reused.
	 * The flags are tested in a fixed order and the first true one wins. With none set, cert stays
	 * null.
	 */
	private void createSSLCertificate() {
		if (useSSL && cert == null) {
			log.debug("Getting certificate...");
			// sslPort must hold a decimal integer whenever SSL is on, or parseInt throws
			// NumberFormatException.
			int sslPortInt = Integer.parseInt(sslPort);
			if (sslUseFile) {
				cert = new FileSSLCertificate(sslPortInt, sslCertificate, sslKeystorePassword, sslKeystore);
			} else if (sslUseWindows) {
				cert = new NativeSSLCertificate(sslPortInt, sslNativeCertificate, sslKeystorePassword);
			} else if (sslUseTrueAccess) {
				cert = new TrueAccessSSLCertificate(sslPortInt, sslTrueAccessCert, sslUserPwd, sslHost,
						Integer.parseInt(sslPortTrueAccess), sslUser, sslUserPwd);
			} else if (sslUsePKCS11) {
				// The PKCS11 and JCE keystore passwords are kept Base64-encoded and decoded here
				// with the default charset. The file keystore password is decoded in its setter
				// instead.
				String pwdDecoded = new String(NGBase64.decode(sslKSPwdPKCS11));
				cert = new PKCS11SSLCertificate(sslPortInt, sslCertPKCS11, pwdDecoded, pwdDecoded);
			} else if (sslUseJCE) {
			    String pwdDecoded = new String(NGBase64.decode(sslKSPwdJCE));
			    cert = new JCESSLCertificate(sslPortInt, sslCertJCE, pwdDecoded, sslKSTypeJCE, pwdDecoded);
			}
		}
	}

	/**
	 * <p>
	 * 	Accesses the Webservice that is configured on the endpoint, on executes
	 * 	an opperation using the parameters configured on the endpoint.
	 * </p>
	 * 
	 * <p>
	 * 	The result of the invocation is setted on the message content of the 
	 * 	IntegratorMessage.
	 * </p>
	 * 
	 * @return the IntegratorMesasge containing the result of the WebService 
	 *    invocation or null if the WebService has no response
	 */
	public IntegratorMessage[] receiveMessages() throws Exception {
		log.debug("executing...");
		printWSInfo();
		// A receiver whose client was never built initializes itself on first poll.
		if(client == null){
			initConfigurations();
		}
		setupProxySettings();
		Object[] operationArguments = new Object[0];
		IntegratorMessage msg = new IntegratorMessage();
		operationArguments = populateOperationArguments(msg);

		if (log.isDebugEnabled()) {
			log.debug("operationArguments : " + operationArguments.length);
		}

		// An operation with no configured parameters is invoked with one null argument rather than
		// an empty array.
		if (operationArguments.length == 0) {
			operationArguments = new Object[1];
		}
		
		ByteArrayOutputStream bos= null;
		try {
			// The local variable shadows the field; this.operation is the configured operation
			// name looked up in the WSDL service.
			OperationInfo operation = client.getService().getServiceInfo().getOperation(this.operation);
			Object[] result = conUtils.invokeClient(client, operation, operationArguments, cert, null);
			// Only the first element of the result is used; any further return values are ignored.
			if (result != null && result[0] != null) {
				//TODO: realizar verificacoes sobre o tipo do retorno
				msg = new IntegratorMessage();
				byte[] message  = null;
				
				if (result[0] instanceof byte[]){
					message = (byte[])result[0];
				}
				else if ( result[0] instanceof DocumentImpl
						        || result[0] instanceof Document) {
					
					Document mensagem = (Document) result[0];
					bos = new ByteArrayOutputStream();
					DOMUtils.writeXml(mensagem, bos);

					if (log.isDebugEnabled()) {
						log.debug("Return [" + new String(bos.toByteArray()) + "]",
								msg);
					}

					String retorno = "";
					XMLInputFactory fact = XMLInputFactory.newInstance();
					fact.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
					XMLStreamReader reader = fact
							.createXMLStreamReader(new ByteArrayInputStream(bos
									.toByteArray()));
					int event;
					event = reader.next();
					
					// keeps the text of the last element that has one
					while (event != XMLStreamConstants.END_DOCUMENT) {
						if (reader.isStartElement()) {
							// Only the event right after a start tag is checked for text, so an
							// element counts only when text comes first inside it.
							event = reader.next();
							if (reader.hasText()) {
								retorno = reader.getText();
							}
						}
						event = reader.next();
					}
					
					// An element-only or empty document leaves retorno empty, which becomes an
					// empty message and makes the method return null below.
					if(retorno.length() > 0){
						// This uses the platform default charset, while the non-document branch
						// below always encodes as ISO-8859-1.
						message = retorno.getBytes();
					}
					else{
						message = new byte[0];
					}
				}
				else{
					// Any other result type is sent as its toString text encoded in ISO-8859-1.
					message = result[0].toString().getBytes(Charset.forName("ISO-8859-1"));
				}
				
				// An empty reply is treated like no reply at all, so callers get null rather than
				// a message with no bytes.
				if(message.length == 0){
					log.debug("NO MESSAGE RETURN");
					return null;
				}
				
				msg.setMessage(message);
				return new IntegratorMessage[] { msg };
			} else {
				log.debug("NO MESSAGE RETURN");
				return null;
			}
		} catch (XFireFault fault) {
			// When catchFault returns false the fault is swallowed and the method falls through to
			// the final return null, so the poll looks the same as an empty reply.
			if (SOAPUtils.catchFault(fault)) {
				log.error(fault.getMessage(), fault);
				throw fault;
			} 
		} catch (Exception erro) {
			log.error(erro.getMessage(), erro);
			throw erro;
		} finally {
			if(bos != null){
			   bos.close();
			}
			if (log.isDebugEnabled()) {
				log.debug("finished", msg);
				log.debug("Closing client connection", msg);
				log.debug("Client connection closed", msg);
			}
		}

		log.debug("NO MESSAGE RETURN");
		return null;
	}
	
	public void commit() {
	}

	public void rollback() {
	}

	/**
	 * Runtime errors on close are only logged, and the field keeps its reference afterwards.
	 */
	public void closeClient() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Now you have the parameters setted you can create the client, using this
	 * method;
	 *
	 * @throws Exception
	 * if something goes wrong
	 */
	private synchronized void createClient() throws Exception {
		// Synchronized so that concurrent callers share one parsed WSDL and one Client. The WSDL
		// is read only while wsdlDef is null, and the client is created only while client is null.
		GetMethod httpget = null;
		try { 
       		    if (client == null) {
		        if (wsdlDef == null) {
	                    InputSource src = null;
	                    InputStream input = null;
	                    if (wsdlIsURL) {
	                        HttpClient httpclient = new HttpClient();
	                        httpget = new GetMethod(url);
	                        /* asks the server to close the connection after the request */
	                        httpget.addRequestHeader("Connection", "close");
	                        httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
	                        httpclient.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);
	                        httpget.getParams().setSoTimeout(socketTimeout);
	                        prepareSSLCertificate();
	                        conUtils.executeConnection(httpclient, httpget, cert, null);
	                        String str = httpget.getStatusLine().toString();
	                        // Only a 404 becomes FileNotFoundException, which initConfigurations
	                        // reports as "URL not found"; any other status goes on to WSDL
	                        // parsing.
	                        if (httpget.getStatusCode() == 404){
	                            throw new FileNotFoundException(url);
	                        }
	                        log.debug("HTTPClient: " + str);
	                        log.debug("Reading WSDL definition");
	                        // The body is parsed while the method still holds the connection;
	                        // releaseConnection in the outer finally runs only after readWSDL has
	                        // consumed it.
	                        src = new InputSource(httpget.getResponseBodyAsStream());
	                    } else {
	                        // The url is a classpath path under data/wsdl, with a separator added
	                        // unless it already starts with one. For example, "a.wsdl" becomes
	                        // "data/wsdl/a.wsdl", and "/a.wsdl" becomes "data/wsdl/a.wsdl" too.
	                        String path = "data/wsdl";
	                        if (!url.startsWith("/") && !url.startsWith("\\")) {
	                            path += "/";
	                        }
	                        input = ClassLoader.getSystemResourceAsStream(path + url);
	                        src = new InputSource(input);
	                    }
                    
	                    try {
	                        wsdlDef = WSDLFactory.newInstance().newWSDLReader().readWSDL(null, src);
	                    } finally {
	                        // Only the classpath stream is closed here; closeQuietly accepts the
	                        // null left by the HTTP branch.
	                        IOUtils.closeQuietly(input);
	                    }
                        }
                       client = new Client(wsdlDef, null);
                   }
		}  finally {
			if(httpget != null){
		       httpget.releaseConnection();
		    }
		}
	} 
	
	/**
	 * This is the same selection as createSSLCertificate. It does nothing once initConfigurations
	 * has already built the certificate.
	 */
	private void prepareSSLCertificate() {
		if (useSSL && cert == null) {
			int sslPortInt = Integer.parseInt(sslPort);
			if (sslUseFile) {
				cert = new FileSSLCertificate(sslPortInt, sslCertificate, sslKeystorePassword, sslKeystore);
			} else if (sslUseWindows) {
				cert = new NativeSSLCertificate(sslPortInt, sslNativeCertificate, sslKeystorePassword);
			} else if (sslUseTrueAccess) {
				cert = new TrueAccessSSLCertificate(sslPortInt, sslTrueAccessCert, sslUserPwd, sslHost,
						Integer.parseInt(sslPortTrueAccess), sslUser, sslUserPwd);
			} else if (sslUsePKCS11) {
				String pwdDecoded = new String(NGBase64.decode(sslKSPwdPKCS11));
				cert = new PKCS11SSLCertificate(sslPortInt, sslCertPKCS11, pwdDecoded, pwdDecoded);
			} else if (sslUseJCE) {
                String pwdDecoded = new String(NGBase64.decode(sslKSPwdJCE));
                cert = new JCESSLCertificate(sslPortInt, sslCertJCE, pwdDecoded, sslKSTypeJCE, pwdDecoded);
            }
		}
	}

	private void setupProxySettings() {
		// Active only when the system property proxySet is "true". proxyHost and proxyPort must
		// then be set too, since Properties rejects null values.
		if (Boolean.getBoolean("proxySet")) {
			Properties systemSettings = System.getProperties();
			systemSettings.put("http.proxyHost", System.getProperty("proxyHost"));
			systemSettings.put("http.proxyPort", System.getProperty("proxyPort"));
			if (System.getProperties().containsKey("proxyAuthorization")) {
				// proxyAuthorization holds Base64 of "user:password", split at the last colon. For
				// example, "u:x:p" gives user "u:x" and password "p". A value with no colon makes
				// substring throw.
				String usrPass = new String(NGBase64.decode(System.getProperty("proxyAuthorization")));
				int idxDots = usrPass.lastIndexOf(':');
				System.setProperty("http.proxyUser", usrPass.substring(0, idxDots));
				System.setProperty("http.proxyPassword", usrPass.substring(idxDots + 1));
			}
			// These are JVM-wide system properties, so they affect every HTTP connection in the
			// process, not just this component.
			System.setProperties(systemSettings);
		}
	}

	/**
	 * Parameters keep the order ParamsHelper returns, and that order becomes the positional
	 * argument order of the call. A null paramsTokens yields an empty array.
	 */
	private Object[] populateOperationArguments(IntegratorMessage msg) throws FileNotFoundException,
			IOException {
		LinkedList<OperationParameter> params = new LinkedList<OperationParameter>();
		if (paramsTokens != null) {
			params = ParamsHelper.compileParams(paramsTokens);
		}
		Object[] result = new Object[params.size()];

		for (int i = 0; i < params.size(); i++) {
			String type = params.get(i).getDataType();
			Object value = params.get(i).getDataValue();
			value = convertValueType(msg, type, value);
			result[i] = value;
		}

		if (log.isDebugEnabled()) {
			for (Object object : result) {
				log.debug("Param : " + object);
			}
		}

		return result;
	}

	/**
	 * The type is matched case-insensitively, and unknown types pass the value through unchanged.
	 * The numeric types throw NumberFormatException on bad text, and "number" must also fit in an
	 * int.
	 */
	private Object convertValueType(IntegratorMessage msg, String type, Object valueParam)
			throws FileNotFoundException, IOException {
		Object value = valueParam;
		if (type.equalsIgnoreCase("big number")) {
			value = Long.valueOf(value.toString());
		} else if (type.equalsIgnoreCase("number")) {
			value = Integer.valueOf(value.toString());
		} else if (type.equalsIgnoreCase("decimal")) {
			value = Double.valueOf(value.toString());
		} else if (type.equalsIgnoreCase("boolean")) {
			value = Boolean.valueOf(value.toString());
		} else if (type.equalsIgnoreCase("file")) {
			// For the "file" type the value must be a String path; the whole file is read as text
			// with the default charset.
			InputStream input = new FileInputStream(new File((String) value));
			try {
				String fileContent = streamToString(input);
				value = fileContent;
			} finally {
				input.close();
			}
		} else if (type.equalsIgnoreCase("IntegratorMessage")) {
			// msg is the fresh message created in receiveMessages, not a received one.
			value = msg.getMessage();
		}
		return value;
	}

	/**
	 * An empty password type is written back to the field as "text". Any other value selects
	 * PasswordDigest, and the callback then gets the Base64 of the token bytes rather than the raw
	 * token.
	 */
	private WSS4JOutHandler createWSSecurityHandler() {
		log.debug("Configure WS-Security");
		Properties config = new Properties();
		config.setProperty("action", "UsernameToken");
		if (wssPasswordType == null || wssPasswordType.equals("")) {
			wssPasswordType = "text";
		}
		if (wssPasswordType.equalsIgnoreCase("text")) {
			config.setProperty("passwordType", "PasswordText");
			PasswordHandler.register(wssUsernameToken, wssPasswordToken);
		} else {
			config.setProperty("passwordType", "PasswordDigest");
			PasswordHandler.register(wssUsernameToken, Base64.encode(wssPasswordToken.getBytes()));
		}
		config.setProperty("user", wssUsernameToken);
		config.setProperty("passwordCallbackClass", PasswordHandler.class.getName());
		return new WSS4JOutHandler(config);
	}
	
	/**
	 * Reads the input stream and returns the data in a string.
	 * 
	 * @param input
	 *            the input stream
	 * @return a String containing the data from the input stream
	 * @throws IOException
	 */
	public static String streamToString(InputStream input) throws IOException {
		// Every line, including the last, gets a trailing '\n', so "\r\n" endings become '\n'. For
		// example, "a\r\nb" becomes "a\nb\n". The stream is not closed here.
		InputStreamReader reader = new InputStreamReader(input);
	    BufferedReader bufReader = new BufferedReader(reader);
	    StringBuilder buffer = new StringBuilder();
	    String line = null;
	    while((line = bufReader.readLine()) != null) {
	      buffer.append(line);
	      buffer.append('\n');
	    }
		return buffer.toString();
	}

	/**
	 * @param operation
	 *            the operation to set
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * @param soapAction
	 *            the soapAction to set
	 */
	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	/**
	 * @return the soapAction
	 */
	public String getSoapAction() {
		return soapAction;
	}

	/**
	 * @param sslCertificate
	 *            the sslCertificate to set
	 */
	public void setSslCertificate(String sslCertificate) {
		this.sslCertificate = sslCertificate;
	}

	/**
	 * @return the sslCertificate
	 */
	public String getSslCertificate() {
		return sslCertificate;
	}

	/**
	 * @param keystore
	 *            the keystore to set
	 */
	public void setSslKeystore(String keystore) {
		this.sslKeystore = keystore;
	}

	/**
	 * @return the keystore
	 */
	public String getSslKeystore() {
		return sslKeystore;
	}

	/**
	 * @param keystorePassword
	 *            the keystorePassword to set
	 */
	public void setSslKeystorePassword(String keystorePassword) {
		// The value arrives Base64-encoded and is stored decoded, so the getter returns the
		// decoded password.
		this.sslKeystorePassword = new String(NGBase64.decode(keystorePassword));
	}

	/**
	 * @return the keystorePassword
	 */
	public String getSslKeystorePassword() {
		return sslKeystorePassword;
	}

	/**
	 * @param sslPort
	 *            the sslPort to set
	 */
	public void setSslPort(String sslPort) {
		this.sslPort = sslPort;
	}

	/**
	 * @return the sslPort
	 */
	public String getSslPort() {
		return sslPort;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param sslUse
	 *            the sslUse to set
	 */
	public void setUseSSL(boolean sslUse) {
		this.useSSL = sslUse;
	}

	/**
	 * @return the sslUse
	 */
	public boolean isUseSSL() {
		return useSSL;
	}

	/**
	 * @param sslUseFile
	 *            the sslUseFile to set
	 */
	public void setSslUseFile(boolean sslUseFile) {
		this.sslUseFile = sslUseFile;
	}

	/**
	 * @return the sslUseFile
	 */
	public boolean isSslUseFile() {
		return sslUseFile;
	}

	/**
	 * @param sslUseWindows
	 *            the sslUseWindows to set
	 */
	public void setSslUseWindows(boolean sslUseWindows) {
		this.sslUseWindows = sslUseWindows;
	}

	/**
	 * @return the sslUseWindows
	 */
	public boolean isSslUseWindows() {
		return sslUseWindows;
	}

	/**
	 * @param sslUseTrueAccess
	 *            the sslUseTrueAccess to set
	 */
	public void setSslUseTrueAccess(boolean sslUseTrueAccess) {
		this.sslUseTrueAccess = sslUseTrueAccess;
	}

	/**
	 * @return the sslUseTrueAccess
	 */
	public boolean isSslUseTrueAccess() {
		return sslUseTrueAccess;
	}

	public void setSslUsePKCS11(boolean sslUsePKCS11) {
		this.sslUsePKCS11 = sslUsePKCS11;
	}

	public boolean isSslUsePKCS11() {
		return sslUsePKCS11;
	}

	public void setSslUseJCE(boolean sslUseJCE) {
	    this.sslUseJCE = sslUseJCE;
	}

	public boolean isSslUseJCE() {
	    return sslUseJCE;
	}

	public void setSslHost(String sslHost) {
		this.sslHost = sslHost;
	}

	public String getSslHost() {
		return sslHost;
	}

	/**
	 * @param sslPortTrueAccess
	 *            the sslPortTrueAccess to set
	 */
	public void setSslPortTrueAccess(String sslPortTrueAccess) {
		this.sslPortTrueAccess = sslPortTrueAccess;
	}

	/**
	 * @return the sslPortTrueAccess
	 */
	public String getSslPortTrueAccess() {
		return sslPortTrueAccess;
	}

	/**
	 * @param sslUser
	 *            the sslUser to set
	 */
	public void setSslUser(String sslUser) {
		this.sslUser = sslUser;
	}

	/**
	 * @return the sslUser
	 */
	public String getSslUser() {
		return sslUser;
	}

	/**
	 * @param sslUserPwd
	 *            the sslUserPwd to set
	 */
	public void setSslUserPwd(String sslUserPwd) {
		this.sslUserPwd = sslUserPwd;
	}

	/**
	 * @return the sslUserPwd
	 */
	public String getSslUserPwd() {
		return sslUserPwd;
	}

	/**
	 * @param sslTrueAccessKey
	 *            the sslTrueAccessKey to set
	 */
	public void setSslTrueAccessKey(String sslTrueAccessKey) {
		this.sslTrueAccessKey = sslTrueAccessKey;
	}

	/**
	 * @return the sslTrueAccessKey
	 */
	public String getSslTrueAccessKey() {
		return sslTrueAccessKey;
	}

	/**
	 * @param sslTrueAccessCert
	 *            the sslTrueAccessCert to set
	 */
	public void setSslTrueAccessCert(String sslTrueAccessCert) {
		this.sslTrueAccessCert = sslTrueAccessCert;
	}

	/**
	 * @return the sslTrueAccessCert
	 */
	public String getSslTrueAccessCert() {
		return sslTrueAccessCert;
	}

	public void setSslKSPwdPKCS11(String sslKSPwdPKCS11) {
		this.sslKSPwdPKCS11 = sslKSPwdPKCS11;
	}

	public String getSslKSPwdPKCS11() {
		return sslKSPwdPKCS11;
	}

	public void setSslPKCS11Cert(String sslPKCS11Cert) {
		this.sslCertPKCS11 = sslPKCS11Cert;
	}

	public String getSslPKCS11Cert() {
		return sslCertPKCS11;
	}

	/**
	 * @param sslKSTypeJCE
	 *            the sslKSTypeJCE to set
	 */
	public void setSslKSTypeJCE(String sslKSTypeJCE) {
		this.sslKSTypeJCE = sslKSTypeJCE;
	}

	/**
	 * @return the sslKSTypeJCE
	 */
	public String getSslKSTypeJCE() {
		return sslKSTypeJCE;
	}

	public void setSslKSPwdJCE(String sslKSPwdJCE) {
		this.sslKSPwdJCE = sslKSPwdJCE;
	}

	/**
	 * @return the sslKSPwdJCE
	 */
	public String getSslKSPwdJCE() {
		return sslKSPwdJCE;
	}

	/**
	 * @param sslJCECert
	 *            the sslJCECert to set
	 */
	public void setSslJCECert(String sslJCECert) {
		this.sslCertJCE = sslJCECert;
	}

	/**
	 * @return the sslJCECert
	 */
	public String getSslJCECert() {
		return sslCertJCE;
	}

	/**
	 * @param wssPasswordToken
	 *            the wssPasswordToken to set
	 */
	public void setWssPasswordToken(String wssPasswordToken) {
		// The value arrives Base64-encoded and is stored decoded, so the getter returns the
		// decoded token.
		this.wssPasswordToken = new String(NGBase64.decode(wssPasswordToken));
	}

	/**
	 * @return the wssPasswordToken
	 */
	public String getWssPasswordToken() {
		return wssPasswordToken;
	}

	/**
	 * @param wssPasswordType
	 *            the wssPasswordType to set
	 */
	public void setWssPasswordType(String wssPasswordType) {
		this.wssPasswordType = wssPasswordType;
	}

	/**
	 * @return the wssPasswordType
	 */
	public String getWssPasswordType() {
		return wssPasswordType;
	}

	/**
	 * @param wssUsernameToken
	 *            the wssUsernameToken to set
	 */
	public void setWssUsernameToken(String wssUsernameToken) {
		this.wssUsernameToken = wssUsernameToken;
	}

	/**
	 * @return the wssUsernameToken
	 */
	public String getWssUsernameToken() {
		return wssUsernameToken;
	}

	/**
	 * @param useWSSecurity
	 *            the useWSSecurity to set
	 */
	public void setUseWSSecurity(boolean useWSSecurity) {
		this.useWSSecurity = useWSSecurity;
	}

	/**
	 * @return the useWSSecurity
	 */
	public boolean isUseWSSecurity() {
		return useWSSecurity;
	}

	/**
	 * @param paramsTokens
	 *            the paramsTokens to set
	 */
	public void setParamsTokens(String paramsTokens) {
		this.paramsTokens = paramsTokens;
	}

	/**
	 * @return the paramsTokens
	 */
	public String getParamsTokens() {
		return paramsTokens;
	}

	/**
	 * @param sslNativeCertificate
	 *            the sslNativeCertificate to set
	 */
	public void setSslNativeCertificate(String sslNativeCertificate) {
		this.sslNativeCertificate = sslNativeCertificate;
	}

	/**
	 * @return the sslNativeCertificate
	 */
	public String getSslNativeCertificate() {
		return sslNativeCertificate;
	}

	/**
	 * @param wsdlIsURL the wsdlIsURL to set
	 */
	public void setWsdlIsURL(boolean wsdlIsURL) {
		this.wsdlIsURL = wsdlIsURL;
	}
	
	/**
	 * The timeout until a connection is etablished. The default value is 60000.
	 * @return the connectionTimeout
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	/**
	 * Sets the timeout until a connection is etablished.
	 * 
	 * @param connectionTimeout
	 *            the connectionTimeout to set
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	/**
	 * The timeout for waiting for data. The default value is 60000.
	 * @return the socketTimeout
	 */
	public int getSocketTimeout() {
		return socketTimeout;
	}
	
	/**
	 * Sets the timeout for waiting for data.
	 * @param socketTimeout the socketTimeout to set
	 */
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
	
	
	/**
	 * Passwords and keys are left out of this dump; only flags, paths, hosts and ports are logged.
	 */
	private void printWSInfo() {
		if (log.isDebugEnabled()) {
			log.debug("#=======================================================#");
			log.debug("# --- WSRECEIVER PROPERTIES");
			log.debug("# --- URL: " + url);
			log.debug("# --- OPERATION: " + operation);
			log.debug("# --- SOAP ACTION: " + soapAction);
			log.debug("# --- PARAMS TOKENS: " + paramsTokens);
			log.debug("# --- USE WS-Security: " + useWSSecurity);

			if (useSSL) {
				log.debug("# --- sslUseFile: " + sslUseFile);
				log.debug("# --- sslUseWindows: " + sslUseWindows);
				log.debug("# --- sslUseTrueAccess: " + sslUseTrueAccess);
				log.debug("# --- sslUsePKCS11: " + sslUsePKCS11);
				log.debug("# --- sslUseJCE: " + sslUseJCE);
				log.debug("# --- SSL Port: " + sslPort);
				if (sslUseFile) {
					log.debug("# --- keyStore : " + sslKeystore);
					log.debug("# --- CERTIFICATE : " + sslCertificate);
				} else if (sslUseWindows) {
					log.debug("# --- sslNativeCertificate: " + sslNativeCertificate);
				} else if (sslUseTrueAccess) {
					log.debug("# --- HSM Host : " + sslHost);
					log.debug("# --- HSM Port : " + sslPortTrueAccess);
					log.debug("# --- CERTIFICATE : " + sslTrueAccessCert);
				} else if (sslUsePKCS11) {
					log.debug("# --- CERTIFICATE : " + sslCertPKCS11);
				} else if (sslUseJCE) {
                    log.debug("# --- KeyStore Type : " + sslKSTypeJCE);
                    log.debug("# --- CERTIFICATE : " + sslCertJCE);
                }
			}

			log.debug("#=======================================================#");
		}
	}
	
}
