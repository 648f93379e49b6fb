package com.telnolia.integrator.listener;

import com.telnolia.integrator.IntegratorMessage;

import java.util.EventObject;

/**
 * Classe referente a um evento de mensagem processada.
 */
public class MessageProcessedEvent extends EventObject {

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** Mensagem referente a este evento. */
	private final transient IntegratorMessage integratorMessage;

	/**
	 * MessageProcessedEvent.
	 * 
	 * @param source
	 *            fonte da origem do evento.
	 * @param theIntegratorMessage
	 *            mensagem a ser processada.
	 */
	public MessageProcessedEvent(final Object source,
			final IntegratorMessage theIntegratorMessage) {
		super(source);
		// The field is transient, so it is not serialized; a deserialized event returns null from
		// getIntegratorMessage.
		integratorMessage = theIntegratorMessage;
	}

	/**
	 * getIntegratorMessage.
	 * 
	 * @return Integrador mensagem
	 */
	public IntegratorMessage getIntegratorMessage() {
		// Returns whatever the constructor received, including null.
		return integratorMessage;
	}
	
	@Override
	public Object getSource() {
		return super.getSource();
	}

}
