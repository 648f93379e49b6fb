/*
 * Checked exception for web-service failures. Each constructor passes its message and cause
 * straight to Exception.
 */
package com.telnolia.utils.network.exception;

public class WebServiceFault extends Exception {
	
	/**
	 * Pins the serialization version, so deserialization does not reject instances over a
	 * computed-UID mismatch.
	 */
	private static final long serialVersionUID = -8170253042330233740L;

	/**
     * Constructor.
     */
    public WebServiceFault() {
        super();
    }

    /**
     * Constructor.
     * @param cause
     */
    public WebServiceFault(String cause) {
        super(cause);
    }

    /**
     * Constructor.
     * @param cause
     */
    public WebServiceFault(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * @param cause
     * @param rootCause
     */
    public WebServiceFault(String cause, Throwable rootCause) {
        super(cause, rootCause);
    }
	
}
