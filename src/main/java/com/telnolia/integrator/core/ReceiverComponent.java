/*
 * Polls for work keys, turns each key into an IntegratorMessage and sends it into the bus as a
 * message exchange, recording persistence and events along the way. The inherited polling schedule
 * calls poll(), which asks listKeysToReceive() for keys and hands each to processKeyAndSend(),
 * either inline or through a small thread pool when multiThreaded is set. Subclasses supply the
 * key source and conversion through the overridable hooks, which are empty or pass-through here.
 * Failures go to handleException(), which builds an error message, persists it when the original
 * message is known, and sends it synchronously to the service named by existOnError. The
 * processing flag and workingSet are shared between the polling thread and pool threads.
 */
package com.telnolia.integrator.core;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorMessageEvent;
import com.telnolia.integrator.OnErrorMessage;
import com.telnolia.integrator.stats.StatisticsService;
import com.telnolia.integrator.util.IntegratorLog;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArraySet;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.RejectedExecutionHandler;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessageExchange;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

import org.apache.commons.lang.UnhandledException;
import org.apache.servicemix.common.endpoints.PollingEndpoint;

public class ReceiverComponent extends PollingEndpoint implements Receiver {

	/**
	 * component name
	 */
	protected transient String name;
	private int retry;
	private long errorInterval;
	private boolean enabled = true;
	private String existOnError;
	protected transient boolean multiThreaded;

	/**
	 * Set while a poll pass is running, so a poll that starts while another is still looping
	 * returns at once instead of listing the same keys twice.
	 */
	private final transient AtomicBoolean processing = new AtomicBoolean(false);

	/**
	 * Keys handed to the pool and not yet finished; each is removed in processKeyAndSend's
	 * finally, so a key listed again while still in flight is not submitted a second time.
	 */
	private final transient Set<Object> workingSet = new CopyOnWriteArraySet();
	private final transient boolean sendSync;

	protected transient DBPersistence dbPers = DBPersistence.getInstance();

	private final static String NAMESPACEURI = "http://integrator.telnolia.com.br/";
	protected transient IntegratorLog log = new IntegratorLog(ReceiverComponent.class);

	public ReceiverComponent() {
		try {
			Hashtable<Object, Object> env = new Hashtable<Object, Object>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.xbean.spring.jndi.SpringInitialContextFactory");
			new InitialContext(env);
		} catch (NamingException e) {
			throw new UnhandledException(e.getMessage(), e);
		}
		// Only the exact value "sync" of the system property selects synchronous sends; a missing
		// property defaults to "async".
		sendSync = System.getProperty("exchange.send.type","async").equals("sync");
	}

	/**
	 * Default key source: returning null makes poll() end after a single pass with nothing
	 * processed.
	 */
	@Override
	public List<Object> listKeysToReceive() throws Exception {
		return null;
	}

	/**
	 * Derives the component name, logger and statistics tags from the service local part before
	 * the inherited start, so they are in place before any poll runs.
	 */
	@Override
	public synchronized void start() throws Exception {
		name = getService().getLocalPart();
		String pkg = getClass().getPackage().getName();
		log = new IntegratorLog(pkg+"."+name);
		// A later start under the same local name replaces the earlier entry.
		instances.put(name, this);
		listKeysWatchTag = name + ".listKeys";
		processKeysWatchTag = name + ".processKey";
		super.start();
		log.info("STARTED.");
	}

	/**
	 * Dropping the executor reference lets getThreadPool() build a fresh pool if the endpoint is
	 * started and polled again.
	 */
	@Override
	public synchronized void stop() throws Exception {
		super.stop();
		if (receiverExecutor != null) {
			receiverExecutor.shutdown();
			receiverExecutor = null;
		}
	}

	public void validate() throws DeploymentException {
	}

	public boolean processMessage(IntegratorMessage msg) throws Exception {
		return true;
	}

	/**
	 * Default conversion: a key that already is an IntegratorMessage is used as is, any other key
	 * gives null and nothing is sent for it.
	 */
	public IntegratorMessage processKey(Object key) throws Exception {
		IntegratorMessage ret = null;
		if (key instanceof IntegratorMessage) {
			ret = (IntegratorMessage) key;
		}
		return ret;
	}
	
