package com.telnolia.integrator.components.xmlsignature.exception;

import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Exceção para erros na assinatura via HSM.
 *
 */
public class HSMSignatureException extends Exception implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Loaded once at class initialisation. If the bundle is missing, the class cannot be
	 * initialised and no instance can be created.
	 */
	private static final ResourceBundle MSGS = ResourceBundle.getBundle("com.telnolia.integrator.components.xmlsignature.trueAccess_errors");
	
	/**
	 * Retorna o Resource Bundle das mensagens.
	 * 
	 * @return O resource bundle das mensagens.
	 */
	public ResourceBundle getMsgs(){
		return MSGS;
	}

	/**
	 * Cria uma HSMSignatureException com a descrição do código de erro do HSM.
	 * @param errorCode código de erro retornado pelo HSM.
	 */
	public HSMSignatureException(final int errorCode) {
		// The message is built from the code in the form "[code] text".
		super(getHSMErrorDescription(errorCode));
	}

	/**
	 * Cria uma exceção HSMSignatureException com a mensagem detalhada especificada.
	 * @param message A mensagem detalhada.
	 */
	public HSMSignatureException(final String message) {
		super(message);
	}
	
    /**
     * Exceção com mensagem e stack trace.
     * 
     * @param message Mensagem detalhada.
     * @param throwable stacktrace.
     */
    public HSMSignatureException(final String message,final Throwable throwable){
    	
    	super(message,throwable);
    }

	/**
	 * Retorna a mensagem para o erro retornados pelo HSM para assinatura do arquivo.
	 * 
	 * @param signErrorCode código de erro retornado pelo HSM.
	 * @return mensagem para o erro informado
	 */
	public static String getHSMErrorDescription(final int signErrorCode) {
		// Bundle keys are the plain decimal code, with the minus sign for negatives. Example: code
		// 17 with no bundle entry yields "[17] Erro no HSM".
		final String strErrorCode = String.valueOf(signErrorCode);
		String errorMessage;
		try {
			errorMessage = MSGS.getString(strErrorCode);
		} catch (final MissingResourceException e) {
			errorMessage = "Erro no HSM";
		}
		return "[" + strErrorCode
				+ "] " + errorMessage;
	}

}
