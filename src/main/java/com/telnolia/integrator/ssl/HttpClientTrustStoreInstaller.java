/*
 * Fetches a remote HTTPS server's certificate chain and adds its last certificate to the
 * trusted-CA keystore managed by CACertsManager. installCert checks the host name and builds a TLS
 * context whose SavingTrustManager records whatever chain the server presents. It then makes one
 * GET request through a DefaultHttpClient that getHttpClient sets up with timeouts, an optional
 * proxy, proxy credentials and NTLM support. The handshake result only affects logging, because
 * the chain is captured before trust is checked. Callers set the proxy fields through the setters
 * before calling installCert, then read getChainList and isRegistered, which hold the outcome of
 * the last call.
 */
package com.telnolia.integrator.ssl;

import com.telnolia.commons.security.CACertsManager;
import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Essa classe faz toda a parte do servidor SSL, ela instala o certificado do servidor remoto no keystore de CAs confiáveis
 * 
 * Modo de uso: cria uma instancia, seta os parametros de proxy com os setters e invoca installCert(...) <br>
 * <br>
 * Exemplos:
 * <br>
 * <br>
 * Instalar sem proxy <pre>
 * HttpClientTrustStoreInstaller installer = new HttpClientTrustStoreInstaller();
 * installer.installCert("www.google.com", 443, "changeit");
 * List<Object> certs = installer.getChainList();</pre>
 * 
 * Instalar com proxy sem autenticação
 * <pre>
 * HttpClientTrustStoreInstaller installer = new HttpClientTrustStoreInstaller();
 * installer.setUseProxy(true);
 * installer.setProxyHost("203.0.113.10");
 * installer.setProxyPort(3128);
 * installer.installCert("www.google.com", 443, "changeit");
 * List<Object> certs = installer.getChainList();</pre>
 * 
 * Instalar com proxy e autenticação
 * <pre>
 * HttpClientTrustStoreInstaller installer = new HttpClientTrustStoreInstaller();
 * installer.setUseProxy(true);
 * installer.setProxyHost("203.0.113.10");
 * installer.setProxyPort(3128);
 * installer.setUseProxyAuth(true);
 * installer.setProxyDomain("somedomain");
 * installer.setProxyUserAndPassword("BASE64_USER_COLON_PASSWORD");
 * installer.installCert("www.google.com", 443, "changeit");
 * List<Object> certs = installer.getChainList();</pre>
 * 
 */
public class HttpClientTrustStoreInstaller {

	// --------------------------------------------
	// Properties, constants
	// fields
	// --------------------------------------------

	/** DEFAULT_SOCKET_TIMEOUT */
	public static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;

	/** DEFAULT_CONNECTION_TIMEOUT */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 60 * 1000;

	// constants
	private static final String LINE_DIV = "#=====================================================#";
	private static final String LINE_MARK = "#";
	private static final String DASHES = "---------";

	private transient String host;
	private int port;
	private char[] passphrase;

	// proxy parameters
	private String proxyHost = "";
	/**
	 * Stays minus one until set, and is passed unchanged to AuthScope and HttpHost when the proxy
	 * branch in getHttpClient runs.
	 */
	private int proxyPort = -1;
	/**
	 * Base64 text of user:password, decoded only when useProxyAuth is on; getHttpClient shows how
	 * it is split.
	 */
	private transient String proxyAuth = "";
	private transient String proxyDomain = "";
	private boolean useProxy = false;
	private boolean proxySSL = false;
	private boolean useProxyAuth = false;

	// The result variable.
	private boolean registered;
	/**
	 * Rebuilt by each installCert call that obtains a chain; holds each certificate's subject DN
	 * in the order the server sent them.
	 */
	private List<Object> chainList; //SubjectDN list


	private final static IntegratorLog LOG = new IntegratorLog(HttpClientTrustStoreInstaller.class);

