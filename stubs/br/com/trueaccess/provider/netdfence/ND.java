package br.com.trueaccess.provider.netdfence;

import br.com.digisign.provider.KeyGuardianProvider;

import java.security.Provider;

/**
 * STAND-IN, not the True Access HSM's JCE provider "ND" (the device and its library can't be
 * had here). It serves only the key store type "TAC" that TrueAccessSSLCertificate (and
 * JCESSLCertificate with keystoreType TAC) asks for, for a client certificate: like the
 * TacNDJavaLib stand-in, the "HSM" is the JKS key store file named by the system property
 * trueaccess.keystore, opened with the password given to load; the store is the KeyGuardian
 * stand-in's, on that file.
 */
public class ND extends Provider {

	private static final long serialVersionUID = 1L;

	public ND() {
		super("ND", 1.0, "True Access ND stand-in (a JKS file)");
		put("KeyStore.TAC", Store.class.getName());
	}

	public static class Store extends KeyGuardianProvider.Store {

		@Override
		protected String fileProperty() {
			return "trueaccess.keystore";
		}
	}
}
