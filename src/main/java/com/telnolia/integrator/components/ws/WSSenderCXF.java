/*
 * Holds the settings for a SOAP web-service sender and uses them to fetch and parse the service's
 * WSDL over HTTP. Setters fill in the endpoint, SSL options, WS-Security tokens, signing and
 * cipher keystores, HTTP credentials and timeouts; several setters Base64-decode passwords as they
 * store them. initConfigurations turns the SSL flags into one client certificate object, and
 * downloadWSDL then sends that certificate through ConnectionUtils and caches the parsed
 * Definition. So initConfigurations must run before downloadWSDL, or an SSL endpoint is called
 * with a null certificate.
 */
package com.telnolia.integrator.components.ws;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.integrator.jbi.SenderLegacyComponent;
import com.telnolia.integrator.tools.network.AbstractSSLCertificate;
import com.telnolia.integrator.tools.network.ConnectionUtils;
import com.telnolia.integrator.tools.network.FileSSLCertificate;
import com.telnolia.integrator.tools.network.HTTPConnectException;
import com.telnolia.integrator.tools.network.JCESSLCertificate;
import com.telnolia.integrator.tools.network.NativeSSLCertificate;
import com.telnolia.integrator.tools.network.PKCS11SSLCertificate;
import com.telnolia.integrator.tools.network.TrueAccessSSLCertificate;

import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

/**
 * The log used throughout comes from SenderLegacyComponent.
 */
public class WSSenderCXF extends SenderLegacyComponent {
	
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0001$";

	/**
	 * Cached parse result: once set, downloadWSDL returns it without any network call. Being
	 * transient, it is lost on serialization and fetched again.
	 */
	private transient Definition wsdlDef;
	/**
	 * When false, downloadWSDL skips the fetch and returns wsdlDef as it is, which is null unless
	 * an earlier download filled it.
	 */
	private transient boolean wsdlIsURL = true;

	private String url;
	private String operation;
	private boolean useSSL;
	private boolean useWSSecurity;
	private boolean useWSAddressing;
	private boolean useSignature;
	private boolean useCipher;
	private boolean useSoapAction;
	private String soapAction;
	private boolean sslUseFile;
	private int returnType;
	/**
	 * Kept as text and only parsed in initConfigurations, so a non-numeric value fails there with
	 * NumberFormatException, not in the setter.
	 */
	private String sslPort = "443";
	private String sslKeystore;
	private String sslKeystorePassword;
	private String sslCertificate;
	private boolean sslUseWindows;
	private String sslNativeCertificate;
	private boolean sslUseTrueAccess;
	private String sslHost;
	/**
	 * Parsed only in the TrueAccess branch, so its format matters only when that option is chosen.
	 */
	private String sslPortTrueAccess = "4433";
	private String sslUser;
	private String sslUserPwd;
	private String sslTrueAccessKey;
	private String sslTrueAccessCert;
	private boolean sslUsePKCS11;
	/**
	 * Stored still Base64-encoded, unlike the passwords whose setters decode; initConfigurations
	 * decodes it. The same holds for sslKSPwdJCE.
	 */
	private String sslKSPwdPKCS11;
	private transient String sslCertPKCS11;
	private boolean sslUseJCE;
	private String sslKSTypeJCE;
	private String sslKSPwdJCE;
	private transient String sslCertJCE;
	private String wssPasswordToken;
	private String wssUsernameToken;
	private String wssPasswordType = "text";
	private String signKeystore;
	private String signKeystorePass;
	private String signAlias;
	private String signAliasPass;
	private String cipherKeystore;
	private String cipherKeystorePass;
	private String cipherAlias;
	private String cipherAliasPass;
	/**
	 * The three HTTP auth fields are transient, so they must be set again after deserialization.
	 */
	private transient boolean useHttpAuth;
	private transient String httpAuthUser;
	private transient String httpAuthPass;
	private String paramsTokens;
	/**
	 * Milliseconds: 60000 is one minute. The initializers do not reach connUtils; only the setters
	 * pass values to it.
	 */
	private int connectionTimeout = 60000;
	private int socketTimeout = 60000;