	public void poll() throws Exception {
		// Atomic test-and-set: only the caller that flips false to true proceeds; the flag is
		// cleared in the finally block once the loop is about to end.
		if (!processing.compareAndSet(false, true)) {
			return;
		}
		boolean getMessages = true;
		// Keeps listing keys until a pass returns null or no keys; in single-threaded mode that
		// means draining the source completely.
		while (getMessages) {
			Object key = null;
			try {
				runningListKeys = true;
				statsService.start(listKeysWatchTag);
				List<Object> keys = listKeysToReceive();
				statsService.stop(listKeysWatchTag);
				if (keys != null && !keys.isEmpty()) {
					// Provide diagnostic logging of keys returned
					log.debug("keys size: " + keys.size());
					boolean newKeyAdded = false;
					Iterator<Object> itr = keys.iterator();
					while (itr.hasNext()) {
						key = itr.next();
						if (multiThreaded) {
							// A key already in flight is skipped rather than queued again.
							if (!workingSet.contains(key)) {
								if  (workingSet.add(key)) {
									newKeyAdded = true;
								}
								final Object keyRef = key;
								getThreadPool().execute(new Runnable() {
									public void run() {
										try {
											processKeyAndSend(keyRef);
										} catch (Throwable e) {
											handleException(e, keyRef);
										}
									}
								});
							}
							// newKeyAdded stays true once set, so this clears getMessages only
							// while no key checked so far in this batch was newly added; a batch
							// that starts with an in-flight key ends the outer loop after this
							// pass.
							if (!newKeyAdded) {
								getMessages = false;
							}
						} else {
							// Inline processing: an exception here leaves the batch and goes to
							// the catch below, so later keys of this batch are not processed in
							// this pass.
							processKeyAndSend(key);
						}
					}
				} else {
					getMessages = false;
				}
				afterProcessAllKeys();
			} catch (final Throwable e) {
				log.info("ERROR", e);
				getMessages = false;
				// key holds the last key taken from the iterator, or null when listing itself
				// failed.
				handleException(e, key);
			} finally {
				// The flag is released only on the final pass, so a concurrent poll cannot slip in
				// between passes of the loop.
				if (!getMessages) {
					processing.set(false);
				}
				runningListKeys = false;
			}
		}
	}

	/**
	 * Wraps one key's conversion and send in the processKey timer; on failure it registers an
	 * error event when a message exists, then rethrows so the caller reaches handleException.
	 */
	private void processKeyAndSend(Object key) throws Exception {
		statsService.start(processKeysWatchTag);
		IntegratorMessage msg = null;
		try {
			msg = processKey(key);
			if (msg != null) {
				sendExchange(msg, false);
			}
			// Runs even when processKey returned null, so subclasses can mark a key done though
			// nothing was sent.
			afterProcess(key);
			log.debug("Message processed on {}", msg, new Object[] {getService().getLocalPart()});
		} catch (Exception e) {
			if (msg != null) {
				IntegratorMessageEvent.registerErrorEvent(msg, getService().getLocalPart(),e);
			}
			throw e;
		} finally {
			workingSet.remove(key);
			statsService.stop(processKeysWatchTag);
		}
	}

	protected void afterProcessAllKeys() throws Exception {
		
	}
	
	protected void afterProcess(Object key) throws Exception {
		
	}

	protected void onError(Object key) throws Exception {
		
	}

