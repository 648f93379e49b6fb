/*
 * Wraps another X509KeyManager and changes only alias selection: when a fixed alias is given, the
 * client and server choices both return it, ignoring key type, issuers and socket. Otherwise the
 * wrapped manager chooses. Certificate chain, private key and alias list lookups always go
 * straight to the wrapped manager, so whatever alias was chosen is resolved there.
 */
package com.telnolia.integrator.tools.network.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class X509KeyManagerWrapper implements X509KeyManager {
	
	/*
	 * ********************************************************************************************
	 * Member Variables
	 * ********************************************************************************************
	 */

	private final transient X509KeyManager keyMan;

	/**
	 * Null means no preference; a non-null value overrides every client and server alias choice.
	 */
	private final transient String certAlias;


	/*
	 * ********************************************************************************************
	 * 
	 * Constructors
	 * 
	 * ********************************************************************************************
	 */

	/**
	 * Cria um KeyManager que retorna o alias do certificado determinado na configuracao.
	 * 
	 * @param keyMan Key Manager herdado
	 * @param certAlias Preferencia do alias
	 */
	public X509KeyManagerWrapper(final X509KeyManager keyMan, final String certAlias) {

		super();

		// Rejecting null here lets every method call keyMan without checking it.
		if (keyMan == null) {
			throw new IllegalArgumentException("KeyManager must not be null");
		}

		this.keyMan = keyMan;
		this.certAlias = certAlias;

	}


	/*
	 * ********************************************************************************************
	 * 
	 * Methods
	 * 
	 * ********************************************************************************************
	 */

	/**
	 * @see X509KeyManager#chooseClientAlias(java.lang.String[], java.security.Principal[], java.net.Socket)
	 */
	@Override
	public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {

		String alias;

		// Example: with certAlias null, the wrapped manager picks from keyType and issuers; with
		// certAlias "client1", "client1" is returned without being checked against keyType or
		// issuers.
		if (certAlias == null) {
			alias = keyMan.chooseClientAlias(keyType, issuers, socket);
		} else {
			alias = certAlias;
		}

		return alias;

	}

	/**
	 * @see X509KeyManager#chooseServerAlias(java.lang.String, java.security.Principal[], java.net.Socket)
	 */
	@Override
	public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {

		String alias;

		// Follows the same rule as chooseClientAlias, so one configured alias serves both roles.
		if (certAlias == null) {
			alias = keyMan.chooseServerAlias(keyType, issuers, socket);
		} else {
			alias = certAlias;
		}

		return alias;

	}

	/**
	 * @see X509KeyManager#getCertificateChain(java.lang.String)
	 */
	@Override
	public X509Certificate[] getCertificateChain(final String alias) {

		// Any alias is passed through, not only certAlias.
		return keyMan.getCertificateChain(alias);

	}

	@Override
	public String[] getClientAliases(final String keyType, final Principal[] issuers) {

		// These lists come from the wrapped manager and are not filtered to certAlias.
		return keyMan.getClientAliases(keyType, issuers);

	}

	@Override
	public PrivateKey getPrivateKey(final String alias) {

		return keyMan.getPrivateKey(alias);

	}

	@Override
	public String[] getServerAliases(final String keyType, final Principal[] issuers) {

		return keyMan.getServerAliases(keyType, issuers);

	}

}
