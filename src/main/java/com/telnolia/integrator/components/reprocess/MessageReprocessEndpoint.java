package com.telnolia.integrator.components.reprocess;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorMarshaller;
import com.telnolia.integrator.core.ReceiverComponent;

import java.util.List;

import javax.jbi.messaging.MessageExchange;

/**
 * Polls persisted messages marked for reprocessing and resubmits each one. No keys are returned to
 * the poller.
 */
public class MessageReprocessEndpoint extends ReceiverComponent implements MessageReprocessEndpointType {

	private final static String NAMESPACEURI = "http://integrator.telnolia.com.br/";

	/**
	 * implementation of the listKeysToReceive method.
	 * 
	 * @see com.telnolia.integrator.core.ReceiverComponent#listKeysToReceive()
	 * 
	 * @return null always!
	 */
	public List<Object> listKeysToReceive() throws Exception {
		log.debug("Polling for messages: " + getService().getLocalPart());

		IntegratorMessage[] msgs = dbPers.retrieveReprocess();
		IntegratorMessage msg;

		MessageExchange exchange;
		for (int i = 0; i < msgs.length; i++) {
			msg = msgs[i];

			log.info("Reprocessing message with Unique Id \"" + msg.getProperty("UNIQUE_ID") + "\" on " 
					+ msg.getService() + " Component", msg);
			
			// MESSAGE_ID_KEY and SOURCE_ID both take the message's own id key.
			msg.setProperty("REPROCESS_MESSAGE", "true");
			msg.setProperty("MESSAGE_ID_KEY", Long.toString(msg.getMessageIdKey()));
			msg.setProperty("SOURCE_ID", Long.toString(msg.getMessageIdKey()));
			
			// look up the receiver component registered for the message's service
			String serviceName = msg.getService();
			// Without a registered receiver, the message goes as an exchange to this endpoint's
			// destination and is marked completed right after sending. Otherwise it is handed to that
			// receiver and not marked here.
			ReceiverComponent recComp = (ReceiverComponent)instances.get(serviceName);
			
			if(recComp == null) {

				exchange = IntegratorMarshaller.createExchange(getExchangeFactory(), msg);

				send(exchange);
				dbPers.messageCompleted(msg);
			} else {
				//enviar para o componente
				recComp.sendExchange(msg, true);
			}
		}
		
		return null;
	}
}
