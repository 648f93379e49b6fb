/*
 * Carries the HTTP status code of a failed request and gives its text from commons-httpclient's
 * status table.
 */
package com.telnolia.integrator.tools.network;

import org.apache.commons.httpclient.HttpStatus;

/**
 * An HTTP request was answered with an error status (4xx or 5xx).
 */
public class HTTPConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is kept only for the description, since the message already holds the number.
	 */
	private final int statusCode;

	public HTTPConnectException(int statusCode) {
		super("HTTP connection failed with status code " + statusCode);
		this.statusCode = statusCode;
	}

	/**
	 * @return the text of the status code, e.g. "Not Found"
	 */
	public String getStatusCodeDescription() {
		return HttpStatus.getStatusText(statusCode);
	}
}
