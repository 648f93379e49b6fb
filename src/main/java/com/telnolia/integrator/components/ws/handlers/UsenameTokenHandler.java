/*
 * Configures a WSS4J outgoing handler that adds a UsernameToken for the given user. It registers
 * the password with PasswordHandler so that the WSS4J callback can supply it, then runs the
 * inherited processing and rethrows failures as IntegratorException.
 */
package com.telnolia.integrator.components.ws.handlers;

import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.components.ws.params.WSSecurityParams;

import org.apache.ws.security.util.Base64;
import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.security.wss4j.WSS4JOutHandler;

public class UsenameTokenHandler extends WSS4JOutHandler {

	public UsenameTokenHandler(String user, String pass, String passType) {
		this.setProperty("action", "UsernameToken");
		this.setProperty("user", user);
		this.setProperty("passwordCallbackClass", PasswordHandler.class.getName());

		// Only "text", in any letter case, selects PasswordText. Every other value, including an
		// empty one, selects PasswordDigest and registers the Base64 of the password's bytes
		// instead of the plain password. A null passType throws NullPointerException here.
		if (passType.equalsIgnoreCase("text")) {
			this.setProperty("passwordType", "PasswordText");
			PasswordHandler.register(user, pass);
		} else {
			this.setProperty("passwordType", "PasswordDigest");
			PasswordHandler.register(user, Base64.encode(pass.getBytes()));
		}
	}

	public UsenameTokenHandler(WSSecurityParams params) {
		this(params.getUsernameToken(), params.getPasswordToken(), params.getPasswordType());
	}

	@Override
	public void invoke(MessageContext msgCtx) throws IntegratorException {
		try {
			super.invoke(msgCtx);
		} catch (Exception e) {
			throw new IntegratorException(e);
		}

		if (log.isDebugEnabled()) {
			log.debug(" ----- USERNAME_TOKEN INVOKE FINISH");
		}
	}

}
