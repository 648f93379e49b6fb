/*
 * Immutable pair of a service URL and its type string.
 */
package com.telnolia.integrator.components.ws;

/**
 * A service URL with its type, paired by ParamsHelper.compileURLs.
 */
public class URLInfo {

	private final String url;
	private final String type;

	public URLInfo(String url, String type) {
		this.url = url;
		this.type = type;
	}

}
