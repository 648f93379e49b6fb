package com.telnolia.integrator.listener;

/**
 * Listener responsável por tratar a mensagem processada.
 */
public interface MessageProcessedListener {

	/**
	 * Ao processar uma mensagem.
	 * 
	 * @param event
	 *            evento referente a mensagem processada.
	 */
	void onMessageProcessed(MessageProcessedEvent event);
}
