/*
 * Confirms a processed message by matching it against an STD definition file and recording the
 * identifier found. Deployment checks that the configured base path plus ".std" exists. Each
 * processMessage call then reopens that file, asks the shared MessageIdentifier for a UID from the
 * message bytes, and records completion against the message ID. When no UID is found, it records
 * "0" and fails.
 */
package com.telnolia.integrator.components.confirmer;

import com.telnolia.integrator.MessageIdentifier;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.identifier.IdentifierEndpointType;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessagingException;

import org.springframework.core.io.FileSystemResource;

public class MessageConfirmerEndpoint extends IntegratorProviderComponent
	implements IdentifierEndpointType {	
	
	/**
	 * Base path of the STD file without its extension, exposed as the bean property
	 * sdtIdentifierMessage. It is null until set, and validate rejects it when null or empty.
	 */
	private transient String sdtIdentifier = null;   
    /**
     * One identifier instance is reused for every processed message.
     */
    private final transient MessageIdentifier msgId = new MessageIdentifier();
    
    
    /**
     * Validates configuration parameters of the endpoint.
     * The STD file used for message identification must be informed and must exist.
     * @throws DeploymentException could not validate the configurations of the endpoint.
     */
    public void validate() throws DeploymentException {    	  	
        super.validate();                    
    	// Example: "conf/orders" passes this check, and the lookup below then looks for
    	// "conf/orders.std", resolved against the working directory when the path is relative.
    	if(getSdtIdentifierMessage()==null || getSdtIdentifierMessage().equals("")){
			throw new DeploymentException ("File STD not informed !");
		} else {
    		FileSystemResource res = new FileSystemResource( getSdtIdentifierMessage() + ".std");	    		        	    		
    		if (!res.exists()) throw new DeploymentException ("File " + getSdtIdentifierMessage() + ".std not found !");
		}    		
    }

    protected IntegratorMessage processMessage(IntegratorMessage protocol) throws Exception {		
    	
		try{
			
			 // The file is opened anew for each message, so edits to it are read on the next
			 // message.
			 FileSystemResource stdFromDoc = new FileSystemResource(getSdtIdentifierMessage() + ".std");
			
			 String messageUID = msgId.getIdentification(stdFromDoc.getInputStream(), protocol.getMessage());
			
			 if (messageUID == null) {
				 
				 if(log.isDebugEnabled()) {
			         log.debug("NOT IDENTIFICATION MessageConfirmer", protocol);
		     	 }
				 
				// The literal UID "0" is recorded for an unidentified message before the failure
				// is raised.
				dbPers.messageProtocolCompleted("0", protocol.getMessageID());                    
			   	log.info("Message Confirmer NOT Completed", protocol);
			   	
    			// This exception is caught just below and wrapped again, so callers see the
    			// generic confirmation error with this one as its cause.
    			throw new MessagingException("NOT IDENTIFICATION MessageConfirmer");					
			}
			
			if(log.isDebugEnabled()) {
	            log.debug("IDENTIFICATION MessageConfirmer UID: " +messageUID	, protocol);
			}            	
			
			dbPers.messageProtocolCompleted( messageUID, protocol.getMessageID());                    
			log.info("Message Confirmer Completed", protocol);
            
        }catch(Exception e){
            // Every failure, including a missing STD file or an unidentified message, is logged
            // and rethrown as a MessagingException.
            log.error("Erro durante Confirmacao de Envio",e, protocol);
            throw new MessagingException("Erro durante Confirmacao de Envio",e);
        }
		// Reached only on success; no reply message is produced.
		return null;
    }
    
    
    public String getSdtIdentifierMessage() {
  		return sdtIdentifier;
	}

	public void setSdtIdentifierMessage(String sdtIdentifier) {
		this.sdtIdentifier = sdtIdentifier;
	}
}
