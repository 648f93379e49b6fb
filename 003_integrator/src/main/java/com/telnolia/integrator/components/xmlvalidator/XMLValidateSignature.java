package com.telnolia.integrator.components.xmlvalidator;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.xmlsignature.util.SignatureUtil;
import com.telnolia.integrator.util.IntegratorLog;

import java.security.Provider;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLValidateSignature {

	private final transient IntegratorLog logger = new IntegratorLog(XMLValidateSignature.class);

	public boolean validate(final Document documento) {
		boolean valid = false;

		try {
			final NodeList listaNos = documento.getElementsByTagNameNS(
					XMLSignature.XMLNS, "Signature");
			if (listaNos.getLength() == 0) {
				logger.warn("Assinatura não está presente.");
			}

			String nomeProvider = System.getProperty("jsr105Provider",
					"org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			XMLSignatureFactory xmlSigFac = XMLSignatureFactory.getInstance(
					"DOM", (Provider) Class.forName(nomeProvider)
							.newInstance());
			DOMValidateContext valCont = new DOMValidateContext(
					new X509KeySelector(), listaNos.item(0));
			valCont.setProperty("javax.xml.crypto.dsig.cacheReference",
					Boolean.TRUE);

			XMLSignature signature = xmlSigFac.unmarshalXMLSignature(valCont);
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
