package com.telnolia.integrator.components.xmlsignature.cert;

import com.telnolia.integrator.components.xmlsignature.exception.SoftwareSignatureException;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads a single X.509 certificate, either from the file given at construction or from a byte
 * array.
 */
public class X509Extract {

    private static IntegratorLog log = new IntegratorLog(X509Extract.class);

	private final transient File digitalCertificate;



	/**
	 * Recebe o digitalCertificate do tipo X509.
	 * 
	 * @param digitalCertificate Arquivo do certificado digital X509.
	 */
	public X509Extract(File digitalCertificate) {
		this.digitalCertificate = digitalCertificate;
	}

	/**
	 * Retorna o certificado digital ou gera exceção caso o certificado
	 * informado seja inválido.
	 * 
	 * @return Certificado digital X509.
	 * @throws SoftwareSignatureException Se houver algum problema na geração do certificado.
	 */
	public X509Certificate getDigitalCertificate()
				throws SoftwareSignatureException {
        try {
        	BufferedInputStream bis = new BufferedInputStream(new FileInputStream(digitalCertificate));
        	try {
				CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
				// The X.509 factory accepts DER or PEM input and reads only the first certificate
				// when the stream holds several.
				return (X509Certificate) cFactory.generateCertificate(bis);
        	} finally {
        		// A close failure is only logged, since the certificate has already been read or
        		// the original exception is already propagating.
        		try {
					bis.close();
				} catch (IOException e) {
					log.debug(e.getMessage());
				}
        	}
		} catch (FileNotFoundException e) {
			// Only the message is kept here; the original exception is not attached as the cause.
			throw new SoftwareSignatureException(e.getMessage());
		} catch (CertificateException e) {
			throw new SoftwareSignatureException(e.getMessage());
		}
	}

	/**
	 * Retorna o certificado digital contido em um Byte Array.
	 * 
	 * @param cert Certificado que será convertido em objeto X509Certificate.
	 * @return Objeto X509Certificate.
	 * @throws CertificateException Se houver algum problema com o certificado digital, por exemplo, 
	 * certificado inválido.  
	 */
	public static X509Certificate getDigitalCertificate(byte[] cert) throws CertificateException {
        // A null array fails here with NullPointerException, before any parsing.
        ByteArrayInputStream bais = new ByteArrayInputStream(cert);
        try {
        	CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cFactory.generateCertificate(bais);	
        } finally {
        	try {
				bais.close();
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
        }
	}
	
}
