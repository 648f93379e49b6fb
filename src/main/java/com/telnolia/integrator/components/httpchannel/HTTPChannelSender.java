/*
 * Accepts JBI message exchanges for one service and hands each incoming message to the persistence
 * layer. init must run first: it builds the JNDI context and derives the queue name and a
 * per-service logger from the service's local name. onMessageExchange then converts the normalized
 * message into an IntegratorMessage and tags it with the service name. It passes the message to
 * DBPersistence, copies any RECEIVED_FILENAME back onto the normalized message, and completes the
 * exchange by sending it back DONE. Any failure is logged and rethrown as a MessagingException.
 */
package com.telnolia.integrator.components.httpchannel;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.jbi.IntegratorMarshaller;
import com.telnolia.integrator.util.IntegratorLog;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.servicemix.MessageExchangeListener;
import org.apache.servicemix.components.util.ComponentSupport;

public class HTTPChannelSender extends ComponentSupport implements MessageExchangeListener {
	
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0007$";
	
    /**
     * Starts with a class-named logger; init replaces it with one named after the service, so
     * messages logged before init use the generic name.
     */
    private transient IntegratorLog log = new IntegratorLog(this.getClass());

    /**
     * Filled from the service local part in init.
     */
    private transient String queueName;
    
    private String errorInterval;
    private String retry;

    /**
     * Supplies the localized "receiver.error" text used in the failure log.
     */
    protected transient ResourceBundle resourceBundle;

    protected transient boolean enabled;

    private boolean persist;
    
    /**
     * Created in init; onMessageExchange depends on it, so init must have run before any exchange
     * arrives.
     */
    private transient InitialContext initCtx = null;

    public HTTPChannelSender() {
        resourceBundle = ResourceBundle.getBundle("com.telnolia.integrator.Messages");
        enabled = true;
    }

    public void init() throws JBIException {
        super.init();
        
    	try{
    		Hashtable env = new Hashtable();
    	    // Uses the xbean Spring JNDI factory, so names are resolved from the Spring context
    	    // rather than a server's naming service.
    	    env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "org.apache.xbean.spring.jndi.SpringInitialContextFactory");
    	    initCtx = new InitialContext(env);
    	}catch(NamingException ne){
    		// A naming failure aborts component initialisation.
    		throw new JBIException(ne);
    	}
	
        queueName = getService().getLocalPart();
        if (queueName == null) {
            throw new JBIException("Queue Name must be informed");
        }

        // For a service whose local part is "orders", the logger is named
        // "com.telnolia.integrator.channel.sender.orders".
        log = new IntegratorLog("com.telnolia.integrator.channel.sender." + getService().getLocalPart());
    }

    public void onMessageExchange(MessageExchange exchange) throws javax.jbi.messaging.MessagingException {
        // An exchange that is already DONE has finished; handling it again would persist the same
        // message a second time.
        if (exchange.getStatus() == javax.jbi.messaging.ExchangeStatus.DONE) {
            return;
        }

        // Declared outside the try so the error log can include whatever message was built before
        // the failure.
        IntegratorMessage message = null;

        try {

            String name = getService().getLocalPart();

            NormalizedMessage normalizedMessage = getInMessage(exchange);

            message = new IntegratorMessage();
            IntegratorMarshaller.toIntegratorMessage(normalizedMessage, message);
            log.info("Message Receiver on HTTP Channel", message);
            
            message.setProperty("SERVICE", name);
            
            
            DBPersistence dbPersistence = (DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");

            
            // Hands the message to the DBPersistence singleton, with "MessageSender" passed as the
            // second argument.
            DBPersistence.getInstance().messageArrivedHTTP(message, "MessageSender");
            
            // If RECEIVED_FILENAME is set on the message after persistence, it is copied onto the
            // normalized message so the consumer can read it.
            String messageID = message.getProperty("RECEIVED_FILENAME");
            if(messageID != null){
            	normalizedMessage.setProperty("RECEIVED_FILENAME",messageID);
            }
            // The status must be DONE before sending, so the delivery channel treats this send as
            // the completion of the exchange.
            exchange.setStatus(javax.jbi.messaging.ExchangeStatus.DONE);
            log.info("Message Arrived on HTTP Channel", message);
            getDeliveryChannel().send(exchange);
            return;

        } catch (Exception ex) {
        	
            // The exchange is not completed on failure; the rethrown MessagingException reports
            // the error to the caller.
            log.error(resourceBundle.getString("receiver.error") + " - " + getService().getLocalPart(), ex, message);
            throw new javax.jbi.messaging.MessagingException(ex);
        }
        
    }

	public void setErrorInterval(String errorInterval) {
		this.errorInterval = errorInterval;
	}

	public String getErrorInterval() {
		return errorInterval;
	}

	public void setRetry(String retry) {
		this.retry = retry;
	}

	public String getRetry() {
		return retry;
	}

	/**
	 * @return the persist
	 */
	public boolean getPersist() {
		return persist;
	}

	/**
	 * @param persist the persist to set
	 */
	public void setPersist(boolean persist) {
		this.persist = persist;
	}


}
