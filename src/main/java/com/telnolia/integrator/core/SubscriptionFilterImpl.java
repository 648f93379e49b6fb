package com.telnolia.integrator.core;

import javax.jbi.messaging.MessageExchange;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.servicemix.jbi.framework.ComponentNameSpace;
import org.apache.servicemix.jbi.messaging.ExchangePacket;
import org.apache.servicemix.jbi.messaging.MessageExchangeImpl;
import org.apache.servicemix.jbi.resolver.SubscriptionFilter;

/**
 * Matches exchanges addressed to no service whose source component name equals the local part
 * of the configured service.
 */
public class SubscriptionFilterImpl implements SubscriptionFilter {

	private QName service;
	private final static Log LOG = LogFactory.getLog(SubscriptionFilterImpl.class);

	/**
	 * Only MessageExchangeImpl is accepted; other exchange types throw ClassCastException.
	 * Exchanges with no source id never match. service must be set before any exchange with a
	 * source id arrives.
	 */
	public boolean matches(MessageExchange exc) {
		boolean result = false;
		MessageExchangeImpl exchange = (MessageExchangeImpl)exc;
		ExchangePacket packet = exchange.getPacket();
		ComponentNameSpace sourceId = packet.getSourceId();
		LOG.trace("sourceId: " + sourceId + " - service: " + service);
		// only what the step publishes: its error exchange is addressed to the OnErrorReceiver's service
		if (sourceId != null && sourceId.getName().equals(service.getLocalPart()) && exc.getService() == null) {
			result = true;
		}
		return result;
	}

	public QName getService() {
		return service;
	}

	public void setService(QName service) {
		this.service = service;
	}

}
