/*
 * Accepts message exchanges for a configured service, persists the incoming message, then marks
 * the exchange DONE and sends it back. init must run first, since it builds the JNDI context and
 * checks the service name. onMessageExchange puts the exchange, its in message and the service
 * name into a map and passes it to TransformExecutor, which calls back into execute with that map.
 */
package com.telnolia.integrator.components.wschannel;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.jbi.IntegratorMarshaller;
import com.telnolia.integrator.util.Command;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.integrator.util.TransformExecutor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

import javax.jbi.JBIException;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.servicemix.MessageExchangeListener;
import org.apache.servicemix.components.util.ComponentSupport;

public class WSChannelSender extends ComponentSupport implements
MessageExchangeListener, Command {

	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0007$";
	private static IntegratorLog log = new IntegratorLog(WSChannelSender.class);

	private transient String queueName;
	private String errorInterval;
	private String retry;
	/**
	 * Built in init; execute looks up the persistence resource through it, so init must have run
	 * before any exchange arrives.
	 */
	private transient InitialContext initCtx = null;

	protected ResourceBundle bundle;

	transient boolean enabled = true;

	private boolean persist;


	public void init() throws JBIException {
		super.init();

		// Read JNDI configuration
		try {
            // Names the xbean Spring JNDI factory explicitly instead of relying on a default; a
            // NamingException here aborts initialisation as a JBIException.
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "org.apache.xbean.spring.jndi.SpringInitialContextFactory");
			initCtx = new InitialContext(env);
		} catch (NamingException e) {
			throw new JBIException(e);
		}


		queueName = getService().getLocalPart();
		if (queueName == null){
			throw new JBIException("Queue Name must be informed");
		}

	}

	public void onMessageExchange(MessageExchange exchange)
			throws MessagingException {

		try {
			// Exchanges already in DONE status carry no new message, so they are ignored rather
			// than persisted.
			if (exchange.getStatus() == ExchangeStatus.DONE) {
				return;
			}

			// get the in message
			NormalizedMessage inMsg = getInMessage(exchange);

			// The service name is stamped on the normalized message and also stored in the map
			// under the keys execute reads: me for the exchange, in for the message.
			inMsg.setProperty("SERVICE", getService().getLocalPart());
			Map map = new HashMap();
			map.put("me", exchange);
			map.put("in", inMsg);
			map.put("SERVICE", getService().getLocalPart());
			TransformExecutor.runCommand(this, map);

		} catch (NamingException e) {
			throw new MessagingException(e);
		}
	}

	public boolean execute(Map map) throws MessagingException {
		IntegratorMessage imsg = null;
		try {
			MessageExchange exchange = (MessageExchange) map.get("me");
			NormalizedMessage inMsg = (NormalizedMessage) map.get("in");
			imsg = new IntegratorMessage();
			IntegratorMarshaller.toIntegratorMessage(inMsg, imsg);
			// Status 5 is set on the converted message before it is logged and persisted.
			imsg.setStatus(5);
			log.info("Message Receiver on WS Channel", imsg);
	        String name = getService().getLocalPart();

	        imsg.setProperty("SERVICE", name);
	        if (log.isDebugEnabled()) {
	        	log.debug("Service:"+imsg.getProperty("SERVICE"), imsg);
	        }
    		DBPersistence persistence = (DBPersistence)this.initCtx.
    		    lookup("java:comp/env/jdbc/DBPersistence");
    		// The exchange is marked DONE and sent only after this call succeeds, so a persistence
    		// failure reaches the catch block and surfaces as a MessagingException instead of an
    		// acknowledgement.
    		DBPersistence.getInstance().messageArrivedWS(imsg, "MessageSender");
			exchange.setStatus(ExchangeStatus.DONE);
			log.info("Message Arrived on WS Channel", imsg);
			this.getDeliveryChannel().send(exchange);

		} catch (Exception e) {
			log.error(e.getMessage(), e, imsg);
			throw new MessagingException(e);
		}
		// This false goes back to TransformExecutor.runCommand; onMessageExchange ignores it.
		return false;

	}

	public boolean isEnabled() {
		return enabled;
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

	public boolean getPersist() {
		return persist;
	}

	public void setPersist(boolean persist) {
		this.persist = persist;
	}


}
