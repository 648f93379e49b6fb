/*
 * Puts messages arriving on the HTTP channel into an HTTP queue for later pickup: activate
 * registers the queue, and processMessage tags each message with the same queue name and hands it
 * to persistence. Both methods take the name from queueName when set, otherwise from the service's
 * local part, so the registered queue and the SERVICE property agree.
 */
package com.telnolia.integrator.components.http;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorQueues;
import com.telnolia.integrator.core.IntegratorProviderComponent;

public class HTTPChannelSenderEndpoint extends IntegratorProviderComponent
                                    implements HTTPEndpointType
{
    private static final long serialVersionUID = 1L;

    private String queueName;

	private transient boolean authRequired;

    public synchronized void activate () throws Exception
    {
    	String name;
    	if (queueName == null)
    		name = getService().getLocalPart();
    	else
    		name = queueName;
        // Registered before super.activate() so the queue exists once the endpoint is active.
        IntegratorQueues.registerHttpQueue(name);
        super.activate();
    }

    /**
     * Process message in HTTP Channel
     *
     * @param msg
     * @return
     */
    protected IntegratorMessage processMessage (IntegratorMessage msg) throws Exception
    {
        if (log.isDebugEnabled())
            log.debug("Process Message on WSChannelSender", msg);
        
    	String name;
    	if (queueName == null)
    		name = getService().getLocalPart();
    	else
    		name = queueName;
        msg.setProperty("SERVICE", name);
        // Only the YES marker is ever added; when authentication is off no HTTP_LOGIN_REQUIRED
        // property is set at all.
        if(isAuthenticationRequired()){
        	// HTTP authentication required
        	msg.setProperty("HTTP_LOGIN_REQUIRED", "YES");
        }
        // The message is stored under the MessageSender role, and the same message object is
        // returned unchanged apart from the properties set above.
        dbPers.messageArrivedHTTP(msg, "MessageSender");
        
        log.info("Message Processed on WSChannelSender", msg);
        
        return msg;
    }

    /**
     * This is an abstract use in connector
     *
     * @return String
     */
    public String getLocationURI ()
    {
        return null;
    }

	/**
	 * Returns true always
	 * 
	 * @see com.telnolia.integrator.components.http.HTTPEndpointType#isSender()
	 */
	public boolean isSender() {
		return true;
	}

	/**
	 * Returns false always
	 * 
	 * @see com.telnolia.integrator.components.http.HTTPEndpointType#isReceiver()
	 */
	public boolean isReceiver() {
		return false;
	}
	
	public boolean isAuthenticationRequired() {
		return authRequired;
	}
	
	public void setAuthenticationRequired(boolean b) {
		authRequired = b;
	}

	/**
	 * @return the queueName
	 */
	public String getQueueName() 
	{
		return queueName;
	}

	/**
	 * @param queueName the queueName to set
	 */
	public void setQueueName(String queueName) 
	{
		this.queueName = queueName;
	}
}
