/*
 * Abstract ServiceMix transform component that only redeclares transform as abstract, so each
 * concrete subclass supplies its own transformation.
 */
package com.telnolia.integrator.jbi;

import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;

import org.apache.servicemix.components.util.TransformComponentSupport;

public abstract class IntegratorTransformerComponent extends TransformComponentSupport {

  abstract protected boolean transform(MessageExchange exchange, NormalizedMessage inMsg, NormalizedMessage outMsg)
      throws Exception;

}
