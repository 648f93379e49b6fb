/*
 * Polls a JMS queue reached through JNDI and turns at most one text message per poll into an
 * IntegratorMessage. The JNDI context and queue connection are created lazily on the first poll
 * and then reused. Each poll opens a transacted session and a receiver, takes a message without
 * waiting, commits and closes both. On failure the session is rolled back and the connection
 * discarded, so the next poll reconnects. deactivate closes the connection and the JNDI context.
 */
package com.telnolia.integrator.components.custom;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.ReceiverComponent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jbi.management.DeploymentException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;

public class JMSReceiverEndpoint extends ReceiverComponent implements JMSEndpointType {

    /**
     * Built once by initJNDI from factory and providerUrl, and kept until deactivate clears it.
     */
    protected transient Context jndiContext;
    protected transient QueueConnectionFactory qfactory;
    /**
     * Shared across polls. It is set to null after a failure or deactivate, so the next poll
     * builds a new one.
     */
    protected transient QueueConnection qconnect;    
    /**
     * Reassigned on every poll.
     */
    protected transient QueueSession qsession;
    
    private String queuename;
    private String username;
    private String password;
    /**
     * JNDI name under which the queue connection factory is looked up.
     */
    private String lookupStr;
    private String providerUrl;
    private String factory;

    
	private void initJNDI() throws Exception {
		// An existing context is kept, so factory and providerUrl take effect only on first use or
		// after deactivate.
		if(jndiContext == null) {
			Hashtable env = new Hashtable();
			env.put(InitialContext.INITIAL_CONTEXT_FACTORY, factory);
			env.put(InitialContext.PROVIDER_URL, providerUrl);
			jndiContext = new InitialContext(env);			
		}
	}
		
    public void validate() throws DeploymentException {
		// Only presence is checked here; the names are resolved against JNDI at the first poll.
		// username and password stay optional.
		if (queuename == null)
        	throw new DeploymentException("Property QUEUENAME not informed.");
        if (providerUrl == null)
        	throw new DeploymentException("Property PROVIDERURL not informed.");
        if (factory == null)
        	throw new DeploymentException("Property INITIALFACTORY not informed.");
        if (lookupStr == null)
        	throw new DeploymentException("Property QUEUEFACTORYLOOKUP not informed.");
    }

	public List<Object> listKeysToReceive() throws Exception {
        QueueReceiver qreceiver = null;
		try {
        	
        	IntegratorMessage msg = null;
        	
			// The connection is started once, because a JMS connection delivers messages only
			// after start.
			if(qconnect==null){
				qconnect = this.createQueueConnection();
				qconnect.start();
			}
			
			// With a transacted session the acknowledge mode is ignored; the commit below is what
			// acknowledges the received message.
			qsession = qconnect.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
	        Queue receiveQueue = lookupDestination(queuename);
	        
	        qreceiver = qsession.createReceiver(receiveQueue);
			// Returns immediately, with null when the queue is empty. A message that is not a
			// TextMessage fails the cast and takes the rollback path.
			TextMessage tMessage = (TextMessage) qreceiver.receiveNoWait();
			List<Object> result = null;   
			
			if(tMessage != null){
				// The text is converted with the platform default charset.
				msg = new IntegratorMessage(tMessage.getText().getBytes());
				result = new ArrayList<Object>(1);
				result.add(msg); 
			}
			// Committing removes the received message from the queue. A failure before this point
			// is rolled back in the catch, leaving the message on the queue.
			qsession.commit();
			qreceiver.close();
			qsession.close();
			
			// Returns null, not an empty list, when no message was waiting; otherwise it returns a
			// one-element list.
			return result;			
		}
		catch (Exception e) {
			try{ if(qreceiver != null) qreceiver.close(); }catch(Exception ee){log.debug("ignore exception: " + e.getMessage());}
			try{ 
				qsession.rollback(); 
				qsession.close();
			}catch(Exception ee){log.debug("ignore exception: " + e.getMessage());}
			qreceiver = null;
			try{ qconnect.close(); }catch(Exception ee){log.debug("ignore exception: " + e.getMessage());}
			// Cleared so the next poll creates a fresh connection through createQueueConnection.
			qconnect = null;
			// The original exception is rethrown after cleanup; errors during cleanup are only
			// logged.
			throw e;
		}
    }
	
	public void deactivate() throws Exception {
		synchronized (this) {
			super.deactivate();
			try {
				qconnect.close();
				if(jndiContext != null){
					jndiContext.close();
					// Cleared so initJNDI rebuilds the context from the current settings on the
					// next poll.
					jndiContext = null;
				}
			}
			catch (Exception ex1) {
				log.debug("ignore exception: " + ex1.getMessage());
			}
			qconnect = null;
		}
	}
   
    protected QueueConnection createQueueConnection() throws Exception {
		initJNDI();
		QueueConnection con = null;
		Object refObj = jndiContext.lookup(lookupStr);
		
		// an unresolved reference means the factory class is not available
		if (refObj instanceof Reference) {
			Reference ref = (Reference) refObj;
			throw new ClassNotFoundException(ref.getClassName());
		}
				
		qfactory = (QueueConnectionFactory) refObj;
		
        // Credentials are used only when both are set; otherwise the factory's default connection
        // is created.
        if ((username != null) && (password != null))
            con = qfactory.createQueueConnection(username, password);
        else
            con = qfactory.createQueueConnection();
                
        return con;
    }
    
    private Queue lookupDestination(String jndiName) throws Exception {
        // The queue name is resolved in the same JNDI context as the connection factory.
        return (Queue) jndiContext.lookup(jndiName);
    }

	
	public String getFactory() {
		return factory;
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
