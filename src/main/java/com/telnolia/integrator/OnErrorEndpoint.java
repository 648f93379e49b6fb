/*
 * Rewrites an error message that carries an IntegratorException XML document, according to the
 * configured send type. Type 0 replaces the payload with the original message found in
 * OriginalMSGXML, OriginalMSGString or OriginalMSGBinary. Type 1 replaces it with a new
 * IntegratorException document holding only the error elements. Type 2 leaves the payload as it
 * is. processMessage flags the message with ONERROR, streams the payload with StAX in the encoding
 * guessed from its bytes, and uses readOriginalMSGXML and skipToCloseTag to copy or skip the
 * embedded original. On failure it tries to persist an error message through dbPers and then
 * rethrows.
 */
package com.telnolia.integrator;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessagingException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Creates a mechanism to clean, format, or route the error message to be sent
 * 
 */

public class OnErrorEndpoint extends IntegratorProviderComponent implements
		OnErrorEndpointType {

	/**
	 * Element names that hold the embedded original message; they are matched ignoring case.
	 */
	private static final String ORIGINAL_MSG_BINARY = "OriginalMSGBinary";
	private static final String ORIGINAL_MSGXML = "OriginalMSGXML";
	private static final String ORIGINAL_MSG_STRING = "OriginalMSGString";
	/**
	 * Must be set to a numeric string before processMessage runs; it is parsed again on every
	 * call.
	 */
	private transient String sendType;
	private static final int INTEGRATOR_MSG = 0;
	private static final int ERROR_MESSAGE = 1;
	private static final int BOTH = 2;

	@Override
	public void validate() throws DeploymentException {
		// Marks the endpoint as having a destination; no other deployment checks are made here.
		hasDestination = true;
	}

	protected IntegratorMessage processMessage(IntegratorMessage msg)
			throws Exception {

		log.debug("OnError process...");
    	// This parse sits before the try block, so a non-numeric sendType throws
    	// NumberFormatException without the error-message persistence in the catch.
    	int sendTypeInt = Integer.parseInt(sendType);
    	ByteArrayOutputStream baos = null;
    	try {
    		// A missing property parses as false, so only a value of "true" (any case) makes the
    		// message pass through unchanged.
    		if (Boolean.parseBoolean(msg.getProperty("PROCESSED_ERROR"))) {
    			return msg;
    		} 
    		// Removing and then setting leaves ONERROR as "true" whatever value it had before.
    		msg.removeProperty("ONERROR");
    		msg.setProperty("ONERROR", "true");
    		log.info("Executando OnError component :" + getService().getLocalPart(), msg);
    		// Only types 0 and 1 parse the payload; BOTH (2) goes straight to logging and keeps
    		// the payload as received.
    		if (sendTypeInt <= ERROR_MESSAGE) {   		
    			CharsetToolkit charsetToolkit = new CharsetToolkit(msg
    					.getMessage());
    			String messageEncoding = charsetToolkit
    					.guessEncodingUTForISO();

    			XMLInputFactory inputFact = XMLInputFactory.newInstance();
    			// External entities in the incoming payload are not resolved.
    			inputFact.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    			XMLStreamReader reader = inputFact.createXMLStreamReader(msg
    					.getMessageAsInputStream(), messageEncoding);

    			XMLOutputFactory factory = XMLOutputFactory.newInstance();
    			baos = new ByteArrayOutputStream();
    			XMLStreamWriter writer = factory.createXMLStreamWriter(baos);
    			// A fresh root with a version attribute is written, so the incoming root is
    			// skipped below. These bytes are used only for type 1.
    			writer.writeStartElement("IntegratorException");
    			writer.writeAttribute("version", "1.01");
    			while (reader.hasNext()) {
    				if (reader.isStartElement()) {
    					String tagName = reader.getLocalName();
    					if ("IntegratorException".equals(tagName)) {
    						log.debug("tagName:" + tagName, msg);
    						// The explicit advance plus continue bypasses the trailing
    						// reader.next() at the end of the loop.
    						reader.next();
    						continue;
    					} else {
    						log.debug("tagName:" + tagName, msg);
    						if (sendTypeInt == INTEGRATOR_MSG) {
    							if (tagName.equalsIgnoreCase(ORIGINAL_MSGXML)) {
    								// Steps into the element content; readOriginalMSGXML copies
    								// from there up to the closing OriginalMSGXML. The break then
    								// ignores the rest of the document.
    								reader.next();
    								msg.setMessage(readOriginalMSGXML(reader,
    										messageEncoding));
    								break;
    							} else if (tagName
    									.equalsIgnoreCase(ORIGINAL_MSG_STRING)) {
    								reader.next();
    								// Takes the text event that follows the start tag and
    								// re-encodes it in the guessed payload encoding.
    								msg.setMessage(reader.getText().getBytes(
    										messageEncoding));
    								break;
    							} else if (tagName
    									.equalsIgnoreCase(ORIGINAL_MSG_BINARY)) {
    								// The Base64 text is read two events after the start tag, so
    								// the reader advances twice before decoding.
    								reader.next();
    								reader.next();
    								byte[] bytes = NGBase64.decodeToBinary(reader.getText());
    								msg.setMessage(bytes);
    								break;
    							}
    						} else if (sendTypeInt == ERROR_MESSAGE) {
    							if (tagName.equalsIgnoreCase(ORIGINAL_MSGXML)) {
    								// Skipping to the matching end tag keeps the original payload
    								// and its children out of the error document.
    								skipToCloseTag(reader, ORIGINAL_MSGXML);
    							} else if (tagName
    									.equalsIgnoreCase(ORIGINAL_MSG_STRING)) {
    								skipToCloseTag(reader, ORIGINAL_MSG_STRING);
    							} else if (tagName
    									.equalsIgnoreCase(ORIGINAL_MSG_BINARY)) {
    								skipToCloseTag(reader, ORIGINAL_MSG_BINARY);
    							} else {
    								// Any other element is copied with the text of the event right
    								// after its start tag, for example <Code>42</Code> stays
    								// <Code>42</Code>.
    								writer.writeStartElement(tagName);
    								reader.next();
    								writer.writeCharacters(reader.getText());
    								writer.writeEndElement();
    							}
    						}
    					}
    				}
    				reader.next();
    			}
    			writer.writeEndElement();
    			writer.flush();
    			writer.close();
    			// Only the error-message mode swaps the payload for the rebuilt document.
    			if (sendTypeInt == ERROR_MESSAGE) {
    				msg.setMessage(baos.toByteArray());
    			}
    		}
			logOnErrorType(msg, sendTypeInt);
		} catch (Exception e) {
			log.error("Ocorreu uma falha durante a tentativa de criar a mensagem de erro:", e, msg);
			// Persistence is attempted first. If it fails, its own MessagingException replaces the
			// one below.
			tryCreateErrorMessage(msg);
			throw new MessagingException(e);
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
		return msg;
	}

	/**
	 * Persists only when both the message and its payload are non-null.
	 */
	private void tryCreateErrorMessage(IntegratorMessage msg) throws MessagingException {
		try {
			if (msg != null && msg.getMessage() != null) {
				this.dbPers.createErrorMessage(msg);	
			}
		} catch (Exception e1) {
			log.error("Ocorreu uma falha durante a tentativa de criar a mensagem de erro:", e1, msg);
			throw new MessagingException(e1);
		}
	}

	
    /**
     * Leaves the reader on the matching end element. This lets the caller's trailing next() move
     * past it. With nested elements of the same name, it stops at the first close.
     */
    private void skipToCloseTag(XMLStreamReader reader, String tagName)
            throws XMLStreamException {
        while (true) {
            reader.next();
            if (reader.isEndElement()) {
                String tagEnd = reader.getLocalName();
                if (tagEnd.equalsIgnoreCase(tagName))
                    break;
            }
        }
    }

    private void logOnErrorType(IntegratorMessage msg, int sendTypeInt) {
        switch (sendTypeInt) {
        case INTEGRATOR_MSG:
            log.info("Sending OriginalMessage.", msg);
            break;
        case ERROR_MESSAGE:
            log.info("Sending Error Message.", msg);
            break;
        case BOTH:
            log.info("Sending IntegratorException. OriginalMessage and Error Message.", msg);
            break;
        // Reached for any sendType outside 0 to 2.
        default:
            log.error("Not identified", msg);
            break;
        }
    }
	
	/**
	 * Copies the content of the OriginalMSGXML element into a new XML document.
	 * 
	 * @param reader
	 * @param encoding
	 * @return msgBuffer
	 * @throws XMLStreamException
	 */
	private byte[] readOriginalMSGXML(XMLStreamReader reader, String encoding)
			throws XMLStreamException {
		// Writes an XML declaration in the given encoding. It then copies start elements with
		// their attributes by local name, along with text and end elements, until the end of
		// OriginalMSGXML, which is not written. For example, <OriginalMSGXML><a
		// x="1">t</a></OriginalMSGXML> yields <a x="1">t</a> after the declaration.
		XMLOutputFactory factory = XMLOutputFactory.newInstance();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter writer = factory.createXMLStreamWriter(out, encoding);
		try {
			writer.writeStartDocument(encoding, "1.0");
			while (reader.hasNext()) {
				if (reader.isStartElement()) {
					String name = reader.getLocalName();
					writer.writeStartElement(name);
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						String attName = reader.getAttributeLocalName(i);
						String attValue = reader.getAttributeValue(i);
						writer.writeAttribute(attName, attValue);
					}
				}
				if (reader.isCharacters()) {
					writer.writeCharacters(reader.getText());
				}
				if (reader.isEndElement()) {
					String tagEnd = reader.getLocalName();
					if (tagEnd.equalsIgnoreCase(ORIGINAL_MSGXML))
						break;
					writer.writeEndElement();
				}
				reader.next();
			}
			// writeEndDocument closes any elements still open in the writer.
			writer.writeEndDocument();
			writer.flush();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.debug(e.getMessage(), e);
				}
			}
		}
		// Closing a ByteArrayOutputStream has no effect, so its bytes are still readable here.
		return out.toByteArray();
	}

    /**
     * @param sendType the sendType to set
     */
    public void setSendType(final String sendType) {
        this.sendType = sendType;
    }

}
