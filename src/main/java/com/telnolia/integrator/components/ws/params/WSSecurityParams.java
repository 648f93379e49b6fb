/*
 * Mutable settings bean for a WS-Security UsernameToken: an enabled flag, the user, the password
 * and the password type.
 */
package com.telnolia.integrator.components.ws.params;

/**
 * WS-Security UsernameToken settings: user, password and password type ("text" or digest).
 */
public class WSSecurityParams {

	private boolean enabled;
	private String usernameToken;
	private String passwordToken;
	/**
	 * Chooses how passwordToken is sent, as plain text or as a digest.
	 */
	private String passwordType;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUsernameToken() {
		return usernameToken;
	}

	public void setUsernameToken(String usernameToken) {
		this.usernameToken = usernameToken;
	}

	public String getPasswordToken() {
		return passwordToken;
	}

	public void setPasswordToken(String passwordToken) {
		this.passwordToken = passwordToken;
	}

	public String getPasswordType() {
		return passwordType;
	}

	public void setPasswordType(String passwordType) {
		this.passwordType = passwordType;
	}

}
