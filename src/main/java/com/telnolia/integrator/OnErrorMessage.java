/*
 * Records where a processing step failed (diagram, component, optional source ID), the raw payload
 * being handled and the error, given as text, a Throwable or both, and renders them as XML bytes
 * in toMessage. The constructors and setters only fill fields; nothing is checked or converted
 * until toMessage runs. toMessage writes the fields in a fixed element order, picks text or Base64
 * for the payload from its detected MIME type, and follows the Throwable's cause chain. If writing
 * fails with an Exception, the returned bytes hold that exception's message instead of XML.
 */
package com.telnolia.integrator;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.integrator.util.VersionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicMatch;
import net.sf.jmimemagic.MagicMatchNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OnErrorMessage {
	private String diagramName;
	private String componentName;
	/**
	 * Explicit error text; when non-null it wins over the Throwable's message in the ErrorMessage
	 * element.
	 */
	private String errorMessage;
	private transient Throwable throwable;
	/**
	 * Optional; toMessage writes a SourceID element only when this is non-null.
	 */
	private String sourceID;
	/**
	 * Raw payload bytes; the array passed in is stored and handed back by the getter as the same
	 * reference, so later changes to it show up in toMessage output.
	 */
	private byte[] originalMessage;

	private static final Log LOG = LogFactory.getLog(OnErrorMessage.class);

	/**
	 * Each constructor only assigns the arguments it takes; every other field stays null, which
	 * toMessage treats as absent (no SourceID or payload element, error text taken from the
	 * Throwable).
	 */
	public OnErrorMessage(String diagramName, String componentName,
			Throwable exception) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.throwable = exception;

	}

	public OnErrorMessage(String diagramName, String componentName,
			Throwable exception, String sourceID) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.throwable = exception;
		this.sourceID = sourceID;

	}

	public OnErrorMessage(String diagramName, String componentName,
			byte[] originalMessage, Throwable exception) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.throwable = exception;
		this.originalMessage = originalMessage;
	}

	public OnErrorMessage(String diagramName, String componentName,
			byte[] originalMessage, Throwable exception, String sourceID) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.throwable = exception;
		this.originalMessage = originalMessage;
		this.sourceID = sourceID;
	}

	public OnErrorMessage(String diagramName, String componentName,
			String errorMessage) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.errorMessage = errorMessage;
	}

	public OnErrorMessage(String diagramName, String componentName,
			byte[] originalMessage, String errorMessage) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.errorMessage = errorMessage;
		this.originalMessage = originalMessage;
	}

	public OnErrorMessage(String diagramName, String componentName,
			String errorMessage, String sourceID) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.errorMessage = errorMessage;
		this.sourceID = sourceID;
	}

	public OnErrorMessage(String diagramName, String componentName,
			byte[] originalMessage, String errorMessage, String sourceID) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.errorMessage = errorMessage;
		this.sourceID = sourceID;
		this.originalMessage = originalMessage;
	}

	public OnErrorMessage(String diagramName, String componentName,
			String errorMessage, Throwable throwable) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.errorMessage = errorMessage;
		this.throwable = throwable;
	}

	public OnErrorMessage(String diagramName, String componentName,
			byte[] originalMessage, String errorMessage, Throwable exception) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.errorMessage = errorMessage;
		this.throwable = exception;
		this.originalMessage = originalMessage;
	}

	public OnErrorMessage(String diagramName, String componentName,
			String errorMessage, Throwable exception, String sourceID) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.errorMessage = errorMessage;
		this.throwable = exception;
		this.sourceID = sourceID;
	}

	public OnErrorMessage(String diagramName, String componentName,
			byte[] originalMessage, String errorMessage, Throwable exception,
			String sourceID) {
		this.componentName = componentName;
		this.diagramName = diagramName;
		this.errorMessage = errorMessage;
		this.throwable = exception;
		this.sourceID = sourceID;
		this.originalMessage = originalMessage;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getDiagramName() {
		return diagramName;
	}

	public void setDiagramName(String diagramName) {
		this.diagramName = diagramName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Returns null when the stored Throwable is an Error or another non-Exception type, although
	 * toMessage still writes its trace.
	 */
	public Exception getException() {
		return throwable instanceof Exception ? (Exception) throwable : null;
	}

	public void setException(Exception exception) {
		this.throwable = exception;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public byte[] getOriginalMessage() {
		return originalMessage;
	}

	public void setOriginalMessage(byte[] originalMessage) {
		this.originalMessage = originalMessage;
	}

	/**
	 * Builds the document with a StAX writer over an in-memory buffer; writeStartDocument is never
	 * called, so the result has no XML declaration.
	 */
	public byte[] toMessage() {
		byte[] retorno = null;

		ByteArrayOutputStream outStream = null;
		XMLStreamWriter writer = null;

		try {
			XMLOutputFactory factory = XMLOutputFactory.newInstance();

			outStream = new ByteArrayOutputStream();
			writer = factory.createXMLStreamWriter(outStream);

			writer.writeStartElement("IntegratorException");
			writer.writeAttribute("version", "1.03");

			writer.writeStartElement("IntegratorVersion");
			writer.writeCharacters(VersionUtils.getInstallVersion());
			writer.writeEndElement();

			writer.writeStartElement("DiagramName");
			writer.writeCharacters(this.getDiagramName());
			writer.writeEndElement();

			writer.writeStartElement("ComponenteName");
			writer.writeCharacters(this.getComponentName());
			writer.writeEndElement();

			if (getSourceID() != null) {
				writer.writeStartElement("SourceID");
				writer.writeCharacters(this.getSourceID());
				writer.writeEndElement();
			}

			// The payload element depends on content: jMimeMagic must report exactly text/plain
			// for the bytes to be decoded with the charset guessed by CharsetToolkit and written
			// as text; any other type, or no match, writes Base64 after an explanatory XML
			// comment. Other jMimeMagic exceptions reach the outer catch and replace the whole
			// result.
			if (this.getOriginalMessage() != null) {
				byte[] orig = this.getOriginalMessage();

				CharsetToolkit ctk = new CharsetToolkit(orig);
				String encode = ctk.guessEncoding();

				try {
					MagicMatch match = Magic.getMagicMatch(orig);
					if (match.getMimeType().equals("text/plain")) {
						writer.writeStartElement("OriginalMSGString");

						writer
								.writeCharacters(new String(
										this.getOriginalMessage(), encode));
					} else {
						writer.writeStartElement("OriginalMSGBinary");
						writer
								.writeComment("OriginalMessage is encoded in Base64");

						writer.writeCharacters(NGBase64.encodeToUTF8(this
								.getOriginalMessage()));
					}
				} catch (MagicMatchNotFoundException ex) {
					writer.writeStartElement("OriginalMSGBinary");
					writer
							.writeComment("OriginalMessage is encoded in Base64 (could not identify message MIME type)");

					writer.writeCharacters(NGBase64.encodeToUTF8(this
							.getOriginalMessage()));
				}

				// Closes whichever payload element the branches above opened.
				writer.writeEndElement();
			}

			// ErrorMessage is always written: for example, with errorMessage null and a Throwable
			// whose getMessage() is null, the element is empty.
			if (this.getErrorMessage() == null) {
				writer.writeStartElement("ErrorMessage");
				String excMessage = this.throwable == null ? null : this.throwable.getMessage();
				writer.writeCharacters(excMessage == null ? "" : excMessage);
				writer.writeEndElement();
			} else {
				writer.writeStartElement("ErrorMessage");
				writer.writeCharacters(this.getErrorMessage());
				writer.writeEndElement();
			}

			// Writes the Throwable's toString, then each stack frame as a newline-terminated line
			// indented with four spaces and "at", much like printStackTrace output.
			if (this.throwable != null) {
				Throwable exc = this.throwable;
				writer.writeStartElement("Exception");
				String line = exc.toString();
				writer.writeCharacters(line + "\n");
				for (StackTraceElement stack : exc.getStackTrace()) {
					line = "    at " + stack.toString();
					writer.writeCharacters(line + "\n");
				}
				writer.writeEndElement();
				// Each cause in the getCause chain gets its own Cause element numbered by seq from
				// 0, so a two-level chain yields seq 0 and 1.
				Throwable throwable = exc;
				int seq = 0;
				while (throwable.getCause() != null) {
					throwable = throwable.getCause();
					writer.writeStartElement("Cause");
					writer.writeAttribute("seq", Integer.toString(seq++));
					writer.writeCharacters(throwable.toString() + "\n");
					for (StackTraceElement stack : throwable.getStackTrace()) {
						line = "    at " + stack.toString();
						writer.writeCharacters(line + "\n");
					}
					writer.writeEndElement();
				}
			}

			writer.writeEndElement();

			// Flushing pushes buffered writer output into outStream before its bytes are copied.
			writer.flush();
			retorno = outStream.toByteArray();
		} catch (Exception e) {
			// Fallback result: the failure's message, or its toString when the message is null,
			// encoded with the platform default charset; callers receive plain text, not XML.
			retorno = (e.getMessage() != null ? e.getMessage() : e.toString()).getBytes();
		} finally {
			// Close failures are only logged at debug level and leave the returned bytes
			// unchanged.
			try {
				writer.close();
				outStream.close();
			} catch (XMLStreamException e) {
				LOG.debug(e.getMessage(), e);
			} catch (IOException e) {
				LOG.debug(e.getMessage(), e);
			}
		}
		return retorno;
	}
}