	protected final static int SERVICE_RESULT = 0;
	protected final static int ORIGINAL_MESSAGE = 1;
	protected final static int BOTH = 2;
	/**
	 * Built once by initConfigurations; stays null when SSL is off or no SSL variant flag is set,
	 * and is passed to every WSDL request as is.
	 */
	private transient AbstractSSLCertificate cert;

	private final transient ConnectionUtils connUtils = new ConnectionUtils();

	/**
	 * Picks the first SSL variant whose flag is true, in the order file, native, TrueAccess,
	 * PKCS11, JCE. For example, with both sslUseFile and sslUseJCE set, a FileSSLCertificate is
	 * built. The cert == null guard makes repeat calls do nothing.
	 */
	public void initConfigurations() throws Exception {
		log.debug("Configuring SSLCertificate.. ");
		
		if (useSSL && cert == null) {
			// Parsed before the branches, so a bad sslPort throws even when no variant flag is
			// set.
			int sslPortInt = Integer.parseInt(sslPort);
			if (sslUseFile) {
				cert = new FileSSLCertificate(sslPortInt, sslCertificate, sslKeystorePassword, sslKeystore);
			} else if (sslUseWindows) {
				cert = new NativeSSLCertificate(sslPortInt, sslNativeCertificate, sslKeystorePassword);
			} else if (sslUseTrueAccess) {
				cert = new TrueAccessSSLCertificate(sslPortInt, sslTrueAccessCert, sslUserPwd, sslHost, Integer
						.parseInt(sslPortTrueAccess), sslUser, sslUserPwd);
			} else if (sslUsePKCS11) {
				// The PKCS11 password is decoded only here, with the platform default charset, and
				// the same decoded text fills both password arguments.
				String pwdDecoded = new String(NGBase64.decode(sslKSPwdPKCS11));
				cert = new PKCS11SSLCertificate(sslPortInt, sslCertPKCS11, pwdDecoded, pwdDecoded);
			} else if (sslUseJCE) {
				// Same decoding as the PKCS11 branch; the decoded JCE password also fills both
				// password arguments.
				String pwdDecoded = new String(NGBase64.decode(sslKSPwdJCE));
				cert = new JCESSLCertificate(sslPortInt, sslCertJCE, pwdDecoded, sslKSTypeJCE,
						pwdDecoded);
			}

			// cert can still be null here if none of the variant flags was set.
			log.trace("Certificate: " + (cert != null ? cert.getCertAlias() : null));
		}

		log.debug("SSLCertificate configured");
		log.debug("Creating soap client");
	}

//--- ROTINA Que pega o WSDL ----------------------------

