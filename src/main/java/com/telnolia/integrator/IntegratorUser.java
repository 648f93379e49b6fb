/*
 * Bean for a user account with login, name, email, password and an enabled flag held as a char.
 */
package com.telnolia.integrator;

/**
 * A user of the Integrator; the password is kept as a digest.
 */
public class IntegratorUser {

	private long id;
	private String login;
	private String name;
	private String email;
	private String password;
	private char enabled;

	public void setLogin(String login) {
		this.login = login;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		// Stored exactly as given, so callers pass the digest.
		this.password = password;
	}

	public void setEnabled(char enabled) {
		this.enabled = enabled;
	}
}
