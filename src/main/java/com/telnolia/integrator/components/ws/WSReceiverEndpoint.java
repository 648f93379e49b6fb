/*
 * Polls a web service for incoming messages on behalf of a receiver component. Bean setters and
 * getters copy each configured value into one WSServiceParams holder, routing SSL, WS-Security and
 * HTTP-auth settings into its nested parameter objects. validate builds the service implementation
 * from the chosen technology type and these parameters, then lets it check itself.
 * listKeysToReceive asks that service for one message per call. The technology type must therefore
 * be set before validate, and validate must run before polling.
 */
package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.components.ws.service.AbstractWSService;
import com.telnolia.integrator.components.ws.service.WSServiceType;
import com.telnolia.integrator.core.ReceiverComponent;

import java.util.ArrayList;
import java.util.List;

import javax.jbi.management.DeploymentException;

public class WSReceiverEndpoint extends ReceiverComponent implements WSEndpointType {

    /**
     * Built lazily by validate and reused afterwards. It is null until then, so calling
     * listKeysToReceive first throws NullPointerException.
     */
    private AbstractWSService svc;
    /**
     * One final holder that every property setter writes into. The same object is passed to
     * AbstractWSService.getService when validate builds the service.
     */
    private final WSServiceParams params = new WSServiceParams();
    /**
     * Set only through setTechType; stays null when no recognised technology name was given.
     */
    private WSServiceType serviceType;

    /**
     * Returns zero or one entries, because the service's result is added only when it is non-null.
     * An empty list means nothing was received on this poll.
     */
    public List<Object> listKeysToReceive() throws Exception {
        log.debug("executing...");
        List<Object> list = new ArrayList<Object>();
        Object ret = svc.receiveMessage();
        if(ret != null)
            list.add(ret);

        return list;
    }

    @Override
    public void validate() throws DeploymentException {
        // The base checks run first, so a DeploymentException from them stops the service from
        // being built.
        super.validate();
        // The service is created only on the first validation. Later calls reuse the same instance
        // and only re-run its own validate.
        if(svc == null)
            svc = AbstractWSService.getService(serviceType, params);
        svc.validate();
    }

    /**
     * The operation name and SOAP action are stored directly on params, not in a nested parameter
     * object.
     */
    public void setOperation(String operation) {
        params.setOperation(operation);
    }

    public String getOperation() {
        return params.getOperation();
    }

    public void setSoapAction(String soapAction) {
        params.setSoapAction(soapAction);
    }

    public String getSoapAction() {
        return params.getSoapAction();
    }

    public void setReturnFullTag(boolean returnFullTag) {
        params.setReturnFullTag(returnFullTag);
    }

    public boolean isReturnFullTag() {
        return params.isReturnFullTag();
    }

    /**
     * The bean property sslCertificate maps to fileCertAlias in the SSL parameters, sslKeystore to
     * fileKeystore and sslKeyPass to filePassword. The bean names therefore differ from the stored
     * names.
     */
    public void setSslCertificate(String sslCertificate) {
        params.getSslParams().setFileCertAlias(sslCertificate);
    }

    public String getSslCertificate() {
        return params.getSslParams().getFileCertAlias();
    }

    public void setSslKeystore(String sslKeystore) {
        params.getSslParams().setFileKeystore(sslKeystore);
    }

    public String getSslKeystore() {
        return params.getSslParams().getFileKeystore();
    }

    public void setSslKeyPass(String sslKeyPass) {
        params.getSslParams().setFilePassword(sslKeyPass);
    }

    public String getSslKeysPass() {
        return params.getSslParams().getFilePassword();
    }

    /**
     * Stored as the SSL port; the separate sslPortTrueAccess property sets tacPort instead.
     */
    public void setSslPort(int sslPort) {
        params.getSslParams().setPort(sslPort);
    }

    public int getSslPort() {
        return params.getSslParams().getPort();
    }

    public void setUrl(String url) {
        params.setUrl(url);
    }

    public String getUrl() {
        return params.getUrl();
    }

    /**
     * useSSL sets the enabled flag of the SSL parameters. The sslUse* flags below are stored next
     * to it as separate booleans.
     */
    public void setUseSSL(boolean useSSL) {
        params.getSslParams().setEnabled(useSSL);
    }

    public boolean isUseSSL() {
        return params.getSslParams().isEnabled();
    }

    public void setSslUseFile(boolean sslUseFile) {
        params.getSslParams().setUseFile(sslUseFile);
    }

    public boolean isSslUseFile() {
        return params.getSslParams().isUseFile();
    }

    public void setSslUseWindows(boolean sslUseWindows) {
        params.getSslParams().setUseWindows(sslUseWindows);
    }

