/*
 * Receiver channel stage that unpacks the incoming Integrator payload, tags it with this service's
 * name and repacks it onto the outbound message. Each exchange passes through the inherited
 * transform into doTransform. doTransform optionally stamps an ONERROR property, then hands the
 * map to TransformExecutor with this component as the Command. execute does the repacking, and the
 * protocol name it logs is derived from the class name.
 */
package com.telnolia.integrator.jbi;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.integrator.util.TransformExecutor;

import java.util.Map;
import java.util.ResourceBundle;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;

public class ReceiverChannelComponent extends BasicTransformComponent {

  protected final static ResourceBundle BUNDLE = ResourceBundle.getBundle("com.telnolia.integrator.Messages");

  /**
   * Hides the inherited log field; init replaces it with a queue-named logger, and this class's
   * methods log through it.
   */
  protected transient IntegratorLog log = new IntegratorLog(ReceiverChannelComponent.class);

  private String errorInterval;
  private String period;
  /**
   * When non-null and non-empty, doTransform copies this value as the ONERROR property onto the
   * exchange and both messages.
   */
  private String existOnError;
  private boolean enabled;

  public ReceiverChannelComponent() {
  }

  public void init() throws JBIException {
    super.init();
    final String queueName = getService().getLocalPart();

    if (queueName == null) {
      throw new JBIException("Queue Name must be informed");
    }

    // For a service local part of orders, the logger is named
    // com.telnolia.integrator.channel.receiver.orders.
    log = new IntegratorLog("com.telnolia.integrator.channel.receiver." + queueName);

    log.info("STARTING " + discoverProtocol());
  }

  protected boolean doTransform(final Map<String, Object> map) throws Exception {
    if (this.existOnError != null && !this.existOnError.equals("")) {
      ((MessageExchange) map.get("me")).setProperty("ONERROR", this.existOnError);
      ((NormalizedMessage) map.get("in")).setProperty("ONERROR", this.existOnError);
      ((NormalizedMessage) map.get("out")).setProperty("ONERROR", this.existOnError);
    }
    return TransformExecutor.runCommand(this, map);
  }

  @Override
  public boolean execute(Map<String, Object> map) throws Exception {
    final NormalizedMessage inm = (NormalizedMessage) map.get("in");
    final NormalizedMessage out = (NormalizedMessage) map.get("out");
    final IntegratorMessage imsg = new IntegratorMessage();
    IntegratorMarshaller.toIntegratorMessage(inm, imsg);
    log.info("Message Received via " + discoverProtocol(), imsg);
    if (log.isDebugEnabled()) log.debug("Input Message: [" + new String(imsg.getMessage()) + "]", imsg);
    // Both are set to the service local part after the input properties have been copied in by
    // toIntegratorMessage.
    imsg.setProperty("RECEIVER", getService().getLocalPart());
    imsg.setProperty("SERVICE", getService().getLocalPart());
    IntegratorMarshaller.toNMS(imsg, out);
    if (log.isDebugEnabled()) log.debug("Output Message: [" + new String(imsg.getMessage()) + "]", imsg);
    return true;
  }

  /**
   * Returns the part of the simple name before the first occurrence of Receiver. For example,
   * a.b.FtpReceiverChannel gives Ftp, and this class itself gives an empty string. If Receiver is
   * absent, indexOf returns -1 and the full class name is returned.
   */
  public String discoverProtocol() {
    final String className = getClass().getName();
    final int idxSender = className.indexOf("Receiver");
    final int idxDot = className.lastIndexOf('.', idxSender);
    if (idxSender > 0) {
      return className.substring(idxDot + 1, idxSender);
    } else {
      return className;
    }
  }

  public void setPeriod(final String period) {
    this.period = period;
  }

  public String getPeriod() {
    return this.period;
  }

  public void setErrorInterval(final String errorInterval) {
    this.errorInterval = errorInterval;
  }

  public String getErrorInterval() {
    return this.errorInterval;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * @return the existOnError
   */
  public String getExistOnError() {
    return existOnError;
  }

  /**
   * @param existOnError
   *          the existOnError to set
   */
  public void setExistOnError(String existOnError) {
    this.existOnError = existOnError;
  }

}
