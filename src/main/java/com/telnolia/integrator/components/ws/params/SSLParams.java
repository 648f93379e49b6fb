/*
 * Holds SSL settings filled through setters and turns them into one AbstractSSLCertificate in
 * getSSLCertificate. Five flags choose the certificate source. They are checked in a fixed order
 * (file, windows, trueAccess, PKCS11, JCE), and the first flag that is set wins, so setting
 * several flags is not an error. The password setters Base64-decode their input to UTF-8 text, so
 * setters expect encoded values and getters return decoded ones.
 */
package com.telnolia.integrator.components.ws.params;

import com.telnolia.integrator.tools.network.AbstractSSLCertificate;
import com.telnolia.integrator.tools.network.FileSSLCertificate;
import com.telnolia.integrator.tools.network.JCESSLCertificate;
import com.telnolia.integrator.tools.network.NativeSSLCertificate;
import com.telnolia.integrator.tools.network.PKCS11SSLCertificate;
import com.telnolia.integrator.tools.network.TrueAccessSSLCertificate;
import com.telnolia.commons.security.NGBase64;

public class SSLParams {
	
	/**
	 * Kept for callers only: getSSLCertificate never reads it, so a certificate is built even when
	 * this is false.
	 */
	private boolean enabled;
	/**
	 * Passed as the first argument to every certificate type; it stays 443 unless setPort is
	 * called.
	 */
	private int port = 443; //Valor default
	
    private boolean useFile;
    private boolean useWindows;
    private boolean useTrueAccess;
    private boolean usePKCS11;
    private boolean useJCE;

    private String fileKeystore;
    private String filePassword;
    private String fileCertAlias;
    
    private String windowsCertAlias;

    private String tacHost; 
    /**
     * Port for tacHost, used only in the useTrueAccess branch; it stays 4433 unless set.
     */
    private int tacPort = 4433; //Valor default
    private String tacUser;  
    private String tacPassword;
    private String tacKeyAlias;  
    private String tacCertAlias; 
    
    private String pkcs11Password; 
    private String pkcs11CertAlias; 

    private String jceKeystoreType;
    private String jceUser;
    private String jcePassword;            
    private String jceCertAlias; 

	/**
	 * Returns null when no use flag is set. Example: with useFile and usePKCS11 both true, the
	 * result is a FileSSLCertificate, because useFile is tested first.
	 */
	public AbstractSSLCertificate getSSLCertificate() {
		AbstractSSLCertificate cert = null;
		if (useFile) {
			// The arguments are port, alias, password and then keystore path, which differs from
			// the field order.
			cert = new FileSSLCertificate(port, fileCertAlias, filePassword, fileKeystore);
		} else if (useWindows) {
			cert = new NativeSSLCertificate(port, windowsCertAlias, filePassword);
		} else if (useTrueAccess) {
			cert = new TrueAccessSSLCertificate(port, tacCertAlias, tacPassword, tacHost, tacPort, tacUser, tacPassword);
		} else if (usePKCS11) {
			// setPkcs11Password already decoded this value, so the field is passed on as is.
			String pwdDecoded = pkcs11Password;
			cert = new PKCS11SSLCertificate(port, pkcs11CertAlias, pwdDecoded, pwdDecoded);
		} else if (useJCE) {
			// setJcePassword already decoded this value; it is passed as both password arguments.
			String pwdDecoded = jcePassword;
			cert = new JCESSLCertificate(port, jceCertAlias, pwdDecoded, jceUser, jceKeystoreType, pwdDecoded);
		}
		return cert;
	}
    
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setUseFile(boolean useFile) {
		this.useFile = useFile;
	}

	public boolean isUseFile() {
		return useFile;
	}

	public void setUseWindows(boolean useWindows) {
		this.useWindows = useWindows;
	}

	public boolean isUseWindows() {
		return useWindows;
	}

