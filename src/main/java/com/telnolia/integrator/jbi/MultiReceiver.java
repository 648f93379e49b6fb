package com.telnolia.integrator.jbi;

import com.telnolia.integrator.IntegratorMessage;

import java.util.Properties;

/**
 * Contract for polling receivers: list the keys, receive each message by key, then commit or roll
 * back that key once the next step succeeds or fails.
 */
public interface MultiReceiver {

  static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0015$";
  /**
   * NO_MESSAGE is plain null, so comparing with it is a null check.
   */
  static final IntegratorMessage NO_MESSAGE = null;
  
  /**
   * Define the Receiver parameters destined to personalize the receiver execution.
   * 
   * @param properties
   * @throws Exception
   */
  public void setProperties(final Properties properties) throws Exception;
  
  /**
   * Return an object array that will identified the messages to get 
   * The KEY can be a String or any serializable object.
   * 
   * @return Object[]
   * @throws Exception
   */
  public Object[] listKeysToReceive() throws Exception;
  
  /**
   * The Receiver MUST use any KEY of the listKeysToReceive and 
   * to update de message received on the Key
   * 
   * @param key
   * @return IntegratorMessage
   * @throws Exception
   */
  public IntegratorMessage receiveMessages(final Object key) throws Exception;

  /**
   * this method stop the receiver, and can free some resources
   */
  public void stopReceiver();
  
  /**
   * The Receiver MUST commit any message received into listKeysToReceive
   * 
   * for sure all messagens on the list will be processed. 
   */
  public void commit(final Object key) throws Exception;

  /**
   * The Receiver MUST rollback any message received into listKeysToReceive
   * 
   * if any problem occurs on sending the message to the next step
   */
  public void rollback(final Object key) throws Exception;

}
