/*
 * Provides one lazily created, process-wide ConcurrentHashMap with untyped keys and values;
 * getInstance is synchronized, so concurrent first calls still share one map, and the private
 * constructor stops other instances.
 */
package com.telnolia.integrator;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SyncMessageRegister extends ConcurrentHashMap<Object, Object> {

    private static final long serialVersionUID = 1L;
    private static SyncMessageRegister instance;

    private static final Log LOG = LogFactory.getLog(SyncMessageRegister.class);

    private SyncMessageRegister() {
    }

    public synchronized static SyncMessageRegister getInstance() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getInstance()");
        }

        if (null == instance) {
            instance = new SyncMessageRegister();
        }

        return instance;
    }
}