	/**
	 * Never throws: every failure while reporting is logged, and the onError hook runs in all
	 * cases.
	 */
	private void handleException(Throwable exc, Object key) {
		try {
			IntegratorMessage msg = null;
			if (key instanceof IntegratorMessage) {
				msg = (IntegratorMessage) key;
			}
			if (log.isDebugEnabled()) {
				log.debug("Notify OnError: " + name);
			}
			OnErrorMessage onErrMsg = new OnErrorMessage(name, name, "Error receiving Message", exc);

			//create the base message and send to the onError
			IntegratorMessage errorMessage = new IntegratorMessage();
			errorMessage.setProperty("RECEIVER", name);
			errorMessage.setProperty("SERVICE", name);
			// Only when the key was itself a message is the error persisted and tied to the
			// original through UNIQUE_ID.
			if (msg == null) {
				errorMessage.setMessage(onErrMsg.toMessage());
			} else {
				onErrMsg.setOriginalMessage(msg.getMessage());

				errorMessage.setProperty("SOURCE_ID",Long.toString(errorMessage.getSourceID()));
				errorMessage.setProperty("UNIQUE_ID", msg.getProperty("UNIQUE_ID"));
				// For name "orders" and UNIQUE_ID "42" this gives "Error_On_orders-42.xml".
				String fileName = "Error_On_" + name + "-" + 
					errorMessage.getProperty("UNIQUE_ID") + ".xml";
				errorMessage.setProperty("RECEIVED_FILENAME", fileName);
				errorMessage.setMessage(onErrMsg.toMessage());
				dbPers.createErrorMessage(errorMessage);
			}
			// A null or empty existOnError means no error service, so the error is only logged.
			if (existOnError != null && !"".equals(existOnError)) {
				MessageExchange exchange = IntegratorMarshaller.createExchange(getExchangeFactory(), errorMessage, "st", new QName(
					NAMESPACEURI, existOnError));
				log.trace("Send error exchange: {}", errorMessage, new Object[] {exchange});
				sendSync(exchange);
			} else {
				log.error("This component don't have OnError configured.", exc);
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				onError(key);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Stamps routing properties, records arrival or reprocessing, then sends the message either
	 * synchronously or asynchronously and registers the finish event.
	 */
	public void sendExchange(IntegratorMessage msg, boolean reprocess) throws Exception {
		msg.setProperty("RECEIVER", getService().getLocalPart());
		msg.setProperty("SERVICE", getService().getLocalPart());
		if ((existOnError != null) && !(existOnError.equals(""))) {
			msg.setProperty("ONERROR", existOnError);
		}
		// Reprocessing updates the stored row's STATUS instead of recording a new arrival.
		if (reprocess) {
			msg.setProperty("REPROCESS_MESSAGE", "true");
			String query = "UPDATE IntegratorMessage SET STATUS = ? WHERE MESSAGEIDKEY = ?";
			dbPers.updateFields(query, new Object[] {
				6, msg.getMessageIdKey()});
			IntegratorMessageEvent.registerReprocessEvent(msg, getService().getLocalPart());
		} else {
			dbPers.messageArrived(msg, "MessageReceiver");
			IntegratorMessageEvent.registerStartEvent(msg, getService().getLocalPart());
		}
		log.info("MessageIDKey:" + msg.getMessageIdKey(), msg);
		// These are set only after the persistence step above, so they read the message id key as
		// it stands after that call.
		msg.setProperty("SOURCE_ID", String.valueOf(msg.getMessageIdKey()));
		msg.setProperty("MESSAGE_ID_KEY", String.valueOf(msg.getMessageIdKey()));
		if (msg.getAppMsgId() != null) {
			 msg.setProperty("APP_MSG_ID", String.valueOf(msg.getAppMsgId()));
			 msg.setProperty("PROP_APP_MSG_ID", String.valueOf(msg.getAppMsgId()));
			 msg.setAppMsgId(msg.getAppMsgId());
		}
		// The sync branch builds the exchange with the extra "st" argument; async uses the plain
		// form.
		if (sendSync) {
			MessageExchange exchange = IntegratorMarshaller.createExchange(getExchangeFactory(), msg, "st");			
			log.trace("Send st sync", msg);
			sendSync(exchange);
		} else {
			MessageExchange exchange = IntegratorMarshaller.createExchange(getExchangeFactory(), msg);
			log.trace("Send async- component: {}", msg, new Object[] {exchange.getExchangeId(), exchange.getService()});
			send(exchange);
		}
		IntegratorMessageEvent.registerFinishEvent(msg, getService().getLocalPart());
	}

	private ExecutorService receiverExecutor;
	/**
	 * Lazily builds the pool on first multithreaded use: 2 core threads, up to 4 once the 100-slot
	 * queue is full.
	 */
	private ExecutorService getThreadPool() {
		if (receiverExecutor == null) {
			ArrayBlockingQueue queue = new ArrayBlockingQueue(100);
			// When the queue is full and all 4 threads are busy, the polling thread runs the task
			// itself, which slows listing instead of dropping keys.
			RejectedExecutionHandler handler = new ThreadPoolExecutor.CallerRunsPolicy();
			int corePoolSize = 2;
			int maxThreads = 4;
			// Idle threads beyond the core size end after 10 seconds
			receiverExecutor = new ThreadPoolExecutor(corePoolSize, maxThreads,10, TimeUnit.SECONDS, queue, 
				Executors.defaultThreadFactory(), handler);
		}
		return receiverExecutor;
	}

	public void process(MessageExchange msgExc) throws Exception {
	}

	/**
	 * Example: service QName {ns}svc and endpoint "ep" give "{ns}svc#ep".
	 */
	public String getLocationURI() {
		return getService() + "#" + getEndpoint();
	}

	// BEAN PROPERTIES
	public long getErrorInterval() {
		return errorInterval;
	}

	public void setErrorInterval(long errorInterval) {
		this.errorInterval = errorInterval;
	}

	/**
	 * interval in milli seconds at which to poll the endpoint for
	 * incoming messages
	 * 
	 * @return the interval
	 */
	public long getInterval() {
		return getPeriod();
	}

	/**
	 * interval in milli seconds at which to poll the endpoint for
	 * incoming messages
	 * 
	 * @param period
	 *            sets the interval in milli seconds
	 */
	public void setInterval(long period) {
		setPeriod(period);
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retries) {
		this.retry = retries;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getExistOnError() {
		return existOnError;
	}

	public void setExistOnError(String existOnError) {
		this.existOnError = existOnError;
	}

	/**
	 * Integrator - Specific
	 */

	protected boolean runningListKeys;
	/**
	 * Registry of started receivers keyed by service local part, filled in start().
	 */
	public static HashMap<String, ReceiverComponent> instances = new HashMap<String, ReceiverComponent>();
	public transient StatisticsService statsService = StatisticsService.getInstace();
	public transient String listKeysWatchTag;
	public transient String processKeysWatchTag;

}
