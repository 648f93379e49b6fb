/*
 * Converts between IntegratorMessage and JBI NormalizedMessage, and parses message bytes into an
 * XMLDoc. The payload travels as a binary attachment under a fixed name rather than as message
 * content, and properties are copied in both directions. toNMS writes that attachment;
 * toIntegratorMessage and toByte read it back.
 */
package com.telnolia.integrator.jbi;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.parser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.servicemix.jbi.jaxp.StringSource;
import org.apache.servicemix.jbi.util.ByteArrayDataSource;
import org.xml.sax.SAXException;

public final class IntegratorMarshaller {
  private IntegratorMarshaller() {
  }

  public static void toNMS(final IntegratorMessage imsg, final NormalizedMessage nms) throws MessagingException {
    // The content is only a fixed placeholder document; the readers in this class take the payload
    // from the attachment instead.
    nms.setContent(new StringSource("<doc>Null</doc>"));

    final DataSource dataSource = new ByteArrayDataSource(imsg.getMessage(), "binary");
    final DataHandler handler = new DataHandler(dataSource);
    nms.addAttachment("MSG_ATTACHMENT_INTEGRATOR_MESSAGE", handler);

    // Every property is copied with its original value type, but toIntegratorMessage copies back
    // only String values, so other types are lost on a round trip.
    final Map map = imsg.getProperties();
    for (final Iterator it = map.entrySet().iterator(); it.hasNext();) {
      final Map.Entry entry = (Map.Entry) it.next();
      nms.setProperty((String) entry.getKey(), entry.getValue());
    }
  }

  public static XMLDoc toXMLDoc(final NormalizedMessage nms) throws Exception {
    final IntegratorMessage imsg = new IntegratorMessage();
    toIntegratorMessage(nms, imsg);
    return toXMLDoc(imsg);
  }

  public static XMLDoc toXMLDoc(final IntegratorMessage imsg) throws Exception {
    XMLDoc result = null;
    try {
      // Decodes with the charset CharsetToolkit guesses from the bytes; if that text fails to
      // parse, it retries by parsing the raw bytes.
      final CharsetToolkit ctk = new CharsetToolkit(imsg.getMessage());
      result = XMLParser.parse(new String(imsg.getMessage(), ctk.guessEncoding()));
    }
    catch (final SAXException e) {
      result = XMLParser.parse(imsg.getMessage());
    }
    return result;
  }

  public static void toIntegratorMessage(final NormalizedMessage nms, final IntegratorMessage imsg)
      throws TransformerException, IOException {
    ByteArrayInputStream bais = null;
    try {
      // Expects the attachment written by toNMS to be present and its content to be a
      // ByteArrayInputStream; otherwise this line throws.
      bais = (ByteArrayInputStream) nms.getAttachment("MSG_ATTACHMENT_INTEGRATOR_MESSAGE").getContent();
      final byte[] message = IOUtils.toByteArray(bais);
      imsg.setMessage(message);
      for (final Object key : nms.getPropertyNames()) {
        final Object value = nms.getProperty((String) key);
        if (value instanceof String) {
          imsg.setProperty((String) key, (String) value);
        }
      }
    }
    finally {
      if (bais != null) {
        bais.close();
      }
    }
  }

  public static byte[] toByte(final NormalizedMessage inMsg) throws TransformerException, IOException {
    ByteArrayInputStream bais = null;
    try {
      bais = (ByteArrayInputStream) inMsg.getAttachment("MSG_ATTACHMENT_INTEGRATOR_MESSAGE").getContent();
      return IOUtils.toByteArray(bais);
    }
    finally {
      if (bais != null) {
        bais.close();
      }
    }
  }
}
