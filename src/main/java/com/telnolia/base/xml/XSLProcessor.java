/*
 * Runs one XSLT transformation per call: it compiles the stylesheet file with a fresh
 * TransformerFactory, attaches the shared error listener, passes the properties as parameters and
 * streams the input to the output. Nothing is cached, so the stylesheet is read and compiled on
 * every call.
 */
package com.telnolia.base.xml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Applies an XSL file to a message. The processor is the one javax.xml.transform.TransformerFactory
 * names (Bootstrap sets Xalan, whose extension elements XSLFunctions implements). Each property is
 * passed as a stylesheet parameter of its name, and the whole Properties object as parameter
 * "Properties", which XSLFunctions reads and writes. An error in the input or the stylesheet is
 * thrown, not only printed.
 */
public class XSLProcessor {

    private static final String PROPERTIES_PARAM = "Properties";

    /**
     * Shared by every transformer and holds no state. Warnings are dropped, while error and
     * fatalError rethrow, so transform stops with that exception.
     */
    private static final ErrorListener ERRORS = new ErrorListener() {
        public void warning(TransformerException e) {
        }

        public void error(TransformerException e) throws TransformerException {
            throw e;
        }

        public void fatalError(TransformerException e) throws TransformerException {
            throw e;
        }
    };

    public void XSL(InputStream input, String xslFile, OutputStream output, Properties properties)
            throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xslFile)));
        transformer.setErrorListener(ERRORS);
        if (properties != null) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                // Properties keys are typed Object, hence String.valueOf. Entries are set before
                // the whole object, so a property that is itself named "Properties" is overwritten
                // by it.
                transformer.setParameter(String.valueOf(entry.getKey()), entry.getValue());
            }
            transformer.setParameter(PROPERTIES_PARAM, properties);
        }
        // The streams are not closed here; the caller owns them.
        transformer.transform(new StreamSource(input), new StreamResult(output));
    }
}
