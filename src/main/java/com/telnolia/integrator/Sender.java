/*
 * Contract for outbound components: set up through Properties, they deliver a message with
 * sendMessage and return a message; NO_MESSAGE is a named null.
 */
package com.telnolia.integrator;

import java.util.Properties;

public interface Sender {
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0016$";

	public static final IntegratorMessage NO_MESSAGE = null;

	public void setProperties(Properties properties) throws Exception;

	public IntegratorMessage sendMessage(IntegratorMessage message)
			throws Exception;
}
