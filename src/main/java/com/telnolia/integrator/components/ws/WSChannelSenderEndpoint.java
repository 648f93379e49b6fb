/*
 * Accepts messages bound for a web-service queue and persists them. The queue name is the
 * configured queueName, or the service's local name when none is set. activate registers that name
 * with IntegratorQueues before the base activation. processMessage stamps the name into the
 * SERVICE property, sets status 5 and stores the message through dbPers.
 */
package com.telnolia.integrator.components.ws;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorQueues;
import com.telnolia.integrator.core.IntegratorProviderComponent;

public class WSChannelSenderEndpoint extends IntegratorProviderComponent implements WSEndpointType {

    private static final long serialVersionUID = 1L;
    private String queueName;

    @Override
    public synchronized void activate() throws Exception {
        // Uses the same fallback as processMessage, so the registered queue name and the SERVICE
        // property always agree.
        final String name;
        if (queueName == null) {
            name = this.getService().getLocalPart();
        } else {
            name = queueName;
        }
        IntegratorQueues.registerWsQueue(name);
        super.activate();
    }

    
    protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
        
        if(log.isDebugEnabled()){
            log.debug("Process Message on WSChannelSender", msg);
        }

        final String name;
        if (queueName == null) {
            name = this.getService().getLocalPart();
        } else {
            name = queueName;
        }
        
        msg.setProperty("SERVICE", name);
        msg.setStatus(5);

        // Called after SERVICE and the status are set, so it receives the message in its final
        // state.
        dbPers.messageArrivedWS(msg, "MessageSender");
        
        log.info("Message Processed on WSChannelSender", msg);

        return msg;
    }

    public String getLocationURI() {        
        return null;
    }




    @Override
    public boolean isReceiver() {
        return false;
    }



    @Override
    public boolean isSender() {
        return true;
    }


    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    
}
