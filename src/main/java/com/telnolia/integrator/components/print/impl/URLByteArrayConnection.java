/*
 * URLConnection that serves a fixed byte array as text/html content.
 */
package com.telnolia.integrator.components.print.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Connection of a print: URL: serves the bytes it was made with, as an HTML page.
 */
class URLByteArrayConnection extends URLConnection {

	private final transient byte[] data;

	public URLByteArrayConnection(final URL url, final byte[] data) {
		super(url);
		this.data = data;
	}

	public void connect() {
		// Nothing is opened; connecting only marks the connection as connected.
		connected = true;
	}

	public InputStream getInputStream() {
		// Each call returns a new stream over the same bytes, so the content can be read more than
		// once.
		return new ByteArrayInputStream(data);
	}

	public String getContentType() {
		return "text/html";
	}
}
