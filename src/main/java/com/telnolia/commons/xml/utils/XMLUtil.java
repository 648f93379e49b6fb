/*
 * Static helpers over DOM: getDocument parses a byte array through DOMUtils without namespace
 * awareness, and toString serializes a document back through DOMUtils. The getAttribute pair reads
 * one attribute by name, and the one-argument form delegates to the defaulted form with null as
 * the default.
 */
package com.telnolia.commons.xml.utils;

import com.telnolia.commons.xml.dom.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Small helpers on DOM documents and nodes.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * Parses the bytes into a document. The parser is not namespace aware, so an XPath on the
     * document names elements as they are written.
     */
    public static Document getDocument(byte[] xml) throws SAXException, IOException {
        return DOMUtils.loadXMLFrom(new ByteArrayInputStream(xml), false);
    }

    public static String toString(Document doc) {
        return DOMUtils.xmlToString(doc);
    }

    /**
     * @return the value of the node's attribute, or null when it has no such attribute
     */
    public static String getAttribute(Node node, String name) {
        return getAttribute(node, name, null);
    }

    /**
     * @return the value of the node's attribute, or defaultValue when it has no such attribute
     */
    public static String getAttribute(Node node, String name, String defaultValue) {
        // Node.getAttributes is null for any node that is not an element, such as a text node, so
        // those nodes yield defaultValue instead of throwing.
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? defaultValue : attribute.getNodeValue();
    }
}
