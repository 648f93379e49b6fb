/*
 * Sends each incoming message as text to a JMS queue found through JNDI. The JNDI settings are
 * checked by validate. For each message, processMessage gets a connection from
 * createQueueConnection, which first calls initJNDI, then looks up the queue in that same context
 * and sends. A finally block closes the sender, session, connection and context, and clears the
 * connection and context fields when their close succeeds, so the next message builds them again.
 */
package com.telnolia.integrator.components.custom;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.util.Hashtable;

import javax.jbi.management.DeploymentException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;

/**
 * Sender that posts each message as a JMS text message.
 */
public class JMSSenderEndpoint extends IntegratorProviderComponent
	implements JMSEndpointType {
	
	/**
	 * Built lazily by initJNDI. It serves both the factory lookup and the queue lookup, so
	 * createQueueConnection has to fill it before lookupDestination reads it.
	 */
	private transient Context jndiContext;
	private transient QueueConnection qconnect;
	
    private String queuename;
    private String username;
    private String password;
    private String lookupStr;
    private String providerUrl;
    /**
     * Class name of the JNDI initial context factory, passed to InitialContext as
     * INITIAL_CONTEXT_FACTORY.
     */
    private transient String factory;
	
    private void initJNDI() throws Exception {
		if(jndiContext == null) {
			Hashtable env = new Hashtable();
			env.put(InitialContext.INITIAL_CONTEXT_FACTORY, factory);
			env.put(InitialContext.PROVIDER_URL, providerUrl);
			jndiContext = new InitialContext(env);			
		}
	}
    
    /**
     * Checks only for null, so an empty string passes. Username and password are optional and are
     * not checked.
     */
    public void validate() throws DeploymentException {
		if (queuename == null)
        	throw new DeploymentException("Property QUEUENAME not informed.");
        if (providerUrl == null)
        	throw new DeploymentException("Property PROVIDERURL not informed.");
        if (factory == null)
        	throw new DeploymentException("Property INITIALFACTORY not informed.");
        if (lookupStr == null)
        	throw new DeploymentException("Property QUEUEFACTORYLOOKUP not informed.");
    }
	
	@Override
	protected IntegratorMessage processMessage(IntegratorMessage imsg)
		throws Exception {
		
		QueueSender qsender = null;
		
        // Always true after a successful send, since the connection and the JNDI context are
        // closed at the end of every call.
        if(qconnect==null){        	
        	qconnect = this.createQueueConnection();
        	qconnect.start();
		}
        
	    QueueSession qsession = null;
	    try {
	    // A non-transacted session, so the send takes effect without a commit, unlike the
	    // receiver's transacted session.
	    qsession = qconnect.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	    Queue sendQueue = lookupDestination(queuename);
	    qsender = qsession.createSender(sendQueue);
			
	    TextMessage msg = qsession.createTextMessage();
        // The text sent is imsg.toString().
        msg.setText(imsg.toString());        			
        qsender.send(msg);
	    } finally {
            
        // Close failures are only logged, so a message already sent is not reported as failed.
        if (qsender != null) try{ qsender.close(); }catch(Exception ex1){log.debug("ignore exception: " + ex1.getMessage());}            
        if (qsession != null) try{ qsession.close(); }catch(Exception ex2){log.debug("ignore exception: " + ex2.getMessage());}
        try{ qconnect.close(); qconnect=null; }catch(Exception ex2){log.debug("ignore exception: " + ex2.getMessage());}
        // Nulling the context makes initJNDI build a new one for the next message.
        try{ jndiContext.close(); jndiContext=null; }catch(Exception ex2){log.debug("ignore exception: " + ex2.getMessage());}
	    }
		
		// Nothing is passed on after sending.
		return null;
	}
	
	protected QueueConnection createQueueConnection() throws Exception {
		initJNDI();
		Object refObj = jndiContext.lookup(lookupStr);
		
		// an unresolved reference means the factory class is not available
		if (refObj instanceof Reference) {
			Reference ref = (Reference) refObj;
			// The exception carries the class name held in the reference, which shows which
			// factory class could not be loaded.
			throw new ClassNotFoundException(ref.getClassName());
		}
				
		QueueConnectionFactory qfactory = (QueueConnectionFactory) refObj;
		
        // Both values must be non-null to log in. If only one is set, the connection is opened
        // without credentials.
        if ((username != null) && (password != null))
            return qfactory.createQueueConnection(username, password);
        
        return qfactory.createQueueConnection();
    }
	
	/**
	 * The name is resolved in the current JNDI context, and a bound object that is not a Queue
	 * fails the cast with ClassCastException.
	 */
	private Queue lookupDestination(String jndiName) throws Exception {
        return (Queue) jndiContext.lookup(jndiName);
    }

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getLookupStr() {
		return lookupStr;
	}

	public void setLookupStr(String lookupStr) {
		this.lookupStr = lookupStr;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public String getQueuename() {
		return queuename;
	}

	public void setQueuename(String queuename) {
		this.queuename = queuename;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}	
}
