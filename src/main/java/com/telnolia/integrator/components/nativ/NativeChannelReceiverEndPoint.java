/*
 * A provider component that returns each message unchanged except for tagging it with the
 * configured ONERROR value. start sets hasDestination before handing over to the superclass.
 */
package com.telnolia.integrator.components.nativ;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;

public class NativeChannelReceiverEndPoint extends IntegratorProviderComponent implements NativeEndpointType {
	

	private String existOnError;
	private boolean enabled;

	public NativeChannelReceiverEndPoint() {
		super();
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void start() throws Exception {
		// Set before delegating, so the value is already in place when the superclass start runs.
		this.hasDestination = true;
		super.start();
	}
	
	
	protected IntegratorMessage processMessage(IntegratorMessage msg)throws Exception {
		
		log.info("Processing on NATIVEChannelReceiver...");
		
		// Only a non-empty value is copied into ONERROR; null or "" leaves the message untouched.
		if (existOnError != null && !existOnError.equals("")){
			msg.setProperty("ONERROR", existOnError);
		}					
		return msg;
	}

	public boolean isReceiver() {
		return true;
	}

	public boolean isSender() {
		return false;
	}

	public String getExistOnError() {
		return existOnError;
	}

	public void setExistOnError(String existOnError) {
		this.existOnError = existOnError;
	}
}
