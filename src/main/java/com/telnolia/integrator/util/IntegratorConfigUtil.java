/*
 * Rewrites the integrator configuration XML in place by streaming its StAX events from an
 * in-memory copy into an in-memory buffer. NF-e and DialupConfig elements inside InternalConfig
 * are dropped together with their content. Each FiscalSender element is replaced by an empty
 * element carrying the same attributes, with a DOCTYPE of 59 or 60 rewritten to 76 or 72. The file
 * is overwritten only when one of these elements was seen, and any failure is logged as a warning
 * while the method returns normally.
 */
package com.telnolia.integrator.util;

import com.telnolia.commons.utils.string.CharsetToolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;

/**
 * Classe responsável por alterar o arquivo de configuração do integrator. 
 * <br>
 * Esta classe remove as tags 'DialupConfig' e 'NF-e' dentro de 'InternalConfig' e altera o Doc Type do FiscalSender.  
 */
public final class IntegratorConfigUtil {

	private static final IntegratorLog LOG = new IntegratorLog(IntegratorConfigUtil.class);
	
	/**
	 * Altera o arquivo de configuração do integrator. 
	 * 
	 * @param config arquivo de Configuração.
	 */
	public static void updateInternalConfig(File config) {
		XMLEventReader reader = null;
		XMLEventWriter writer = null;
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		
		try {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
			
			// The whole file is read into memory first, so the same bytes feed both encoding
			// detection and the parser, and the file can later be overwritten from the output
			// buffer.
			byte[] msg = IOUtils.toByteArray(new FileInputStream(config));
			bais = new ByteArrayInputStream(msg);
			baos = new ByteArrayOutputStream();
			
			CharsetToolkit ctk = new CharsetToolkit(msg);
			
			reader = 
				inputFactory.createXMLEventReader(bais, ctk.guessEncoding());
			
			// Output is encoded with the same encoding that was guessed for the input.
			writer = 
				outputFactory.createXMLEventWriter(baos, ctk.guessEncoding());
			
			
			// internalConfigTag tracks whether parsing is inside InternalConfig, writeEvent is
			// cleared while a dropped or replaced element is open, and the two has-flags decide
			// whether the file is rewritten at the end.
			boolean internalConfigTag = false;
			boolean writeEvent = true;
			boolean hasTagToDelete = false;
			boolean hasTagFiscalSenderToUpdate = false;
			
			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				// Text is copied only while writing is on; suppressed text falls through to the
				// final else branch, where it is discarded as well.
				if (event.isCharacters() && writeEvent) {
					writer.add(event.asCharacters());
					continue;
				}
				else if (event.isStartElement()) {
					String tagName = event.asStartElement().getName().getLocalPart();
					if ("InternalConfig".equals(tagName)) {
						internalConfigTag = true;
					}
					else if (internalConfigTag && 
							("NF-e".equals(tagName) || "DialupConfig".equals(tagName))) {
						// Suppression starts here, so this start tag and everything up to the
						// matching end tag are not written.
						writeEvent = false;
						hasTagToDelete = true;
					}
					else if ("FiscalSender".equals(tagName)) {							
						writeEvent = false;
						hasTagFiscalSenderToUpdate = true;
						// A new empty FiscalSender is written at once, with attributes taken from
						// the original; because writeEvent stays false until the original end tag,
						// the original start tag, its children and its text are never copied.
						StartElement startFiscalSender = eventFactory.createStartElement("", "", "FiscalSender");
						writer.add(startFiscalSender);
						
						StartElement startElement = event.asStartElement();
						Iterator attributes = startElement.getAttributes();
						
						while(attributes.hasNext()) {
							Attribute attribute = (Attribute) attributes.next();
							// This name check ignores case and the one below does not, so
							// docType="59" becomes DOCTYPE="76" while docType="60" is copied
							// unchanged; the written attribute is always named DOCTYPE.
							if(attribute.getName().toString().equalsIgnoreCase("DOCTYPE") 
									&& attribute.getValue().equals("59")) {
								XMLEvent attrNewValue = eventFactory.createAttribute("DOCTYPE", "76");
								writer.add(attrNewValue);
							}
							else if(attribute.getName().toString().equals("DOCTYPE") 
									&& attribute.getValue().equals("60")) {
								XMLEvent attrNewValue = eventFactory.createAttribute("DOCTYPE", "72");
								writer.add(attrNewValue);
							}
							else {
								writer.add(attribute);
							}
						}
						
						EndElement endFiscalSender = eventFactory.createEndElement(null, null, "FiscalSender");
						writer.add(endFiscalSender);
					}
				
					// Start tags for which writeEvent was just cleared are skipped here;
					// InternalConfig and all other tags are copied.
					if (writeEvent)
						writer.add(event);
				}
				else if (event.isEndElement()) {
					// The end tag is written before the flags are reset, so the closing tag of a
					// dropped element is left out, as is the original FiscalSender end tag, which
					// the synthetic end event already replaced.
					if (writeEvent)
						writer.add(event);
					
					String tagName = event.asEndElement().getName().getLocalPart();
					if ("InternalConfig".equals(tagName)) {
						internalConfigTag = false;
					}
					else if (internalConfigTag && 
							("NF-e".equals(tagName) || "DialupConfig".equals(tagName))) {
						writeEvent = true;
					}
					else if ("FiscalSender".equals(tagName)) {
						writeEvent = true;
					}
				}
				else {
					if (writeEvent)
						writer.add(event);
				}
			}
			writer.flush();
			
			// The FiscalSender flag is set for any FiscalSender, so the file is rewritten even
			// when no DOCTYPE value matched; when neither flag is set, the file is left untouched.
			if (hasTagToDelete) {
				LOG.info("Arquivo de configuração será alterado para remover as tags DialupConfig " +
					"e/ou NF-e");
				IOUtils.write(baos.toByteArray(), new FileOutputStream(config));
			}
			else if (hasTagFiscalSenderToUpdate) {
					LOG.info("Arquivo de configuração irá alterar o DocType do Componente FiscalSender");
					IOUtils.write(baos.toByteArray(), new FileOutputStream(config));
			}	
		}
		catch (Exception e) {
			// Errors, including parse failures, are only logged, so the caller gets no signal, and
			// the file changes only if the write step was reached.
			LOG.warn("Não foi possível alterar arquivo de configuração: " + e.getMessage());
		}
		finally {
			IOUtils.closeQuietly(bais);
			IOUtils.closeQuietly(baos);
			try {
				if (reader != null)
					reader.close();
				if (writer != null)
					writer.close();
			} catch (XMLStreamException e) {
				LOG.error(e.getMessage(), e);
			} 
		}
	}
	
	/**
	 * A private constructor, because the class is used only through its static method.
	 */
	private IntegratorConfigUtil() {
		
	}

}
