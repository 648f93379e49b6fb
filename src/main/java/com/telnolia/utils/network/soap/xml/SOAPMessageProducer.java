/*
 * Builds a SOAP message from an optional header element and one or more XML strings, placing those
 * strings under a single named body element, and returns the SOAP part as a Source. Every
 * constructor passes its arguments on to the four-argument one. getMessage builds the message on
 * its first call and caches the result for later calls.
 */
package com.telnolia.utils.network.soap.xml;

import com.telnolia.commons.xml.dom.DOMUtils;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.utils.network.soap.impl.SOAPWebServiceClientImpl;

import java.io.IOException;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SOAPMessageProducer {

	private static final IntegratorLog LOG = new IntegratorLog(SOAPWebServiceClientImpl.class);

	private final transient String[] xmlBodyParams;
	private final transient Element header;
	private final transient TagInfo bodyInfo;
	private final transient String soapVersion;
	/**
	 * Shared by all instances to copy DOM elements into SOAP elements; if no factory can be
	 * created, loading this class fails.
	 */
	private static final SOAPFactory SOAP_FACTORY;
	/**
	 * Stays null until getMessage succeeds, then holds the cached result.
	 */
	private transient Source content;

	static {
		try {
			SOAP_FACTORY = SOAPFactory.newInstance();
		} catch (SOAPException exc) {
			throw new UnsupportedOperationException(exc.getMessage(), exc);
		}
	}

	public SOAPMessageProducer(TagInfo bodyInfo, String body) {
		// The default is the SOAP 1.1 protocol name accepted by MessageFactory.newInstance.
		this(null, bodyInfo, body, "SOAP 1.1 Protocol");
	}

	public SOAPMessageProducer(TagInfo bodyInfo, String body, String soapVersion) {
		this(null, bodyInfo, body, soapVersion);
	}

	public SOAPMessageProducer(Element header, TagInfo bodyInfo, String body, String soapVersion) {
		// A single body string becomes a one-element array, so it takes the same path as several
		// parameters.
		this(header, bodyInfo, new String[] {body}, soapVersion);
	}

	public SOAPMessageProducer(Element header, TagInfo bodyInfo, String[] bodyParams, String soapVersion) {
		this.header = header;
		this.bodyInfo = bodyInfo;
		this.xmlBodyParams = bodyParams;
		this.soapVersion = soapVersion;
	}


	public Source getMessage() throws SAXException, IOException, SOAPException {
		// The message is built once and then reused
		if (content != null)
			return content;

		// An unrecognised soapVersion makes newInstance throw SOAPException before anything is
		// built.
		final SOAPMessage soapMessage = MessageFactory.newInstance(soapVersion).createMessage();
		final SOAPPart soapPart = soapMessage.getSOAPPart();

		final SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
		if (header != null) {
			final SOAPHeader soapHeader = soapEnvelope.getHeader();
			final SOAPElement element = SOAP_FACTORY.createElement(header);
			soapHeader.addChildElement(element);
		}

		final SOAPBody soapBody = soapEnvelope.getBody();

		// Maps to local name, prefix and URI; for example, ("getQuote", "urn:q", "q") gives a
		// q:getQuote element bound to urn:q.
		final Name bodyName = soapEnvelope.createName(bodyInfo.getName(), bodyInfo.getNamespaceTag(), bodyInfo.getNamespace());
		final SOAPBodyElement sbe = soapBody.addBodyElement(bodyName);
		// Each string is parsed on its own and its root element is appended in array order. An
		// empty array leaves the body element empty. A parse failure throws before content is set,
		// so the next call rebuilds the message.
		for (String xmlBodyParam : xmlBodyParams) {
			LOG.trace("Producing body element: " + xmlBodyParam);
			Document doc = DOMUtils.loadXMLFrom(xmlBodyParam, true);
			LOG.trace("  Document: " + doc);
			Element node = doc.getDocumentElement();
			LOG.trace("  Element: " + node);
			SOAPElement elem = SOAP_FACTORY.createElement(node);
			sbe.addChildElement(elem);
		}

		content = soapPart.getContent();

		return content;
	}
}
