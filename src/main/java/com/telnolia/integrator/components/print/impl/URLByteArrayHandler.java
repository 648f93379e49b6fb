/*
 * Wraps a byte array in a URL with the print scheme, so an editor pane can load in-memory content
 * through setPage.
 */
package com.telnolia.integrator.components.print.impl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class URLByteArrayHandler extends URLStreamHandler {

	private final transient byte[] data;

	public URLByteArrayHandler(final byte[] data) {
		this.data = data;
	}

	protected URLConnection openConnection(URL url) throws IOException {
		return new URLByteArrayConnection(url, data);
	}

	public static URL getURL(final byte[] data) throws MalformedURLException {
		// Passing the handler straight to the URL constructor means the print scheme needs no
		// registered protocol handler.
		return new URL("print", "", 0, "", new URLByteArrayHandler(data));
	}

}
