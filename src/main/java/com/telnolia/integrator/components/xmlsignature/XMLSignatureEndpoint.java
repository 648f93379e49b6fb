package com.telnolia.integrator.components.xmlsignature;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.integrator.util.SecurityUtils;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.xmlsignature.exception.HSMSignatureException;
import com.telnolia.integrator.components.xmlsignature.exception.SoftwareSignatureException;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

import javax.jbi.JBIException;
import javax.jbi.management.DeploymentException;

/**
 * JBI provider endpoint that replaces each message body with its signed form. The signer is built
 * once in start from signatureType and whichever properties that type reads.
 */
public class XMLSignatureEndpoint extends IntegratorProviderComponent implements XMLSignatureEndpointType {

	private int signatureType;
	private String usrID;
	private String user;
	private String pwd;
	private String aliasPwd;
	private String keyID;
	private String certID;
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
	private transient XMLSigner signer;
	private String nsMappings;
	private final transient Map<String, String> namespaceMappings = new HashMap<String, String>();
	private final transient IntegratorLog log = new IntegratorLog(XMLSignatureEndpoint.class);

	/**
	 * The signer is built before super.start, so no message reaches the endpoint before its signer
	 * exists. Any failure while building it is logged and rethrown as JBIException, so the endpoint
	 * does not start with a null signer.
	 */
	@Override
	public void start() throws JBIException {
		try {
			createXMLSigner();
			super.start();
		} catch (SignatureException e) {
			log.error("XMLSignature", e);
			throw new JBIException(e);
		} catch (HSMSignatureException e) {
			log.error("XMLSignature", e);
			throw new JBIException(e);
		} catch (SoftwareSignatureException e) {
			log.error("XMLSignature", e);
			throw new JBIException(e);
		} catch (Exception e) {
			log.error("XMLSignature", e);
			throw new JBIException(e);
		}
	}

	/**
	 * No signing settings are checked here. An unsupported signatureType is only reported when
	 * start runs.
	 */
	@Override
	public void validate() throws DeploymentException {
		hasDestination = true;
		if (log.isDebugEnabled()) {
			log.debug("Using XMLValidator  on component " + getService());
		}
	}

	protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
		transform(msg);
		return msg;
	}

	/**
	 * The body is replaced only after signing succeeds. On any failure, including start not having
	 * run, the exception is wrapped in IntegratorException and the message keeps its original
	 * bytes.
	 */
	public void transform(IntegratorMessage msg) throws IntegratorException {
		if (log.isDebugEnabled())
			log.debug("executing...", msg);
		byte[] signedXML = null;
		if (log.isTraceEnabled())
			log.trace("Input Message: [" + new String(msg.getMessage()) + "]", msg);
		try {
			// Only the one-argument sign is used, so the reference URI is the one the signer was
			// built with.
			signedXML = signer.sign(msg);
			
		} catch (Exception e) {
			throw new IntegratorException(e);
		}
		if (log.isDebugEnabled())
			log.debug("Output Message: [" + new String(signedXML) + "]", msg);
		msg.setMessage(signedXML);
	}
	
	/**
	 * Creates the signer for this endpoint. If the indicated signature type
	 * is not valid, an exception will be thrown.
	 * 
	 * @throws SoftwareSignatureException
	 * @throws HSMSignatureException
	 * @throws SignatureException
	 */
	private void createXMLSigner() throws SignatureException, HSMSignatureException, SoftwareSignatureException {
		// Each type reads a different subset of properties: 1 uses ip, port and the three filters;
		// 2 uses the keystore and certificate files; 4 and 5 use keyID and certID as aliases; only
		// 5 uses user and keystoreType. Any other value, including 3 and the default 0, is
		// rejected.
		switch (signatureType) {
			case 2:
				signer = new XMLSignerBySoftware(keystoreFile, aliasPwd, usrID, pwd, certificateFile, referenceURI);
				break;
			case 1:
				signer = new XMLSignerByTrueAccessHSM(ipAddr, port, usrID, pwd, keyID, certID, namespaceFilter, tagFilter, idFilter);
				break;
			case 4:
				signer = new XMLSignerByPKCS11(pwd, keyID, aliasPwd, certID, referenceURI);
				break;
			case 5:
				try {
				    // This keystore type is served by an extra provider, which must be registered
				    // before KeyStore.getInstance or that call fails for the type.
				    if("KeyGuardian".equals(keystoreType))SecurityUtils.addProvider("br.com.digisign.provider.KeyGuardianProvider");
				    // The keystore is created but not loaded here; it is handed to the JCE signer
				    // as it is.
				    KeyStore keystore = KeyStore.getInstance(keystoreType);
					signer = new XMLSignerByJCE(keystore, user, pwd, certID, keyID, aliasPwd, referenceURI);
				} catch (KeyStoreException e) {
					// An unknown keystore type is reported as HSMSignatureException, which start
					// turns into JBIException.
					throw new HSMSignatureException("Failed to initialize KeyStore", e);
				}
				break;
			default:
				throw new SignatureException("Invalid siganture type: " + signatureType);
		}
		// Set after construction, so the signer gets the mappings present at the moment start
		// runs.
		signer.setNsMappings(namespaceMappings);
	}

	/**
	 * @return Returns the signatureType.
	 */
	public int getSignatureType() {
		return signatureType;
	}

	/**
	 * @param signatureType
	 *            The signatureType to set.
	 */
	public void setSignatureType(int signatureType) {
		this.signatureType = signatureType;
	}

	/**
	 * @return Returns the certID.
	 */
	public String getCertID() {
		return certID;
	}

	/**
	 * @param certID
	 *            The certID to set.
	 */
	public void setCertID(String certID) {
		this.certID = certID;
	}

	/**
	 * @return Returns the keyID.
	 */
	public String getKeyID() {
		return keyID;
	}

	/**
	 * @param keyID
	 *            The keyID to set.
	 */
	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	/**
	 * @return Returns the pwd.
	 */
	public String getPwd() {
		return pwd;
	}

	/**
	 * @param pwd
	 *            The pwd to set.
	 */
	public void setPwd(String pwd) {
		// Expects a Base64 value and stores it decoded as UTF-8. getPwd returns the decoded text,
		// so passing its result back here decodes it a second time.
		this.pwd = NGBase64.decodeToUTF8(pwd);
	}

	/**
	 * @return Returns the aliasPwd.
	 */
	public String getAliasPwd() {
		return aliasPwd;
	}

	/**
	 * @param aliasPwd
	 *            The aliasPwd to set.
	 */
	public void setAliasPwd(String aliasPwd) {
		// Same decoding as setPwd: the stored value is the decoded text, not the argument.
		this.aliasPwd = NGBase64.decodeToUTF8(aliasPwd);
	}

	/**
	 * @return Returns the usrID.
	 */
	public String getUsrID() {
		return usrID;
	}

	/**
	 * @param usrID
	 *            The usrID to set.
	 */
	public void setUsrID(String usrID) {
		this.usrID = usrID;
	}

	/**
	 * @return Returns the keystoreFile.
	 */
	public File getKeystoreFile() {
		return keystoreFile;
	}

	/**
	 * @param keystoreFile
	 *            The keystoreFile to set.
	 */
	public void setKeystoreFile(File keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	/**
	 * @return Returns the keystoreType.
	 */
	public String getKeystoreType() {
		return keystoreType;
	}

	/**
	 * @param keystoreType
	 *            The keystoreType to set.
	 */
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	/**
	 * @return Returns the certificateFile.
	 */
	public File getCertificateFile() {
		return certificateFile;
	}

	/**
	 * @param certificateFile
	 *            The certificateFile to set.
	 */
	public void setCertificateFile(File certificateFile) {
		this.certificateFile = certificateFile;
	}

	/**
	 * @param ipAddr
	 *            The ipAddr to set.
	 */
	public void setIp(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	/**
	 * @return Returns the ipAddr.
	 */
	public String getIp() {
		return ipAddr;
	}

	/**
	 * @param port
	 *            The port to set.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return Returns the port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return Returns the default port.
	 */
	public int getDefaultPort() {
		// Only returned. port stays at whatever setPort gave, 0 if never called.
		return 4433;
	}

	/**
	 * @param referenceURI
	 *            The reference URI.
	 */
	public void setReferenceURI(String referenceURI) {
		this.referenceURI = referenceURI;
	}

	/**
	 * @return Returns the reference URI.
	 */
	public String getReferenceURI() {
		return referenceURI;
	}

	/**
	 * @param idFilter
	 *            The idFilter to set.
	 */
	public void setIdFilter(String idFilter) {
		this.idFilter = idFilter;
	}

	/**
	 * @return Returns the idFilter.
	 */
	public String getIdFilter() {
		return idFilter;
	}

	/**
	 * @param namespaceFilter
	 *            The namespaceFilter to set.
	 */
	public void setNamespaceFilter(String namespaceFilter) {
		this.namespaceFilter = namespaceFilter;
	}

	/**
	 * @return Returns the namespaceFilter.
	 */
	public String getNamespaceFilter() {
		return namespaceFilter;
	}

	/**
	 * @param tagFilter
	 *            The tagFilter to set.
	 */
	public void setTagFilter(String tagFilter) {
		this.tagFilter = tagFilter;
	}

	/**
	 * @return Returns the tagFilter.
	 */
	public String getTagFilter() {
		return tagFilter;
	}

	/**
	 * @param filter
	 *            The filter to set.
	 */
	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	/**
	 * @return Returns true if filter is enabled.
	 */
	public boolean isFilter() {
		return filter;
	}

	/**
	 * @param nsMappings
	 *            The namespace mappings to set, as pairs separated by '|',
	 *            each pair's parts separated by '\'.
	 */
	public void setNsMappings(String nsMappings) {
		this.nsMappings = nsMappings;

		if (!"".equals(nsMappings)) {
			// \Q|\E makes '|' literal instead of regex alternation.
			String[] mappings = nsMappings.split("\\Q|\\E");
			for (String mapping : mappings) {
				// The regex \Q\\E matches one backslash. A pair without one throws
				// ArrayIndexOutOfBoundsException, and parts after the second are ignored.
				String[] entry = mapping.split("\\Q\\\\E");
				// Existing entries are never cleared, so repeated calls merge and a duplicate key
				// keeps the last value.
				namespaceMappings.put(entry[0], entry[1]);
			}
		}
	}

	/**
	 * @return Returns the namespace mappings.
	 */
	public String getNsMappings() {
		return nsMappings;
	}

	/**
	 * @return Returns the namespace mappings as a map.
	 */
	public Map<String, String> getNamespaceMappings() {
		// This is the live field map, so changes through it affect what start hands to the signer.
		return namespaceMappings;
	}

	/**
	 * @return Returns the user.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user
	 *            The user to set.
	 */
	public void setUser(String user) {
		this.user = user;
	}

}
