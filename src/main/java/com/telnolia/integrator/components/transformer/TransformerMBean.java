/*
 * JMX interface that exposes Transformer's message-in and message-out counters for reading and
 * resetting.
 */
package com.telnolia.integrator.components.transformer;

public interface TransformerMBean {
    long getCountIn();
    public void setCountIn(long count);
    public long getCountOut();
    public void setCountOut(long count);
}
