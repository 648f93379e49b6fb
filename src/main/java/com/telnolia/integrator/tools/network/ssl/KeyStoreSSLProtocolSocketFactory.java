/*
 * Gives commons-httpclient SSL sockets whose client key comes from a given KeyStore. The
 * SSLSocketFactory is built lazily, on the first socket request, from the keystore, its password,
 * the trust store and the chosen alias, and it is then cached. setCertAlias drops the cache, so
 * the next socket comes from a factory built for the new alias. Every createSocket variant goes
 * through getFactory, so the keystore must be loaded before the first connection.
 */
package com.telnolia.integrator.tools.network.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * SSL sockets whose client certificate comes from a KeyStore object (PKCS11, JCE provider or
 * device keystores). The certificate alias set by setCertAlias is the one offered to the server;
 * a null trust store means the JVM's default trust.
 */
public class KeyStoreSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final transient KeyStore keystore;
	private final transient String ksPwd;
	private final transient KeyStore truststore;
	private transient String certAlias;
	/**
	 * This is the cached factory; null means it must be rebuilt from the current fields.
	 */
	private transient SSLSocketFactory factory;

	/**
	 * providerName names the provider of a device keystore, which the caller hands over unloaded;
	 * it is loaded here with the keystore password.
	 */
	public KeyStoreSSLProtocolSocketFactory(final KeyStore keystore, final String ksPwd,
			final KeyStore truststore, final String providerName)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		this.keystore = keystore;
		this.ksPwd = ksPwd;
		this.truststore = truststore;
		if (providerName != null) {
			// Loading with a null stream opens a device keystore, with the password as its login.
			// When providerName is null, the keystore is used as the caller loaded it.
			keystore.load(null, ksPwd == null ? null : ksPwd.toCharArray());
		}
	}

	public void setCertAlias(final String certAlias) {
		this.certAlias = certAlias;
		// Setting the alias invalidates the cached factory, because the alias is built into that
		// factory's key managers.
		this.factory = null;
	}

	/**
	 * synchronized, so concurrent first connections build only one factory.
	 */
	private synchronized SSLSocketFactory getFactory() throws IOException {
		if (factory == null) {
			try {
				final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The same password unlocks the private keys; a null password is passed to the key
				// manager factory as null.
				kmf.init(keystore, ksPwd == null ? null : ksPwd.toCharArray());
				final KeyManager[] kms = kmf.getKeyManagers();
				for (int i = 0; i < kms.length; i++) {
					if (kms[i] instanceof X509KeyManager) {
						// Only X509 key managers are wrapped with the alias; any other kind stays
						// in the array as it is.
						kms[i] = new X509KeyManagerWrapper((X509KeyManager) kms[i], certAlias);
					}
				}
				final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Initialising with a null trust store makes the factory use the JVM's default
				// trust anchors.
				tmf.init(truststore);
				final SSLContext ctx = SSLContext.getInstance("TLS");
				// A null SecureRandom lets the context choose its default source.
				ctx.init(kms, tmf.getTrustManagers(), null);
				factory = ctx.getSocketFactory();
			} catch (GeneralSecurityException e) {
				// Security failures surface as IOException, the checked exception that the
				// createSocket callers already handle, with the original kept as the cause.
				throw new IOException(e.getMessage(), e);
			}
		}
		return factory;
	}

	public Socket createSocket(final String host, final int port, final InetAddress localAddress,
			final int localPort) throws IOException, UnknownHostException {
		return getFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(final String host, final int port, final InetAddress localAddress,
			final int localPort, final HttpConnectionParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		// No params, or a timeout of 0, means connecting without a limit through the plain
		// overload.
		final int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// For a limited connect, the socket is created unconnected so that bind and connect run as
		// separate steps; for example, a timeout of 5000 makes connect give up after five seconds
		// with SocketTimeoutException.
		final Socket socket = getFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
		return getFactory().createSocket(host, port);
	}

	public Socket createSocket(final Socket socket, final String host, final int port,
			final boolean autoClose) throws IOException, UnknownHostException {
		// Layers SSL over an already connected socket; autoClose decides whether closing the SSL
		// socket also closes that socket.
		return getFactory().createSocket(socket, host, port, autoClose);
	}

}
