/*
 * Converts between IntegratorMessage and JBI NormalizedMessage. The payload bytes travel as an
 * attachment under a fixed key, and the message content holds only a placeholder document.
 * Properties are copied into NMS properties on the way out, and only String-valued ones are copied
 * back. createExchange wraps a converted message in an in-only exchange, and toXMLDoc parses an
 * extracted payload into an XMLDoc.
 */
package com.telnolia.integrator.core;

import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.parser.XMLParser;
import com.telnolia.integrator.IntegratorMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessageExchangeFactory;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.servicemix.jbi.jaxp.StringSource;
import org.apache.servicemix.jbi.messaging.InOnlyImpl;
import org.apache.servicemix.jbi.util.ByteArrayDataSource;
import org.xml.sax.SAXException;

/**
 * Utility class para fazer marshalling da mensagem NormalizedMessage (NMS) do ServiceMix para um
 * objeto do tipo IntegratorMessage e vice-versa.
 */
public final class IntegratorMarshaller {

  
    /**
     * Never instantiated, because every member is static.
     */
    private IntegratorMarshaller() {
        super();
    }
    /**
     * Faz marshalling do objeto IntegratorMessage para uma NormalizedMessage (NMS).
     * 
     * @param imsg
     *            mensagem no formato do Telnolia Integrator
     * @param nms
     *            mensagem no formato NormalizedMessage (NMS)
     * @throws MessagingException
     */
    public static void toNMS(final IntegratorMessage imsg, final NormalizedMessage nms)
            throws MessagingException {

        // The content must be an XML source, but the real payload goes in the attachment, so a
        // fixed placeholder fills it.
        nms.setContent(new StringSource("<doc>Null</doc>"));

        // The whole payload byte array is wrapped under content type "binary".
        DataSource d = new ByteArrayDataSource(imsg.getMessage(), "binary");
        DataHandler dataHandler = new DataHandler(d);
        nms.addAttachment("MSG_ATTACHMENT_INTEGRATOR_MESSAGE", dataHandler);

        // Every property is copied. Keys are cast to String, so a non-String key throws
        // ClassCastException.
        Map<?, ?> props = imsg.getProperties();
        Iterator<?> itProps = props.entrySet().iterator();

        while (itProps.hasNext()) {
            Object o = itProps.next();
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            nms.setProperty((String) entry.getKey(), entry.getValue());
        }
    }

    /**
     * Faz o marshalling de uma NormalizedMessage (NMS) para uma IntegratorMessage.
     * 
     * @param inMsg
     *            mensagem no formato NormalizedMessage (NMS)
     * @param imsg
     *            IntegratorMessage contendo o resultado da transformacao
     * @throws TransformerException
     * @throws IOException
     */
    public static void toIntegratorMessage(final NormalizedMessage inMsg,
            final IntegratorMessage imsg) throws TransformerException, IOException {
        ByteArrayInputStream bais = null;
        try {

            // The message must carry the attachment written by toNMS, because a missing attachment
            // fails here. The cast also requires the content to be a ByteArrayInputStream.
            bais = (ByteArrayInputStream) inMsg.getAttachment(
                    "MSG_ATTACHMENT_INTEGRATOR_MESSAGE").getContent();

            byte[] message = IOUtils.toByteArray(bais);

            imsg.setMessage(message);

            // pega as propriedades da mensagem
            for (Iterator<?> it = inMsg.getPropertyNames().iterator(); it.hasNext();) {
                String name = (String) it.next();
                Object aux = inMsg.getProperty(name);
                // Values that are not Strings are dropped, so a round trip through toNMS keeps
                // only the String properties.
                if (aux instanceof String) {
                    imsg.setProperty(name, (String) aux);
                }
            }
        } finally {
            if (bais != null) {
                bais.close();
            }
        }

    }

    public static MessageExchange createExchange(final MessageExchangeFactory mef,
            final IntegratorMessage iMessage) throws MessagingException {
        return createExchange(mef, iMessage, null, null);
    }
    
    public static MessageExchange createExchange(final MessageExchangeFactory mef,
            final IntegratorMessage iMessage, final String flowName) throws MessagingException {
        return createExchange(mef, iMessage, flowName, null);
    }

    public static MessageExchange createExchange(final MessageExchangeFactory mef,
            final IntegratorMessage iMessage, final QName destService) throws MessagingException {
        return createExchange(mef, iMessage, null, destService);
    }
    

    /**
     * Builds an in-only exchange whose in message holds the converted IntegratorMessage. The cast
     * assumes the factory returns ServiceMix's InOnlyImpl.
     */
    public static MessageExchange createExchange(final MessageExchangeFactory mef,
            final IntegratorMessage iMessage, final String flowName, final QName destService) throws MessagingException {
        
        InOnlyImpl rio = (InOnlyImpl) mef.createInOnlyExchange();
        NormalizedMessage normalized = rio.createMessage();

        toNMS(iMessage, normalized);

        rio.setInMessage(normalized);
        // With no destination service, the exchange keeps whatever addressing the factory gave it.
        if (destService != null)  rio.setService(destService);
        
        // A null or blank flowName leaves persistence and flow selection unchanged. A named flow
        // marks the exchange non-persistent and sets the ServiceMix flow property.
        if (StringUtils.isNotBlank(flowName)) {
            rio.setPersistent(Boolean.FALSE);
            rio.setProperty("org.apache.servicemix.flow", flowName);
        }
        
        return rio;
    }
    
    /**
     * Return the message content inside the NMS in a byte array.
     * 
     * @param inMsg, message to be converted in byte array.
     * @return, the message content.
     * @throws TransformerException
     * @throws IOException
     */
    public static byte[] toByte(final NormalizedMessage inMsg) throws TransformerException, IOException {

        // Reads the same attachment as toIntegratorMessage and has the same preconditions, but
        // returns only the bytes and copies no properties.
        ByteArrayInputStream bais = null;
        try {

            bais = (ByteArrayInputStream) inMsg.getAttachment(
                    "MSG_ATTACHMENT_INTEGRATOR_MESSAGE").getContent();

            return IOUtils.toByteArray(bais);
            
        } finally {
            if (bais != null) {
                bais.close();
            }
        }
    }
    
    public static XMLDoc toXMLDoc(final NormalizedMessage inMsg) throws Exception {
        
        // The properties filled in by toIntegratorMessage are not used; only the payload is
        // parsed.
        IntegratorMessage im = new IntegratorMessage();
        toIntegratorMessage(inMsg, im);
        return toXMLDoc(im);
    }
    
    public static XMLDoc toXMLDoc(final IntegratorMessage im) throws Exception {
        XMLDoc result = null;
        try {
            // Guesses the charset from the raw bytes and decodes them to text before parsing.
            CharsetToolkit ctk     = new CharsetToolkit (im.getMessage());
            result                 = XMLParser.parse(new String(im.getMessage(), ctk.guessEncoding()));
        } catch(SAXException saxe) {
            // Caso nao consiga fazer o parse do XML pegando o charset do texto, tenta o
        	// parse padrao.
            result                  = XMLParser.parse(im.getMessage()); 
        }
        return result;
    }

}