	/**
	 * Lookup table for toHexString, indexed by a 4-bit value from 0 to 15.
	 */
	private final static char[] HEXDIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Static, so all instances share it: reading the keystore, the handshake and the registration
	 * run one caller at a time across every instance.
	 */
	private final static Object FILE_LOCK = new Object();

	// --------------------------------------------
	// Public Methods
	// --------------------------------------------

	/**
	 * Install cert.
	 *
	 * @param hostName the host name
	 * @param port the port
	 * @throws KeyManagementException the key management exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws CertificateException the certificate exception
	 * @throws KeyStoreException the key store exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void installCert(String hostName, int port) throws KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException
	{
		// Uses the fixed keystore password literal and no certificate check; the other short
		// overloads differ only in which of port 443 and that literal they fill in.
		installCert(hostName, port, "changeit", false);
	}

	/**
	 * Install cert.
	 *
	 * @param hostName the host name
	 * @throws KeyManagementException the key management exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws CertificateException the certificate exception
	 * @throws KeyStoreException the key store exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void installCert(String hostName) throws KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException
	{
		this.installCert(hostName, 443, "changeit", false);
	}

	/**
	 *
	 * @param hostName - Host name
	 * @param pass - Keystore password
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	public void installCert(String hostName, String pass) throws KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException
	{
		this.installCert(hostName, 443, pass, false);
	}

	/**
	 *
	 * @param hostName
	 * @param port
	 * @param pass
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	public void installCert(String hostName, int port, String pass) throws KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException
	{
		this.installCert(hostName, port, pass, false);
	}

	/**
	 * Install cert.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws CertificateException the certificate exception
	 * @throws KeyStoreException the key store exception
	 * @throws KeyManagementException the key management exception
	 */
	public void installCert(String hostName, int port, String pass, boolean validateCert) throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException, KeyManagementException
	{

		// validation
		validateHostName(hostName);

		// initializations
		setHostAndPassphrase(hostName, pass);

		// Read only for the debug log below; nothing else in this method uses it.
		String integratorHome = System.getProperty("integrator.home");
		LOG.debug("integratorHome: {}", integratorHome);

		// install cert
		synchronized(FILE_LOCK)
		{
			// Everything up to registration stays inside the lock, including the network request,
			// so a slow or silent server holds up other callers while it is contacted.
			KeyStore ks = CACertsManager.getInstance().getTrustedCACertsKeyStore();

			SSLContext context = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The default trust manager is built from the same trusted-CA keystore, so a chain
			// already rooted there passes and the request succeeds.
			tmf.init(ks);
			X509TrustManager defaultTrustMgr = (X509TrustManager) tmf.getTrustManagers()[0];
			// The wrapper records the server chain before the default check runs, so the chain is
			// kept even when that check throws and the handshake fails.
			SavingTrustManager trustMgr = new SavingTrustManager(defaultTrustMgr);
			// No key managers are given, so no client certificate is offered; the null random
			// source leaves that choice to the platform.
			context.init(null, new TrustManager[] { trustMgr }, null);

			DefaultHttpClient httpclient = getHttpClient();

			// Registering this scheme replaces the client's https socket factory with one using
			// the capturing context; 443 is only the scheme's default port, while targetHost
			// carries the requested port.
			SSLSocketFactory sf = new SSLSocketFactory(context);
			Scheme sch = new Scheme("https", sf, 443);
			HttpHost targetHost = new HttpHost(hostName, port, "https");
			httpclient.getConnectionManager().getSchemeRegistry().register(sch);

			// The path matters little: the request exists to force a TLS handshake with the target
			// host.
			HttpGet httpget = new HttpGet("/");

			// try a request
			try
			{
				// Handshake failures are IOExceptions, so an untrusted chain lands in the catch
				// below instead of ending the install.
				HttpResponse response = httpclient.execute(targetHost, httpget);
				HttpEntity entity = response.getEntity();
				// An IOException while draining the body is caught by the same handler and also
				// logged as untrusted.
				consumeQuietly(entity);
				LOG.info("Certificate was trusted.");
			}
			catch(IOException e)
			{
				// Connection failures such as an unknown host or a timeout also end here; they
				// leave trustMgr.chain null, which validateChain then turns into an IOException.
				LOG.info("Certificate was not trusted.");
			}

			// shuting down http client connection manager
			httpclient.getConnectionManager().shutdown();

			// get the certificate chain
			X509Certificate[] chain = trustMgr.chain;
			// Stops the install when no handshake reached checkServerTrusted.
			validateChain(chain);

			// Replaced only after the chain is known, so a failed lookup leaves the previous
			// call's list in place.
			chainList = new LinkedList<Object>();

			// logging
			LOG.debug(DASHES);
			LOG.debug("Server sent {} certificate(s):", chain.length);
			LOG.debug(DASHES);

			// getting fingerprints from certificates
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			// Both digests are updated and read only when debug logging is on; digest() resets
			// each one, so every certificate gets its own fingerprint.
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			for(int i = 0; i < chain.length; i++)
			{
				X509Certificate cert = chain[i];

				// adding certificate
				chainList.add(cert.getSubjectDN());

				// logging certificate
				if(LOG.isDebugEnabled())
				{
					sha1.update(cert.getEncoded());
					md5.update(cert.getEncoded());
					LOG.debug(" " + (i+1) + " Subject " + cert.getSubjectDN());
					LOG.debug("   Issuer  " + cert.getIssuerDN());
					LOG.debug("   sha1    " + toHexString(sha1.digest()));
					LOG.debug("   md5     " + toHexString(md5.digest()));
					LOG.debug(DASHES);
				}
			}

			// The last element is the one stored in the keystore; TLS sends the leaf first, so for
			// a chain leaf, intermediate, root this is the root, and for a single self-signed
			// certificate it is that certificate.
			X509Certificate cert = chain[chain.length - 1];
			// Only the four-argument overload can turn this check on; a rejected certificate
			// returns here with chainList filled and registered unchanged.
			if(validateCert && !validCertificate(cert))
			{
				return;
			}

			// treating certificate
			String alias = cert.getSubjectDN().getName()
					+ ", SN=" + cert.getSerialNumber();
			// The alias joins subject DN and serial number, e.g. subject CN=a, O=b with serial 42
			// gives CN=a, O=b, SN=42, so certificates sharing a subject get distinct aliases when
			// their serials differ.
			try
			{
				CACertsManager.getInstance().registerCertificate(alias, cert);
				// Set only after registerCertificate returns; installCert never sets it back to
				// false, so it can stay true from an earlier call.
				registered = true;
				LOG.debug(DASHES);
				LOG.debug(cert.toString());
				LOG.debug(DASHES);
				LOG.debug("Added certificate to keystore '" 
						+ CACertsManager.getInstance().getTrustedCACertsFile().getName() 
						+ "' using alias '{}'", alias);
			}
			catch(Exception e)
			{
				// Registration errors are logged and swallowed, so callers learn of them only
				// through isRegistered.
				LOG.error(e.getMessage(), e);
			}
		}

	} // end installCert


