package com.telnolia.integrator.core;

import com.telnolia.integrator.IntegratorMessage;

import java.util.List;

/**
 * Specific implementation for JBI receivers components.
 * 
 */
public interface Receiver {
    /**
     * List keys to retrieve from the system that want to send messages
     */
    public List<Object> listKeysToReceive() throws Exception;

    /**
     * Process the message after setting its sender properties
     */
    public boolean processMessage(IntegratorMessage msg) throws Exception;

    /**
     * From a key previously obtained, process it and try to convert it to an integrator xml
     */
    public IntegratorMessage processKey(Object key) throws Exception;
}
