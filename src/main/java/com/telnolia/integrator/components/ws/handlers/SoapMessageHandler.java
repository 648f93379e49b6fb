/*
 * Serializes the DOM of the current message into bytes and writes them to the trace log; the
 * message is left unchanged. Messages without a "dom.message" property are skipped.
 */
package com.telnolia.integrator.components.ws.handlers;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.handler.AbstractHandler;
import org.w3c.dom.Document;

public class SoapMessageHandler extends AbstractHandler {

	private static IntegratorLog log = new IntegratorLog(SoapMessageHandler.class);
	
	public void invoke(MessageContext msgCtx) throws Exception {
		Document doc = (Document) msgCtx.getCurrentMessage().getProperty("dom.message");
		if (doc == null) {
			return;
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			Transformer transf = null;
			// newTransformer() without a stylesheet is an identity transform, so the bytes are the
			// envelope XML unchanged.
			transf = TransformerFactory.newInstance().newTransformer();
			transf.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(bos));
			
			byte[] soap = bos.toByteArray();
			if (log.isTraceEnabled()) {
				// new String decodes the bytes with the platform default charset.
				log.trace("SOAPEnvelope: " + new String(soap));
			}
			
		} finally {
			// Closing a ByteArrayOutputStream releases nothing; the finally block only guarantees
			// the call.
			bos.close();
		}

	}
}
