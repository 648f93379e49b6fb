/*
 * Registers messages for a waiting synchronous caller. Each message that carries a MessageRegister
 * property is put into the shared SyncMessageRegister singleton under that key, and the message
 * itself is returned unchanged.
 */
package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.SyncMessageRegister;
import com.telnolia.integrator.core.IntegratorProviderComponent;

public class WSSyncSenderEndpoint extends IntegratorProviderComponent implements WSEndpointType {
	

	protected IntegratorMessage processMessage(IntegratorMessage msg)
			throws Exception {

		if(this.log.isDebugEnabled())	
			this.log.debug("WS Synchronous Notifing", msg);
		
		String messageRegister = msg.getProperty("MessageRegister");

		// Without the key nothing is registered; an error is logged and the message still goes
		// back to the caller.
		if ( messageRegister == null ) {
			this.log.error(" *** ATENTION: Client is not using a Sync method! *** ");
		} else {
			if(this.log.isDebugEnabled()) {
				this.log.debug("MessageRegister : "+ messageRegister, msg);
				this.log.debug("Add to Registry", msg);
			}

			SyncMessageRegister.getInstance().put(messageRegister, msg);
		}

		return msg;
	}	
		
	public boolean isReceiver() {
		return false;
	}
	public boolean isSender() {
		return true;
	}

}
