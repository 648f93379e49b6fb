/*
 * Base for polling ServiceMix JBI receivers. init opens a Spring-backed JNDI context, a ServiceMix
 * client and a logger named after the service. It also gives subclasses shared helpers: error
 * notification, repeated-error tracking and JMX stopping of the diagram. Incoming exchanges are
 * handled as reprocessing requests: the attached integrator message is recorded through
 * DBPersistence, gets a new SOURCE_ID and is forwarded as a new InOnly exchange. The enabled flag,
 * lastException, lastReceivedTime and the in/out counters are written by subclass poll loops and
 * read or reset through the MBean accessors. init must run before getMBeanServerConnection,
 * getObjectName or notifyOnError, which use the bundle, context and client it creates.
 */
package com.telnolia.integrator.jbi;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.OnErrorMessage;
import com.telnolia.integrator.SenderIntegratorMessageToServiceBean;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.jbi.JBIException;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.servicemix.MessageExchangeListener;
import org.apache.servicemix.client.ServiceMixClient;
import org.apache.servicemix.client.ServiceMixClientFacade;
import org.apache.servicemix.components.util.PollingComponentSupport;

public class ReceiverLegacyGenericComponent
	extends PollingComponentSupport
	implements MessageExchangeListener, ReceiverLegacyComponentMBean {
			
	/**
	 * Replaced in init by a logger named after the service's local part, so each receiver logs
	 * under its own category.
	 */
	protected transient IntegratorLog log;
	protected ResourceBundle resBundle;
	private transient ServiceMixClient client;
	/**
	 * Cache filled on the first call to discoverProtocol and reused afterwards.
	 */
	private transient String protocol;
	private int retry;
	/**
	 * Last failure seen by exceptionChanged; subclasses reset it to null after a clean pass, so
	 * the next failure counts as new.
	 */
	private Throwable lastException;
	protected boolean enabled = true;
	/**
	 * Epoch milliseconds of the last received batch or message, set by subclasses and turned into
	 * elapsed seconds by getLastReceivedTime.
	 */
	private long lastReceivedTime;
	/**
	 * Pause handed to waitInterval after a repeated failure, so it is in milliseconds.
	 */
	private long errorInterval;
	/**
	 * Name of the on-error service; when set, receivers copy it into the ONERROR property and
	 * notifyOnError sends error messages to it.
	 */
	private String existOnError;
	
	/**
	 * Static, so every instance shares the bundle last loaded in init; it holds the JMX URL and
	 * the object name pattern.
	 */
	private static ResourceBundle bundle;
	public static final String JMS_URL = "jms.url";
	public static final String JMS_OBJECT_NAME = "jms.object.name";
	 
    /**
     * Cleared by the subclass's first poll; start re-enables only once it is false, so a receiver
     * configured as disabled is not switched on by its first start.
     */
    protected transient boolean firstRunning = true;
    private transient InitialContext initCtx =  null;
    
    /**
     * Incremented for every exchange reaching onMessageExchange, including DONE and ERROR status
     * ones that are then ignored.
     */
    private long countIn;
    /**
     * Incremented only after a reprocessed message was sent and the incoming exchange completed.
     */
    private long countOut;
    
	public ReceiverLegacyGenericComponent() {
		super();
		log = new IntegratorLog(ReceiverLegacyGenericComponent.class);
		resBundle = ResourceBundle.getBundle("com.telnolia.integrator.Messages");
	}
	
	/**
	 * Counters are reset and the client and JNDI context built before the logger is renamed; a
	 * NamingException aborts init as a JBIException.
	 */
	protected void init()  throws JBIException {
		super.init();
		countIn = 0;
		countOut = 0;
		client = new ServiceMixClientFacade(this.getContext());
		
		try {
			Hashtable env = new Hashtable();
			env.put( Context.INITIAL_CONTEXT_FACTORY,
					"org.apache.xbean.spring.jndi.SpringInitialContextFactory" );

			initCtx = new InitialContext( env );
		} catch (NamingException e) {
			throw new JBIException(e);
		}
		
		bundle = ResourceBundle.getBundle("monitor");
		
		// Inicializa um objeto log para uso nos receivers.
		log = new IntegratorLog("com.telnolia.integrator.receiver." + getService().getLocalPart());
	}
	
	/**
	 * Opens a new JMX connection to the URL in the monitor bundle on each call; an IOException is
	 * logged and null returned, so callers must check for null.
	 */
	protected MBeanServerConnection getMBeanServerConnection() {
		JMXServiceURL url;
		JMXConnector connector;
		MBeanServerConnection conn = null;
		
		try {
			
			String strURL = bundle.getString(JMS_URL);
			if (log.isDebugEnabled()) {
				log.debug("URL:" + strURL);
			}

			url = new JMXServiceURL(strURL);
			connector = JMXConnectorFactory.connect(url);
			conn = connector.getMBeanServerConnection();
			
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		}

		return conn;	
	}
	
	/**
	 * Replaces every occurrence of repl, scanning left to right without rescanning inserted text,
	 * e.g. "a?b?" with "?"→"D" gives "aDbD"; a null argument or an empty repl returns text
	 * unchanged.
	 */
	private String replace(String text, String repl, String with) {
		String result = text;
		if ((text != null)
			&& (repl != null)
			&& (with != null)
			&& (repl.length() != 0)) {
			StringBuffer buf = new StringBuffer(text.length());
			int start = 0, end = 0;
			while ((end = text.indexOf(repl, start)) != -1) {
				buf.append(text.substring(start, end));
				buf.append(with);
				start = end + repl.length();
			}
			buf.append(text.substring(start));
			result = buf.toString();
		}
		return result;
	}	
	
	/**
	 * Substitutes the diagram name for each "?" in the jms.object.name pattern, e.g. pattern
	 * "x:name=?" with diagram "D" gives "x:name=D".
	 */
	protected String getObjectName(String diagram) {
		String objectName = bundle.getString(JMS_OBJECT_NAME);
		objectName = replace(objectName, "?", diagram);
		if (log.isDebugEnabled()) {
			log.debug("Name:" + objectName);
		}

		return objectName;
	}
	
	/**
	 * Invokes the JMX "stop" operation on the MBean of this service's diagram. A missing
	 * connection becomes an exception carrying erroMsg, and every failure is only logged, never
	 * rethrown.
	 */
	protected void initialStop () {
		String erroMsg = "Não foi possível parar o diagrama.\r\nÉ possível que o serviço do Integrator esteja desligado.";
		
		try {
			MBeanServerConnection mbsc = getMBeanServerConnection();
			if (mbsc != null) {
				
				String diagrama = getService().getLocalPart();
				ObjectName objName =
					new ObjectName(this.getObjectName(diagrama));

				mbsc.invoke(objName, "stop", null, null);
			} else
				throw new Exception(erroMsg);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}	

	/**
	 * Takes the text between the last dot before "Receiver" and "Receiver" in the class name, e.g.
	 * "x.y.FtpReceiver" gives "Ftp". If "Receiver" is absent or starts the full name, the whole
	 * class name is used.
	 */
	protected String discoverProtocol() {
		if (protocol == null) {
			String className = getClass().getName();
			int idxSender = className.indexOf("Receiver");
			int idxDot = className.lastIndexOf('.', idxSender);

			if (idxSender > 0) {
				protocol = className.substring(idxDot + 1, idxSender);
			}
			else {
				protocol = className;
			}
		}
		return protocol;
	}
	
	/**
	 * Builds an error message, stores it with createErrorMessage and sends it to the existOnError
	 * service, in that order. A null msg leaves out the original content, SOURCE_ID and UNIQUE_ID.
	 * Any failure is logged through the given log and swallowed.
	 */
	protected void notifyOnError(Throwable throwable, IntegratorMessage msg, IntegratorLog log) {
		try {

			// 1. Montar mensagem de erro ...
			String serviceName = getService().getLocalPart();
			
			if (log.isDebugEnabled()) {
				log.debug("Notify OnError: " + serviceName);
			}

			OnErrorMessage onErrorMsg =
				new OnErrorMessage(
					serviceName,
					serviceName,
					"Error receiving Message",
					throwable);
			IntegratorMessage errorMessage = new IntegratorMessage();

			errorMessage.setProperty("RECEIVER", serviceName);
			errorMessage.setProperty("SERVICE", serviceName);

			if (msg != null) {
				onErrorMsg.setOriginalMessage(msg.getMessage());
				errorMessage.setProperty("SOURCE_ID", Long.toString(msg.getSourceID()));
				errorMessage.setProperty("UNIQUE_ID", msg.getUniqueID());
			}

			errorMessage.setMessage(onErrorMsg.toMessage());
			// E.g. service "Orders" and unique id "42" give "Error_On_Orders-42.xml".
			String fileName = "Error_On_" + serviceName + "-" + errorMessage.getUniqueID() + ".xml";
			errorMessage.setProperty("RECEIVED_FILENAME", fileName);

			// 2. Persistir mensagem de Erro
			DBPersistence persistence =(DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");
			persistence.getInstance().createErrorMessage(errorMessage);

			// 3. Enviar mensagem de erro para o componente NOTIFICADOR
			SenderIntegratorMessageToServiceBean.getInstance(client).sendMessage(errorMessage, existOnError);

		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
		}
	}
	
	/**
	 * Returns true and remembers throwable when there is no previous failure or
	 * IntegratorUtil.compareThrowable reports a difference; returns false for a repeat, which is
	 * how callers count identical failures.
	 */
	protected boolean exceptionChanged(Throwable throwable) {
		boolean changed = false;
		if (lastException == null
			|| !IntegratorUtil.compareThrowable(throwable, lastException)) {
			lastException = throwable;
			changed = true;
		}
		return changed;
	}
	
	public Throwable getLastException() {
		return lastException;
	}
	
	public void setLastException(Throwable throwable) {
		lastException = throwable;
	}
	
	/**
	 * secs goes straight to Thread.sleep, so the pause is in milliseconds; an interruption just
	 * ends the wait early.
	 */
	protected void waitInterval(int secs) {
		try {
			Thread.sleep(secs);
		} catch (InterruptedException ie) {
			;
		}
	}
	
	/**
	 * Treats the incoming exchange as a reprocessing request. The "imsg" attachment is recorded as
	 * reprocessed, restamped and sent on as a new InOnly exchange, and the original is then
	 * completed. Any exception fails the original exchange and leaves countOut unchanged.
	 */
	public void onMessageExchange(MessageExchange exchange) throws MessagingException {
		//Contador de mensagens recebidas
		countIn++;
		
		// Finished exchanges carry nothing to process and must not be answered again.
		if (exchange.getStatus() == ExchangeStatus.DONE || exchange.getStatus() == ExchangeStatus.ERROR) { 
			return; 
		}
		
		NormalizedMessage inMsg = getInMessage(exchange);
		NormalizedMessage outMsg = exchange.createMessage(); 
		
		try {
			//Obtem a mensagem a ser reprocessada
			IntegratorMessage imsg = new IntegratorMessage();
			imsg = (IntegratorMessage)inMsg.getAttachment("imsg").getContent();
			
			// Registra o reprocessamento da mensagem
			DBPersistence persistence =(DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");
			DBPersistence.getInstance().reprocessMessage(imsg);
			
			// A mensagem em reprocessamento recebe um novo MessageKey como seu 
			// SouceId originando uma nova trilha de processamento
			imsg.setProperty("SOURCE_ID", String.valueOf(imsg.getMessageIdKey()));
			
			IntegratorMarshaller.toNMS(imsg, outMsg);
			InOnly outExchange = getExchangeFactory().createInOnlyExchange();
	
			outExchange.setInMessage(outMsg);
			getDeliveryChannel().send(outExchange);
			// Completed only after the forward send succeeded; a failure before this point goes to
			// fail instead.
			done(exchange);
			
			//Contador de mensagens enviadas
			countOut++;
		} catch (Exception e) {
			fail(exchange, e);
		}
	}
	
	public void setLastReceivedTime(long lastReceivedTime) {
		this.lastReceivedTime = lastReceivedTime;
	}
	/**
	 * @return time in seconds elapsed since last message received
	 */
	public long getLastReceivedTime() {
		// Example: received 5,500 ms ago gives 5. If nothing was ever recorded, lastReceivedTime
		// is 0 and the result is the seconds since the epoch.
		return (System.currentTimeMillis() - lastReceivedTime) / 1000;
	}
	
	/**
	 * Calls the superclass shutDown directly, so the SHUTDOWN log line of the override is not
	 * written.
	 */
	public void stopReceiver() {
		try {
			super.shutDown();
		} catch (JBIException e) {
			log.error("Error on shutdown", e);
		}
	}
	
	/**
	 * Enables the receiver only on restarts; on the first start, enabled keeps its configured
	 * value for poll to check.
	 */
	public synchronized void start() throws JBIException{
		log.info("STARTING " + discoverProtocol());
		super.start();
		
		if(!firstRunning){
			setEnabled(true);
		}
	}

	/**
	 * Disabling after stopping means a later start (with firstRunning false) turns it back on.
	 */
	public synchronized void stop() throws JBIException{
		super.stop();
		setEnabled(false);
	}

	public synchronized void shutDown() throws JBIException{
		log.info("SHUTDOWN " + discoverProtocol());
		super.shutDown();
	}
	
	/**
	 * Empty here; subclasses supply the polling loop.
	 */
	public void poll() throws Exception {
	}
	
	/**
	 * Final with no body, so property injection through this method is a no-op for every subclass.
	 */
	public final void setProperties(Properties properties) throws Exception {
	}
	
	/**
	 * @return Returns the errorInterval.
	 */
	public long getErrorInterval() {
		return errorInterval;
	}

	/**
	 * @param errorInterval The errorInterval to set.
	 */
	public void setErrorInterval(long errorInterval) {
		this.errorInterval = errorInterval;
	}

	/**
	 * @return Returns the interval.
	 */
	public long getInterval() {
		// Interval is the polling period of PollingComponentSupport.
		return getPeriod();
	}

	/**
	 * @param interval The interval to set.
	 */
	public void setInterval(long interval) {
		setPeriod(interval);
	}

	/**
	 * @return Returns the retry.
	 */
	public int getRetry() {
		return retry;
	}

	/**
	 * @param retries The retries to set.
	 */
	public void setRetry(int retries) {
		this.retry = retries;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	/**
	 * @return the existOnError
	 */
	public String getExistOnError() {
		return existOnError;
	}

	/**
	 * @param existOnError the existOnError to set
	 */
	public void setExistOnError(String existOnError) {
		this.existOnError = existOnError;
	}

	public long getCountIn() {
		return countIn;
	}

	public void setCountIn(long countIn) {
		this.countIn = countIn;
	}

	public long getCountOut() {
		return countOut;
	}

	public void setCountOut(long countOut) {
		this.countOut = countOut;
	}
}
