/*
 * Works out partner and document identifiers from raw message bytes, following rules in a ".std"
 * XML description loaded from the classpath or passed as a stream. The byte-array
 * getIdentification parses that description with Xerces and walks its IDENTIFIER elements in
 * order, sending each to a text, StAX or XPath extractor according to its first child element. The
 * first value found is returned, or, when the entry has MAP elements, translated through them. The
 * class acts as its own entity resolver and error handler, so every external entity maps to one
 * bundled schema resource and any parser warning or error ends the parse.
 * getTelnoliaIdentifications runs four fixed description files against one message.
 */
package com.telnolia.integrator;

import com.ctc.wstx.exc.WstxIOException;
import com.ctc.wstx.exc.WstxUnexpectedCharException;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.xml.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.InputStream;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MessageIdentifier implements EntityResolver, ErrorHandler {
    public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0041$";

    private static final Logger LOG = Logger.getLogger(MessageIdentifier.class);

    /**
     * Built once at class load and shared by every instance; only the StAX extractor reads from
     * it.
     */
    private static final XMLInputFactory INPUT_FACTORY = XMLInputFactory.newInstance();

    static {
        // Sets the JVM-wide property that XMLInputFactory lookups consult to choose the Woodstox
        // implementation.
        System.setProperty("javax.xml.stream.XMLInputFactory",
                                    "com.ctc.wstx.stax.WstxInputFactory");
        // Messages are untrusted input: never resolve external entities
        INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    /**
     * @deprecated
     * Returns the receiver id based on the standards file.
     *
     * @param stdFileName name of the standard description file.
     * @param message the message.
     * @return the identification of the receiver for that message based on the standar.
     * @throws Exception if any error occurs.
     */
    @Deprecated
    public String getIdentification(String stdFileName, String message) throws Exception {
        // The system class loader is tried first and the thread context class loader second, both
        // with the lowercased name plus ".std". If neither finds it, a null stream goes on and the
        // byte-array overload throws "STD FILE NOT FOUND".
        InputStream is = ClassLoader.getSystemResourceAsStream(stdFileName.toLowerCase(Locale.getDefault()) + ".std");
        if (is == null) {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(stdFileName.toLowerCase(Locale.getDefault()) + ".std");
            if (is == null) {
                LOG.warn("Standart file not found: " + stdFileName.toLowerCase(Locale.getDefault()) + ".std");
            }
        }
        String result = "";
        try {
            result = getIdentification(is, message);
        } finally {
            // The stream is closed only when a loader supplied one, even if identification throws.
            if (is != null) {
                is.close();
            }
        }
        return result;
    }

    /**
     * @deprecated
     * Returns the receiver id based on the standards file.
     *
     * @param std the standards file.
     * @param message the message.
     * @return the identification of the receiver for that message based on the standar.
     * @throws Exception if any error occurs.
     */
    @Deprecated
    public String getIdentification(InputStream std, String message) throws Exception {
        // The message string is turned into bytes with the platform default charset.
        return getIdentification(std, message.getBytes());
    }

    /**
     * Returns the receiver id based on the standards file.
     *
     * @param std the standards file.
     * @param message the message.
     * @return the identification of the receiver for that message based on the standar.
     * @throws Exception if any error occurs.
     */
    public String getIdentification(InputStream std, byte[] message) throws Exception {
        if (std == null) {
            throw new Exception("STD FILE NOT FOUND");
        }

        // STEP 1 - PROCESS THE FILE
        DOMParser domParser = new DOMParser();
        domParser.setErrorHandler(this);
        domParser.setEntityResolver(this);
        // External DTDs are still loaded, but resolveEntity swaps each one for the bundled schema
        // resource; validation stays off.
        domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
        domParser.setFeature("http://xml.org/sax/features/validation", false);
        domParser.setFeature("http://apache.org/xml/features/validation/schema", false);
        domParser.parse(new InputSource(std));
        Element root = domParser.getDocument().getDocumentElement();
        NodeList idList = root.getElementsByTagName("IDENTIFIER");
        // END OF FILE PROCESSING
        for (int i = 0; i < idList.getLength(); i++) {
            Element idElement =(Element) idList.item(i);
            // The first descendant element picks the strategy, so each IDENTIFIER must contain at
            // least one element; a tag other than TXT, XML or XPATH leaves ident null and skips
            // the entry.
            Element typeElem = (Element) idElement.getElementsByTagName("*").item(0);
            String ident = null;
            if (typeElem.getTagName().equals("TXT")) {
                ident = this.getTXTIdentification(idElement, message);
            } else if (typeElem.getTagName().equals("XML")) {
                ident = this.getXMLIdentificationWithStax(idElement, message);
            } else if (typeElem.getTagName().equals("XPATH")) {
                ident = this.getXMLIdentificationWithXPath(idElement, message);
            }

            if (ident != null) {
                ident = ident.trim();
                NodeList mapList = idElement.getElementsByTagName("MAP");
                if (mapList.getLength() == 0) {
                        return ident;
                } else {
                    for (int j = 0; j < mapList.getLength(); j++) {
                        Element map = (Element) mapList.item(j);
                        Element from = (Element) map.getElementsByTagName("FROM").item(0);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("from : " + from.getFirstChild().getNodeValue());
                        }
                        // The trimmed ident must equal the FROM text exactly, while the TO text is
                        // trimmed before it is returned.
                        if (from != null && from.getFirstChild().getNodeValue().equals(ident)) {
                            String toPartner = map.getElementsByTagName("TO").item(0).getFirstChild().getNodeValue().trim();
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("to : " + toPartner);
                            }
                            return toPartner;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks for the identification inside a text message.
     * @param root root element of the process.
     * @param message message.
     * @throws Exception if any error occurs.
     */
    private String getTXTIdentification(Element root, byte[] message) throws Exception {
        // Here root is one IDENTIFIER element, and every lookup below takes the first matching
        // descendant anywhere beneath it.
        Element txtElem = (Element) root.getElementsByTagName("TXT").item(0);
        if (txtElem == null) {
            return null;
        }

        // When REGEXP is present it overrides all of the line-based settings below.
        Element regex = (Element) root.getElementsByTagName("REGEXP").item(0);
        if (regex != null) {
            String regExValue = regex.getFirstChild().getNodeValue();

            Element groupElement = (Element) root.getElementsByTagName("GROUP").item(0);
            int group = (groupElement == null) ? 1 : Integer.parseInt(groupElement.getFirstChild().getNodeValue());

            Pattern pattern = Pattern.compile(regExValue);
            Matcher matcher = pattern.matcher(new String(message));
            if (matcher.find()) {
                int groups = matcher.groupCount();
                // The returned group is GROUP minus one: with GROUP absent, group(0), the whole
                // match, comes back; with GROUP 2 and one capture group, group(1) comes back;
                // GROUP 3 gives 2 > 1 and so null.
                if ((group - 1) <= groups && group > 0) {
                    return matcher.group(group - 1);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        char eol = '\n';
        if (txtElem.hasAttribute("eol")) {
            String eolChar = txtElem.getAttribute("eol");
            // A value such as "\13" is read as a decimal code, so Integer.parseInt("13") yields
            // carriage return; otherwise the attribute's first character is the line end, and an
            // empty attribute keeps '\n'.
            if (eolChar != null && eolChar.startsWith("\\") && eolChar.length() > 1) {
                eolChar = String.valueOf((char) Integer.parseInt(eolChar.substring(1)));
            }
            eol = ((eolChar == null || eolChar.length() <= 0) ? '\n' : eolChar.charAt(0));
        }

        // Stays 0 when the attribute is absent and is handed to the reader unchanged.
        int blocksize = 0;
        if (txtElem.hasAttribute("blocksize"))
            blocksize = Integer.parseInt(txtElem.getAttribute("blocksize"));
        NGStreamReader reader = new NGStreamReader(new ByteArrayInputStream(message), eol);
        reader.setBlock(blocksize);
        // LINE NUMBER OR MATCH START
        Element lineMatchElem = (Element) root.getElementsByTagName("LINEMATCH").item(0);
        String line = null, token = null;
        // Without LINEMATCH, LINENUMBER is required and is 1-based.
        if (lineMatchElem == null) {
            Element lineNumberElem = (Element) root.getElementsByTagName("LINENUMBER").item(0);
            String lineNumber = lineNumberElem.getFirstChild().getNodeValue();
            int lineNum = Integer.parseInt(lineNumber);
            // idx is compared before it is incremented, so LINENUMBER 3 stops on the third line
            // read. A value below 1, or past the last line, reads to the end and leaves line null.
            int idx = 1;
            while ((line = reader.readLine()) != null) {
                if (idx++ == lineNum) {
                    break;
                }
            }
        } else {
            String lineMatch = lineMatchElem.getFirstChild().getNodeValue();
            // The first line that begins with the LINEMATCH text is kept; if none does, line ends
            // up null.
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith(lineMatch)) {
                    continue;
                } else {
                    break;
                }
            }
        }
        if (line != null) {
            // OCCURRENCE
            Element separatorElem = (Element) root.getElementsByTagName("SEPARATOR").item(0);
            if (separatorElem != null) {
                String separator = separatorElem.getFirstChild().getNodeValue();
                // A leading backslash turns the rest into a decimal character code, so "\9"
                // becomes a tab.
                if (separator != null && separator.startsWith("\\")) {
                    separator = String.valueOf((char) Integer.parseInt(separator.substring(1).trim()));
                }
                Element occurrenceElem = (Element) root.getElementsByTagName("OCCURRENCE").item(0);
                String occurrence = occurrenceElem.getFirstChild().getNodeValue();
                int occurenceInt = Integer.parseInt(occurrence);
                // StringTokenizer treats each separator character as a delimiter and skips empty
                // fields, so "A;B;;C" split on ";" with OCCURRENCE 3 gives "C". An OCCURRENCE past
                // the last field leaves token null and the whole line in use.
                StringTokenizer stLine = new StringTokenizer(line, separator);
                int i = 1;
                while (stLine.hasMoreTokens()) {
                    String tokenTmp = stLine.nextToken();
                    if (i == occurenceInt) {
                        token = tokenTmp.trim();
                        break;
                    }
                    i++;
                }
            }
            if (token != null) {
                line = token;
            }

            Element startElem = (Element) root.getElementsByTagName("START").item(0);
            if (startElem != null) {
                String start = startElem.getFirstChild().getNodeValue();
                // START is 1-based: on "ABCDEFGH" with START 3 and LENGTH 4, startIdx is 2 and
                // substring(2, 6) returns "CDEF". A line shorter than startIdx + len gives null.
                int startIdx = Integer.parseInt(start) - 1;
                Element lengthElem = (Element) root.getElementsByTagName("LENGTH").item(0);
                String length = lengthElem.getFirstChild().getNodeValue();
                int len = Integer.parseInt(length);
                return (line.length() >= (startIdx + len)) ? line.substring(startIdx, startIdx + len).trim() : null;
            } else {
                // Without START the result is the selected field, so a matched line still returns
                // null when no SEPARATOR or field was chosen.
                return token;
            }
        }
        return null;
    }

    /**
     * Evaluates path against doc and returns the text content of the first node it selects, or
     * null when it selects none. An expression whose value is not a node set, such as a count,
     * makes the NODE evaluation throw, and it is then evaluated again as a string.
     */
    public String evaluateXPath(Document doc, String path) throws XPathExpressionException {
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        XPathExpression expr = xpath.compile(path);
        try {
            Node node = (Node) expr.evaluate(doc, XPathConstants.NODE);

            if (node == null) {
                return null;
            }
            return node.getTextContent();
        } catch (XPathException e) {
            return expr.evaluate(doc);
        }
    }

    /**
     * EXPRESSION is required and its text is used unchanged as the XPath.
     */
    private String getXMLIdentificationWithXPath(Element root, byte[] message) throws Exception {
        Element exprElem = (Element) root.getElementsByTagName("EXPRESSION").item(0);
        String expr = exprElem.getFirstChild().getNodeValue();
        Document doc = XMLUtil.getDocument(message);
        return evaluateXPath(doc, expr);
    }

    /**
     * Streams the message and walks a slash-separated PATH of local names, ignoring prefixes.
     * Without VALUE-OF it returns the matched element's qualified name; with "." it returns the
     * character event right after the start tag; any other VALUE-OF names an attribute to return.
     */
    private String getXMLIdentificationWithStax(Element root, byte[] message) throws Exception {
        Element pathElem = (Element) root.getElementsByTagName("PATH").item(0);
        String path = pathElem.getFirstChild().getNodeValue();
        Element valueElem = (Element) root.getElementsByTagName("VALUE-OF").item(0);

        // CREATES THE TOKENIZER
        StringTokenizer stPath = new StringTokenizer(path, "/");
        // StringTokenizer skips empty segments, so a leading slash makes no difference, but PATH
        // must hold at least one name.
        String token = stPath.nextToken();
        // tokensNumber is the total number of segments: "a/b/c" gives 2 remaining plus the one
        // taken, so 3.
        int tokensNumber = stPath.countTokens() + 1;

        ByteArrayInputStream bais = null;
        CharsetToolkit ctk = new CharsetToolkit(message);
        String encode = ctk.guessEncoding();
        XMLStreamReader reader = null;
        // Tracks element depth, rising on each start tag and falling on each end tag.
        int countTokens = 0;
        try {
            bais = new ByteArrayInputStream(message);
            reader = INPUT_FACTORY.createXMLStreamReader(bais, encode);

            for (int event = reader.next(); 
                    event != XMLEvent.END_DOCUMENT; 
                    event = reader.next()) {
                if (reader.isStartElement()) {        
                    String current = reader.getLocalName();
                    countTokens++;

                    if (current.equals(token) || "?".equals(token)) {
                        // "?" matches any element name
                        if (countTokens <= tokensNumber) {
                            if (!stPath.hasMoreTokens()) {
                                if (valueElem == null) {
                                    String prefix = reader.getPrefix();
                                    String result = "";
                                    if (prefix == null || prefix.equals("")) {
                                        result = reader.getLocalName();
                                    } else {
                                        result = prefix + ":" + reader.getLocalName();
                                    }

                                    return result;
                                }

                                String value = valueElem.getFirstChild().getNodeValue();
                                if (".".equals(value)) {
                                    // Steps to the event after the start tag; when that is a child
                                    // element, a comment or the end tag, the result is an empty
                                    // string.
                                    reader.next();
                                    if (reader.isCharacters()) {
                                        return reader.getText();
                                    } else {
                                        return "";
                                    }
                                } else {
                                    // When no attribute matches, scanning goes on, so a later
                                    // element with the same name can still supply the value.
                                    int count = reader.getAttributeCount();
                                    for (int i = 0; i < count; i++) {
                                        if (reader.getAttributeLocalName(i).equals(value)) {
                                            return reader.getAttributeValue(i);
                                        }
                                    }
                                }
                            } else {
                                token = stPath.nextToken();
                            }
                        }
                    }
                }

                if (reader.isEndElement()) {
                   countTokens--;
                }
            }
        } catch (WstxUnexpectedCharException e) {
            // Message is not a valid xml
            if (LOG.isDebugEnabled()) {
                LOG.debug("Message is not a valid xml: " + e.getMessage());
            }
            return null;
        } catch (WstxIOException e) {
            Throwable cause = e.getCause();
            // A charset mismatch is thrown again as CharConversionException that names the guessed
            // encoding and wraps the original; other I/O errors are thrown unchanged.
            if (cause instanceof CharConversionException) {
                Exception exc = new CharConversionException(
                        "Message charset does not correspond to its contents. Actual encoding: " + encode);
                exc.initCause(e);
                throw exc;
            } else {
                throw e;
            }
        } finally {
            IOUtils.closeQuietly(bais);
        }

        return null;
    }

    /**
     * Looks for all identifications in a message.
     * @param msg message.
     * @return an array containing all identifications found.
     */
    public String[] getTelnoliaIdentifications(String msg) {
        String from = "";
        String toPartner = "";
        String type = "";
        String number = "";
        long time1 = System.currentTimeMillis();
        try {
            String message = msg;
            // A fresh instance runs the four lookups in a fixed order.
            MessageIdentifier msgId = new MessageIdentifier();
            from = msgId.getIdentification("com/telnolia/arch/comm/TelnoLia_Origin", message);
            toPartner = msgId.getIdentification("com/telnolia/arch/comm/TelnoLia_Receiver", message);
            type = msgId.getIdentification("com/telnolia/arch/comm/TelnoLia_DocType", message);
            number = msgId.getIdentification("com/telnolia/arch/comm/TelnoLia_DocIdentifier", message);
        } catch (Exception e) {
            // A failure stops the remaining lookups. Values already found are kept and the rest
            // stay empty strings, while a lookup that finds nothing puts null into its slot.
            LOG.error(e.getMessage(), e);
        }
        long time2 = System.currentTimeMillis();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Identifications Time = " + (time2 - time1));
        }
        // Slots are, in order: origin, receiver, document type and document identifier.
        return new String[] { from, toPartner, type, number };
    }

    // ---------------------------------------------------
    // ENTITY RESOLVER AND ERROR HANDLER
    // ---------------------------------------------------
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        // publicId and systemId are ignored: every external entity or DTD the parser asks for
        // resolves to this one bundled resource.
        return new InputSource(getClass().getClassLoader().getResourceAsStream("com/telnolia/arch/comm/MessageIdentifier.xsd"));
    }

    public void error(SAXParseException spe) throws SAXException {
        // Rethrowing from all three callbacks makes any warning, error or fatal error end the
        // parse and propagate out of getIdentification.
        throw spe;
    }

    public void fatalError(SAXParseException spe) throws SAXException {
        throw spe;
    }

    public void warning(SAXParseException spe) throws SAXException {
        throw spe;
    }
}
