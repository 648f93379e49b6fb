package com.telnolia.integrator;

import java.util.Properties;

/**
 * used to manage the persistence of messages.
 * 
 */
public abstract class AbstractPersistence implements Persistence {
	/** TelnoLia version info. DO NOT REMOVE. */
	@SuppressWarnings("unused")
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0019$";

	/** used to store the persistence properties. */
	private transient Properties props = new Properties();

	/**
	 * retrieves a given property.
	 * 
	 * @param propName
	 *            property to be retrieved
	 * @return the property value
	 */
	public String getProperty(String propName) {
		// Returns null for a name that was never set; the table starts empty for each instance.
		return props.getProperty(propName);
	}

	/**
	 * retrieves a given property.
	 * 
	 * @param propName
	 *            property to be retrieved
	 * @param defaultValue
	 *            default property value to be returned when the property
	 *            value is null
	 * @return the property value
	 */
	public String getProperty(String propName, String defaultValue) {
		// The default is used only when the name has no entry, and this call stores nothing.
		return props.getProperty(propName, defaultValue);
	}

	/**
	 * sets a given property.
	 * 
	 * @param propName
	 *            property name
	 * @param propValue
	 *            property value
	 */
	public void setProperty(String propName, String propValue) {
		// Properties rejects a null name or value with NullPointerException, so a property cannot
		// be cleared through this setter.
		props.setProperty(propName, propValue);
	}

	/**
	 * save an incoming message.
	 * 
	 * @param msg
	 *            the message itself
	 * @throws Exception
	 *             thrown if an error is detected
	 */
	public void messageArrived(IntegratorMessage msg) throws Exception {
		// The message's own ID becomes the internal identifier, so subclasses see the same value
		// from both entry points.
		String identifier = msg.getMessageID();
		messageArrived(msg, identifier);
	}

	/**
	 * must been called sometime after processing a message.
	 * 
	 * @param msg
	 *            the message itself
	 * @throws Exception
	 *             thrown if an error is detected
	 */
	public abstract void messageCompleted(IntegratorMessage msg)
			throws Exception;

	/**
	 * must been called sometime after an error in a message.
	 * 
	 * @param msg
	 *            the message itself
	 * @throws Exception
	 *             thrown if an error is detected
	 */
	public abstract void errorOnMessage(IntegratorMessage msg) throws Exception;

	/**
	 * it is called when a new message is received.
	 * 
	 * @param msg
	 *            the message itself
	 * @param identifier
	 *            internal identifier used to retrieve the message
	 * @throws Exception
	 *             thrown if an error is detected
	 */
	public abstract void messageArrived(IntegratorMessage msg, String identifier)
			throws Exception;

	/**
	 * updates a message. Abstract method. Must be implemented on subclasses.
	 * 
	 * @param msg
	 *            updated message
	 * @throws Exception
	 *             thrown if an error is detected
	 */
	public abstract void updateMessage(IntegratorMessage msg) throws Exception;

	/**
	 * updates a message.
	 * 
	 * @param msg
	 *            the message itself
	 * @throws Exception
	 *             thrown if an error is detected
	 */
	public void update(IntegratorMessage msg) throws Exception {
		// Order matters: the message is updated before its properties, and if updateMessage
		// throws, updateProperties is not reached.
		updateMessage(msg);
		updateProperties(msg);
	}

	/**
	 * updaes the properties of a message. Abstract method. Must be implemented
	 * on subclasses.
	 * 
	 * @param msg
	 *            updated message
	 * @throws Exception
	 *             thrown if an error is detected
	 */
	public abstract void updateProperties(IntegratorMessage msg) throws Exception;

	/**
	 * updates the fields of a table. Abstract method. Must be implemented on
	 * subclasses.
	 * 
	 * @param table
	 *            table in which the record will be updated
	 * @param data
	 *            data to be updated
	 * @throws Exception
	 *             thrown if an error is detected
	 */
	public abstract void updateFields(String table, Object[] data) throws Exception;

	/**
	 * shutdown the persistence. Abstract method. Must be implemented on
	 * subclasses.
	 * 
	 * @throws Exception
	 *             thrown if an error is detected
	 */
	public abstract void shutdown() throws Exception;
}
