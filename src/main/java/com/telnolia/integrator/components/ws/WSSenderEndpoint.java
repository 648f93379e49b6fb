/*
 * Configures and runs an outgoing web service call as a provider component. Every setter except
 * setTechType writes into the one WSServiceParams holder, either directly or through its SSL,
 * WS-Security, signature, encryption and HTTP authentication sub-objects. setTechType picks the
 * service kind. validate() runs init(), which builds the AbstractWSService from that kind and
 * holder, and then asks the service to validate itself. processMessage hands each message to that
 * service and returns its result, so init() or validate() must have run before the first message.
 */
package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.ws.service.AbstractWSService;
import com.telnolia.integrator.components.ws.service.WSServiceType;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.utils.array.ArrayUtils;

import javax.jbi.management.DeploymentException;

public class WSSenderEndpoint extends IntegratorProviderComponent implements WSEndpointType {

	/**
	 * init() fills this only while it is still null, so a value already assigned is kept.
	 * processMessage dereferences it, so it must be set before any message arrives.
	 */
	protected AbstractWSService svc;
			
	/**
	 * Single holder for all endpoint settings and the object passed to
	 * AbstractWSService.getService. Being final, every setter always writes into the same
	 * instance.
	 */
	private final WSServiceParams params = new WSServiceParams();
	/**
	 * Null until setTechType or init() sets it; init() falls back to XFIRE.
	 */
	private WSServiceType serviceType;	
	
	/**
	 * Order matters: init() has to run before svc.validate(), because svc is only created there.
	 * If super.validate() throws, no service is built.
	 */
	public void validate() throws DeploymentException {
		super.validate();
		init();
		svc.validate();
	}

	/**
	 * Both steps act only on null fields, so calling this again changes nothing. A setTechType
	 * after svc exists does not replace the service, because serviceType is read only when svc is
	 * first built.
	 */
	public void init() {

		if ( serviceType == null ) {
			serviceType = WSServiceType.XFIRE;
		}
		
		if ( svc == null ) {
			svc = AbstractWSService.getService(serviceType, params);
		}
	}

