/*
 * Defines a message transformer: doTransformation works on an IntegratorMessage and returns a
 * boolean, while the accessors hold output, source and type strings and a
 * remove-special-characters flag.
 */
package com.telnolia.integrator.components.transformer.helper;

import com.telnolia.integrator.IntegratorMessage;

import javax.jbi.messaging.MessagingException;

public interface TransformerInterface {
	
	/**
	 * In XSLTTransformer this replaces the message body in place and always returns true.
	 */
	boolean doTransformation(IntegratorMessage in) throws MessagingException;
	
	//************************************* GETTERS & SETTERS ************************************//
	
	public void setOutput(String output);
	
	public String getOutput();
	
	public void setSource(String src);
	
	public String getSource();
	
	public void setType(String type);
	
	public String getType();
	
	public void setRemoveSpecialChars(boolean removeSpecialChar);
	
	public boolean isRemoveSpecialChars();

}
