/*
 * An exception whose message joins the status code and its text; for example, 404 with Not Found
 * gives HTTP 404 Not Found.
 */
package com.telnolia.utils.network.exception;

/**
 * A web service answered with an HTTP error status instead of a SOAP message.
 */
public class WebServiceError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param httpStatus the HTTP status code
	 * @param statusText its text, e.g. "Internal Server Error"
	 */
	public WebServiceError(int httpStatus, String statusText) {
		super("HTTP " + httpStatus + " " + statusText);
	}
}
