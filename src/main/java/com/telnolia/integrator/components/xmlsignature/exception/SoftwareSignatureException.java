package com.telnolia.integrator.components.xmlsignature.exception;

import java.io.Serializable;

/**
 * Exceção para erros na assinatura via software.
 *
 */
public class SoftwareSignatureException extends Exception implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Exceção com mensagem e stack trace.
	 * 
	 * @param message Mensagem detalhada.
	 * @param throwable stacktrace.
	 */
	public SoftwareSignatureException(final String message,final Throwable throwable){
		super(message,throwable);
	}

	/**
	 * Cria uma exceção SoftwareSignatureException com a mensagem detalhada especificada.
	 * @param message A mensagem detalhada.
	 */
	public SoftwareSignatureException(final String message) {
		// This form attaches no cause, so the original stack trace is lost.
		super(message);
	}

    /**
     * Exceção apenas com o stack trace.
     * 
     * @param throwable stacktrace.
     */
	public SoftwareSignatureException(final Throwable throwable){
		// By Throwable's rule, the message becomes the cause's toString().
		super(throwable);
	}

}
