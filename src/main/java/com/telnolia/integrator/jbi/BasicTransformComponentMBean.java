/*
 * JMX management interface exposing the in and out message counters.
 */
package com.telnolia.integrator.jbi;

public interface BasicTransformComponentMBean {
  long getCountIn();

  void setCountIn(long countIn);

  long getCountOut();

  void setCountOut(long countOut);
}
