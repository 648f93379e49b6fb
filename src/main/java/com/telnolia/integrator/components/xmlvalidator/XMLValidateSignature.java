/*
 * Checks the first XML digital signature in a DOM document and returns true only when it
 * validates. Every failure is logged and gives false instead of an exception. The message overload
 * first turns the message bytes into a document. Keys come from X509KeySelector, and elements that
 * carry an Id, ID or id attribute are registered as IDs so signature references can find them.
 */
package com.telnolia.integrator.components.xmlvalidator;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.xmlsignature.util.SignatureUtil;
import com.telnolia.integrator.util.IntegratorLog;

import java.security.Provider;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLValidateSignature {

	private final transient IntegratorLog logger = new IntegratorLog(XMLValidateSignature.class);

	public boolean validate(final Document documento) {
		boolean valid = false;

		try {
			final NodeList listaNos = documento.getElementsByTagNameNS(
					XMLSignature.XMLNS, "Signature");
			// A missing signature only logs a warning. item(0) is then null, the
			// DOMValidateContext constructor throws, and the catch leaves valid false.
			if (listaNos.getLength() == 0) {
				logger.warn("Assinatura não está presente.");
			}

			// The provider class name can be replaced through the jsr105Provider system property.
			// Loading or creating that class fails into the catch below.
			String nomeProvider = System.getProperty("jsr105Provider",
					"org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			XMLSignatureFactory xmlSigFac = XMLSignatureFactory.getInstance(
					"DOM", (Provider) Class.forName(nomeProvider)
							.newInstance());
			DOMValidateContext valCont = new DOMValidateContext(
					new X509KeySelector(), listaNos.item(0));
			valCont.setProperty("javax.xml.crypto.dsig.cacheReference",
					Boolean.TRUE);
			// The JSR-105 implementation of Java 6 (XML Security 1.4) found a referenced element by
			// its Id, ID or id attribute; later ones only by IDs declared to the context.
			final NodeList elementos = documento.getElementsByTagName("*");
			// getElementsByTagName("*") returns only elements, so the cast holds. Only attributes
			// with no namespace match, and an element with both Id and id gets both registered.
			for (int i = 0; i < elementos.getLength(); i++) {
				for (final String nome : new String[] {"Id", "ID", "id"}) {
					if (((Element) elementos.item(i)).hasAttributeNS(null, nome)) {
						valCont.setIdAttributeNS((Element) elementos.item(i), null, nome);
					}
				}
			}

			XMLSignature signature = xmlSigFac.unmarshalXMLSignature(valCont);
			// The result is true only when the signature value and every reference digest check
			// out against the key from the selector.
			valid = signature.validate(valCont);
		} catch (Exception e) {
			logger.error("Falha na verificação da assinatura: "
					+ e.getMessage(), e);
		}

		if (!valid) {
			logger.warn("Assinatura inválida.");
		}

		return valid;
	}

	/**
	 * A message whose bytes can't be parsed is logged and treated as an invalid signature.
	 */
	public boolean validate(IntegratorMessage message) {
		try {
			Document documento = SignatureUtil.byteArrayToDocument(message.getMessage());
			return validate(documento);
		} catch (Exception e) {
			logger.error("Falha na verificação da assinatura: " + e.getMessage(), e);
		}
		return false;
	}
	
}