	/**
	 *
	 * Valida chain
	 *
	 */
	private void validateChain(X509Certificate[] chain) throws IOException {
		if(chain == null)
		{
			LOG.error("Could not obtain server certificate chain");
			throw new IOException("Could not obtain server certificate chain");
		}
	}

	/**
	 * Consume quietly.
	 *
	 * @param entity the entity
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void consumeQuietly(HttpEntity entity) throws IOException
	{
		// A response without a body has a null entity and is skipped; consuming the content frees
		// the connection before the manager shuts down.
		if(entity != null)
		{
			entity.consumeContent();
		}
	}


	/**
	 * Gets the http client.
	 *
	 * @return the http client
	 * @throws UnknownHostException the unknown host exception
	 */
	private DefaultHttpClient getHttpClient() throws UnknownHostException
	{
		HttpParams httpParameters = new BasicHttpParams(); // Create and initialize a basic HTTP params.

		// Set the timeout in milliseconds until a connection is established
		// The default value is zero, that means the timeout is not used
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT);

		// Build a new DefaultHttpClient instance with http params.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		// check if not bypass host and useProxy is true
		if (useProxy && isNonProxyHosts(host)) 
		{
			// This branch runs only when useProxy is set and isNonProxyHosts reports the host
			// outside the bypass list; otherwise the client connects directly.
			if(LOG.isDebugEnabled())
			{
				LOG.debug("Using proxy. Configuration:");
				LOG.debug("Proxy Server: " + proxyHost);
				LOG.debug("Proxy Port: " + proxyPort);
			}

			//tratamento da autenticação
			if (useProxyAuth) 
			{
				// proxyAuth must decode to user:password, split at the first colon: u:p:w gives
				// user u and password p:w, and a value with no colon makes substring throw
				// StringIndexOutOfBoundsException.
				String auth = NGBase64.decodeToUTF8(proxyAuth);
				String user = auth.substring(0, auth.indexOf(':'));
				String password = auth.substring(auth.indexOf(':') + 1);

				// The workstation name is the local host name, whose lookup can throw
				// UnknownHostException out of this method; the credentials apply only to the
				// proxy's host and port.
				httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(proxyHost, proxyPort),
						new NTCredentials(user, password, InetAddress.getLocalHost().getHostName(), proxyDomain));
			}

