package com.telnolia.integrator.components.xmlsignature.util;

import com.telnolia.integrator.components.xmlsignature.exception.SoftwareSignatureException;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * Utilitários para assinatura digital
 */
public final class SignatureUtil {

    private static final IntegratorLog LOG =  new IntegratorLog(SignatureUtil.class);
    /**
     * Shared by all callers. It is configured once in the static block and afterwards only used to
     * create builders.
     */
    private static final DocumentBuilderFactory BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    static {
        // Needed so parsed elements keep their namespace URIs, which signature processing matches
        // on.
        BUILDER_FACTORY.setNamespaceAware(true);
        // Bloqueia entidades e DTDs externos
        BUILDER_FACTORY.setExpandEntityReferences(false);
        BUILDER_FACTORY.setXIncludeAware(false);
        // The three features share one try. If one is not supported, the ones after it are skipped
        // and the failure is only logged at debug level.
        try {
            BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            LOG.debug(e.getMessage());
        }
    }

    private SignatureUtil() {}

    /**
     * Serializa um documento XML em um array de bytes. 
     * @param doc Documento XML a ser serializado.
     * @return Conteudo do XML serializado em um array de bytes.
     */
    public static byte[] documentToByteArray(Document doc) {
        // The LS 3.0 feature provides the serializer. Output is written as UTF-8, whatever
        // encoding the document was parsed from.
        DOMImplementationLS dim = (DOMImplementationLS)doc.getImplementation().getFeature("LS", "3.0");
        LSSerializer ser = dim.createLSSerializer();
        LSOutput lso = dim.createLSOutput();
        lso.setEncoding("UTF-8");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            lso.setByteStream(bout);
            ser.write(doc, lso);
            return bout.toByteArray();
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect; toByteArray has already returned
                // a copy of the bytes.
                bout.close();
            } catch (IOException e) {
                LOG.debug(e.getMessage());
            }
        }
    }

    /**
     * Transforma o conteudo de um array de bytes em um documento XML.
     * @param byteArray Conteudo de um documento XML.
     * @return Documento XML com base no array de bytes passado como parametro.
     * @throws SoftwareSignatureException Se houver algum problema na transformação. 
     */
    public static Document byteArrayToDocument(byte[] byteArray) throws SoftwareSignatureException {
        try {
            // A new builder is created per call, since one DocumentBuilder must not be used by
            // several threads at once.
            DocumentBuilder builder = BUILDER_FACTORY.newDocumentBuilder();
            ByteArrayInputStream byteIN = new ByteArrayInputStream(byteArray);
            try {
                // Malformed bytes surface as SAXException, which is rewrapped below with the cause
                // kept.
                return builder.parse(byteIN);
            } finally {
                byteIN.close();
            }
        } catch (ParserConfigurationException pce) {
            throw new SoftwareSignatureException(pce.getMessage(), pce);
        } catch (SAXException se) {
            throw new SoftwareSignatureException(se.getMessage(), se);
        } catch (IOException ioe) {
            throw new SoftwareSignatureException(ioe.getMessage(), ioe);
        }
    }

}
