/*
 * Subtype of AcknowledgeException, so any handler catching AcknowledgeException also catches this
 * one; each constructor only forwards its message and cause to the parent.
 */
package com.telnolia.integrator.soap.exception;

public class NotAwaitingAckException extends AcknowledgeException {

	public NotAwaitingAckException() {
		super();
	}

	public NotAwaitingAckException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotAwaitingAckException(String message) {
		super(message);
	}

	public NotAwaitingAckException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = -3195682259847534331L;
}
