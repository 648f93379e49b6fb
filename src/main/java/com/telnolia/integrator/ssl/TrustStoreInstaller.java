/*
 * Fetches a TLS server's certificate chain and adds the last certificate of that chain to the
 * shared trust store kept by CACertsManager. installCert opens a TLS socket, either directly or
 * through an HTTP CONNECT tunnel to a proxy, and uses a trust manager that records whatever chain
 * the server presents. It then logs each certificate's fingerprints and registers the chosen
 * certificate under an alias built from its subject and serial number. Proxy settings must be set
 * through the setters before installCert is called, and every call on any instance runs under one
 * static lock.
 */
package com.telnolia.integrator.ssl;

import com.telnolia.commons.security.CACertsManager;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustStoreInstaller {

	/**
	 * Wraps the factory's default trust manager so that the server chain can be recovered after
	 * the handshake; only server-side checks are supported.
	 */
	private static class SavingTrustManager implements X509TrustManager {
		private final transient X509TrustManager trustMgr;
		private transient X509Certificate[] chain;

		SavingTrustManager(X509TrustManager trustMgr) {
			this.trustMgr = trustMgr;
		}

		public X509Certificate[] getAcceptedIssuers() {
			throw new UnsupportedOperationException();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new UnsupportedOperationException();
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The chain is stored before delegating, so it is kept even when the delegate rejects
			// an untrusted server and the handshake fails.
			this.chain = chain;
			trustMgr.checkServerTrusted(chain, authType);
		}
	}

	private transient String host;

	private int port;

	private char[] passphrase;

	private String proxyHost = "";

	private int proxyPort = -1;

	private transient String proxyAuth = "";

	private boolean useProxy = false;

	private boolean proxySSL = false;

	private boolean useProxyAuth = false;

	/**
	 * Holds the subject DNs of the chain from the latest installCert call, in server order, and is
	 * replaced on every successful connection.
	 */
	private LinkedList<Object> chainList;

	private static final IntegratorLog LOG = new IntegratorLog(TrustStoreInstaller.class);
	private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();
	private static final String DASHES = "---------";
	/**
	 * Static, so all instances take turns reading the trust store, connecting and registering
	 * certificates.
	 */
	private static final Object FILE_LOCK = new Object();

	/**
	 * The shorter overloads fill in port 443, the fixed passphrase literal and no subject
	 * validation.
	 */
	public void installCert(String hostName, int port) throws Exception {
		installCert(hostName, port, "changeit", false);
	}

	public void installCert(String hostName) throws Exception {
		installCert(hostName, 443, "changeit", false);
	}

	public void installCert(String hostName, String pass) throws Exception {
		installCert(hostName, 443, pass, false);
	}

	public void installCert(String hostName, int port, String pass) throws Exception {
		installCert(hostName, port, pass, false);
	}

	/**
	 * The port argument is used for the connection but is not stored in the port field, while host
	 * and passphrase are overwritten on the instance.
	 */
	public void installCert(String hostName, int port, String pass, boolean validateCert) throws Exception {

		if (hostName == null || hostName.equals("")) {
			throw new IllegalArgumentException("Please inform a valid host name");
		}

		host = hostName;
		// A null pass leaves any earlier passphrase in place.
		if (pass != null) {
			passphrase = pass.toCharArray();
		}

		String integratorHome = System.getProperty("integrator.home");

		if (LOG.isDebugEnabled()) {
			LOG.debug("integratorHome : " + integratorHome);
		}

		synchronized (FILE_LOCK) {
			KeyStore keyStore = CACertsManager.getInstance().getTrustedCACertsKeyStore();

			SSLContext context = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			tmf.init(keyStore);
			// The factory was initialised with the trusted CA keystore, so its first manager
			// accepts only servers whose chain is already trusted there.
			X509TrustManager defaultTrustMgr = (X509TrustManager) tmf.getTrustManagers()[0];
			SavingTrustManager trustMgr = new SavingTrustManager(defaultTrustMgr);
			// Null key managers mean no client certificate is offered, and a null random source
			// selects the default.
			context
					.init(null, new TrustManager[] { trustMgr }, null);
			SSLSocketFactory factory = context.getSocketFactory();

			if (LOG.isDebugEnabled()) {
				LOG.debug("Opening connection to " + host + ":" + port + "...");
			}

			SSLSocket socket = null;
			// Check if the server uses Proxy
			if (useProxy && this.isNonProxyHosts(this.host)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Using proxy. Configuration:");
					LOG.debug("Proxy Server: " + this.proxyHost);
					LOG.debug("Proxy Port: " + this.proxyPort);
					LOG.debug("Use Auth: " + this.useProxyAuth);
				}
				Socket tunnel = null;
				// Check if it uses SSL on proxy configuration
				if (isProxySSL()) {
					if (LOG.isDebugEnabled())
						LOG.debug("SSL Proxy");
					tunnel = SSLSocketFactory.getDefault().createSocket(this.proxyHost, this.proxyPort);
				} else {
					if (LOG.isDebugEnabled())
						LOG.debug("NO SSL Proxy");
					tunnel = new Socket(this.proxyHost, this.proxyPort);
				}

				// The CONNECT exchange must succeed before TLS is layered on the tunnel; autoClose
				// true makes closing the TLS socket also close the tunnel.
				doTunnelHandshake(tunnel, this.host, port);

				// After tunnel handshake, connect to the destination
				// server
				socket = (SSLSocket) factory.createSocket(tunnel, this.host, port, true);
			} else {
				socket = (SSLSocket) factory.createSocket(this.host, port);
			}

			socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
				public void handshakeCompleted(HandshakeCompletedEvent event) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Handshake finished!");
						LOG.debug("\t CipherSuite:" + event.getCipherSuite());
						LOG.debug("\t SessionId " + event.getSession());
						LOG.debug("\t PeerHost " + event.getSession().getPeerHost());
					}
				}
			});

			if (LOG.isDebugEnabled()) {
				LOG.debug("Starting SSL handshake...");
			}

			try {
				// A ten-second read timeout keeps a silent server from blocking the handshake, and
				// with it the lock, indefinitely.
				socket.setSoTimeout(10000);

				socket.startHandshake();

				if (LOG.isDebugEnabled()) {
					LOG.debug(DASHES);
					LOG.debug("No errors, certificate is already trusted");
				}

			} catch (Exception e) {
				// An untrusted server makes the handshake fail here; that is expected, so it is
				// only logged and the recorded chain is still processed.
				LOG.error("javax.net.ssl.SSLException", e);
			} finally {
				socket.close();
			}

			X509Certificate[] chain = trustMgr.chain;

			// The chain stays null when the failure came before certificate checking, for example
			// a refused connection or a timeout.
			if (chain == null) {
				LOG.error("Could not obtain server certificate chain");
				throw new Exception("Could not obtain server certificate chain");
			}

			chainList = new LinkedList<Object>();

			if (LOG.isDebugEnabled()) {
				LOG.debug(DASHES);
				LOG.debug("Server sent " + chain.length + " certificate(s):");
				LOG.debug(DASHES);
			}

			// The fingerprints are computed only for the debug log; digest() resets each digest,
			// so each certificate is hashed on its own when debug is on.
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				chainList.add(cert.getSubjectDN());
				if (LOG.isDebugEnabled()) {
					LOG.debug(" " + (i + 1) + " Subject " + cert.getSubjectDN());
					LOG.debug("   Issuer  " + cert.getIssuerDN());
				}

				sha1.update(cert.getEncoded());
				if (LOG.isDebugEnabled()) {
					LOG.debug("   sha1    " + toHexString(sha1.digest()));
				}
				md5.update(cert.getEncoded());

				if (LOG.isDebugEnabled()) {
					LOG.debug("   md5     " + toHexString(md5.digest()));
					LOG.debug(DASHES);
				}
			}

			// Only the last certificate of the chain is registered
			X509Certificate cert = chain[chain.length - 1];

			// With validateCert false any server certificate is registered. An alias example:
			// subject "CN=Root, O=X" with serial 5 gives "CN=Root, O=X, SN=5".
			if (!validateCert || validCertificate(cert)) {
				String alias = cert.getSubjectDN().getName() + ", SN=" + cert.getSerialNumber();
				try {
					CACertsManager.getInstance().registerCertificate(alias, cert);

					LOG.debug(DASHES);
					LOG.debug(cert.toString());
					LOG.debug(DASHES);
					LOG.debug("Added certificate to keystore '" + CACertsManager.getInstance().getTrustedCACertsFile().getName()
							+ "' using alias '{}'", alias);
				} catch (Exception e) {
					// Registration errors are logged and not rethrown, so installCert returns
					// normally even if nothing was stored.
					LOG.error(e.getMessage(), e);
				}
			}
		}
	}

	private boolean validCertificate(X509Certificate cert) {

		LOG.debug("validCertificate(X509Certificate)");

		LOG.debug("DN = " + cert.getSubjectDN().getName());

		// Upper-casing makes the match case-insensitive: "CN=AC, O=ICP-Brasil, C=BR" contains both
		// required substrings and passes, while a subject lacking "C=BR" fails.
		String subject = cert.getSubjectDN().getName().toUpperCase();
		String owner = "O=ICP-BRASIL";
		String country = "C=BR";

		boolean isValidCert = subject.contains(owner) && subject.contains(country);
		LOG.info("isValidCertificate: " + isValidCert);

		return isValidCert;
	}

	/**
	 * Tunnel through proxy server
	 * 
	 * @param tunnel
	 *            tunnel socket
	 * @param host
	 *            destination server
	 * @param port
	 *            destination port
	 * @throws IOException
	 *             in case of error in connection
	 */
	private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
		// The proxy's reply is read on the same socket that later carries TLS, so it must be
		// consumed exactly up to the end of its headers.
		OutputStream out = tunnel.getOutputStream();

		String proxyAuth = "";

		String targetHost = host + ":" + port;

		String msg = "";
		// send HTTP connect handshake
		msg += "CONNECT " + targetHost + " HTTP/1.0\n";
		msg += "User-Agent: " + sun.net.www.protocol.http.HttpURLConnection.userAgent;
		if (this.useProxyAuth) {
			// The stored proxyAuth value is inserted verbatim after "Basic ", so it must already
			// be the encoded credential token.
			proxyAuth = "\nProxy-Authorization: Basic " + this.proxyAuth;
			msg += proxyAuth;
		}
		// The empty line ends the request headers; the proxy replies only after it.
		msg += "\r\n\r\n";

		if (LOG.isDebugEnabled()) {
			LOG.debug("--------");
			// credentials are masked in the log
			LOG.debug(this.useProxyAuth ? msg.replace(proxyAuth, "\nProxy-Authorization: Basic ****") : msg);
			LOG.debug("--------");
		}

		byte[] bytes;
		try {
			bytes = msg.getBytes("ASCII7");
			out.write(bytes);
			out.flush();
		} catch (UnsupportedEncodingException ue) {
			// Use default encoding
			bytes = msg.getBytes();
		}

		// reply should be :
		// HTTP/x.xxx 200 Connection established
		// If don't received 200 - connected, stop the proxy handshake
		// here.
		byte[] reply = new byte[200];
		int replyLen = 0;
		int newlinesCount = 0;
		boolean headerDone = false; /* Done on first newline */

		InputStream in = tunnel.getInputStream();

		// Reading one byte at a time stops exactly at the blank line. For example, "HTTP/1.0 200
		// Connection established\r\n\r\n" keeps the status line and stops once two newlines arrive
		// with only CR bytes between them.
		while (newlinesCount < 2) {
			int i = in.read();
			if (i < 0) {
				throw new IOException("Unexpected EOF from proxy");
			}

			if (i == '\n') {
				headerDone = true;
				++newlinesCount;
			} else if (i != '\r') {
				newlinesCount = 0;
				// Only the status line is kept, capped at the 200-byte buffer; later header lines
				// are read and dropped.
				if (!headerDone && replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}

		// Converts the bytes to string and verify.
		String replyStr;
		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ue) {
			replyStr = new String(reply, 0, replyLen);
		}

		// The second token is the status code: "HTTP/1.1 407 Proxy Authentication Required" yields
		// 407 and raises an IOException.
		String[] statusParts = replyStr.trim().split("\\s+");
		if (statusParts.length < 2 || !statusParts[1].equals("200")) {
			throw new IOException("Unable to tunnel through " + host + ":" + port + ".  Proxy returns \"" + replyStr
					+ "\"");
		}
	}

	/**
	 * @param bytes
	 *            bytes to convert to hex
	 * @return Return the value in hexa
	 */
	private static String toHexString(byte[] bytes) {
		// Each byte becomes two lower-case hex digits and a space; the mask turns a sign-extended
		// byte such as -1 into 255, giving "ff ".
		StringBuilder sBuilder = new StringBuilder(bytes.length * 3);

		for (int b : bytes) {
			b &= 0xff;
			sBuilder.append(TrustStoreInstaller.HEXDIGITS[b >> 4]);
			sBuilder.append(TrustStoreInstaller.HEXDIGITS[b & 15]);
			sBuilder.append(' ');
		}

		return sBuilder.toString();
	}

	/**
	 * Returns a new String built from the stored characters.
	 */
	public String getPassphrase() {
		return String.copyValueOf(this.passphrase);
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase.toCharArray();
	}

	public String getHostName() {
		return this.host;
	}

	public void setHostName(String hostName) {
		this.host = hostName;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public LinkedList<Object> getChainList() {
		return this.chainList;
	}

	public void setChainList(LinkedList<Object> chainList) {
		this.chainList = chainList;
	}

	public String getProxyHost() {
		return this.proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return this.proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * The value is the token placed in the Proxy-Authorization header when useProxyAuth is set.
	 */
	public String getProxyUserAndPassword() {
		return this.proxyAuth;
	}

	public void setProxyUserAndPassword(String proxyAuth) {
		this.proxyAuth = proxyAuth;
	}

	public boolean isUseProxy() {
		return this.useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public boolean isUseProxyAuth() {
		return this.useProxyAuth;
	}

	public void setUseProxyAuth(boolean useProxyAuth) {
		this.useProxyAuth = useProxyAuth;
	}

	public boolean isProxySSL() {
		return proxySSL;
	}

	public void setProxySSL(boolean proxySSL) {
		this.proxySSL = proxySSL;
	}

	/**
	 * Verify if the server is in the list of non proxy hosts
	 * 
	 * @param host
	 *            Host to check
	 * @return if the host was not found in the list, the result it true,
	 *         otherwise return false
	 */
	private boolean isNonProxyHosts(String host) {
		if (host == null || "".equals(host)) {
			return true;
		}
		String hosts = System.getProperty("nonProxyHosts", "localhost;127.0.0.1");

		// An empty property means no host bypasses the proxy.
		if ((hosts.trim() == null) || ("".equals(hosts.trim()))) {
			return true;
		}

		String[] bypassHosts = hosts.trim().split(";");
		for (String bypasshost : bypassHosts) {
			if (host.contains(bypasshost)) {
				return false;
			}
		}

		return true;
	}
}