			// Set Server & port to proxy
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);

			// Set the proxy for the client
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		// Registered on every client, with or without a proxy, so NTLM challenges are handled
		// through NTLMSchemeFactory.
		httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());

		return httpclient;
	}


	/**
	 * Sets the host and passphrase.
	 *
	 * @param hostName - the host name
	 * @param pass - the passphrase
	 */
	private void setHostAndPassphrase(String hostName, String pass)
	{
		this.host = hostName;
		// A null pass keeps any passphrase set earlier.
		if(pass != null)
		{
			this.passphrase = pass.toCharArray();
		}
	}

	/**
	 * Validate host name.
	 *
	 * @param hostName the host name
	 */
	private void validateHostName(String hostName)
	{
		// Fails before any keystore or network work when StringUtils.isEmpty reports the name
		// empty.
		if(StringUtils.isEmpty(hostName))
		{
			throw new IllegalArgumentException("Please inform a valid host name");
		}
	}

	/**
	 * Valid certificate.
	 *
	 * @param cert the certificate
	 * @return true, if successful
	 */
	private boolean validCertificate(X509Certificate cert)
	{
		LOG.debug("validCertificate(X509Certificate)");

		LOG.debug("SubjectDN: {}", cert.getSubjectDN().getName());

		// Uppercasing makes the match case-insensitive; both markers are plain substring tests, so
		// they may appear anywhere in the DN, even inside another attribute's value.
		String subject = cert.getSubjectDN().getName().toUpperCase();
		boolean isICPBrasil = subject.contains("O=ICP-BRASIL");
		boolean hasCountry = subject.contains("C=BR");

		//certificate must be from ICP-Brasil and its country must be BR
		boolean isValidCert = isICPBrasil && hasCountry;

		// The banner only logs which marker is missing; the result is already decided.
		if(!isValidCert)
		{
			LOG.info(LINE_MARK);
			LOG.info(LINE_MARK);
			LOG.info(LINE_MARK);
			LOG.info(LINE_MARK);
			LOG.info(LINE_DIV);
			LOG.info("#==================== < ATEN\u00c7\u00c3O > ====================#");
			LOG.info(LINE_DIV);
			LOG.info("# CERTIFICADO \u00c9 INV\u00c1LIDO E N\u00c3O SER\u00c1 INSTALADO");
			if(!isICPBrasil)
			{
				LOG.info("# Certificado n\u00e3o \u00e9 ICP-Brasil. ");
			}
			if(!hasCountry)
			{
				LOG.info("# Campo country n\u00e3o \u00e9 do Brasil (C=BR). ");
			}
			LOG.info(LINE_DIV);
			LOG.info("# Cert SubjectDN: {}", subject);
			LOG.info(LINE_DIV);
			LOG.info(LINE_MARK);
			LOG.info(LINE_MARK);
			LOG.info(LINE_MARK);
			LOG.info(LINE_MARK);
		}

		LOG.info("isValidCertificate: " + isValidCert);

		return isValidCert;
	}


	/**
	 * Transforma um hash em um hexa decimal
	 * 
	 * @param bytes
	 * @return
	 */
	private static String toHexString(byte[] bytes)
	{
		// Each byte becomes two hex digits and a space, hence three characters per byte; e.g.
		// bytes 0x0a and 0xff give 0a ff with a trailing space.
		StringBuilder sBuilder = new StringBuilder(bytes.length * 3);
		for(int b : bytes)
		{
			// Masking undoes sign extension: byte 0xff arrives as -1, and -1 & 0xff is 255, so the
			// shift and the mask both index HEXDIGITS at 15.
			b &= 0xff;
			sBuilder.append(HEXDIGITS[b >> 4]);
			sBuilder.append(HEXDIGITS[b & 15]);
			sBuilder.append(' ');
		}
		return sBuilder.toString();
	}

	// --------------------------------------------
	// Inner classes
	// --------------------------------------------

	/**
	 * Classe de apoio que guarda a cadeia de certificados recebida do servidor
	 */
	private static class SavingTrustManager implements X509TrustManager {

		private final transient X509TrustManager trustMgr;
		/**
		 * Null until a handshake calls checkServerTrusted; installCert reads it directly once the
		 * request is done.
		 */
		private transient X509Certificate[] chain;

		/**
		 * Instantiates a new saving trust manager.
		 * 
		 * @param trustMgr the trust manager
		 */
		SavingTrustManager(X509TrustManager trustMgr)
		{
			this.trustMgr = trustMgr;
		}
			
		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException
		{
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException
		{
			// Stored before delegating so the chain survives when the default manager throws
			// CertificateException for an untrusted server.
			this.chain = chain;
			trustMgr.checkServerTrusted(chain, authType);
		}
	}

	// --------------------------------------------
	// Getters and Setters
	// --------------------------------------------
	/**
	 * Get passphrase
	 * 
	 * @return String
	 */
	public String getPassphrase() {
		// Throws NullPointerException when no passphrase has been set, since copyValueOf reads the
		// null array.
		return String.copyValueOf(this.passphrase);
	}

	/**
	 * Set passphrase
	 * 
	 * @param passphrase
	 */
	public void setPassphrase(String passphrase) {
		// A null argument throws NullPointerException here.
		this.passphrase = passphrase.toCharArray();
	}

	/**
	 * Get getHostName
	 * 
	 * @return String
	 */
	public String getHostName() {
		return host;
	}

	/**
	 * Set host name
	 * 
	 * @param hostName
	 */
	public void setHostName(String hostName) {
		this.host = hostName;
	}

	/**
	 * Get port
	 * 
	 * @return int
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Set port
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Get chainList
	 * 
	 * @return List<Object>
	 */
	public List<Object> getChainList() {
		return chainList;
	}

	/**
	 * Set chain list
	 * 
	 * @param chainList
	 */
	public void setChainList(List<Object> chainList) {
		this.chainList = chainList;
	}

	/**
	 * Get proxy host
	 * 
	 * @return String
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Set proxy host
	 * 
	 * @param proxyHost
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * Get proxy port
	 * 
	 * @return int
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Set proxy port
	 * 
	 * @param proxyPort
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * Get proxy user password
	 * 
	 * @return String proxyAuth
	 */
	public String getProxyUserAndPassword() {
		return proxyAuth;
	}

	/**
	 * Set proxy user and password. The proxy user and password must be encoded in 
	 * Base64 and written together with a colon <code>:</code>.
	 * 
	 * @param proxyAuth the proxyAuth to set
	 */
	public void setProxyUserAndPassword(String proxyAuth) {
		this.proxyAuth = proxyAuth;
	}

	/**
	 * Is use proxy
	 * 
	 * @return boolean
	 */
	public boolean isUseProxy() {
		return useProxy;
	}

	/**
	 * set use proxy
	 * 
	 * @param useProxy
	 */
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}


	/**
	 * Is use proxy authentication
	 * 
	 * @return boolean
	 */
	public boolean isUseProxyAuth() {
		return useProxyAuth;
	}

	/**
	 * set if use proxy authentication
	 * 
	 * @param useProxyAuth
	 */
	public void setUseProxyAuth(boolean useProxyAuth) {
		this.useProxyAuth = useProxyAuth;
	}

	/**
	 * Is proxy ssl
	 * 
	 * @return boolean
	 */
	public boolean isProxySSL() {
		return proxySSL;
	}

	/**
	 * Set if is proxy ssl
	 * 
	 * @param proxySSL
	 */
	public void setProxySSL(boolean proxySSL) {
		this.proxySSL = proxySSL;
	}

	/**
	 * Verifica se o host não faz parte dos hosts do bypass proxy
	 * 
	 * @param host
	 * @return
	 */
	private boolean isNonProxyHosts(String host)
	{
		// Starts at true, meaning use the proxy, and keeps that value for a null or empty host or
		// an empty bypass list.
		boolean ret = true;

		//valida o host antes de verificar a lista de bypass
		if(host != null && !"".equals(host))
		{
			//recupera os hosts que não devem utilizar proxy
			String hosts = System.getProperty("nonProxyHosts", "localhost;127.0.0.1");

			//se a lista de hosts de bypass proxy for nula ou vazia, retorna true. Ou seja, utilizar proxy
			if(hosts.trim() != null && !"".equals(hosts.trim()))
			{
				ret = isBypassHosts(hosts);
			}

		}

		return ret;

	}

	/**
	 * Verifica se o host está contido na lista de bypass.
	 * 
	 * @param hosts lista de hosts separados por ponto e vírgula
	 * @return false se o host contém algum host de bypass, true caso contrário
	 */
	private boolean isBypassHosts(String hosts) {
		boolean ret = true;

		//separa os hosts
		String[] bypassHosts = hosts.trim().split(";");
		for(String bypasshost : bypassHosts)
		{
			//encontrou o host contendo o host de bypass
			if (host.contains(bypasshost))
			{
				ret = false; //poupa-se tempo !
				break;
			}
		}

		return ret;
	}

	/**
	 * Get the proxy domain
	 * 
	 * @return String
	 */
	public String getProxyDomain() {
		return proxyDomain;
	}

	/**
	 * Set the proxy domain
	 * 
	 * @param proxyDomain
	 */
	public void setProxyDomain(String proxyDomain) {
		// Null is stored as an empty string, matching the field's initial value.
		if(proxyDomain == null)
			this.proxyDomain="";
		else
			this.proxyDomain = proxyDomain;
	}

	/**
	 * Is registered.
	 *
	 * @return true, if is registered
	 */
	public boolean isRegistered()
	{
		return registered;
	}

	/**
	 * Sets a flag indicating if the certificate is registered.
	 *
	 * @param isRegistered flag indicating if the certificate is registered
	 */
	public void setRegistered(boolean isRegistered)
	{
		this.registered = isRegistered;
	}

} // end HttpClientTrustStoreInstaller