    public boolean isSslUseWindows() {
        return params.getSslParams().isUseWindows();
    }

    public void setSslUseTrueAccess(boolean sslUseTrueAccess) {
        params.getSslParams().setUseTrueAccess(sslUseTrueAccess);
    }

    public boolean isSslUseTrueAccess() {
        return params.getSslParams().isUseTrueAccess();
    }

    public void setSslUsePKCS11(boolean sslUsePKCS11) {
        params.getSslParams().setUsePKCS11(sslUsePKCS11);
    }

    public boolean isSslUsePKCS11() {
        return params.getSslParams().isUsePKCS11();
    }

    /**
     * The sslHost, sslPortTrueAccess, sslUser, sslUserPwd, sslTrueAccessKey and sslTrueAccessCert
     * properties all map to the tac* fields of the SSL parameters.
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
     * The PKCS11 password and certificate properties map to pkcs11Password and pkcs11CertAlias.
     */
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

    /**
     * The JCE properties map to jcePassword, jceKeystoreType, jceUser and jceCertAlias in the SSL
     * parameters.
     */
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
     * WS-Security token settings go to the separate WS-Security parameter object, whose enabled
     * flag is set by setUseWSSecurity.
     */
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

    public void setWssUsernameToken(String wssUsernameToken) {
        params.getWsSecurityParams().setUsernameToken(wssUsernameToken);
    }

    public String getWssUsernameToken() {
        return params.getWsSecurityParams().getUsernameToken();
    }

    public void setUseWSSecurity(boolean useWSSecurity) {
        params.getWsSecurityParams().setEnabled(useWSSecurity);
    }

    public boolean isUseWSSecurity() {
        return params.getWsSecurityParams().isEnabled();
    }

    /**
     * Kept as the raw string on params; this class does no parsing of it.
     */
    public void setParamsTokens(String paramsTokens) {
        params.setParamsTokens(paramsTokens);
    }

    public String getParamsTokens() {
        return params.getParamsTokens();
    }

    /**
     * The sslNativeCert property is stored as windowsCertAlias in the SSL parameters.
     */
    public void setSslNativeCert(String sslNativeCert) {
        params.getSslParams().setWindowsCertAlias(sslNativeCert);
    }

    public String getSslNativeCert() {
        return params.getSslParams().getWindowsCertAlias();
    }

    public void setWsdlIsURL(boolean wsdlIsURL) {
        params.setWsdlIsURL(wsdlIsURL);
    }

    /**
     * Timeouts are plain ints copied to and from params with no range check here, so zero or
     * negative values pass through unchanged.
     */
    public int getConnectionTimeout() {
        return params.getConnectionTimeout();
    }

    public void setConnectionTimeout(int connectionTimeout) {
        params.setConnectionTimeout(connectionTimeout);
    }

    public int getSocketTimeout() {
        return params.getSocketTimeout();
    }

    public void setSocketTimeout(int socketTimeout) {
        params.setSocketTimeout(socketTimeout);
    }

    /**
     * The alternative URL and WSDL-flag lists are kept as raw strings on params. This class
     * neither splits nor checks them.
     */
    public void setAltUrls(String altUrls) {
        params.setAltUrls(altUrls);
    }

    public String getAltUrls() {
        return params.getAltUrls();
    }

    public void setAltWsdlIsUrls(String altWsdlIsUrls) {
        params.setAltWsdlIsUrls(altWsdlIsUrls);
    }

    public String getAltWsdlIsUrls() {
        return params.getAltWsdlIsUrls();
    }

    /**
     * Recognises only the exact, case-sensitive values "XFire" and "Axis 2". Any other value,
     * including null, leaves serviceType as it was; for example, "axis 2" changes nothing.
     */
    public void setTechType(String techType){
        if("XFire".equals(techType)){
            serviceType = WSServiceType.XFIRE;
        }else if("Axis 2".equals(techType)){
            serviceType = WSServiceType.AXIS2;
        }
    }

    /**
     * Maps serviceType back to the names setTechType accepts. Returns null when serviceType was
     * never set to a recognised value.
     */
    public String getTechType(){
        String techType = null;
        if(serviceType == WSServiceType.AXIS2){
            techType = "Axis 2";
        }else if(serviceType == WSServiceType.XFIRE){
            techType = "XFire";
        }
        return techType;
    }
    
    /**
     * HTTP authentication settings go to the HTTP-auth parameter object and have no getters in
     * this class.
     */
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
     * Always reports receiving and never sending.
     */
    @Override
    public boolean isReceiver() {
        return true;
    }

    @Override
    public boolean isSender() {
        return false;
    }

}