	public Definition downloadWSDL() throws Exception {

		// Declared outside the try so the finally block can release the connection even when the
		// request or parsing fails.
		GetMethod httpget = null;

		try {
			// Only the first successful call does network work; a failed call leaves wsdlDef null,
			// so the next call tries again.
			if (wsdlDef == null) {
				if (wsdlIsURL == true) {

					HttpClient httpclient = new HttpClient();
					httpget = new GetMethod(url);
					

					// Asks the server to close the connection after the response instead of
					// keeping it alive.
					httpget.addRequestHeader("Connection", "close");

					log.debug("Setting HttpClient timeout");

					// Client-wide connect and read timeouts, taken from the fields rather than
					// from connUtils.
					httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
					httpclient.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);

					if (log.isDebugEnabled()) {
						log.debug("HttpClient timeout setted to -> "
								+ httpclient.getHttpConnectionManager().getParams().getConnectionTimeout() + "ms");
						log.debug("Setting HttpGet method timeout");
					}

					// The read timeout is also set on the GET itself, so this request uses
					// socketTimeout whatever the client defaults are.
					httpget.getParams().setSoTimeout(socketTimeout);

					if (log.isDebugEnabled()) {
						log.debug("HttpGet method timeout setted to -> " + httpget.getParams().getSoTimeout() + "ms");
					}

					log.debug("Setting url for ConnectionUtils" + url);

					if (useHttpAuth) {

						URL urlAux = new URL(url);

						int urlPort = urlAux.getPort();

						if (urlPort < 0) {
							if (urlAux.getProtocol().equals("https")) {
								urlPort = 443;
							} else {
								urlPort = 80;
							}
						}

						// Preemptive mode sends the credentials with the first request instead of
						// waiting for a 401 challenge.
						httpclient.getParams().setAuthenticationPreemptive(true);

						Credentials defaultcreds = new UsernamePasswordCredentials(httpAuthUser, httpAuthPass);

						// Credentials are scoped to this host and port but to any realm, so the
						// port worked out above must match the one actually requested.
						httpclient.getState().setCredentials(new AuthScope(urlAux.getHost(), urlPort, AuthScope.ANY_REALM), defaultcreds);

					}

					// Runs the request with the SSL certificate chosen in initConfigurations,
					// which may be null.
					connUtils.executeConnection(httpclient, httpget, cert);

					String str = httpget.getStatusLine().toString();
					log.debug("Get WSDL status code: " + str);

					int statusCode = httpget.getStatusCode();

					// Only 4xx and 5xx statuses are treated as failures; any other status goes on
					// to parsing the body.
					if (httpget.getStatusCode() >= 400) {
						HTTPConnectException exc = new HTTPConnectException(statusCode);
						log.error("------------------------------------------");
						log.error(exc.getMessage());
						log.error(exc.getStatusCodeDescription());
						log.error("------------------------------------------");
						throw exc;
					}

					byte[] response = null;
					// The whole body is buffered in memory before parsing, so the parser never
					// reads from the open connection.
					response = IOUtils.toByteArray(httpget.getResponseBodyAsStream());

					ByteArrayInputStream reader = null;
					try {
						reader = new ByteArrayInputStream(response);
						InputSource src = new InputSource(reader);
						WSDLReader wsdlRead = WSDLFactory.newInstance().newWSDLReader();
						// No document base URI is given; the definition is read only from the
						// buffered bytes.
						wsdlDef = wsdlRead.readWSDL(null, src);
						reader.close();
					} catch (Exception e) {
						log.info("--------------------------------------------------");
						// Logs the parser message with the URL appended, then rethrows the same
						// exception.
						log.info(e.getMessage() + url);
						log.info("--------------------------------------------------");
						throw e;
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
				}
			}

		} finally {
			log.debug("Release connection GetMethod...");
			if (httpget != null) {
				// Runs on success and on failure, so the connection is handed back to HttpClient
				// even when an exception propagates.
				httpget.releaseConnection();
			}
			log.debug("Connection GetMethod released!");
		}

		// Returns the cached or newly parsed definition, or null when wsdlIsURL is false and
		// nothing was cached.
		return wsdlDef;
	}

//	********************************************************************************************************
//	************************************ Bloco de Get/Setters **********************************************
//	********************************************************************************************************

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getSslCertificate() {
		return sslCertificate;
	}

	public void setSslCertificate(String sslCertificate) {
		this.sslCertificate = sslCertificate;
	}

	public String getSslKeystore() {
		return sslKeystore;
	}

	public void setSslKeystore(String sslKeystore) {
		this.sslKeystore = sslKeystore;
	}

	public String getSslKeystorePassword() {
		return sslKeystorePassword;
	}

	/**
	 * Expects Base64 input and stores the decoded text, which the getter then returns. Passing the
	 * getter's value back into this setter would decode it a second time.
	 */
	public void setSslKeystorePassword(String sslKeystorePassword) {
		this.sslKeystorePassword = new String(NGBase64.decode((sslKeystorePassword)));
	}

	public String getSslPort() {
		return sslPort;
	}

