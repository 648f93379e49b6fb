/*
 * Configures a WSS4J outgoing handler that encrypts the SOAP message for the certificate under the
 * given alias in a JKS keystore, then runs the inherited WSS4J processing. The constructor fills a
 * Merlin crypto Properties set and points the handler at it through the reference id
 * "encryptProps". invoke publishes that same Properties object on the message context under that
 * id before delegating, so the id in the constructor and the key in invoke must stay identical.
 */
package com.telnolia.integrator.components.ws.handlers;

import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.components.ws.params.WSEncryptionParams;

import java.util.Properties;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.exchange.OutMessage;
import org.codehaus.xfire.security.wss4j.WSS4JOutHandler;
import org.w3c.dom.Document;

public class EncryptHandler extends WSS4JOutHandler {

	/**
	 * Merlin crypto settings built once per handler instance and reused by every invoke.
	 */
	private final transient Properties encryptProps = new Properties();

	public EncryptHandler(String keystore, String ksPass, String alias, String pass) {
		encryptProps.setProperty("org.apache.ws.security.crypto.provider",
				"org.apache.ws.security.components.crypto.Merlin");
		encryptProps.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "jks");
		encryptProps.setProperty("org.apache.ws.security.crypto.merlin.file", keystore);
		encryptProps.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", ksPass);
		encryptProps.setProperty("org.apache.ws.security.crypto.merlin.keystore.alias", alias);
		encryptProps.setProperty("org.apache.ws.security.crypto.merlin.alias.password", pass);

		// The value is a message-context key, not a file name: WSS4J resolves it against the
		// context, where invoke stores encryptProps.
		this.setProperty("encryptionPropRefId", "encryptProps");
		this.setProperty("action", "Encrypt");
		this.setProperty("user", alias);
		this.setProperty("encryptionUser", alias);
		this.setProperty("passwordCallbackClass", PasswordHandler.class.getName());
	}

	/**
	 * Delegates with keystore path, keystore password, alias and alias password, in that order.
	 */
	public EncryptHandler(WSEncryptionParams params) {
		this(params.getKeystore(), params.getKeystorePass(), params.getAlias(), params.getAliasPass());
	}

	@Override
	public void invoke(MessageContext msgCtx) throws IntegratorException {
		// This must run before super.invoke, because the parent resolves encryptionPropRefId on
		// this context during that call.
		msgCtx.setProperty("encryptProps", encryptProps);

		OutMessage message = (OutMessage) msgCtx.getCurrentMessage();
		Document doc = (Document) message.getProperty("dom.message");

		try {
			super.invoke(msgCtx);
		} catch (Exception e) {
			throw new IntegratorException(e);
		}
	}

}
