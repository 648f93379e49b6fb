/*
 * Pass-through endpoint: transform only logs, so the message leaves with just the cleanups
 * processMessage applied.
 */
package com.telnolia.integrator.components.transformer;

import com.telnolia.integrator.IntegratorMessage;

public class NONEEndpoint extends TransformerEndpoint implements TransformerEndpointType {

	protected void transform(IntegratorMessage imsg) throws Exception {
		log.info("Message transformed", imsg);		
	}

}