	public void setSslPort(String sslPort) {
		this.sslPort = sslPort;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getWssPasswordToken() {
		return wssPasswordToken;
	}

	public void setWssPasswordToken(String wssPasswordToken) {
		// Decodes on the way in, like the keystore password setter, so the getter returns plain
		// text.
		this.wssPasswordToken = new String(NGBase64.decode((wssPasswordToken)));
	}

	public String getWssPasswordType() {
		return wssPasswordType;
	}

	public void setWssPasswordType(String wssPasswordType) {
		this.wssPasswordType = wssPasswordType;
	}

	public String getWssUsernameToken() {
		return wssUsernameToken;
	}

	public void setWssUsernameToken(String wssUsernameToken) {
		this.wssUsernameToken = wssUsernameToken;
	}

	public boolean isUseWSSecurity() {
		return useWSSecurity;
	}

	public void setUseWSSecurity(boolean useWSSecurity) {
		this.useWSSecurity = useWSSecurity;
	}

	public String getParamsTokens() {
		return paramsTokens;
	}

	public void setParamsTokens(String paramsTokens) {
		this.paramsTokens = paramsTokens;
	}

	public String getCipherAlias() {
		return cipherAlias;
	}

	public void setCipherAlias(String cipherAlias) {
		this.cipherAlias = cipherAlias;
	}

	public String getCipherAliasPass() {
		return cipherAliasPass;
	}

	public void setCipherAliasPass(String cipherAliasPass) {
		// The cipher and signing password setters below all decode Base64 on the way in, while
		// their getters return the decoded value.
		this.cipherAliasPass = new String(NGBase64.decode(cipherAliasPass));
	}

	public String getCipherKeystore() {
		return cipherKeystore;
	}

	public void setCipherKeystore(String cipherKeystore) {
		this.cipherKeystore = cipherKeystore;
	}

	public String getCipherKeystorePass() {
		return cipherKeystorePass;
	}

	public void setCipherKeystorePass(String cipherKeystorePass) {
		this.cipherKeystorePass = new String(NGBase64.decode(cipherKeystorePass));
	}

	public String getSignAlias() {
		return signAlias;
	}

	public void setSignAlias(String signAlias) {
		this.signAlias = signAlias;
	}

	public String getSignAliasPass() {
		return signAliasPass;
	}

	public void setSignAliasPass(String signAliasPass) {
		this.signAliasPass = new String(NGBase64.decode(signAliasPass));
	}

	public String getSignKeystore() {
		return signKeystore;
	}

	public void setSignKeystore(String signKeystore) {
		this.signKeystore = signKeystore;
	}

	public String getSignKeystorePass() {
		return signKeystorePass;
	}

	public void setSignKeystorePass(String signKeystorePass) {
		this.signKeystorePass = new String(NGBase64.decode(signKeystorePass));
	}

	public boolean isUseCipher() {
		return useCipher;
	}

	public void setUseCipher(boolean useCipher) {
		this.useCipher = useCipher;
	}

	public boolean isUseSoapAction() {
		return useSoapAction;
	}

	public void setUseSoapAction(boolean useSoapAction) {
		this.useSoapAction = useSoapAction;
	}

	public boolean isUseSignature() {
		return useSignature;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setUseSignature(boolean useSignature) {
		this.useSignature = useSignature;
	}

	public boolean isUseWSAddressing() {
		return useWSAddressing;
	}

	public void setUseWSAddressing(boolean useWSAddressing) {
		this.useWSAddressing = useWSAddressing;
	}

	public String getSslNativeCertificate() {
		return sslNativeCertificate;
	}

	public void setSslNativeCertificate(String sslNativeCertificate) {
		this.sslNativeCertificate = sslNativeCertificate;
	}

	public boolean isSslUseFile() {
		return sslUseFile;
	}

	public int getReturnType() {
		return returnType;
	}

	public void setReturnType(int returnType) {
		this.returnType = returnType;
	}

	public void setSslUseFile(boolean sslUseFile) {
		this.sslUseFile = sslUseFile;
	}

	public void setSslUseWindows(boolean sslUseWindows) {
		this.sslUseWindows = sslUseWindows;
	}

	public boolean isSslUseWindows() {
		return sslUseWindows;
	}

	public void setSslUseTrueAccess(boolean sslUseTrueAccess) {
		this.sslUseTrueAccess = sslUseTrueAccess;
	}

	public boolean isSslUseTrueAccess() {
		return sslUseTrueAccess;
	}

	public void setSslHost(String sslHost) {
		this.sslHost = sslHost;
	}

	public String getSslHost() {
		return sslHost;
	}

	public void setSslPortTrueAccess(String sslPortTrueAccess) {
		this.sslPortTrueAccess = sslPortTrueAccess;
	}

	public String getSslPortTrueAccess() {
		return sslPortTrueAccess;
	}

	public void setSslUser(String sslUser) {
		this.sslUser = sslUser;
	}

	public String getSslUser() {
		return sslUser;
	}

	public void setSslUserPwd(String sslUserPwd) {
		this.sslUserPwd = sslUserPwd;
	}

	public String getSslUserPwd() {
		return sslUserPwd;
	}

	public void setSslTrueAccessKey(String sslTrueAccessKey) {
		this.sslTrueAccessKey = sslTrueAccessKey;
	}

	public String getSslTrueAccessKey() {
		return sslTrueAccessKey;
	}

	public void setSslTrueAccessCert(String sslTrueAccessCert) {
		this.sslTrueAccessCert = sslTrueAccessCert;
	}

	public void setSslUsePKCS11(boolean sslUsePKCS11) {
		this.sslUsePKCS11 = sslUsePKCS11;
	}

	public void setSslKSPwdJCE(String sslKSPwdJCE) {
		this.sslKSPwdJCE = sslKSPwdJCE;
	}

	public String getSslKSPwdJCE() {
		return sslKSPwdJCE;
	}

	public void setSslKSTypeJCE(String sslKSTypeJCE) {
		this.sslKSTypeJCE = sslKSTypeJCE;
	}

	public String getSslKSTypeJCE() {
		return sslKSTypeJCE;
	}

	/**
	 * Fills the field sslCertJCE, which is read only by the JCE branch of initConfigurations.
	 */
	public void setSslJCECert(String sslJCECert) {
		this.sslCertJCE = sslJCECert;
	}

	/**
	 * Stores the value as given; it is decoded later, inside initConfigurations.
	 */
	public void setSslKSPwdPKCS11(String sslKSPwdPKCS11) {
		this.sslKSPwdPKCS11 = sslKSPwdPKCS11;
	}

	public String getSslKSPwdPKCS11() {
		return sslKSPwdPKCS11;
	}

	/**
	 * Fills sslCertPKCS11, which is read by the PKCS11 branch and returned by getSslPKCS11Cert.
	 */
	public void setSslPKCS11Cert(String sslPKCS11Cert) {
		this.sslCertPKCS11 = sslPKCS11Cert;
	}

	public boolean isSslUsePKCS11() {
		return sslUsePKCS11;
	}

	public String getSslPKCS11Cert() {
		return sslCertPKCS11;
	}

	public void setSslUseJCE(boolean sslUseJCE) {
		this.sslUseJCE = sslUseJCE;
	}

	public boolean isSslUseJCE() {
		return sslUseJCE;
	}

	public String getSslTrueAccessCert() {
		return sslTrueAccessCert;
	}

	/**
	 * Passing false turns downloadWSDL into a plain getter for the cached definition.
	 */
	public void setWsdlIsURL(boolean wsdlIsURL) {
		this.wsdlIsURL = wsdlIsURL;
	}

	public void setUseHttpAuth(boolean useHttpAuth) {
		this.useHttpAuth = useHttpAuth;
	}

	public void setHttpAuthUser(String httpAuthUser) {
		this.httpAuthUser = httpAuthUser;
	}

	public void setHttpAuthPass(String httpAuthPass) {
		// Decodes Base64, so the stored password is plain text by the time downloadWSDL builds the
		// credentials.
		this.httpAuthPass = new String(NGBase64.decode(httpAuthPass));
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	/**
	 * Updates both copies: the field feeds the HttpClient built in downloadWSDL, and connUtils
	 * keeps its own value.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		connUtils.setConnTimeout(connectionTimeout);
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	/**
	 * Same as the connection timeout: the field and connUtils each keep their own copy of the
	 * value.
	 */
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
		connUtils.setSocketTimeout(socketTimeout);
	}
}
