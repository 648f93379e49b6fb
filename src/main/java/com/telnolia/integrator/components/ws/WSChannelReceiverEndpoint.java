/*
 * Receives messages arriving on a web-service channel and prepares them for the integration flow.
 * processMessage first checks that the message carries a WS_OPERATION_NAME property. It then
 * rejects operations missing from a fixed static list of secure names when authentication is
 * required, and copies the configured error setting into the ONERROR property. For messages
 * flagged for reprocessing it sets status 7 on the message and in its database row. start marks
 * the endpoint as having a destination before the base component starts.
 */
package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.util.ArrayList;
import java.util.List;

public class WSChannelReceiverEndpoint extends IntegratorProviderComponent implements WSEndpointType {

    private static final long serialVersionUID = 1L;
    /**
     * Copied into the ONERROR message property only when it is non-null and non-empty.
     */
    private String existOnError;
    private boolean enabled;
    /**
     * Marked transient, so it is not serialized and reads back as false after deserialization.
     */
    private transient boolean authRequired;
    /**
     * Exact operation names that are allowed when authentication is required. The static block
     * below fills the list once, and this class never changes it.
     */
    private static final List<String> SECURE_OPERATIONS = new ArrayList<String>();
    
    
    static {
        SECURE_OPERATIONS.add("getqueueSizeSecure");
        SECURE_OPERATIONS.add("retrieveMessageAsBinarySecure");
        SECURE_OPERATIONS.add("retrieveMessageAsDocumentSecure");
        SECURE_OPERATIONS.add("retrieveMessageSecure");
        SECURE_OPERATIONS.add("sendMessageAsBinarySecure");
        SECURE_OPERATIONS.add("sendMessageAsDocumentSecure");
        SECURE_OPERATIONS.add("sendMessageSecure");
        SECURE_OPERATIONS.add("sendMessageSyncAsBinarySecure");
        SECURE_OPERATIONS.add("sendMessageSyncSecure");
        SECURE_OPERATIONS.add("sendMessageWithIdentificationSecure");
        SECURE_OPERATIONS.add("sendMessageWithOriginAsBinarySecure");
        SECURE_OPERATIONS.add("sendMessageWithOriginSecure");
        SECURE_OPERATIONS.add("sendMessageWithOriginSyncAsBinarySecure");
        SECURE_OPERATIONS.add("sendMessageWithOriginSyncSecure");
        SECURE_OPERATIONS.add("sendMessageWithOriginAndKeyAsBinarySecure");
        
    }    

    @Override
	public void start() throws Exception{
    	// Set before delegating to the base start, so the flag is already true when the base start
    	// runs.
    	hasDestination = true;
        super.start();
    }
    
    
    protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
        
        final String wsOperationName = msg.getProperty("WS_OPERATION_NAME");
        
        // A missing name fails with IllegalArgumentException before any property or database
        // change.
        if(wsOperationName == null){
            throw new IllegalArgumentException("Missing WS Operation Name");
        }
        
        // List.contains matches exactly and case-sensitively, so "sendMessage" is refused on an
        // authenticated channel while "sendMessageSecure" passes. When authentication is not
        // required, every operation name is accepted.
        if(isAuthenticationRequired() && !SECURE_OPERATIONS.contains(wsOperationName)){
            throw new IllegalStateException("This channel requires a secure operation (with authentication). Operation: " + wsOperationName);
        }
        
        log.info("Processing on WSChannelReceiver...", msg);
        //set properties
      if (existOnError != null && !existOnError.equals("")) msg.setProperty("ONERROR", this.existOnError);

      // Only the exact string "true" triggers this. The status is set on the message first, so the
      // update writes that same value to the row keyed by the MESSAGE_ID_KEY property.
      if ("true".equals(msg.getProperty("REPROCESS_MESSAGE"))) {
    	  msg.setStatus(7);
          String query = "UPDATE IntegratorMessage SET STATUS = ? WHERE MESSAGEIDKEY = ?";
          dbPers.updateFields(query, new Object[]{msg.getStatus(), msg.getProperty("MESSAGE_ID_KEY")});
      }
        
      return msg;
    }

    
    
    public String getExistOnError() {
        return existOnError;
    }

    public void setExistOnError(String existOnError) {
        this.existOnError = existOnError;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isReceiver() {
        return true;
    }

    @Override
    public boolean isSender() {
        return false;
    }

    public boolean isAuthenticationRequired() {
        return authRequired;
    }

    public void setAuthenticationRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }


}
