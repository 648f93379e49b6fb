/*
 * Signs the XML payload of each message passing through the component and writes the signed bytes
 * to the out message. init builds one signer whose implementation is chosen by signatureType from
 * the configured credentials, key and certificate identifiers, so all needed properties must be
 * set before init. transform wraps the exchange and both messages in a map and hands it to
 * TransformExecutor, which calls back into execute; execute converts the in message, signs it with
 * the shared signer and marshals the result into out.
 */
package com.telnolia.integrator.components.xmlsignature;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.commons.security.NGBase64;
import com.telnolia.integrator.components.xmlsignature.exception.HSMSignatureException;
import com.telnolia.integrator.components.xmlsignature.exception.SoftwareSignatureException;
import com.telnolia.integrator.jbi.IntegratorMarshaller;
import com.telnolia.integrator.util.Command;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.integrator.util.PerformanceLog;
import com.telnolia.integrator.util.SecurityUtils;
import com.telnolia.integrator.util.TransformExecutor;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;

import org.apache.servicemix.components.util.TransformComponentSupport;

public class XMLSignatureComponent extends TransformComponentSupport implements Command {

	private int signatureType;
	private String usrID;
	private String pwd;
	private String aliasPwd;
	private String keyID;
	private String certID;
	/**
	 * Host used by the type 1 signer together with port.
	 */
	private transient String ipAddr;

	private String referenceURI;
	private boolean filter;
	private String namespaceFilter;
	private String tagFilter;
	private String idFilter;
	private int port;

	private String keystoreType;
	private File keystoreFile;
	private File certificateFile;

	/**
	 * Created once in init and reused for every message; stays null if init has not run.
	 */
	private transient XMLSigner signer;

	private static IntegratorLog log = new IntegratorLog(XMLSignatureComponent.class);

	protected void init() throws JBIException {
		super.init();
		// Any failure to build the signer, including an unknown signature type, aborts
		// initialisation as a JBIException.
		try {
			createXMLSigner();
		} catch (Exception e) {
			throw new JBIException(e);
		}
	}

	protected boolean transform(MessageExchange exchange, NormalizedMessage inMsg, NormalizedMessage out) throws Exception {
        PerformanceLog perf = null;
        // Timing is recorded only when performance logging is enabled; the finally block ends it
        // even when the command throws.
        if (PerformanceLog.isEnable()){
            perf = PerformanceLog.getInstance(this.getClass().getSimpleName(), getService().getLocalPart());
            perf.begin();
        }
        inMsg.setProperty("SERVICE", getService().getLocalPart());
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("me", exchange);
        map.put("in", inMsg);
        map.put("out", out);
        map.put("SERVICE", getService().getLocalPart());
        try {
			// The boolean from execute is passed back as the result of transform.
			return TransformExecutor.runCommand(this, map);
        } finally {
            if (perf != null){
                perf.end();
            }
        }
	}

	public boolean execute(Map map) throws MessagingException {
		NormalizedMessage inMsg  = (NormalizedMessage)map.get("in");
		NormalizedMessage out  = (NormalizedMessage)map.get("out");
		IntegratorMessage imsg = null;
		try {

			imsg = new IntegratorMessage();
			IntegratorMarshaller.toIntegratorMessage(inMsg, imsg);
			if (log.isDebugEnabled()) {
				log.debug("executing...", imsg);
			}

			byte[] signedXML = null;

			if (log.isTraceEnabled()) {
				// The whole input payload is logged only at trace level, while the signed output
				// is logged at debug level.
				log.trace("Input Message: [" + new String(imsg.getMessage()) + "]", imsg);
			}

			signedXML = this.signer.sign(imsg);

			if (log.isDebugEnabled()) {
				log.debug("Output Message: [" + new String(signedXML) + "]", imsg);
			}

			// The signed bytes replace the payload of the converted message before it is
			// marshalled into out.
			imsg.setMessage(signedXML);
			IntegratorMarshaller.toNMS(imsg, out);

		} catch (Exception e) {
			// Any conversion or signing failure is wrapped as a MessagingException; the finally
			// block still logs completion.
			throw new MessagingException(e);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("finished", imsg);
			}
		}

		return true;
	}

	private void createXMLSigner() throws SignatureException,
			HSMSignatureException, SoftwareSignatureException {
		// Types 1, 2, 4 and 5 select XMLSignerByTrueAccessHSM, XMLSignerBySoftware,
		// XMLSignerByPKCS11 and XMLSignerByJCE respectively, each fed a different subset of the
		// properties; any other value, including the unset default 0, throws SignatureException.
		switch (signatureType) {

		case 1:
			signer = new XMLSignerByTrueAccessHSM(ipAddr, port, usrID, pwd, keyID, certID,
					namespaceFilter,tagFilter, idFilter);
			break;

		case 2:
			signer = new XMLSignerBySoftware(keystoreFile, aliasPwd, usrID, pwd, certificateFile, referenceURI);
			break;

		case 4:
			signer = new XMLSignerByPKCS11(pwd, keyID, aliasPwd, certID, referenceURI);
			break;

		case 5:
			try {
				// KeyGuardian keystores need their provider registered first
				if ("KeyGuardian".equals(keystoreType)) {
					SecurityUtils.addProvider("br.com.digisign.provider.KeyGuardianProvider");
				}
				
				// KeyStore.getInstance throws KeyStoreException when no installed provider
				// supports keystoreType, which is rethrown as HSMSignatureException; the keystore
				// is passed to the signer without being loaded here.
				KeyStore keyStore = KeyStore.getInstance(keystoreType);
				signer = new XMLSignerByJCE(keyStore, pwd, certID, keyID, aliasPwd, referenceURI);
	
			} catch (KeyStoreException e) {
				throw new HSMSignatureException("Failed to initialize KeyStore", e);
			}
			break;

		default:
			throw new SignatureException("Invalid siganture type: " + signatureType);
		}
	}

	public int getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(int signatureType) {
		this.signatureType = signatureType;
	}

	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
	}

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		// The configured value is Base64-decoded once here, so the field and getPwd hold the
		// decoded text, turned into a string with the platform default charset.
		this.pwd = new String(NGBase64.decode(pwd));
	}

	public String getAliasPwd() {
		return aliasPwd;
	}

	public void setAliasPwd(String aliasPwd) {
		// Decoded the same way as pwd.
		this.aliasPwd = new String(NGBase64.decode(aliasPwd));
	}

	public String getUsrID() {
		return usrID;
	}

	public void setUsrID(String usrID) {
		this.usrID = usrID;
	}

	public File getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeystoreFile(File keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	public File getCertificateFile() {
		return certificateFile;
	}

	public void setCertificateFile(File certificateFile) {
		this.certificateFile = certificateFile;
	}

	public String getIp() {
		return ipAddr;
	}

	public void setIp(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getDefaultPort() {
		return 4433;
	}

	public void setReferenceURI(String referenceURI) {
		this.referenceURI = referenceURI;
	}

	public String getReferenceURI() {
		return referenceURI;
	}

	public void setIdFilter(String idFilter) {
		this.idFilter = idFilter;
	}

	public String getIdFilter() {
		return idFilter;
	}

	public void setNamespaceFilter(String namespaceFilter) {
		this.namespaceFilter = namespaceFilter;
	}

	public String getNamespaceFilter() {
		return namespaceFilter;
	}

	public void setTagFilter(String tagFilter) {
		this.tagFilter = tagFilter;
	}

	public String getTagFilter() {
		return tagFilter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	public boolean isFilter() {
		return filter;
	}
}
