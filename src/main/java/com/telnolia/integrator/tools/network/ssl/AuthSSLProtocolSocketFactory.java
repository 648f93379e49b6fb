package com.telnolia.integrator.tools.network.ssl;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.commons.ssl.HttpSecureProtocol;
import org.apache.commons.ssl.KeyMaterial;
import org.apache.commons.ssl.TrustMaterial;

/**
 * ProtocolSocketFactory baseado no HttpSecureProtocol. Conecta utilizando keystore
 * especificado na URL. Usa o truststore especificado na URL; sem ele, o cacerts da JVM.
 */
public class AuthSSLProtocolSocketFactory extends HttpSecureProtocol {
	private static long lastPropertiesUpdate = -1;

	private static IntegratorLog log = new IntegratorLog(AuthSSLProtocolSocketFactory.class);

	/**
	 * 
	 * @param keystoreUrl
	 *            URL para o keystore.
	 * @param keystorePassword
	 *            The password of the keystore
	 * @param truststoreUrl
	 *            URL para o truststore.
	 * @param truststorePassword
	 *            The password of the truststore
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public AuthSSLProtocolSocketFactory(final URL keystoreUrl, final String keystorePassword, final URL truststoreUrl, final String truststorePassword)
		throws GeneralSecurityException, IOException {
		super();

		log.debug("creating AuthSSLProtocolSocketFactory");

		// Without a keystore URL no key material is set, so no client certificate is offered.
		if (keystoreUrl != null) {
			createKeyMaterial(keystoreUrl, keystorePassword);
		}

		super.setTrustMaterial(truststoreUrl == null ? TrustMaterial.DEFAULT
				: new TrustMaterial(truststoreUrl, truststorePassword.toCharArray()));
		// 60 * 1000 = 60000 ms, one minute for both connecting and reading.
		setConnectTimeout(60 * 1000);
		setSoTimeout(60 * 1000);
		// Must run before the properties below are read, so that values from integrator.properties
		// can set the three certificate checks.
		updateProperties();
		// Each check defaults to true; any value other than "true" (case ignored) turns it off.
		final boolean checkCRL 			= Boolean.parseBoolean(System.getProperty("security.ssl.checkCrl", "true"));
		final boolean checkExpiry 		= Boolean.parseBoolean(System.getProperty("security.ssl.checkExpiry", "true"));
		final boolean checkHostname 	= Boolean.parseBoolean(System.getProperty("security.ssl.checkHostName", "true"));
		
		if (!checkCRL) {
			log.debug("CRL check disabled");
		}
		
		if (!checkExpiry) {
			log.debug("Certificate expiry check disabled");
		}
		
		if (!checkHostname) {
			log.debug("Certificate host name check disabled");

		}
		
		setCheckCRL(checkCRL); 
		setCheckExpiry(checkExpiry);
		setCheckHostname(checkHostname);
	}

	/**
	 * Creates the KeyMaterial for the keystore
	 * 
	 * @param keystoreUrl
	 *            The URL of the keystore
	 * @param keystorePassword
	 *            The password of the keystore
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	private void createKeyMaterial(final URL keystoreUrl, final String keystorePassword) throws GeneralSecurityException, IOException {

		KeyMaterial keyMan;
		char[] ksPass = null;

		if (keystorePassword != null) {
			ksPass = keystorePassword.toCharArray();
		}

		if (log.isDebugEnabled()) {
			log.debug("KeyMaterial file: " + keystoreUrl);
		}

		keyMan = new KeyMaterial(keystoreUrl, ksPass);
		super.setKeyMaterial(keyMan);

	}
	
	private static void updateProperties() throws IOException {
		URL url = ClassLoader.getSystemResource("integrator.properties");
		
		try {
			File file = new File(url.toURI());
			
			long fileLastMod = file.lastModified();
			// The timestamp is static, so it is shared by all instances; the file is reloaded only
			// on the first call or when its modification time changes.
			if (lastPropertiesUpdate == -1 || fileLastMod != lastPropertiesUpdate) {
				lastPropertiesUpdate = fileLastMod;
				
				InputStream iStream = new FileInputStream(file);
				
				try {
					if (iStream != null) {
						// Loads into the JVM-wide system properties, overwriting keys that already
						// exist there.
						System.getProperties().load(iStream);
					}
					
				} finally {
					if (iStream != null){
						iStream.close();
					}
				}
			}
						
		} catch (URISyntaxException e) {
			log.debug("Erro ao carregar o arquivo integrator.properties: " + e.getMessage());
		} catch (Exception e) {
			log.debug("Erro ao carregar o arquivo integrator.properties: " + e.getMessage());
		}
	}
}
