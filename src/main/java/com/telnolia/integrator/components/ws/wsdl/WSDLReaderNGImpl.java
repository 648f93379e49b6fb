/*
 * Extends the WSDL4J reader so that a document read from an InputSource is wrapped in a Locator,
 * which fetches every import itself. HTTP(S) imports go through connUtils.executeConnection with
 * the given HttpClient and certificate, and other URLs through URL.openStream. Each import is read
 * fully into memory and returned with its system id set, so nested relative imports resolve
 * against the import's own location. Unreadable imports are logged and returned as null.
 */
package com.telnolia.integrator.components.ws.wsdl;

import com.telnolia.integrator.tools.network.AbstractSSLCertificate;
import com.telnolia.integrator.tools.network.ConnectionUtils;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLLocator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

import com.ibm.wsdl.xml.WSDLReaderImpl;

/**
 * WSDL4J reader whose imported documents (WSDL and schema imports) are fetched through the
 * program's own HTTP connection: the same ConnectionUtils, HttpClient and SSL certificate that
 * fetched the main document.
 */
public class WSDLReaderNGImpl extends WSDLReaderImpl {

	private static IntegratorLog log = new IntegratorLog(WSDLReaderNGImpl.class);

	private final transient ConnectionUtils connUtils;
	private final transient HttpClient httpClient;
	private final transient AbstractSSLCertificate cert;

	public WSDLReaderNGImpl(ConnectionUtils connUtils, HttpClient httpClient, AbstractSSLCertificate cert) {
		this.connUtils = connUtils;
		this.httpClient = httpClient;
		this.cert = cert;
		// Verbose mode is switched off so WSDL4J does not print the documents it reads.
		setFeature("javax.wsdl.verbose", false);
	}

	/**
	 * The main document comes from src; relative imports are resolved against documentBaseURI.
	 * WSDL4J reads a locator's base document through this method again, with loc set.
	 */
	@Override
	public Definition readWSDL(final String documentBaseURI, final InputSource src) throws WSDLException {
		// loc is the locator field of WSDLReaderImpl, set while it reads through a locator.
		// Without this check each pass would wrap itself in a new Locator without end.
		if (loc != null) {
			return super.readWSDL(documentBaseURI, src);
		}
		return readWSDL(new Locator(documentBaseURI, src));
	}

	private class Locator implements WSDLLocator {

		private final String baseURI;
		private final InputSource baseSource;
		/**
		 * Updated on every import. WSDL4J reads it to know the location of the document being
		 * parsed.
		 */
		private String latestImportURI;

		Locator(String baseURI, InputSource baseSource) {
			this.baseURI = baseURI;
			this.baseSource = baseSource;
		}

		public InputSource getBaseInputSource() {
			return baseSource;
		}

		public String getBaseURI() {
			return baseURI;
		}

		public String getLatestImportURI() {
			return latestImportURI;
		}

		/**
		 * Returns null when the document can't be read, which WSDL4J reports as an unresolved
		 * import.
		 */
		public InputSource getImportInputSource(String parentLocation, String importLocation) {
			try {
				URL url = parentLocation == null ? new URL(importLocation) : new URL(new URL(parentLocation), importLocation);
				latestImportURI = url.toString();
				byte[] content;
				// Covers http and https. Any other protocol, such as file, is read with
				// URL.openStream, without the HttpClient or certificate.
				if (url.getProtocol().startsWith("http")) {
					GetMethod get = new GetMethod(latestImportURI);
					try {
						connUtils.executeConnection(httpClient, get, cert);
						// Any status of 400 or above returns null after the error is logged, so
						// WSDL4J reports the import as unresolved.
						if (get.getStatusCode() >= 400) {
							log.error("HTTP Status=" + get.getStatusCode() + " reading " + latestImportURI);
							return null;
						}
						// The body is read fully before releaseConnection in finally gives the
						// connection back, since the stream cannot be read after the release.
						content = IOUtils.toByteArray(get.getResponseBodyAsStream());
					} finally {
						get.releaseConnection();
					}
				} else {
					InputStream input = url.openStream();
					try {
						content = IOUtils.toByteArray(input);
					} finally {
						input.close();
					}
				}
				InputSource source = new InputSource(new ByteArrayInputStream(content));
				// The system id lets imports inside this document resolve against its own URL
				// instead of the base document's.
				source.setSystemId(latestImportURI);
				return source;
			} catch (Exception e) {
				log.error("Could not read " + importLocation + ": " + e.getMessage(), e);
				return null;
			}
		}

		/**
		 * Nothing to release: each import is already read into memory and its stream closed.
		 */
		public void close() {
		}
	}
}
