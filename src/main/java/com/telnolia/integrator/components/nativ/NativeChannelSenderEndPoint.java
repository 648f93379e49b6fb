/*
 * Stamps each incoming message with the service's local name, the company name from configuration
 * and an application message id equal to its unique id. It then records the arrival in
 * persistence, after the stamping, and returns the message.
 */
package com.telnolia.integrator.components.nativ;

import com.telnolia.integrator.CompanyInfo;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;

public class NativeChannelSenderEndPoint extends IntegratorProviderComponent implements NativeEndpointType {

	protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
		
		String service = this.getService().getLocalPart();
		msg.setProperty("SERVICE",service);
		msg.setAppName(CompanyInfo.getCompanyNameFromConfig());
		msg.setAppMsgId(msg.getUniqueID());
		this.dbPers.messageGenericArrived(msg, "MessageSender", 8);
		
		log.debug("Message Arrived on Native Channel Sender", msg);
		return msg;
	}

	public boolean isReceiver() {
		return false;
	}

	public boolean isSender() {
		return true;
	}

}
