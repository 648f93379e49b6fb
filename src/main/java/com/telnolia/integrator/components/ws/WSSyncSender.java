package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.SyncMessageRegister;
import com.telnolia.integrator.jbi.SenderLegacyComponent;

/**
 * Sender that only registers the message for a synchronous client and returns it unchanged.
 */
public class WSSyncSender extends SenderLegacyComponent {

	// log é herdado do parent
	/**
	 * Apenas guarda a mensagem no Registry
	 * mas só se usar Sincronia no cliente (WebService)
	 */
	@Override
	public IntegratorMessage sendMessage(IntegratorMessage msg) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("WS Synchronous Notifing", msg);
		}

		// A null value means the client is not waiting synchronously. Nothing is registered, and
		// the message is still returned.
		String messageRegister = msg.getProperty("MessageRegister");
		
		// se não tem messageRegister ->  cliente não está usando sincronia (não faz nada)
		if (messageRegister == null) {
			log.error(" *** ATENTION: Client is not using a Sync method! *** ");
		} else {
			if (log.isDebugEnabled()) {
				log.debug("MessageRegister : " + messageRegister, msg);
				log.debug("Add to Registry", msg);
			}
			// Keyed by the MessageRegister value in the shared singleton registry.
			SyncMessageRegister.getInstance().put(messageRegister, msg);
		}
		
		return msg;
	}
	
}
