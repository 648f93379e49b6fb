/*
 * Checked exception for acknowledgement failures; its four constructors only pass message and
 * cause on to Exception, and NotAwaitingAckException extends it.
 */
package com.telnolia.integrator.soap.exception;

public class AcknowledgeException extends Exception {
	public AcknowledgeException() {
		super();
	}

	public AcknowledgeException(String message, Throwable cause) {
		super(message, cause);
	}

	public AcknowledgeException(String message) {
		super(message);
	}

	public AcknowledgeException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 8577282032262619916L;
}
