/*
 * Locates, seeds, reads and updates the program's trusted certificate store, and falls back to the
 * JVM trust store until the program's own file exists. Every stateful method is synchronized on
 * the single instance, so within one JVM a copy, a read and a write never interleave.
 * registerCertificate reads through getTrustedCACertsKeyStore and always writes the trusted file.
 * Called before migrate, it therefore creates that file from the JVM store's entries plus the new
 * certificate.
 */
package com.telnolia.commons.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the two certificate stores: the JVM's cacerts (the one JSSE trusts) and the program's
 * own trusted store, ${integrator.home}/trustedcacerts, into which certificates of the servers
 * it talks to are registered. Both use the password "changeit". The trusted store starts as a
 * copy of the JVM's cacerts (migrate).
 */
public final class CACertsManager {

	private static final CACertsManager INSTANCE = new CACertsManager();

	/**
	 * Used both to check a store when it is loaded and to seal it when it is stored, so a store
	 * must be read with the password it was written with.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();

	private static final String TRUSTED_CACERTS = "trustedcacerts";

	private CACertsManager() {
	}

	public static CACertsManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The trust store of the JVM: javax.net.ssl.trustStore when set, else
	 * ${java.home}/lib/security/cacerts.
	 */
	public File getCACertsFile() {
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		// An empty property counts as unset.
		if (trustStore != null && trustStore.length() > 0) {
			return new File(trustStore);
		}
		return new File(System.getProperty("java.home") + File.separator + "lib" + File.separator
				+ "security" + File.separator + "cacerts");
	}

	public File getTrustedCACertsFile() {
		// With integrator.home unset the parent is null, and the file is "trustedcacerts" relative
		// to the working directory.
		return new File(System.getProperty("integrator.home"), TRUSTED_CACERTS);
	}

	/**
	 * Creates the trusted store as a copy of the JVM's cacerts when it does not exist yet.
	 */
	public synchronized void migrate() throws IOException {
		File trusted = getTrustedCACertsFile();
		if (!trusted.exists()) {
			// An existing file is never overwritten, so certificates registered earlier survive
			// later calls.
			FileUtils.copyFile(getCACertsFile(), trusted);
		}
	}

	/**
	 * The trusted store, read from its file; the JVM's cacerts while the file does not exist.
	 */
	public synchronized KeyStore getTrustedCACertsKeyStore()
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		File file = getTrustedCACertsFile();
		if (!file.exists()) {
			file = getCACertsFile();
		}
		// The type comes from the keystore.type security property, and both files must be of that
		// type.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(file);
		try {
			keyStore.load(in, PASSWORD);
		} finally {
			in.close();
		}
		return keyStore;
	}

	/**
	 * Adds the certificate to the trusted store under the alias and writes the store.
	 */
	public synchronized void registerCertificate(String alias, Certificate cert)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = getTrustedCACertsKeyStore();
		// An alias that already holds a certificate is replaced.
		keyStore.setCertificateEntry(alias, cert);
		OutputStream out = new FileOutputStream(getTrustedCACertsFile());
		try {
			keyStore.store(out, PASSWORD);
		} finally {
			out.close();
		}
	}
}
