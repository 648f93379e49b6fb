/*
 * Delegates the transformation of each message to an AbstractTransformer subclass named by
 * className, which init loads and instantiates once. doTransformation then replaces the message
 * body with the delegate's output and renames the received file to match the output.
 */
package com.telnolia.integrator.components.transformer;

import com.telnolia.integrator.AbstractTransformer;
import com.telnolia.integrator.IntegratorMessage;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.transform.TransformerException;

/**
 * Transformer que delega a transformação a uma classe que estende
 * com.telnolia.integrator.AbstractTransformer.
 */
public class JavaTransformer extends Transformer {
    /**
     * Nome da classe que implementa o transformador.
     */
    private String className;    
    private transient AbstractTransformer nestedTransformer;
    
    @Override
    protected void init() throws JBIException {
        super.init();
        try {
            // Any failure in loading, checking or instantiating the class is only logged, so
            // startup continues with nestedTransformer unset and each later doTransformation fails
            // with a MessagingException.
            Class cls = Class.forName(className);
            if (!AbstractTransformer.class.isAssignableFrom(cls)) { throw new Exception("Class '"+ className +"' must extend com.telnolia.integrator.AbstractTransformer class"); }
            nestedTransformer = (AbstractTransformer) cls.newInstance();
        } catch (Exception e) { log.error(e.getMessage(), e); }
    }
    
    @Override
    public boolean doTransformation(IntegratorMessage imsg) throws MessagingException { 
        try {
        	// The delegate gets the body, an empty Properties, the message properties and the
        	// output setting inherited from Transformer.
        	byte[] msgOutByte = nestedTransformer.transform(imsg.getMessage(), new Properties(), imsg.getPropertiesAsProp(), output);
        	imsg.setMessage(msgOutByte);
        	String filename = imsg.getProperty("RECEIVED_FILENAME");
        	if (filename != null) {
        		int idx = filename.lastIndexOf('.');
        		// nome sem extensão é mantido inteiro
        		String baseName = idx >= 0 ? filename.substring(0, idx) : filename;
        		// Only the text after the last dot is replaced, and output is appended as is; e.g.
        		// "in.data.csv" with output ".xml" becomes "in.data.xml".
        		imsg.setProperty("RECEIVED_FILENAME", baseName + output);	
        	}
        	log.info("Message transformed", imsg);
	        return true;
        } catch (TransformerException e) {
        	log.error(e.getMessage(), e, imsg);
			throw new MessagingException("JavaTransformer Error", e);		
        } catch (IOException e) { 
        	log.error(e.getMessage(), e, imsg);
            throw new MessagingException("JavaTransformer Error", e); 
        } catch (Exception e) { 
        	log.error(e.getMessage(), e, imsg);
            throw new MessagingException("JavaTransformer Error", e); 
        } 
    }
    /**
     * Copies every property of a normalized message into a Properties; a property with a null
     * value makes Properties.put throw NullPointerException.
     */
    public Properties getNMProperties(NormalizedMessage msg) throws Exception{
    	Properties props = new Properties();
    	Iterator iter = msg.getPropertyNames().iterator();
    	while(iter.hasNext()){
    		String name = (String)iter.next();
    		props.put(name, msg.getProperty(name));
    	}
    	return props;
    }
    
    public String getClassName() {
        return className;
    }
    public void setClassName(String className) {
        this.className = className;
    }

	
}
