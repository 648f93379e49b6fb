package com.telnolia.integrator.persistence;

import javax.jbi.messaging.MessageExchange;

/**
 * Persistence
 */
public interface Persistence {

	/**
	 * Salva mensagem no banco.
	 * 
	 * @param exch
	 *            the exch
	 * 
	 * @return String
	 */
	String save(final MessageExchange exch);
}
