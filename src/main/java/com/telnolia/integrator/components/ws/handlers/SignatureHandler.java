/*
 * Configures a WSS4J outgoing handler that signs the SOAP message with the private key under the
 * given alias in a JKS keystore. The constructor builds a Merlin crypto Properties set and
 * registers the alias password with PasswordHandler. invoke places the Properties on the message
 * context under "signProps", the same id given as SignaturePropRefId, before the inherited WSS4J
 * processing runs. Failures are rethrown as IntegratorException.
 */
package com.telnolia.integrator.components.ws.handlers;

import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.components.ws.params.WSSignatureParams;

import java.util.Properties;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.security.wss4j.WSS4JOutHandler;

public class SignatureHandler extends WSS4JOutHandler {

	private final transient Properties signProps = new Properties();

	public SignatureHandler(String keyStore, String ksPass, String alias, String pass) {
		signProps.setProperty("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
		signProps.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "jks");
		signProps.setProperty("org.apache.ws.security.crypto.merlin.file", keyStore);
		signProps.setProperty("org.apache.ws.security.crypto.merlin.keystore.alias", alias);
		signProps.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", ksPass);
		signProps.setProperty("org.apache.ws.security.crypto.merlin.alias.password", pass);

		this.setProperty("action", "Signature");
		this.setProperty("user", alias);
		this.setProperty("passwordCallbackClass", PasswordHandler.class.getName());
		// WSS4J asks the callback for the password of the alias's private key.
		PasswordHandler.register(alias, pass);
		// With IssuerSerial, the signature refers to the signing certificate by its issuer name
		// and serial number.
		this.setProperty("signatureKeyIdentifier", "IssuerSerial");
		this.setProperty("SignaturePropRefId", "signProps");
	}

	/**
	 * Delegates with keystore path, keystore password, alias and alias password, in that order.
	 */
	public SignatureHandler(WSSignatureParams params) {
		this(params.getKeystore(), params.getKeystorePass(), params.getAlias(), params.getAliasPass());
	}

	@Override
	public void invoke(MessageContext msgCtx) throws IntegratorException {
		// This is set on each call and before super.invoke, so that the parent can resolve
		// SignaturePropRefId on this context.
		msgCtx.setProperty("signProps", signProps);

		try {
			super.invoke(msgCtx);
		} catch (Exception e) {
			throw new IntegratorException(e);
		}
	}

}
