/*
 * Base for ServiceMix transform components that counts messages, optionally times them, and passes
 * a keyed map of the exchange to a subclass. transform wraps each call to the abstract doTransform
 * with in and out counters and a PerformanceLog span. init renames the logger after the service
 * and, when the JVM runs with remote JMX, registers the component as an MBean so the counters can
 * be read and reset.
 */
package com.telnolia.integrator.jbi;

import com.telnolia.integrator.util.Command;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.integrator.util.PerformanceLog;

import java.util.HashMap;
import java.util.Map;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.servicemix.components.util.TransformComponentSupport;

public abstract class BasicTransformComponent extends TransformComponentSupport
    implements Command, BasicTransformComponentMBean {

  /**
   * countIn goes up at the start of every transform call; countOut goes up only after doTransform
   * returns without throwing. The gap between them counts failed or still-running messages.
   */
  private long countIn;
  private long countOut;

  protected transient IntegratorLog log = new IntegratorLog(BasicTransformComponent.class);

  protected boolean transform(final MessageExchange exchange, final NormalizedMessage inMsg,
      final NormalizedMessage outMsg) throws Exception {
    PerformanceLog perf = null;
    try {
      incrementIn();
      if (PerformanceLog.isEnable()) {
        perf = PerformanceLog.getInstance(getClass().getSimpleName(), getService().getLocalPart());
        perf.begin();
      }
      // Keys: me is the exchange, in and out are the messages, and SERVICE is the service local
      // part, which is also stamped on the inbound message.
      final Map<String, Object> map = new HashMap<String, Object>();
      inMsg.setProperty("SERVICE", getService().getLocalPart());

      map.put("me", exchange);
      map.put("in", inMsg);
      map.put("out", outMsg);
      map.put("SERVICE", getService().getLocalPart());

      final boolean result = doTransform(map);
      incrementOut();
      return result;
    }
    finally {
      if (perf != null) perf.end();
    }
  }

  protected abstract boolean doTransform(Map<String, Object> map) throws Exception;

  @Override
  protected void init() throws JBIException {

    super.init();
    String name = getService().getLocalPart();
    log = new IntegratorLog(name);

    // Registration runs only when this system property is present. Any failure, including an empty
    // MBean server list making get(0) throw, is logged as a warning and init carries on.
    boolean jmxEnabled = System.getProperties().containsKey("com.sun.management.jmxremote");

    if (jmxEnabled) {
      try {
        MBeanServer mbs = (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
        if (name == null || name.equals("")) {
          name = getClass().getName();
        }
        final String type = getClass().getSimpleName();
        mbs.registerMBean(this, ObjectName.getInstance("Integrator:type=" + type + ",name=" + name));
      }
      catch (Exception e) {
        log.warn("Could not register this MBean", e);
      }
    }
  }

  /**
   * Default Command implementation that does nothing and reports false.
   */
  public boolean execute(Map<String, Object> map) throws Exception {
    return false;
  }

  public long getCountIn() {
    return countIn;
  }

  public void setCountIn(long countIn) {
    this.countIn = countIn;
  }

  public long getCountOut() {
    return countOut;
  }

  public void setCountOut(long countOut) {
    this.countOut = countOut;
  }

  public synchronized void incrementIn() {
    countIn++;
  }

  public synchronized void incrementOut() {
    countOut++;
  }

}
