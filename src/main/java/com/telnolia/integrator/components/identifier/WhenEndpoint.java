/*
 * Pass-through endpoint that returns each message unchanged. start sets the inherited
 * hasDestination flag to true only after the base start has completed.
 */
package com.telnolia.integrator.components.identifier;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;

public class WhenEndpoint extends IntegratorProviderComponent implements IdentifierEndpointType {

    @Override
    public void start() throws Exception {
        super.start();
        this.hasDestination = true;
    }

    protected IntegratorMessage processMessage(IntegratorMessage msg) {
        return msg;
    }
}
