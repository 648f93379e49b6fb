/*
 * Walks the message with a StAX stream reader, keeping the open element names in a path list plus
 * one text buffer. A flag marks whether the innermost open element has no child yet, and only such
 * elements are entered when they end. Entries accumulate in content across calls to readMessage,
 * and getContent exposes that table directly.
 */
package com.telnolia.commons.xml.parser;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a message into a table of element path to text. The path joins the local names of the
 * elements with dots. Each element without child elements is entered twice: under its full path
 * from the root element (DatasulMessage.ReturnContent.IsMessageProcessed) and under its path below
 * the root (MessageHeader.TransactionId.Name). The text is trimmed; where a path repeats, the last
 * one wins.
 */
public class XMLParserHash {

    private final byte[] message;

    private final Hashtable<String, String> content = new Hashtable<String, String>();

    public XMLParserHash(byte[] message) {
        this.message = message;
    }

    public void readMessage() throws XMLStreamException {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // External entities are not resolved while reading the message.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // CDATA sections come as plain text.
        inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(message));
        try {
            LinkedList<String> path = new LinkedList<String>();
            StringBuilder text = new StringBuilder();
            // Set at each start tag and cleared at each end tag, so once a child has ended, its
            // parent is no longer a leaf.
            boolean leaf = false;
            while (reader.hasNext()) {
                reader.next();
                if (reader.isStartElement()) {
                    path.addLast(reader.getLocalName());
                    // Text is reset at every start tag, so a leaf holds only its own text.
                    text.setLength(0);
                    leaf = true;
                } else if (reader.isCharacters() && leaf) {
                    text.append(reader.getText());
                } else if (reader.isEndElement()) {
                    if (leaf) {
                        StringBuilder key = new StringBuilder();
                        for (String name : path) {
                            if (key.length() > 0) {
                                key.append('.');
                            }
                            key.append(name);
                        }
                        String value = text.toString().trim();
                        content.put(key.toString(), value);
                        if (path.size() > 1) {
                            // Drops the root name and its dot: for R.H.T the root R has length 1,
                            // so substring(2) gives H.T. A document that is only its root element
                            // gives a single entry.
                            content.put(key.substring(path.getFirst().length() + 1), value);
                        }
                    }
                    path.removeLast();
                    leaf = false;
                }
            }
        } finally {
            reader.close();
        }
    }

    public Hashtable<String, String> getContent() {
        return content;
    }
}
