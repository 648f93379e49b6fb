/*
 * Mutable settings bean holding whether HTTP authentication is enabled, and the user name and
 * password to send.
 */
package com.telnolia.integrator.components.ws.params;

/**
 * HTTP authentication for a web service call. The password is kept Base64-encoded, as the
 * configuration gives it; the services decode it when they connect.
 */
public class HttpAuthenticationParams {

	private boolean enabled;
	private String username;
	/**
	 * Base64 text, not the clear password; it must be decoded before it is used.
	 */
	private String password;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
