/*
 * Runs a SAX parse with a Builder handler. The handler mirrors the open elements on a stack and
 * collects their text on a parallel stack, then the finished root, and any DOCTYPE it saw, are
 * wrapped in an XMLDoc. Every public form funnels into parse(InputSource, boolean), which makes a
 * new factory and handler per call.
 */
package com.telnolia.commons.xml.parser;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Builds an {@link XMLDoc} from XML text, a file, a stream or bytes. Without namespaces (every
 * form but parse(InputSource, true)) element and attribute names lose their prefix and the xmlns
 * declarations are dropped, so that elements are found by their local name. With namespaces the
 * names and declarations stay as written. Whitespace between child elements is dropped; the text
 * of an element without children is kept as it is. An external DTD is not read.
 */
public final class XMLParser {

    /**
     * The first is an Apache Xerces feature. setFeature throws SAXNotRecognizedException, a
     * SAXException, on a parser that does not know a feature.
     */
    private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";

    /**
     * Registering the builder under this property is what makes the parser call startDTD; without
     * it the doctype would be lost.
     */
    private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";

    private XMLParser() {
    }

    /**
     * @param xml the XML text
     */
    public static XMLDoc parse(String xml) throws SAXException, IOException {
        // Read as characters, so the encoding in the declaration is not used.
        return parse(new InputSource(new StringReader(xml)), false);
    }

    public static XMLDoc parse(byte[] xml) throws SAXException, IOException {
        return parse(new InputSource(new ByteArrayInputStream(xml)), false);
    }

    public static XMLDoc parse(InputStream input) throws SAXException, IOException {
        return parse(new InputSource(input), false);
    }

    public static XMLDoc parse(File file) throws SAXException, IOException {
        // Passed as a URI system id, so the parser opens the file itself and resolves relative
        // references against it.
        return parse(new InputSource(file.toURI().toString()), false);
    }

    public static XMLDoc parse(InputSource input, boolean withNamespaces) throws SAXException, IOException {
        SAXParser parser;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature(LOAD_EXTERNAL_DTD, false);
            factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        Builder builder = new Builder(withNamespaces);
        parser.setProperty(LEXICAL_HANDLER, builder);
        parser.parse(input, builder);
        XMLDoc doc = new XMLDoc(builder.root);
        if (builder.docTypeName != null) {
            doc.setDocType(builder.docTypeName, builder.docTypePublicId, builder.docTypeSystemId);
        }
        return doc;
    }

    private static String localName(String qName) {
        // indexOf gives -1 when there is no colon, so the whole name is kept: "soap:Body" gives
        // "Body", and "Body" stays "Body".
        return qName.substring(qName.indexOf(':') + 1);
    }

    private static final class Builder extends DefaultHandler2 {

        private final boolean withNamespaces;

        /**
         * The stack of open elements. texts holds one buffer per entry, and the two are pushed and
         * popped together.
         */
        private final LinkedList<XMLElement> elements = new LinkedList<XMLElement>();

        private final LinkedList<StringBuilder> texts = new LinkedList<StringBuilder>();

        private XMLElement root;

        private String docTypeName;

        private String docTypePublicId;

        private String docTypeSystemId;

        Builder(boolean withNamespaces) {
            this.withNamespaces = withNamespaces;
        }

        @Override
        public void startDTD(String name, String publicId, String systemId) {
            docTypeName = name;
            docTypePublicId = publicId;
            docTypeSystemId = systemId;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The factory is not namespace aware by default, so the localName argument may be
            // empty; the name is taken from qName instead.
            XMLElement element = new XMLElement(withNamespaces ? qName : localName(qName));
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getQName(i);
                if (withNamespaces) {
                    element.addAttribute(name, attributes.getValue(i));
                } else if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                    // Stripping prefixes can merge names: a:id and b:id both become id, and the
                    // later value replaces the earlier one.
                    element.addAttribute(localName(name), attributes.getValue(i));
                }
            }
            if (elements.isEmpty()) {
                // The first element opened is the root; every later one is appended to the
                // innermost open element.
                root = element;
            } else {
                elements.getLast().add(element);
            }
            elements.addLast(element);
            texts.addLast(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (!texts.isEmpty()) {
                // Every piece of the element's text is appended here, including the pieces between
                // its children.
                texts.getLast().append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            XMLElement element = elements.removeLast();
            String text = texts.removeLast().toString();
            // A leaf keeps its text even when blank, so a parsed <a/> gets "" and is written back
            // as <a></a>. For an element with children, whitespace-only text is dropped and any
            // other text is kept whole.
            if (!element.hasChildren() || text.trim().length() > 0) {
                element.setText(text);
            }
        }
    }
}
