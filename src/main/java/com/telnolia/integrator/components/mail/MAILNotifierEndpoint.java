/*
 * Builds a notification for each incoming message, hands it to sendMessage inherited from
 * MAILSenderEndpoint, and returns the message unchanged to the flow.
 */
package com.telnolia.integrator.components.mail;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;

import java.util.HashMap;

/**
 * Sends a notification e-mail for each message that reaches it: the configured subject and body to
 * the To and Cc addresses, with the message attached when includeMessage is set. A notification that
 * cannot be sent is only logged, so the message is passed on all the same.
 */
public class MAILNotifierEndpoint extends MAILSenderEndpoint {

  protected IntegratorMessage processMessage(IntegratorMessage intMsg) throws Exception {
    // Left empty when includeMessage is false, so the mail goes without attachments.
    HashMap<String, byte[]> attachs = new HashMap<String, byte[]>();
    if (includeMessage) {
      // anexo com o mesmo nome que o remetente daria: fileName, RECEIVED_FILENAME ou message.xml
      String msgFileName = fileName;
      if ((msgFileName == null) || (msgFileName.equals(""))) {
        msgFileName = intMsg.getProperty("RECEIVED_FILENAME");
        if ((msgFileName == null) || (msgFileName.equals(""))) {
          msgFileName = "message.xml";
        }
      }
      // The attachment name is passed through IntegratorUtil.evalFileName together with the
      // endpoint name and the message. The attachment content is the raw message bytes.
      attachs.put(IntegratorUtil.evalFileName(msgFileName, name, intMsg), intMsg.getMessage());
    }
    sendMessage(attachs);
    // The same message object is returned, so routing continues with the content it arrived with.
    return intMsg;
  }
}
