/*
 * Contract for inbound components: set up through Properties, they return message batches from
 * receiveMessages and expose commit, rollback, afterProcess and stopReceiver; NO_MESSAGE is a
 * named null.
 */
package com.telnolia.integrator;

import java.util.Properties;

public interface Receiver {
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0015$";

	public static final IntegratorMessage NO_MESSAGE = null;

    public void setProperties(Properties properties) throws Exception;

    public IntegratorMessage[] receiveMessages() throws Exception;

    public void stopReceiver();
    public void commit() throws Exception;

	public void afterProcess(Object result) throws Exception;

    public void rollback() throws Exception;
}
