/*
 * Answers WSS4J password callbacks from a static table of user-to-password entries, filled through
 * register and shared by every handler instance.
 */
package com.telnolia.integrator.components.ws.handlers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

/**
 * WSS4J password callback: answers with the password registered for the callback's user.
 */
public class PasswordHandler implements CallbackHandler {

	/**
	 * Static, so a registration is seen by every handler. ConcurrentHashMap rejects null keys and
	 * values, so registering a null user or password throws NullPointerException.
	 */
	private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<String, String>();

	public static void register(String user, String password) {
		// Registering a user again replaces the earlier password.
		PASSWORDS.put(user, password);
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			if (!(callbacks[i] instanceof WSPasswordCallback)) {
				// One callback of another type aborts the whole call, although callbacks earlier
				// in the array have already been given their passwords.
				throw new UnsupportedCallbackException(callbacks[i]);
			}
			WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
			// An unregistered user gets a null password.
			pc.setPassword(PASSWORDS.get(pc.getIdentifer()));
		}
	}

}
