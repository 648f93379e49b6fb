package com.telnolia.integrator.jbi;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.OnErrorMessage;
import com.telnolia.integrator.Receiver;
import com.telnolia.integrator.SenderIntegratorMessageToServiceBean;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.jbi.JBIException;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.messaging.RobustInOnly;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.servicemix.MessageExchangeListener;
import org.apache.servicemix.client.ServiceMixClient;
import org.apache.servicemix.client.ServiceMixClientFacade;
import org.apache.servicemix.components.util.PollingComponentSupport;

/**
 * Base class for Messaging Receivers.
 * 
 */
@Deprecated
public class ReceiverLegacyComponent extends PollingComponentSupport implements Receiver, MessageExchangeListener,
		ReceiverLegacyComponentMBean {

	/** Component Logger. */
	protected transient IntegratorLog log = new IntegratorLog(ReceiverLegacyComponent.class);

	/** Component default ResourceBundle. */
	protected transient ResourceBundle resBundle;

	/** Retry Limit. */
	private int retry;

	/** Error Count. */
	private transient int errorCount;

	/** Last Error Exception. */
	private transient Throwable lastException;

	/** Receiver Beans Enabled Flag. */
	private boolean enabled = true;

	/** Last Received Time. */
	private long lastReceivedTime;

	/** Error Interval. */
	private long errorInterval;

	/** On Error Component Name. */
	private String existOnError = null;

	private static ResourceBundle bundle;

	/**
	 * Constructor Default. LOAD Messages.
	 */
	public ReceiverLegacyComponent() {
		super();
		resBundle = ResourceBundle.getBundle("com.telnolia.integrator.Messages");
	}

	private transient boolean processing;

	private transient ServiceMixClient client;

	public final static String JMS_URL = "jms.url";

	public final static String JMS_OBJECT_NAME = "jms.object.name";

	private transient boolean firstRunning = true;

	private transient DBPersistence dbPers;

	private long countIn;

	private long countOut;

	/**
	 * Initializes the component.
	 * 
	 * @throws JBIException On Error Initializing
	 */
	@Override
	protected void init() throws JBIException {
		super.init();
		this.countIn = 0;
		this.countOut = 0;

		this.client = new ServiceMixClientFacade(this.getContext());

		// Inicializando o DBPersistence
		try {
			// The JNDI environment names the Spring initial context factory. A failed lookup
			// aborts init with a JBIException.
			Hashtable<Object, Object> env = new Hashtable<>();
			env.put(InitialContext.INITIAL_CONTEXT_FACTORY, "org.apache.xbean.spring.jndi.SpringInitialContextFactory");

			InitialContext initCtx = new InitialContext(env);
			DBPersistence persistence = (DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");
			this.dbPers = DBPersistence.getInstance();
		} catch (NamingException e) {
			throw new JBIException(e);
		}

		// This is a static field, so every instance shares the last loaded "monitor" bundle. It
		// supplies the JMX URL and the object name template that initialStop uses.
		bundle = ResourceBundle.getBundle("monitor");

		// This replaces the class-based logger so that log output is keyed by the service's local
		// name.
		log = new IntegratorLog("com.telnolia.integrator.receiver." + getService().getLocalPart());
	}

	/**
	 * Gets the MBeanServerConnection from property file
	 * 
	 * @return MBeanServerConnection
	 */
	private MBeanServerConnection getMBeanServerConnection() {
		// Returns null when the connection cannot be opened, and callers treat null as JMX being
		// unavailable.
		try {
			String strURL = bundle.getString(JMS_URL);
			log.debug("URL:" + strURL);

			JMXServiceURL url = new JMXServiceURL(strURL);
			JMXConnector connector = JMXConnectorFactory.connect(url);

			return connector.getMBeanServerConnection();
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
			return null;
		}
	}

	/**
	 * Replace all strings
	 * 
	 * @param text
	 * @param repl
	 * @param with
	 * @return string replaced
	 */
	private String replace(String text, String repl, String with) {
		// An empty search string returns the text unchanged, which also keeps the indexOf loop
		// from standing still.
		if (text == null || repl == null || with == null || repl.length() == 0)
			return text;

		StringBuffer buf = new StringBuffer(text.length());
		int start = 0, end = 0;
		// Every occurrence is replaced. For example, text "a?b?" with repl "?" and with "X" gives
		// "aXbX".
		while ((end = text.indexOf(repl, start)) != -1) {
			buf.append(text.substring(start, end)).append(with);
			start = end + repl.length();
		}

		buf.append(text.substring(start));
		return buf.toString();
	}

	/**
	 * Formata o objectName
	 * 
	 * @param diagram
	 * @return objectName replaced
	 */
	private String getObjectName(String diagram) {
		// Every "?" in the configured template becomes the diagram name.
		String objectName = bundle.getString(JMS_OBJECT_NAME);
		objectName = replace(objectName, "?", diagram);
		log.debug("Name:" + objectName);

		return objectName;
	}

	/**
	 * Stops the diagram if enabled is false.
	 */
	private void initialStop() {
		String erroMsg = "Não foi possível parar o diagrama.\n" + "É possível que o serviço do Integrator esteja desligado.";

		// Failures, including JMX being unreachable, are only logged, and poll then returns
		// without receiving anything.
		try {
			MBeanServerConnection mbsc = getMBeanServerConnection();
			if (mbsc != null) {
				String diagrama = getService().getLocalPart();
				ObjectName objName = new ObjectName(getObjectName(diagrama));

				mbsc.invoke(objName, "stop", null, null);
			} else {
				// JMX not available
				throw new Exception(erroMsg);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Descobre o protocolo. Pega a String até Receiver.
	 * 
	 * @return protocol
	 */
	private String discoverProtocol() {
		// For example, "a.b.FileReceiverComponent" gives "File". If "Receiver" is absent from the
		// name, or sits at index 0, the full class name is returned.
		String className = getClass().getName();
		int idxSender = className.indexOf("Receiver");
		int idxDot = className.lastIndexOf('.', idxSender);

		if (idxSender > 0) {
			return className.substring(idxDot + 1, idxSender);
		}

		return className;
	}

	/**
	 * Método polling.
	 */
	public void poll() {
		String protocol = discoverProtocol();
		// Skips this poll while an earlier one is still inside its loop.
		if (processing) {
			return;
		}

		// Only the first poll checks enabled. When it is false, the diagram is stopped over JMX
		// and nothing is received.
		if (firstRunning) {
			firstRunning = false;

			if (!enabled) {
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
		log.debug("Polling for messages");

		do {
			try {
				// A count of 3 means the third identical failure in a row has already been
				// handled. The next pass logs recovery and starts counting again.
				if (errorCount == 3) {
					log.info("Receiver Restored");

					/**
					 * ... intentionally not logging exception as this is
					 * actually an INFO-level log, not error ...
					 */

					// reset for next problem
					errorCount = 0;
				}

				// this is to avoid receiving messages more than once in case of
				// problems to commit the current received messages

				if (!errorAfterReceive) {
					// After a failure later in the batch, the same array is processed again from
					// its first message not yet committed instead of a new batch being received.
					msg = null;
					messages = receiveMessages();
					committedCount = 0;
					errorAfterReceive = true;
				}

				log.debug("ReceiveMessages called: " + (messages == null ? 0 : messages.length));

				// set the loop flag
				continueLoop = (messages != null && messages.length > 0);

				if (continueLoop) {
					lastReceivedTime = System.currentTimeMillis();

					if (log.isDebugEnabled()) {
						log.debug(MessageFormat.format(resBundle.getString("receiver.messages_received"), Integer
								.toString(messages.length)));
					}

					// loop the received messages
					for (int i = committedCount; i < messages.length; i++) {
						// countIn rises before a message is handled, and countOut only after the
						// send and the commit, so the two differ by messages that failed partway.
						incrementIn();
						msg = messages[i];
						
						log.info("Message Received via " + protocol, msg);
						msg.setProperty("RECEIVER", getService().getLocalPart());
						msg.setProperty("SERVICE", getService().getLocalPart());

						if (this.existOnError != null && !this.existOnError.equals(""))
							msg.setProperty("ONERROR", this.existOnError);

						// The message is recorded as arrived before it is sent and marked
						// completed only after send returns. A failed send therefore leaves it
						// arrived but not completed.
						this.dbPers.messageArrived(msg, "MessageReceiver");

						log.debug("MessageIDKey:" + msg.getMessageIdKey(), msg);

						// SOURCE_ID is set after messageArrived and before marshalling, so it
						// travels inside the normalized message.
						msg.setProperty("SOURCE_ID", String.valueOf(msg.getMessageIdKey()));

						// send message to SMX
						RobustInOnly roi = getExchangeFactory().createRobustInOnlyExchange();
						NormalizedMessage normMsg = roi.createMessage();
						IntegratorMarshaller.toNMS(msg, normMsg);
						roi.setInMessage(normMsg);

						log.debug("Sending Message", msg);
						getDeliveryChannel().send(roi);
						log.debug("Message Sent", msg);

						this.dbPers.messageCompleted(msg);

						// commit the message
						doCommit();
						committedCount++;
						incrementOut();
					} // end for
				}

				// Reached only when the whole batch succeeded. Clearing lastException makes the
				// next failure count as a new one.
				errorAfterReceive = false;
				lastException = null;
			} catch (Throwable e) {
				// On an exception, continueLoop keeps its previous value, so the loop retries. It
				// starts as true, so a failing first receive is retried as well.
				log.error(resBundle.getString("receiver.error"), e);

				// receiver failed to load message
				if (exceptionChanged(e)) {
					// A changed exception restarts the count at 1 and retries with no wait.
					// Repeats of the same exception wait 1 ms, and the third in a row notifies
					// OnError and waits errorInterval. For example, A, A, A gives no wait, then 1
					// ms, then the long wait.
					errorCount = 1;
				} else if (++errorCount == 3) {
					if (this.existOnError == null) {
						log.debug("OnError component not exist!");
					} else {
						// Notificando o OnError.
						notifyOnError(e, msg, log);
					}

					// ok, we are in trouble, wait for a longer time
					waitInterval((int) errorInterval);
				} else {
					waitInterval(1);
				}
			}
		} while (continueLoop);

		// Cleared only once the loop exits, so overlapping polls return early until then.
		processing = false;
	}

	/**
	 * Notify OnError.
	 * 
	 * @param throwable
	 * @param msg
	 * @param log
	 */
	private void notifyOnError(Throwable throwable, IntegratorMessage msg, IntegratorLog log) {
		// Every failure here is only logged, so notifying never ends the polling loop.
		try {
			String serviceName = getService().getLocalPart();

			if (log.isDebugEnabled())
				log.debug("Notify OnError: " + serviceName);

			OnErrorMessage onErrorMessage = new OnErrorMessage(serviceName, serviceName, "Error receiving Message",
					throwable);

			// Cria uma mensagem onerror
			IntegratorMessage errorMessage = new IntegratorMessage();
			errorMessage.setProperty("RECEIVER", serviceName);
			errorMessage.setProperty("SERVICE", serviceName);

			// Without an original message only the error text is sent, and nothing is stored
			// through DBPersistence.
			if (msg == null) {
				errorMessage.setMessage(onErrorMessage.toMessage());
			} else {
				// Preenche a mensagem.
				onErrorMessage.setOriginalMessage(msg.getMessage());

				// SOURCE_ID comes from the new error message, while UNIQUE_ID is copied from the
				// original.
				errorMessage.setProperty("SOURCE_ID", Long.toString(errorMessage.getSourceID()));
				errorMessage.setProperty("UNIQUE_ID", msg.getProperty("UNIQUE_ID"));

				// For example, service "orders" with UNIQUE_ID "42" gives
				// "Error_On_orders-42.xml".
				String fileName = "Error_On_" + serviceName + "-" + errorMessage.getProperty("UNIQUE_ID") + ".xml";

				errorMessage.setProperty("RECEIVED_FILENAME", fileName);
				errorMessage.setMessage(onErrorMessage.toMessage());

				this.dbPers.createErrorMessage(errorMessage);
			}

			SenderIntegratorMessageToServiceBean.getInstance(this.client).sendMessage(errorMessage, this.existOnError,
					true);
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
		}
	}

	@Override
	public void afterProcess(Object key) throws Exception {
	}

	/**
	 * Identifies exceptions that caused this receiver to enter error mode.
	 * 
	 * @param throwable
	 * @return true if the exception changed
	 */
	private boolean exceptionChanged(Throwable throwable) {
		// IntegratorUtil.compareThrowable decides whether two exceptions are the same. The first
		// exception after lastException is cleared always counts as changed.
		if ((lastException != null) && IntegratorUtil.compareThrowable(throwable, lastException)) {
			return false;
		}

		lastException = throwable;

		return true;
	}

	/**
	 * Performs a sleep, used for larger intervals in case of errors.
	 * 
	 * @param secs interval in milliseconds
	 */
	private void waitInterval(int secs) {
		// The argument goes straight to Thread.sleep, so it is in milliseconds. An interrupt ends
		// the wait early and is swallowed.
		try {
			Thread.sleep(secs);
		} catch (InterruptedException ie) {
			// ignore
		}
	}

	/**
	 * Performs a commit.
	 */
	private void doCommit() {
		try {
			commit();
		} catch (Exception e) {
			log.warn(MessageFormat.format(resBundle.getString("action.failed"), "Commit"), e);
		}
	}

	/**
	 * @param exchange Exchange
	 * @throws MessagingException JBI-Error
	 */
	public void onMessageExchange(MessageExchange exchange) throws MessagingException {
		// DONE and ERROR are status updates on exchanges already under way and get no reply.
		if (exchange.getStatus() == ExchangeStatus.DONE) {
			return;
		}
		if (exchange.getStatus() == ExchangeStatus.ERROR) {
			return;
		}

		NormalizedMessage inMsg = getInMessage(exchange);
		NormalizedMessage outMsg = exchange.createMessage();

		try {
			// read state from Messaging and apply to incoming message
			IntegratorMessage imsg = new IntegratorMessage();

			IntegratorMarshaller.toIntegratorMessage(inMsg, imsg);
			// SOURCE_ID mirrors the message id key before the copy is forwarded as a new InOnly
			// exchange.
			imsg.setProperty("SOURCE_ID", String.valueOf(imsg.getMessageIdKey()));
			IntegratorMarshaller.toNMS(imsg, outMsg);

			// Send In-Only
			InOnly outExchange = getExchangeFactory().createInOnlyExchange();
			outExchange.setInMessage(outMsg);
			getDeliveryChannel().send(outExchange);
			done(exchange);
		} catch (Exception e) {
			// Any failure while marshalling or sending is reported back on the incoming exchange.
			fail(exchange, e);
		}
	}

	/**
	 * @return seconds since the last received message
	 */
	@Override
	public long getLastReceivedTime() {
		// For example, a last receive 90500 ms ago gives 90. Before any message lastReceivedTime
		// is 0, so this counts seconds since the epoch.
		return ((System.currentTimeMillis() - lastReceivedTime) / 1000);
	}

	/**
	 * @param lastReceivedTime Last Element Date
	 */
	@Override
	public void setLastReceivedTime(long lastReceivedTime) {
		// Takes an absolute time in milliseconds, unlike the getter, which returns elapsed
		// seconds.
		this.lastReceivedTime = lastReceivedTime;
	}

	/**
	 * Stops this receiver.
	 */
	@Override
	public void stopReceiver() {
		try {
			super.shutDown();
		} catch (JBIException e) {
			log.error("Error on shutdown", e);
		}
	}

	/**
	 * Starts this component.
	 * 
	 * @throws JBIException On Error Starting
	 */
	@Override
	public synchronized void start() throws JBIException {
		log.info("STARTING " + this.discoverProtocol());

		super.start();

		// Registers with the first MBean server found, and only when the JVM was started with
		// remote JMX enabled.
		if (System.getProperties().containsKey("com.sun.management.jmxremote")) {
			try {
				MBeanServer mbs = (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
				String name = getService().getLocalPart();

				// An empty service name falls back to the class name so that the ObjectName stays
				// valid.
				if ((name == null) || name.equals("")) {
					name = getClass().getName();
				}

				mbs.registerMBean(this, ObjectName.getInstance("Integrator:type=Receiver,name=" + name));
			} catch (Exception e) {
				log.warn("Could not register this MBean", e);
			}
		}// end if

		// On the first start, enabled keeps its configured value so that the first poll can act on
		// it. Later starts turn it back on after stop.
		if (!firstRunning) {
			this.setEnabled(true);
		}
	}

	/**
	 * Stops this component.
	 * 
	 * @throws JBIException On Error Stopping
	 */
	@Override
	public synchronized void stop() throws JBIException {
		super.stop();
		// poll reads enabled only on its first run.
		this.setEnabled(false);
	}

	/**
	 * Shuts down this component.
	 * 
	 * @throws JBIException On Error Shutting Down
	 */
	@Override
	public synchronized void shutDown() throws JBIException {
		log.info("SHUTDOWN " + this.discoverProtocol());

		super.shutDown();
	}

	/** Does nothing by default; meant to be overridden by subclasses. */
	@Override
	public void commit() throws Exception {
	}

	/** Returns no messages by default; meant to be overridden by subclasses. */
	@Override
	public IntegratorMessage[] receiveMessages() throws Exception {
		// An empty array ends the poll loop after one pass.
		return new IntegratorMessage[0];
	}

	/** Does nothing by default; meant to be overridden by subclasses. */
	@Override
	public void rollback() throws Exception {
	}

	/** {@inheritDoc} */
	@Override
	public final void setProperties(Properties properties) throws Exception {
		// ignore
	}

	/**
	 * @return error interval in milliseconds
	 */
	@Override
	public long getErrorInterval() {
		return errorInterval;
	}

	/**
	 * @param errorInterval error interval to set for receiver
	 */
	@Override
	public void setErrorInterval(long errorInterval) {
		this.errorInterval = errorInterval;
	}

	/**
	 * @return poll interval in milliseconds
	 */
	@Override
	public long getInterval() {
		return getPeriod();
	}

	/**
	 * @param periodInterval poll interval to set for this receiver
	 */
	@Override
	public void setInterval(long periodInterval) {
		setPeriod(periodInterval);
	}

	/**
	 * @return retries allowed for this receiver
	 */
	@Override
	public int getRetry() {
		return retry;
	}

	/**
	 * @param retries retries to set for this receiver
	 */
	@Override
	public void setRetry(int retries) {
		retry = retries;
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

	@Override
	public long getCountIn() {
		return this.countIn;
	}

	@Override
	public void setCountIn(long countIn) {
		this.countIn = countIn;
	}

	@Override
	public long getCountOut() {
		return this.countOut;
	}

	@Override
	public void setCountOut(long countOut) {
		this.countOut = countOut;
	}

	/**
	 * Incrementa o contador de entrada.
	 */
	public synchronized void incrementIn() {
		this.countIn++;
	}

	/**
	 * Incrementa o contador de saída.
	 */
	public synchronized void incrementOut() {
		this.countOut++;
	}
}
