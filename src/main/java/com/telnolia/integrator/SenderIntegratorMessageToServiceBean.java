/*
 * Forwards integrator messages to JBI services, addressed by local name under one fixed namespace,
 * through a ServiceMix client. A single static instance is shared, and the no-argument getInstance
 * blocks until one exists. It offers three routes: a one-way send of an IntegratorMessage, a
 * re-send of a NormalizedMessage, and a request-reply call that returns the reply bytes.
 */
package com.telnolia.integrator;

import com.telnolia.integrator.core.IntegratorMarshaller;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;

import javax.jbi.JBIException;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.messaging.RobustInOnly;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.servicemix.client.ServiceMixClient;
import org.apache.servicemix.jbi.NoServiceAvailableException;

public class SenderIntegratorMessageToServiceBean {

	private final transient ServiceMixClient client;

	private static SenderIntegratorMessageToServiceBean instance;

	private static final String NAMESPACEURI = "http://integrator.telnolia.com.br/";

	private static final IntegratorLog LOG = new IntegratorLog(
			SenderIntegratorMessageToServiceBean.class);

	public static SenderIntegratorMessageToServiceBean getInstance() {
		// Polls once a second; InterruptedException is ignored, so an interrupt does not end the
		// wait.
		while (null == instance) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		return instance;
	}

	public static SenderIntegratorMessageToServiceBean getInstance(
			ServiceMixClient client) {
		// Only the first client counts: once an instance exists, the argument is ignored.
		if (null == instance) {
			instance = new SenderIntegratorMessageToServiceBean(client);
		}
		return instance;
	}

	public static void setInstance(SenderIntegratorMessageToServiceBean service) {
		instance = service;
	}

	public SenderIntegratorMessageToServiceBean(ServiceMixClient client) {
		this.client = client;
		// Construction itself publishes the new object as the shared instance, which releases any
		// thread waiting in getInstance().
		instance = this;
	}

	public void sendMessage(IntegratorMessage msg, String serviceName,
			boolean sync) throws NoServiceAvailableException {
		sendMessage(msg, serviceName);
	}

	public void sendMessage(IntegratorMessage msg, String serviceName)
			throws NoServiceAvailableException {
		try {
			LOG.info("sending message");

			QName service = new QName(NAMESPACEURI, serviceName);

			// Boolean.getBoolean is true only when the system property straight.through.flow
			// equals "true", ignoring case; then the exchange is built with the "st" argument and
			// sent with sendSync, which blocks until it completes, and an error on the exchange is
			// only logged. Otherwise client.send dispatches it without waiting.
			if (Boolean.getBoolean("straight.through.flow")) {
				MessageExchange exchange = IntegratorMarshaller.createExchange(
						client.getExchangeFactory(), msg, "st", service);

				boolean sent = client.sendSync(exchange);

				if (LOG.isDebugEnabled()) {
					LOG.debug("{" + msg.getUniqueID() + "} Sent = " + sent);
				}

				if (exchange.getError() != null) {
					LOG.error("Error", exchange.getError());
				}

			} else {
				MessageExchange exchange = IntegratorMarshaller.createExchange(
						client.getExchangeFactory(), msg, service);

				client.send(exchange);
			}
		} catch (JBIException e) {
			LOG.error(e.getMessage(), e);
		} catch (IllegalStateException e) {
			LOG.warn(e.getMessage());
		} catch (Exception e) {
			LOG.warn(e.getMessage());
		}
	}

	/**
	 * Re-sends an existing NormalizedMessage as a RobustInOnly exchange, copying its content, its
	 * security subject and only its String-valued properties; other properties are dropped.
	 */
	public void sendMessage(NormalizedMessage normMsg, String serviceName)
			throws NoServiceAvailableException {
		try {
			QName service = new QName(NAMESPACEURI, serviceName);
			RobustInOnly exchange = client.createRobustInOnlyExchange(client
					.createResolverForService(service));

			NormalizedMessage nms = exchange.createMessage();
			nms.setContent(normMsg.getContent());
			nms.setSecuritySubject(normMsg.getSecuritySubject());
			Set<?> propNames = normMsg.getPropertyNames();
			for (Object name : propNames) {
				String key = (String) name;
				Object value = normMsg.getProperty(key);
				if (value instanceof String) {
					nms.setProperty(key, value);
				}
			}
			exchange.setInMessage(nms);

			client.send(exchange);

			if (exchange.getStatus() != ExchangeStatus.DONE) {
				exchange.setStatus(ExchangeStatus.DONE);
			}
		} catch (JBIException e) {
			LOG.error(e.getMessage(), e);
		} catch (IllegalStateException e) {
			LOG.warn(e.getMessage());
		}
	}

	/**
	 * Request-reply: the in message's content is the service name itself as XML text, and sendSync
	 * waits for the out message, whose content is converted to bytes. The exchange is then set to
	 * DONE, the status a JBI consumer sends to complete an InOut exchange. Returns null on a JBI,
	 * transform or I/O failure.
	 */
	public byte[] SendRequestMessage(String serviceName)
			throws NoServiceAvailableException {
		try {
			QName service = new QName(NAMESPACEURI, serviceName);
			MessageExchange exchange = client.createInOutExchange(client
					.createResolverForService(service));
			NormalizedMessage inMessage = exchange
					.getMessage("in");
			inMessage.setContent(new StreamSource(new StringReader(serviceName)));
			client.sendSync(exchange);

			NormalizedMessage outMessage = exchange
					.getMessage("out");

			byte[] message = IntegratorMarshaller.toByte(outMessage);

			exchange.setStatus(ExchangeStatus.DONE);
			outMessage.getContent();
			return message;
		} catch (JBIException e) {
			LOG.error(e.getMessage(), e);
		} catch (TransformerException e) {
			LOG.error(e.getMessage(), e);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}
}
