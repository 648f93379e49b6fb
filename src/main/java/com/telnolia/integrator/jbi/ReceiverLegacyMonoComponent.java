/*
 * Polling receiver that handles one batch at a time on the polling thread. receiveMessages
 * supplies a batch; each message is stamped, recorded as arrived, sent as a RobustInOnly exchange,
 * recorded as completed and committed before the next one. receiveMessages, commit and rollback
 * are hooks with empty defaults for subclasses. A failure rolls back and the loop retries the
 * uncommitted rest of the same batch. On the third identical failure in a row it notifies the
 * on-error service and waits errorInterval.
 */
package com.telnolia.integrator.jbi;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.Receiver;

import java.text.MessageFormat;
import java.util.Hashtable;

import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.messaging.RobustInOnly;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ReceiverLegacyMonoComponent
	extends ReceiverLegacyGenericComponent
	implements Receiver {
	
	
	/**
	 * Set for the whole run of poll, so a poll call that overlaps a running one returns at once.
	 */
	private transient boolean processing;
	/**
	 * Counts identical consecutive failures: 1 for a new failure, 2 for a repeat, 3 triggers
	 * notification, after which the next pass logs "Receiver Restored" and resets it to 0.
	 */
	private transient int errorCount;
	/**
	 * When false, poll stops after one successful batch instead of polling again until a batch
	 * comes back empty.
	 */
	protected transient boolean processWhileExistMessage = true;
	
			
		public ReceiverLegacyMonoComponent(){
			super();	
		}
		
		/**
		 * Commit failures are only logged, so committedCount still advances and the message is not
		 * resent.
		 */
		private void doCommit() {
			try {
				commit();
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn(MessageFormat.format(resBundle.getString("action.failed"), "Commit"), e);
				}
			}
		}

		private void doRollBack() {
			try {
				rollback();
			} 
			catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn(MessageFormat.format(resBundle.getString("action.failed"), "RollBack"), e);
				}
			}
		}
		
		
		/**
		 * On the first run, a disabled receiver stops its diagram through JMX and returns without
		 * receiving anything.
		 */
		public void poll() {
			if(processing) return;
			
			// Na primeira execucao, um receiver desabilitado para o diagrama
			if (firstRunning) {
				firstRunning = false;

				if(!enabled) {					

					initialStop();
					
					return;
				}
			}
			
			processing = true;								
			IntegratorMessage msg = null;
			IntegratorMessage[] messages = null;
			boolean continueLoop = true;
			boolean errorAfterReceive = false;
			int committedCount = 0;
			if (log.isDebugEnabled()) {
				log.debug("Polling for messages");
			}
			do {
				try {
					Hashtable env = new Hashtable();
					env.put( Context.INITIAL_CONTEXT_FACTORY,
							"org.apache.xbean.spring.jndi.SpringInitialContextFactory" );

					InitialContext initCtx = new InitialContext( env );
					if (errorCount == 3) {
						log.info("Receiver Restored");
						errorCount = 0;
					}
					// errorAfterReceive stays true until a pass ends cleanly, so a retry after a
					// failure resends the not yet committed messages of the same batch instead of receiving again.
					if (!errorAfterReceive) {
						msg = null;
						// If receiveMessages itself throws, errorAfterReceive stays false and the
						// next pass receives afresh.
						messages = this.receiveMessages();
						committedCount = 0;
						errorAfterReceive = true;
					}
					if(log.isDebugEnabled()) {
						log.debug("ReceiveMessages called: "+ (messages == null ? 0 : messages.length));
					}
					// A null or empty batch ends the loop after this pass.
					continueLoop = messages != null && messages.length > 0;
					if (continueLoop) {
						setLastReceivedTime(System.currentTimeMillis());
						if (log.isDebugEnabled()) {
							log.debug(MessageFormat.format(resBundle.getString("receiver.messages_received"),Integer.toString(messages.length)));
						}

						// Starting at committedCount skips messages already committed; e.g. a
						// batch of 5 failing on index 3 resumes at index 3 on the retry.
						for (int i = committedCount; i < messages.length; i++) {
							msg = messages[i];
							log.info("Message Received via " + discoverProtocol(), msg);

							msg.setProperty("RECEIVER", getService().getLocalPart());
							msg.setProperty("SERVICE", getService().getLocalPart());
							
							// ONERROR is stamped only for a non-empty on-error service name.
							if (getExistOnError() != null && !getExistOnError().equals("")) {
								msg.setProperty("ONERROR", getExistOnError());	
							}							
							DBPersistence persistence =(DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");							
							persistence.getInstance().messageArrived(msg, "MessageReceiver");							
							if (log.isDebugEnabled()) {
								log.debug("MessageIDKey:"+ msg.getMessageIdKey(), msg);
							}
										
							// The key is read after messageArrived, and the new SOURCE_ID is what
							// the sent exchange carries.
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
							
							//persiste
							persistence =(DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");							
							persistence.getInstance().messageCompleted(msg);
							
							// Commit comes last, after send and messageCompleted, so a failure in
							// any earlier step rolls the message back instead.
							this.doCommit();							
							committedCount++;
						}
					
						if(!processWhileExistMessage) {							
							continueLoop = false;
						}
					}		
					// Reached only when the whole pass ran without an exception.
					errorAfterReceive = false;
					setLastException(null);
				} catch (NamingException e) {
					log.error(resBundle.getString("receiver.error"), e);

					// No rollback here; waits errorInterval ms before retrying. continueLoop keeps its earlier value.
					errorCount = 1;
					waitInterval((int) getErrorInterval());

				} catch (Throwable e) {
					log.error(resBundle.getString("receiver.error"), e);
					this.doRollBack();
					if (this.exceptionChanged(e)) {
						errorCount = 1;
					} else if (++errorCount == 3) {

						if (getExistOnError() == null) {
							if (log.isDebugEnabled()) {
								log.debug("OnError component not exist!");
							}							
						}
						else {	
							// msg is the message being handled when the failure hit, or one left
							// from an earlier batch if none was reached yet.
							notifyOnError(e, msg, log);							
						}

						waitInterval((int) getErrorInterval());
						
					} else {
						waitInterval(1);
					}
				}
			} while (continueLoop);
			
			processing = false;								
		}
		
		/**
		 * Default returns an empty batch, so poll makes a single pass and sends nothing.
		 */
		public IntegratorMessage [] receiveMessages() throws Exception{
			return new IntegratorMessage[0];
		}
		
		public void commit() throws Exception{
		}
		
		public void rollback() throws Exception{			
		}
		
		/**
		 * Hook with no body.
		 */
		public void afterProcess(Object key) throws Exception{			
		}
	}
