/*
 * Static helpers for the endpoint: a wrapping sequence counter, date formatting, and
 * toProgressRecords, which cuts a payload into chunks of at most 30000 characters. The two
 * protocol builders copy an incoming XML message with StAX and rewrite every DateTime text to a
 * given date. They then add a ReturnContent block as soon as MessageHeader closes, close the
 * document at that point, and chunk the result with toProgressRecords. The counter is one static
 * field shared by every caller.
 */
package com.telnolia.integrator.components.datasuleai;

import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Classe para conter metodos comuns a toda integracao Datasul
 */
public final class DATASULUtils {

    private static final IntegratorLog LOGGER = new IntegratorLog(
            DATASULUtils.class);

    /**
     * Holds the next value to hand out, and getNextNumSequencia keeps returned values in the range
     * 1 to 500.
     */
    private static int numSequenciaFila = 1;

    private DATASULUtils() {
    }

    public static int getNextNumSequencia() {
        // The check runs before the post-increment. After 500 is returned the field holds 501, so
        // the next call resets it and returns 1.
        if (numSequenciaFila > 500) {
            numSequenciaFila = 1;
        }
        return numSequenciaFila++;
    }

    public static String formatDate(Date date) {
        // Default layout, the same one the endpoint uses for its generation date.
        return formatDate(date, "yyyy/MM/dd HH:mm:ss");
    }

