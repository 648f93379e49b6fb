package com.telnolia.integrator.core;

import com.telnolia.integrator.IntegratorMessage;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;

/**
 * Specific implementation for processors or senders components.
 * 
 */
public abstract class IntegratorServiceComponent extends IntegratorProviderComponent {

    /**
     * Process the arrived exchanges.
     */
    @Override
    public void process(MessageExchange exchange) throws Exception {
        if (exchange.getStatus() == ExchangeStatus.DONE || exchange.getStatus() == ExchangeStatus.ERROR) {
            return;
        }

        // This skips the parent's retry loop, counters, events and persistence. An exception
        // propagates and the exchange is not marked done.
        processMessage(exchange);
        done(exchange);
    }

    /**
     * Implementation that do nothing, just to satisfy the super class who doesn't need to process integrator messages.
     */
    @Override
    protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
        // Empty implementation, processor don't use this functionality
        return null;
    }

    /**
     * Process the exchange.
     */
    protected abstract void processMessage(MessageExchange exchange) throws Exception;
}
