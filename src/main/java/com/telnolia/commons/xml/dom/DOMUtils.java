/*
 * Wraps JAXP. Both public loaders feed one private loader with an InputSource, documents and
 * sources are serialized with an identity transformer, and each XPath query gets a fresh XPath
 * object. No factory or XPath object is kept between calls, so each call builds its own.
 */
package com.telnolia.commons.xml.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers: load a document from text or a stream, write a document or a source as text, and
 * evaluate XPath expressions on a document.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    public static Document loadXMLFrom(String xml, boolean namespaceAware) throws SAXException, IOException {
        // The text is read as characters, so an encoding named in its declaration plays no part.
        return loadXMLFrom(new InputSource(new StringReader(xml)), namespaceAware);
    }

    public static Document loadXMLFrom(InputStream input, boolean namespaceAware) throws SAXException, IOException {
        // Here the parser decodes the bytes itself, from a byte order mark or the declaration.
        return loadXMLFrom(new InputSource(input), namespaceAware);
    }

    private static Document loadXMLFrom(InputSource input, boolean namespaceAware) throws SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        try {
            // External general entities are turned off before the builder is made. A
            // ParserConfigurationException from setFeature or newDocumentBuilder is wrapped as
            // SAXException, so callers handle only SAX and I/O errors.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            return factory.newDocumentBuilder().parse(input);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /**
     * @throws IllegalStateException if the document cannot be written
     */
    public static String xmlToString(Document doc) {
        try {
            // A TransformerException is rethrown unchecked, so this form declares no exception.
            return sourceToString(new DOMSource(doc));
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sourceToString(Source source) throws TransformerException {
        StringWriter writer = new StringWriter();
        // newTransformer() with no stylesheet copies the source unchanged to the writer, and the
        // text carries the default XML declaration.
        TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(writer));
        return writer.toString();
    }

    /**
     * @return the expression's value as a string
     */
    public static String evalXPath(String expression, Document doc) throws XPathExpressionException {
        // The result is the expression's string value: "/a/b" on <a><b>x</b></a> gives "x", and a
        // path that matches nothing gives "".
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    /**
     * @param returnType one of the XPathConstants
     */
    public static Object evalXPathAs(String expression, Document doc, QName returnType, NamespaceContext context)
            throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(context);
        return xpath.evaluate(expression, doc, returnType);
    }

    /**
     * @param namespaces prefix to namespace URI, for the prefixes the expression uses
     */
    public static Object evalXPathAs(String expression, Document doc, QName returnType,
            final Map<String, String> namespaces) throws XPathExpressionException {
        return evalXPathAs(expression, doc, returnType, new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = namespaces.get(prefix);
                // An unknown prefix maps to the empty URI, which stands for no namespace, so it
                // matches only names without a namespace.
                return uri == null ? "" : uri;
            }

            public String getPrefix(String namespaceURI) {
                for (Map.Entry<String, String> entry : namespaces.entrySet()) {
                    // Returns the first prefix, in the map's iteration order, that is bound to the
                    // URI. The map's values must not be null.
                    if (entry.getValue().equals(namespaceURI)) {
                        return entry.getKey();
                    }
                }
                return null;
            }

            public Iterator<String> getPrefixes(String namespaceURI) {
                // At most one prefix per URI is reported: the one getPrefix finds.
                String prefix = getPrefix(namespaceURI);
                return prefix == null ? Collections.<String>emptyList().iterator()
                        : Collections.singletonList(prefix).iterator();
            }
        });
    }
}