    public static String formatDate(Date date, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    /**
     * Builds a received acknowledgement. It copies the message up to the end of MessageHeader,
     * puts eaiDate in yyyy-MM-dd'T'HH:mm:ss form in place of each DateTime text, and adds
     * ReturnContent with IsMessageProcessed set to yes. Elements after MessageHeader are not
     * copied.
     */
    public static List<String> createReceivedProtocol(IntegratorMessage imsg,
            Date eaiDate) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CharsetToolkit ctk;
        XMLStreamReader reader;
        XMLStreamWriter writer;
        try {
            ctk = new CharsetToolkit(imsg.getMessage());
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // Input encoding is guessed from the bytes, and output is written in the platform
            // default charset, which is also the charset toProgressRecords decodes with.
            reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(imsg.getMessage()), ctk.guessEncoding());
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(baos, Charset.defaultCharset().name());
            String name = "";
            for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
                if (reader.isStartElement()) {
                    name = reader.getLocalName();
                    // Only local names are written, so element and attribute prefixes are not
                    // carried over.
                    writer.writeStartElement(name);
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        writer.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    }
                }
                if (reader.isCharacters()) {
                    // name holds the open element's tag and is cleared at each end tag, so text
                    // events are matched against it.
                    if ("DateTime".equals(name)) {
                        // Each character event inside DateTime is replaced by the whole formatted
                        // date, so the original value is dropped.
                        String newDate = formatDate(eaiDate, "yyyy-MM-dd'T'HH:mm:ss");
                        writer.writeCharacters(newDate);
                    } else if (reader.hasText()) {
                        writer.writeCharacters(reader.getText());
                    }
                }
                if (reader.isEndElement()) {
                    writer.writeEndElement();
                    // The ended element's name is tested before clearing, so ReturnContent is
                    // written right after MessageHeader closes, as its sibling.
                    name = reader.getLocalName();
                    if ("MessageHeader".equals(name)) {
                        writer.writeStartElement("ReturnContent");
                        writer.writeStartElement("IsMessageProcessed");
                        writer.writeCharacters("yes");
                        writer.writeEndElement();
                        writer.writeEndElement();
                        // writeEndDocument closes every element still open, including the root,
                        // and the break ends the copy.
                        writer.writeEndDocument();
                        break;
                    }
                    name = "";
                }
            }
            writer.writeEndDocument();
            // The writer has to be flushed before the buffered bytes are taken from baos.
            writer.flush();
            return toProgressRecords(baos.toByteArray());
        } finally {
            baos.close();
        }
    }

    /**
     * Makes the same copy as createReceivedProtocol, but the added block sets IsMessageProcessed
     * to no and carries one Error with the given code, the fixed type business_error and the given
     * description.
     */
    public static List<String> createErrorProtocol(IntegratorMessage imsg,
            Date eaiDate, String errorCode, String errorDesc) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CharsetToolkit ctk;
        XMLStreamReader reader;
        XMLStreamWriter writer;
        try {
            ctk = new CharsetToolkit(imsg.getMessage());
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(imsg.getMessage()), ctk.guessEncoding());
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(baos, Charset.defaultCharset().name());
            String name = "";
            for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
                if (reader.isStartElement()) {
                    name = reader.getLocalName();
                    writer.writeStartElement(name);
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        writer.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    }
                }
                if (reader.isCharacters()) {
                    if ("DateTime".equals(name)) {
                        String newDate = formatDate(eaiDate, "yyyy-MM-dd'T'HH:mm:ss");
                        writer.writeCharacters(newDate);
                    } else if (reader.hasText()) {
                        writer.writeCharacters(reader.getText());
                    }
                }
                if (reader.isEndElement()) {
                    writer.writeEndElement();
                    name = reader.getLocalName();
                    if ("MessageHeader".equals(name)) {
                        writer.writeStartElement("ReturnContent");
                        writer.writeStartElement("IsMessageProcessed");
                        writer.writeCharacters("no");
                        writer.writeEndElement();
                        writer.writeStartElement("ListOfError");
                        writer.writeStartElement("Error");
                        writer.writeStartElement("Id");
                        writer.writeCharacters(errorCode);
                        writer.writeEndElement();
                        writer.writeStartElement("Type");
                        writer.writeCharacters("business_error");
                        writer.writeEndElement();
                        writer.writeStartElement("Desc");
                        writer.writeCharacters(errorDesc);
                        writer.writeEndElement();
                        writer.writeEndElement();
                        writer.writeEndElement();
                        // This closes ReturnContent. The elements close in the order Id, Type,
                        // Desc, Error, ListOfError, ReturnContent.
                        writer.writeEndElement();
                        writer.writeEndDocument();
                        break;
                    }
                    name = "";
                }
            }
            writer.writeEndDocument();
            writer.flush();
            return toProgressRecords(baos.toByteArray());
        } finally {
            baos.close();
        }
    }

    /**
     * Advances the reader until the end tag with the given local name, or to the end of the
     * document if that tag never closes. The matching end tag is the last event consumed.
     */
    private static void jumpTag(String tag, XMLStreamReader reader)
            throws Exception {
        for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (reader.isEndElement() && (reader.getLocalName().equals(tag))) {
                return;
            }
        }
    }

    /**
     * Decodes the bytes with the platform default charset and splits by character count, not
     * bytes. Example: 65000 characters give num_partes 2 and resto 5000, raised to 3 chunks of
     * 30000, 30000 and 5000, while exactly 60000 gives two chunks. An empty payload still yields
     * one empty chunk, so the endpoint inserts at least one row.
     */
    public static List<String> toProgressRecords(byte[] message) {
        LOGGER.debug("Adaptando mensagem para o Progress");

        // Lista de Strings que terão mensagens menores que o tamanho máximo de
        // um registro no Progress
        Vector<String> listOfProgressRecords = new Vector<String>();
        // Converte byte[] para String
        String des_conteudo = new String(message);
        // Obtem o tamanho de characters
        int size = des_conteudo.length();

        // verifica se existe a necessidade de dividir a mensagem
        if (size >= 30000) {
            // Calcula para determinar quantas partes necessita
            int num_partes = (size / 30000);
            int resto = (size % 30000);
            // Como o tamanho da mensagem é maior que o suportado é obrigatório
            // adicionar mais "uma parte"
            if (resto > 0) {
                num_partes++;
            }
            LOGGER.debug("Message Size : " + size);
            LOGGER.debug("Sobra : " + resto);
            for (int i = 0; i < num_partes; i++) {
                LOGGER.debug("Processando parte : " + (i + 1));
                // The last chunk runs to the end of the string, which is how it picks up the
                // remainder.
                if (i == (num_partes - 1)) {
                    String parte = des_conteudo.substring(i * 30000,
                            des_conteudo.length());
                    listOfProgressRecords.add(parte);
                } else {
                    String parte = des_conteudo.substring(i * 30000, (i + 1)
                            * 30000);
                    listOfProgressRecords.add(parte);
                }
            }
        } else {
            // Não existe a necessidade de dividir a mensagem
            listOfProgressRecords.add(des_conteudo);
        }
        LOGGER.debug("Total registros Progress : "
                + listOfProgressRecords.size());
        return listOfProgressRecords;
    }

}
