/*
 * Registers a JCE provider whose only service is the key store type "KeyGuardian", implemented by
 * Store. Store.engineLoad ignores the stream it is given and instead loads, with the PIN, the JKS
 * file named by the system property that fileProperty returns. Reads of aliases, keys and
 * certificates go to that JKS store, with its checked errors rethrown as IllegalStateException.
 * Every write and every other query throws UnsupportedOperationException, and engineLoad must run
 * before any read.
 */
package br.com.digisign.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * STAND-IN, not the KeyGuardian JCE provider (its device and library can't be had here). It
 * serves only the key store type "KeyGuardian" that XMLSignatureEndpoint asks for (signatureType
 * 5, and JCESSLCertificate's keystoreType), and of it only what the signer and the JDK's key
 * manager (client certificates) use: loading it opens the JKS key store file named by the system
 * property keyguardian.keystore with the PIN given to load; aliases, isKeyEntry, getKey,
 * getCertificate and getCertificateChain read that file's entries, and the JDK signs with the key
 * read from it. Everything else is unsupported.
 */
public class KeyGuardianProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public KeyGuardianProvider() {
		super("KeyGuardian", 1.0, "KeyGuardian stand-in (a JKS file)");
		put("KeyStore.KeyGuardian", Store.class.getName());
	}

	public static class Store extends KeyStoreSpi {

		private KeyStore file;

		@Override
		public void engineLoad(InputStream stream, char[] pin) throws IOException {
			InputStream in = new FileInputStream(System.getProperty(fileProperty()));
			try {
				file = KeyStore.getInstance("JKS");
				file.load(in, pin);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			} finally {
				in.close();
			}
		}

		/** The system property that names the JKS file. */
		protected String fileProperty() {
			return "keyguardian.keystore";
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			try {
				return file.getKey(alias, password);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			try {
				return file.getCertificate(alias);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return file.getCertificateChain(alias);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Enumeration<String> engineAliases() {
			try {
				return file.aliases();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			try {
				return file.isKeyEntry(alias);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
