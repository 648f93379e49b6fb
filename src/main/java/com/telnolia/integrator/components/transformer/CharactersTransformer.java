/*
 * Endpoint whose transform step only logs the message, leaving its bytes and properties unchanged.
 */
package com.telnolia.integrator.components.transformer;

import com.telnolia.integrator.IntegratorMessage;

public class CharactersTransformer extends TransformerEndpoint {

	protected void transform(IntegratorMessage msg) {		
		log.info("Message transformed", msg);		
	}

}
