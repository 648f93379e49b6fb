/*
 * Applies an XSL stylesheet to a message body. init rejects a component that has no stylesheet
 * source. doTransformation(IntegratorMessage) passes the body bytes to the byte-array overload and
 * writes the result back onto the same message. The byte-array overload feeds the input to one
 * static XSLProcessor shared by all instances, collects the output in memory and turns any failure
 * into a MessagingException.
 */
package com.telnolia.integrator.components.transformer.xsl;

import com.telnolia.base.xml.XSLProcessor;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.transformer.Transformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessagingException;

public class XSLTTransformer extends Transformer {

    private static final XSLProcessor XSL_PARSER = new XSLProcessor();

    @Override
    protected void init() throws JBIException {
        super.init();
        // Checked after super.init(), so a missing source fails startup with a JBIException rather
        // than failing on the first message.
        if (source == null) {
            throw new JBIException("No XSL Resource informed.");
        }
        if(log.isDebugEnabled()){
            log.debug("Using XSL " + source + " on component " + getService());
        }
    }

    @Override
    public boolean doTransformation(IntegratorMessage imsg) throws MessagingException {
    	
    	log.trace("Input Integrator Message: [{}]",imsg);
    	imsg.setMessage(doTransformation(imsg.getMessage()));
    	log.trace("Output Integrator Message: [{}]",imsg);
    	
        // Always true: a failed transform surfaces as a MessagingException from the byte-array
        // overload, never as false.
        return true;
    }
    
    public byte[] doTransformation(byte[] msg) throws MessagingException{
    	
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream baos = null;    	
    	byte[] transformedMsg = msg;
    	
        try {
            // An empty Properties object is passed, so this method sends no extra settings to the
            // processor.
            Properties props = new Properties();
            
            if(log.isTraceEnabled()){
            	log.trace("Input Message: [{}]",new String(msg));
            }
            
            bis = new ByteArrayInputStream(msg);
            baos = new ByteArrayOutputStream();
            // The stylesheet is read from source.getPath() on each call.
            XSL_PARSER.XSL(bis, source.getPath(), baos, props);
            
            if(log.isTraceEnabled()){
            	log.trace("Output Message: [{}]",new String(baos.toByteArray()));
            }
            
            transformedMsg = baos.toByteArray();
            
        } catch (Exception e) {
            log.error("[XSLTTransformer] {}", e.getMessage(), e);
            throw new MessagingException(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ex) {
                    log.debug(ex.getMessage(), ex);
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {
                    log.debug(ex.getMessage(), ex);
                }
            }
        }
        if(log.isDebugEnabled()){
        	log.debug("Message transformed: {}",new String(transformedMsg));
        }
        
        return transformedMsg;
    	
    }

}
