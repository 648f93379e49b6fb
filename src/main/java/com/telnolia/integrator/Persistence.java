/*
 * Declares what a persistence back end offers for messages moving through the integrator: arrival
 * with or without a source, completion, error, updates to the message, its properties or named
 * fields, and shutdown; each method may throw any Exception.
 */
package com.telnolia.integrator;


public interface Persistence {
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0017$";

    public void messageArrived(IntegratorMessage message) throws Exception;

    public void messageArrived(IntegratorMessage message, String source)throws Exception;

    public void messageCompleted(IntegratorMessage message)throws Exception;

    public void errorOnMessage(IntegratorMessage message)throws Exception;

    public void updateMessage(IntegratorMessage message)throws Exception;
 
    public void updateProperties(IntegratorMessage message) throws Exception;

    public void update(IntegratorMessage message) throws Exception;

	public void updateFields(String field, Object[] arguments) throws Exception;

	public void shutdown() throws Exception;
}
