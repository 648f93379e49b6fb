package com.telnolia.integrator.components.xmlsignature.cert;

import com.telnolia.integrator.components.xmlsignature.exception.SoftwareSignatureException;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;

/**
 * Wraps one KeyStore and turns its checked exceptions into SoftwareSignatureException, so callers
 * handle a single exception type.
 */
public class JKSExtract {

	private transient KeyStore keyStore;

	private final transient IntegratorLog log = new IntegratorLog(JKSExtract.class);

	/**
	 * Cria um extrator de chaves para cadeia de certificados.
	 * 
	 * @param jksFile Arquivo no formato JKS (Java Key Store)
	 * @param pin PIN que dá acesso ao arquivo JKS.
	 * @throws SoftwareSignatureException Se houver algum problema na criação do objeto.
	 */
    public JKSExtract(File jksFile, String pin) throws SoftwareSignatureException {
		try {
	    	// The type is fixed to JKS here; other store types go through the constructor that
	    	// takes the type name.
	    	keyStore = KeyStore.getInstance("JKS");
	    	InputStream input = new FileInputStream(jksFile);
	    	// The pin both unlocks the file and checks its integrity, so a wrong pin makes load
	    	// fail with IOException.
	    	keyStore.load(input, pin.toCharArray());
	    	input.close();
		} catch (KeyStoreException kse) {
			throw new SoftwareSignatureException(kse.getMessage(), kse);
		} catch (FileNotFoundException fnfe) {
			throw new SoftwareSignatureException(fnfe.getMessage(), fnfe);
		} catch (NoSuchAlgorithmException nsae) {
			throw new SoftwareSignatureException(nsae.getMessage(), nsae);
		} catch (IOException ie) {
			throw new SoftwareSignatureException(ie.getMessage(), ie);
		} catch (CertificateException ce) {
			throw new SoftwareSignatureException(ce.getMessage(), ce);
		}
	}

	/**
	 * Cria um extrator de chaves para cadeia de certificados a partir de um objeto KeyStore.
	 * 
	 * @param keyStore Key Store de onde as chaves privadas podem ser lidas
	 * @param pin PIN que dá acesso ao arquivo JKS.
	 * @throws SoftwareSignatureException Se houver algum problema na criação do objeto.
	 */
   public JKSExtract(KeyStore keyStore, String pin) throws SoftwareSignatureException {
	   this(keyStore, null, pin);
   }
   
   /**
    * Cria um extrator de chaves para cadeia de certificados a partir de um objeto KeyStore.
    * 
    * @param keyStore Key Store de onde as chaves privadas podem ser lidas
    * @param user user que dá acesso ao arquivo JKS.
    * @param pin PIN que dá acesso ao arquivo JKS.
    * @throws SoftwareSignatureException Se houver algum problema na criação do objeto.
    */
   public JKSExtract(KeyStore keyStore, String user, String pin) throws SoftwareSignatureException {
	   // The given KeyStore is kept by reference and loaded below, so the caller's object is
	   // changed too.
	   this.keyStore = keyStore;
	   try {
		   // Only the EhsmProvider with a non-empty user gets the user name as the load stream,
		   // encoded with the platform default charset. Every other store is loaded with no stream
		   // and just the pin.
		   if ("EhsmProvider".equals(keyStore.getProvider().getName()) && user != null && !"".equals(user)) {
			   this.keyStore.load(new ByteArrayInputStream(user.getBytes()), pin.toCharArray());
		   } else {
			   this.keyStore.load(null, pin.toCharArray());
		   }
	   } catch (CertificateParsingException e) {
		   throw new SoftwareSignatureException(e.getMessage(), e);
	   } catch (NoSuchAlgorithmException e) {
		   throw new SoftwareSignatureException(e.getMessage(), e);
	   } catch (CertificateException e) {
		   throw new SoftwareSignatureException(e.getMessage(), e);
	   } catch (IOException e) {
		   throw new SoftwareSignatureException(e.getMessage(), e);
	   }
	}

	/**
	 * Cria um extrator de chaves para cadeia de certificados
	 * 
	 * @param jksType Tipo do keystore de onde as chaves privadas podem ser lidas.
	 * @param pin PIN que dá acesso ao keystore.
	 * @throws SoftwareSignatureException Se houver algum problema na criação do objeto.
	 */
   public JKSExtract(String jksType, String pin) throws SoftwareSignatureException {
		try {
	    	keyStore = KeyStore.getInstance(jksType);
	    	// With no stream, a file-based type such as JKS starts out empty, while a
	    	// provider-backed type uses the pin to open its token.
	    	keyStore.load(null, pin.toCharArray());
		} catch (KeyStoreException kse) {
			throw new SoftwareSignatureException(kse.getMessage(), kse);
		} catch (NoSuchAlgorithmException nsae) {
			throw new SoftwareSignatureException(nsae.getMessage(), nsae);
		} catch (IOException ie) {
			throw new SoftwareSignatureException(ie.getMessage(), ie);
		} catch (CertificateException ce) {
			throw new SoftwareSignatureException(ce.getMessage(), ce);
		}
	}

	/**
	 * @param alias
	 *            Alias da chave privada.
	 * @param aliasPassword
	 *            Senha para acesso a chave privada.
	 * @return Chave privada.
	 * @throws SoftwareSignatureException Se houver algum problema na recuperação da chave privada.
	 */
	public PrivateKey getPrivateKey(String alias, String aliasPassword)
			throws SoftwareSignatureException {
		try {
            if (log.isDebugEnabled()) {
                log.debug("alias: [" + alias + "]");
            }

            Key key = keyStore.getKey(alias, aliasPassword.toCharArray());
			PrivateKey pkey = null;
            // A missing alias gives null and a secret-key entry gives a non-private key. Both
            // cases return null, not an exception.
            if (key instanceof PrivateKey) {
                pkey = (PrivateKey) key;
            }
			return pkey;
		} catch (KeyStoreException kse) {
			throw new SoftwareSignatureException(kse.getMessage(), kse);
		} catch (NoSuchAlgorithmException nsae) {
			throw new SoftwareSignatureException(nsae.getMessage(), nsae);
		} catch (UnrecoverableKeyException uke) {
			throw new SoftwareSignatureException(uke.getMessage()
					+ ". Check the key password.", uke);
		} catch (final NullPointerException npe) {
			throw new SoftwareSignatureException("Private key not found.", npe);
		}
	}

	/**
	 * @param alias
	 *            Alias da chave pública desejada.
	 * @return Chave pública.
	 * @throws SoftwareSignatureException Se houver algum problema na recuperação da chave pública.
	 */
	public PublicKey getPublicKey(String alias) throws SoftwareSignatureException {
		try {
			return keyStore.getCertificate(alias).getPublicKey();
		} catch (KeyStoreException kse) {
			throw new SoftwareSignatureException(kse.getMessage(), kse);
		}
	}

	/**
	 * @param alias
	 *            Alias para recuperação do certificado.
	 * @return Certificado
	 * @throws SoftwareSignatureException Se houver algum problema na recuperação do certificado.
	 */
	public Certificate getCertificate(String alias) throws SoftwareSignatureException {
		try {
			// KeyStore.getCertificate returns null for an unknown alias rather than throwing, so
			// callers must check the result.
			return keyStore.getCertificate(alias);
		} catch (KeyStoreException kse) {
			throw new SoftwareSignatureException(kse.getMessage(), kse);
		} catch (final NullPointerException e) {
			throw new SoftwareSignatureException("Certificate " + alias + " not found.", e);
		}
	}

}