	/**
	 * The whole exchange is delegated to svc. With svc still null this throws
	 * NullPointerException, and any exception from sendMessage reaches the caller as is.
	 */
	public IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
		log.debug("WS process...", msg);
		return svc.sendMessage(msg);
	}
	
	/**
	 * WSServiceParams also writes the URL into slot 0 of its URL list, so it stays ahead of the
	 * alternatives whichever of setUrl and setAltUrls runs first.
	 */
	public void setUrl(String url) {
		params.setUrl(url);
	}
	
	public String getUrl() {
		return params.getUrl();
	}
	
	/**
	 * Mirrored into slot 0 of the parallel wsdlIsUrl flag list in the same way as setUrl.
	 */
	public void setWsdlIsURL(boolean wsdlIsURL) {
		params.setWsdlIsURL(wsdlIsURL);
	}
	
	/**
	 * Takes a semicolon-separated list; the entries go through ArrayUtils.filterEmptyStrings with
	 * a StringProcessor that returns each string unchanged.
	 */
	public void setAltUrls(String altUrls) {
		params.setAltUrls(altUrls);
	}
	
	/**
	 * Same as the one-argument form, but the caller's StringProcessor is the one handed to
	 * ArrayUtils.filterEmptyStrings.
	 */
	public void setAltUrls(String altUrls, ArrayUtils.StringProcessor stringProcessor) {
		params.setAltUrls(altUrls, stringProcessor);
	}
	
	public String getAltUrls() {
		return params.getAltUrls();
	}
	
	/**
	 * Semicolon-separated flags parsed with Boolean.parseBoolean and placed from slot 1 on, beside
	 * the alternative URLs; for example "true;no" gives true, false.
	 */
	public void setAltWsdlIsUrls(String altWsdlIsUrls) {
		params.setAltWsdlIsUrls(altWsdlIsUrls);
	}
	
	public String getAltWsdlIsUrls() {
		return params.getAltWsdlIsUrls();
	}
	
	public void setOperation(String operation) {
		params.setOperation(operation);
	}

	public String getOperation() {
		return params.getOperation();
	}
	
	/**
	 * Stores the raw token string and recompiles the operation parameter list through
	 * ParamsHelper.compileParams on every call.
	 */
	public void setParamsTokens(String paramsTokens) {
		params.setParamsTokens(paramsTokens);
	}

	public String getParamsTokens() {
		return params.getParamsTokens();
	}

	public void setReturnType(int returnType) {
		params.setReturnType(returnType);
	}

	public int getReturnType() {
		return params.getReturnType();
	}
	
	public void setUseSoapAction(boolean useSoapAction) {
		params.setUseSoapAction(useSoapAction);
	}
	
	public boolean isUseSoapAction() {
		return params.isUseSoapAction();
	}
	
	public void setSoapAction(String soapAction) {
		params.setSoapAction(soapAction);
	}
	
	public String getSoapAction() {
		return params.getSoapAction();		
	}
	
	public void setUseWSAddressing(boolean useWSAddressing) {
		params.setUseWSAddressing(useWSAddressing);
	}
	
	public boolean isUseWSAddressing() {
		return params.isUseWSAddressing();
	}
	
	public void setReturnBodyRoot(boolean returnBodyRoot) {
		params.setReturnBodyRoot(returnBodyRoot);
	}
	
	public boolean isReturnBodyRoot() {
		return params.isReturnBodyRoot();
	}
	
	/**
	 * SSL properties from here on map to SSLParams fields with other names. For example,
	 * sslCertificate is stored as fileCertAlias and sslNativeCertificate as windowsCertAlias.
	 */
	public void setUseSSL(boolean useSSL) {
		params.getSslParams().setEnabled(useSSL);
	}
	
	public boolean isUseSSL() {
		return params.getSslParams().isEnabled();
	}
	
	/**
	 * This fills SSLParams.port; setSslPortTrueAccess below fills the separate tacPort.
	 */
	public void setSslPort(int sslPort) {
		params.getSslParams().setPort(sslPort);
	}
	
	public int getSslPort() {
		return params.getSslParams().getPort();
	}
	
	public void setSslUseFile(boolean sslUseFile) {
		params.getSslParams().setUseFile(sslUseFile);
	}
	
	public boolean isSslUseFile() {
		return params.getSslParams().isUseFile();
	}
	
	public void setSslKeystore(String sslKeystore) {
		params.getSslParams().setFileKeystore(sslKeystore);
	}
	
	public String getSslKeystore() {
		return params.getSslParams().getFileKeystore();
	}
	
	public void setSslKeystorePassword(String sslKeystorePassword) {
		params.getSslParams().setFilePassword(sslKeystorePassword);
	}
	
	public String getSslKeystorePassword() {
		return params.getSslParams().getFilePassword();
	}
	
	public void setSslCertificate(String sslCertificate) {
		params.getSslParams().setFileCertAlias(sslCertificate);
	}
	
	public String getSslCertificate() {
		return params.getSslParams().getFileCertAlias();
	}
	
	public void setSslUseWindows(boolean sslUseWindows) {
		params.getSslParams().setUseWindows(sslUseWindows);
	}
	
	public boolean isSslUseWindows() {
		return params.getSslParams().isUseWindows();
	}
	
	public void setSslNativeCertificate(String sslNativeCertificate) {
		params.getSslParams().setWindowsCertAlias(sslNativeCertificate);
	}
	
	public String getSslNativeCertificate() {
		return params.getSslParams().getWindowsCertAlias();
	}
	
	public void setSslUseTrueAccess(boolean sslUseTrueAccess) {
		params.getSslParams().setUseTrueAccess(sslUseTrueAccess);
	}
	
	public boolean isSslUseTrueAccess() {
		return params.getSslParams().isUseTrueAccess();
	}
	
	/**
	 * Host, port, user, password, key alias and certificate alias for the TrueAccess option go
	 * into the tac-prefixed SSLParams fields.
	 */
	public void setSslHost(String sslHost) {
		params.getSslParams().setTacHost(sslHost);
	}
	
	public String getSslHost() {
		return params.getSslParams().getTacHost();
	}
	
	public void setSslPortTrueAccess(int sslPortTrueAccess) {
		params.getSslParams().setTacPort(sslPortTrueAccess);
	}
	
	public int getSslPortTrueAccess() {
		return params.getSslParams().getTacPort();
	}
	
	public void setSslUser(String sslUser) {
		params.getSslParams().setTacUser(sslUser);
	}
	
	public String getSslUser() {
		return params.getSslParams().getTacUser();
	}
	
	public void setSslUserPwd(String sslUserPwd) {
		params.getSslParams().setTacPassword(sslUserPwd);
	}
	
	public String getSslUserPwd() {
		return params.getSslParams().getTacPassword();
	}
	
	public void setSslTrueAccessKey(String sslTrueAccessKey) {
		params.getSslParams().setTacKeyAlias(sslTrueAccessKey);
	}
	
	public String getSslTrueAccessKey() {
		return params.getSslParams().getTacKeyAlias();
	}
	
	public void setSslTrueAccessCert(String sslTrueAccessCert) {
		params.getSslParams().setTacCertAlias(sslTrueAccessCert);
	}
	
	public String getSslTrueAccessCert() {
		return params.getSslParams().getTacCertAlias();
	}
	
	/**
	 * PKCS11 and JCE each keep their own password and certificate alias in SSLParams, apart from
	 * the file keystore fields.
	 */
	public void setSslUsePKCS11(boolean sslUsePKCS11) {
		params.getSslParams().setUsePKCS11(sslUsePKCS11);
	}
	
	public boolean isSslUsePKCS11() {
		return params.getSslParams().isUsePKCS11();
	}
	
	public void setSslKSPwdPKCS11(String sslKSPwdPKCS11) {
		params.getSslParams().setPkcs11Password(sslKSPwdPKCS11);
	}
	
	public String getSslKSPwdPKCS11() {
		return params.getSslParams().getPkcs11Password();
	}
	
	public void setSslPKCS11Cert(String sslPKCS11Cert) {
		params.getSslParams().setPkcs11CertAlias(sslPKCS11Cert);
	}
	
	public String getSslPKCS11Cert() {
		return params.getSslParams().getPkcs11CertAlias();
	}
	
	public void setSslUseJCE(boolean sslUseJCE) {
		params.getSslParams().setUseJCE(sslUseJCE);
	}
	
	public boolean isSslUseJCE() {
		return params.getSslParams().isUseJCE();
	}
	
	public void setSslKSPwdJCE(String sslKSPwdJCE) {
		params.getSslParams().setJcePassword(sslKSPwdJCE);
	}
	
	public String getSslKSPwdJCE() {
		return params.getSslParams().getJcePassword();
	}
	
	public void setSslKSTypeJCE(String sslKSTypeJCE) {
		params.getSslParams().setJceKeystoreType(sslKSTypeJCE);
	}

	public String getSslKSTypeJCE() {
		return params.getSslParams().getJceKeystoreType();
	}
	
	public void setSslUserJCE(String sslUserJCE) {
		params.getSslParams().setJceUser(sslUserJCE);
	}
	
	public String getSslUserJCE() {
		return params.getSslParams().getJceUser();
	}
	
	public void setSslJCECert(String sslJCECert) {
		params.getSslParams().setJceCertAlias(sslJCECert);
	}
	
	/**
	 * The username token settings go to WSSecurityParams. Signature and encryption each have their
	 * own params object with keystore, keystore password, alias and alias password.
	 */
	public void setUseWSSecurity(boolean useWSSecurity) {
		params.getWsSecurityParams().setEnabled(useWSSecurity);
	}
	
	public boolean isUseWSSecurity() {
		return params.getWsSecurityParams().isEnabled();
	}
	
	public void setWssUsernameToken(String wssUsernameToken) {
		params.getWsSecurityParams().setUsernameToken(wssUsernameToken);
	}
	
	public String getWssUsernameToken() {
		return params.getWsSecurityParams().getUsernameToken();
	}
	
	public void setWssPasswordToken(String wssPasswordToken) {
		params.getWsSecurityParams().setPasswordToken(wssPasswordToken);
	}
	
	public String getWssPasswordToken() {
		return params.getWsSecurityParams().getPasswordToken();
	}
	
	public void setWssPasswordType(String wssPasswordType) {
		params.getWsSecurityParams().setPasswordType(wssPasswordType);
	}
	
	public String getWssPasswordType() {
		return params.getWsSecurityParams().getPasswordType();
	}
	
	public void setUseSignature(boolean useSignature) {
		params.getWsSignatureParams().setEnabled(useSignature);
	}
	
	public boolean isUseSignature() {
		return params.getWsSignatureParams().isEnabled();
	}

	public void setSignKeystore(String signKeystore) {
		params.getWsSignatureParams().setKeystore(signKeystore);
	}
	
	public String getSignKeystore() {
		return params.getWsSignatureParams().getKeystore(); 
	}
	
	public void setSignKeystorePass(String signKeystorePass) {
		params.getWsSignatureParams().setKeystorePass(signKeystorePass);
	}
	
	public String getSignKeystorePass() {
		return params.getWsSignatureParams().getKeystorePass();
	}
	
	public void setSignAlias(String signAlias) {
		params.getWsSignatureParams().setAlias(signAlias);
	}
	
	public String getSignAlias() {
		return params.getWsSignatureParams().getAlias();
	}
	
	public void setSignAliasPass(String signAliasPass) {
		params.getWsSignatureParams().setAliasPass(signAliasPass);
	}
	
	public String getSignAliasPass() {
		return params.getWsSignatureParams().getAliasPass();
	}
	
	public void setUseCipher(boolean useCipher) {
		params.getWsEncryptionParams().setEnabled(useCipher);
	}
	
	public boolean isUseCipher() {
		return params.getWsEncryptionParams().isEnabled();
	}

	public void setCipherKeystore(String cipherKeystore) {
		params.getWsEncryptionParams().setKeystore(cipherKeystore);
	}
	
	public String getCipherKeystore() {
		return params.getWsEncryptionParams().getKeystore();
	}
	
	public void setCipherKeystorePass(String cipherKeystorePass) {
		params.getWsEncryptionParams().setKeystorePass(cipherKeystorePass);
	}
	
	public String getCipherKeystorePass() {
		return params.getWsEncryptionParams().getKeystorePass();
	}
	
	public void setCipherAlias(String cipherAlias) {
		params.getWsEncryptionParams().setAlias(cipherAlias);
	}
	
	public String getCipherAlias() {
		return params.getWsEncryptionParams().getAlias();
	}
	
	public void setCipherAliasPass(String cipherAliasPass) {
		params.getWsEncryptionParams().setAliasPass(cipherAliasPass);
	}
	
	public String getCipherAliasPass() {
		return params.getWsEncryptionParams().getAliasPass();
	}	
	
	public void setUseHttpAuth(boolean useHttpAuth) {
		params.getHttpAuthParams().setEnabled(useHttpAuth);
	}
	
	public void setHttpAuthUser(String httpAuthUser) {
		params.getHttpAuthParams().setUsername(httpAuthUser);
	}
	
	public void setHttpAuthPass(String httpAuthPass) {
		params.getHttpAuthParams().setPassword(httpAuthPass);
	}
	
	/**
	 * Stored in WSServiceParams, where both timeouts default to 60000 unless set.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		params.setConnectionTimeout(connectionTimeout);
	}
	
	public int getConnectionTimeout() {
		return params.getConnectionTimeout();
	}
	
	public void setSocketTimeout(int socketTimeout) {
		params.setSocketTimeout(socketTimeout);
	}
	
	public int getSocketTimeout() {
		return params.getSocketTimeout();
	}

	/**
	 * Matching is exact and case-sensitive: "XFire" gives XFIRE and "Axis 2" (with the space)
	 * gives AXIS2. Anything else, such as "axis2" or null, falls back to XFIRE. It only takes
	 * effect if called before init() builds svc.
	 */
	public void setTechType(String techType) {
		if ( "XFire".equals(techType) ) {
			serviceType = WSServiceType.XFIRE;
		} else
		if ( "Axis 2".equals(techType) ) {
			serviceType = WSServiceType.AXIS2;
		} else {
			serviceType = WSServiceType.XFIRE;
		}		
	}

	/**
	 * Inverse of setTechType. Returns null while serviceType is unset, that is before setTechType
	 * or init(), and for any kind other than the two named.
	 */
	public String getTechType() {
		String techType = null;
		if ( serviceType == WSServiceType.AXIS2 ) {
			techType = "Axis 2";
		} else
		if ( serviceType == WSServiceType.XFIRE ) {
			techType = "XFire";
		}
		return techType;
	}
		
	/**
	 * This endpoint reports itself as a sender only.
	 */
	public boolean isReceiver() {
		return false;
	}

	public boolean isSender() {
		return true;
	}
	
}
