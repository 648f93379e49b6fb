/*
 * Polling receiver that spreads work by key. poll lists keys with listKeysToReceive and hands each
 * key not already in workingSet to the inherited executor, which runs receive for it on another
 * thread. receive fetches that key's message, records it, sends it as a RobustInOnly exchange,
 * records completion and commits the key. It rolls back and retries until it succeeds or the key
 * yields no message. A key stays in workingSet from scheduling until receive's last pass, so a key
 * in flight is not scheduled twice; errorCount and lastException are shared by poll and every
 * running receive call.
 */
package com.telnolia.integrator.jbi;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;

import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArraySet;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Set;

import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.messaging.RobustInOnly;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public abstract class ReceiverLegacyMultiComponent
	extends ReceiverLegacyGenericComponent				
	implements MultiReceiver {
	
	
	/**
	 * Keys that are scheduled or being received; a thread-safe set, since poll adds and executor
	 * threads remove.
	 */
	private final transient Set<Object> workingSet = new CopyOnWriteArraySet();
	/**
	 * Same three-strike count as in the single-batch receiver, but written from poll and every
	 * receive thread.
	 */
	private transient int errorCount;

	public ReceiverLegacyMultiComponent() {
		super();
	}

	/**
	 * Unlike the single-batch receiver there is no processing guard; overlap is prevented per key
	 * by workingSet.
	 */
	public void poll() {
		
		if(firstRunning){
			firstRunning = false;
			if(!enabled) {					
					
				initialStop();
				
				return;
			}
		}
		
		boolean continueLoop = true;
		
		if (log.isDebugEnabled()) {
			log.debug("Polling for messages...");
		}
		
		do {
			try {
				if (errorCount == 3) {
					log.info("Receiver Restored");
					errorCount = 0;
				}
				
				Object[] keys = this.listKeysToReceive();
				log.debug("ReceiveMessages called: "+ (keys == null ? 0 : keys.length));
				continueLoop = keys != null && keys.length > 0;
				
				if(continueLoop){
					int count = 0;
					for (final Object key : keys) {
						if(log.isDebugEnabled())
							log.debug("Entrou no for com final -> " + key);
						// add returns false for a key already in flight, so it is neither counted
						// nor scheduled again.
						if(workingSet.add(key)){
							if(log.isDebugEnabled())
								log.debug("Adicionou valor com sucesso no workingset-> " + workingSet.size());
							count++;
							if(log.isDebugEnabled())
								log.debug("Scheduling for processing Key: ["+key+"]");
							
							getExecutor().execute(new Runnable() {
								public void run() {
									ReceiverLegacyMultiComponent.this.receive(key);
								}});
						}
					}
					if (log.isDebugEnabled()) {
						log.debug(MessageFormat.format(resBundle.getString("receiver.messages_received"),Integer.toString(count)));
					}
					// Polling repeats only while new keys get scheduled; e.g. 3 listed keys all
					// already in flight give count 0 and end the loop.
					continueLoop = count > 0;				
				}
				setLastException(null);
			} catch (Throwable e) {
				log.error(resBundle.getString("receiver.error"), e);
				if (this.exceptionChanged(e)) {
					errorCount = 1;
				} else if (++errorCount == 3) {

					if (getExistOnError() == null) {
						log.debug("OnError component not exist!");
					} 
					else {
						notifyOnError(e, null, log);
					}
					
					waitInterval((int) getErrorInterval());
				} else {
					waitInterval(1);
				}
			}
		} while (continueLoop);
	}

	/**
	 * Runs on an executor thread for one key and loops until the key is committed or yields no
	 * message.
	 */
	private void receive(Object key) {

		boolean continueLoop = true;
		boolean errorAfterReceive = false;
		boolean retrying = false;

		IntegratorMessage msg = null;

		do {
			try {
				// Reset on each pass, so only a caught exception in this pass keeps the key in
				// workingSet.
				retrying = false;
				Hashtable env = new Hashtable();
				env.put( Context.INITIAL_CONTEXT_FACTORY,
						"org.apache.xbean.spring.jndi.SpringInitialContextFactory" );

				InitialContext initCtx = new InitialContext( env );
				if (errorCount == 3) {
					log.info("Receiver Restored");
					errorCount = 0;
				}
				// After a failure past this point, the retry reuses the same msg instead of
				// fetching the key again.
				if (!errorAfterReceive) {
					msg = this.receiveMessages(key);
					errorAfterReceive = true;
				}
				// No message for the key: the finally block still runs with retrying false and
				// releases the key.
				if(msg == null){
					return;
				}

				setLastReceivedTime(System.currentTimeMillis());
				
				if (log.isDebugEnabled()) {
					log.debug("Message Received via " + discoverProtocol(), msg);
				}
				msg.setProperty("RECEIVER", getService().getLocalPart());
				msg.setProperty("SERVICE", getService().getLocalPart());
				
				//Salva a informacao do servico de reprocessamento, caso exista
				if (getExistOnError() != null && !getExistOnError().equals("")) {
					msg.setProperty("ONERROR", getExistOnError());	
				}

				//persiste mensagem e o monitoramento de onde chegou			
				DBPersistence persistence =(DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");							
				persistence.getInstance().messageArrived(msg, "MessageReceiver");
				

				//persistencia para inserir o msgkey na mensagem vinda do receiver de origem
				if (log.isDebugEnabled()) {
					log.debug("MessageIDKey:"+ msg.getMessageIdKey(), msg);
				}
				
				msg.setProperty("SOURCE_ID", String.valueOf(msg.getMessageIdKey()));
				
				//SEND JBI MESSAGE
				RobustInOnly roi = getExchangeFactory().createRobustInOnlyExchange();
				NormalizedMessage normMsg = roi.createMessage();									
				IntegratorMarshaller.toNMS(msg, normMsg);	
				roi.setInMessage(normMsg);	
				if (log.isDebugEnabled()) {
					log.debug("Sending Message", msg);
				}
				getDeliveryChannel().send(roi);						
				
				persistence =(DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");
				persistence.getInstance().messageCompleted(msg);
				
				// Committing last means a failure in persistence or send rolls the key back
				// instead.
				this.doCommit(key);
				continueLoop = false;						
				errorAfterReceive = false;
				setLastException(null);
			} 
			catch (NamingException e) {
				this.doRollBack(key);
				log.error(resBundle.getString("receiver.error"), e);

				errorCount = 1;
				waitInterval(1);
				retrying = true;
			}
			catch (Exception e) {
				this.doRollBack(key);
				log.error(resBundle.getString("receiver.error"), e);
				if (this.exceptionChanged(e)) {
					errorCount = 1;
				} else if (++errorCount == 3) {

					if (getExistOnError() == null) {
						log.debug("OnError component not exist!");

					} 
					else {
						notifyOnError(e, msg, log);
					}
					
					waitInterval((int) getErrorInterval());
				} else {
					waitInterval(1);
				}
				retrying = true;
			}
			finally{
				if(log.isDebugEnabled())
					log.debug("Removing Schedule for ["+key+"]");
				// A key that is being retried stays in the set until its last pass.
				if (!retrying)
					workingSet.remove(key);
				if(log.isDebugEnabled())
					log.debug("Removed from workingset for ["+key+"]");
			}
		}while(continueLoop);
	}
	
	/**
	 * Commit and rollback failures are swallowed and logged only at debug level, so receive's
	 * outcome does not depend on them.
	 */
	private void doCommit(Object key) {
		try {
			commit(key);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug(MessageFormat.format(resBundle.getString("action.failed"), "Commit"), e);
			}
		}
	}
	
	private void doRollBack(Object key) {
		try {
			rollback(key);
		} 
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug(MessageFormat.format(resBundle.getString("action.failed"), "RollBack"), e);
			}
		}
	}	
}
