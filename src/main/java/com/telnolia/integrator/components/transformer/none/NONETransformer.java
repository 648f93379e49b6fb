/*
 * Passes messages through the Transformer pipeline unchanged, only logging each one.
 */
package com.telnolia.integrator.components.transformer.none;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.transformer.Transformer;

import javax.jbi.messaging.MessagingException;

/**
 * Transformer que não necessita fazer nenhuma tranformação 
 * 
 */
public class NONETransformer extends Transformer {

	@Override
	public boolean doTransformation(IntegratorMessage imsg) throws MessagingException { 
        log.info("Message transformed", imsg);
        // Returning true reports success for every message, with the body left as it came.
        return true;
    }
}
