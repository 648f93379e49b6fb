/*
 * Checked exception for failed authentication; whatever message a constructor receives, getMessage
 * and getLocalizedMessage both report one fixed text asking the caller to check the credentials.
 */
package com.telnolia.integrator.soap.exception;

public class AuthenticationException extends Exception {
	private static final long serialVersionUID = -4756313029480149212L;

	@Override
	public String getMessage() {
		return "Unauthorized Access. Check Establisment ID and Authorization Code (password).";
	}

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String msg) {
		super(msg);
	}

	@Override
    public String getLocalizedMessage() {
		return getMessage();
	}
}