	public void setUseTrueAccess(boolean useTrueAccess) {
		this.useTrueAccess = useTrueAccess;
	}

	public boolean isUseTrueAccess() {
		return useTrueAccess;
	}

	public void setUsePKCS11(boolean usePKCS11) {
		this.usePKCS11 = usePKCS11;
	}

	public boolean isUsePKCS11() {
		return usePKCS11;
	}

	public void setUseJCE(boolean useJCE) {
		this.useJCE = useJCE;
	}

	public boolean isUseJCE() {
		return useJCE;
	}

	public void setFileKeystore(String fileKeystore) {
		this.fileKeystore = fileKeystore;
	}

	public String getFileKeystore() {
		return fileKeystore;
	}

	public void setFilePassword(String filePassword) {
		// Expects Base64 input; the decoded UTF-8 text is stored and later given to certificates.
		this.filePassword = NGBase64.decodeToUTF8(filePassword);
	}

	public String getFilePassword() {
		return filePassword;
	}

	public void setFileCertAlias(String fileCertAlias) {
		this.fileCertAlias = fileCertAlias;
	}

	public String getFileCertAlias() {
		return fileCertAlias;
	}

	public void setWindowsCertAlias(String windowsCertAlias) {
		this.windowsCertAlias = windowsCertAlias;
	}

	public String getWindowsCertAlias() {
		return windowsCertAlias;
	}

	public void setTacHost(String tacHost) {
		this.tacHost = tacHost;
	}

	public String getTacHost() {
		return tacHost;
	}

	public void setTacPort(int tacPort) {
		this.tacPort = tacPort;
	}

	public int getTacPort() {
		return tacPort;
	}

	public void setTacUser(String tacUser) {
		this.tacUser = tacUser;
	}

	public String getTacUser() {
		return tacUser;
	}

	public void setTacPassword(String tacPassword) {
		// Expects Base64 input and stores the decoded text, which the useTrueAccess branch reads.
		this.tacPassword = NGBase64.decodeToUTF8(tacPassword);
	}

	public String getTacPassword() {
		return tacPassword;
	}

	public void setTacKeyAlias(String tacKeyAlias) {
		this.tacKeyAlias = tacKeyAlias;
	}

	public String getTacKeyAlias() {
		return tacKeyAlias;
	}

	public void setTacCertAlias(String tacCertAlias) {
		this.tacCertAlias = tacCertAlias;
	}

	public String getTacCertAlias() {
		return tacCertAlias;
	}

	public void setPkcs11Password(String pkcs11Password) {
		// Expects Base64 input and stores the decoded text used for both PKCS11 password
		// arguments.
		this.pkcs11Password = NGBase64.decodeToUTF8(pkcs11Password);
	}

	public String getPkcs11Password() {
		return pkcs11Password;
	}

	public void setPkcs11CertAlias(String pkcs11CertAlias) {
		this.pkcs11CertAlias = pkcs11CertAlias;
	}

	public String getPkcs11CertAlias() {
		return pkcs11CertAlias;
	}

	/**
	 * Passed as the keystore type of the JCE certificate; it is null unless set.
	 */
	public void setJceKeystoreType(String jceKeystoreType) {
		this.jceKeystoreType = jceKeystoreType;
	}

	public String getJceKeystoreType() {
		return jceKeystoreType;
	}

	public void setJceUser(String jceUser) {
		this.jceUser = jceUser;
	}

	public String getJceUser() {
		return jceUser;
	}

	public void setJcePassword(String jcePassword) {
		// Expects Base64 input and stores the decoded text used by the useJCE branch.
		this.jcePassword = NGBase64.decodeToUTF8(jcePassword);
	}

	public String getJcePassword() {
		return jcePassword;
	}

	public void setJceCertAlias(String jceCertAlias) {
		this.jceCertAlias = jceCertAlias;
	}

	public String getJceCertAlias() {
		return jceCertAlias;
	}

}
