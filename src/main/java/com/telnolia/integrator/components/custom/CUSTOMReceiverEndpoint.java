/*
 * Adapts a pluggable Receiver class, named by className, to the ReceiverComponent polling
 * contract. validate builds the properties, optionally from propFile, then loads and instantiates
 * the class reflectively and passes the properties to it. After that, listKeysToReceive,
 * afterProcess, commit, rollback and stopReceiver all delegate to the nested instance. validate
 * must therefore succeed before the delegating methods run, since only stopReceiver checks for a
 * missing receiver.
 */
package com.telnolia.integrator.components.custom;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.Receiver;
import com.telnolia.integrator.core.ReceiverComponent;
import com.telnolia.utils.system.ClassUtils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessagingException;

/**
 * <p>
 * Receiver options specific to CUSTOM component
 * </p>
 * 
 */
public class CUSTOMReceiverEndpoint extends ReceiverComponent
	implements CUSTOMEndpointType {

	/**
	 * Fully qualified name of a class that implements Receiver and has an accessible no-argument
	 * constructor.
	 */
	private String className;
	/**
	 * Optional path to a properties file that is read during validate.
	 */
	private String propFile;
	
	private transient Properties props = new Properties();
    /**
     * Created by validate and null before that.
     */
    private transient Receiver nestedReceiver;
    
    /**
     * Validates configuration parameters of the receiver endpoint.
     * Here is validated the java class that implements the Receiver interface.
     * @throws DeploymentException could not validate the configurations of the receiver endpoint.
     */
	public void validate() throws DeploymentException {
		super.validate();	
		FileInputStream fis = null;
		try {
            if (propFile != null) {
            	//properties from the file, overridden by the ones already set
                fis = new FileInputStream(propFile);
                Properties newProps = new Properties();
                newProps.load(fis);
                newProps.putAll(props);
                props = newProps;
                fis.close();
            }
            // A null className makes Class.forName throw, and the catch wraps that into a
            // DeploymentException like any other load failure.
            Class clazz = Class.forName(className);
            
            log.info("Class '" + className + "' found in " + ClassUtils.getPathOfClass(clazz));
            
            // Checked before instantiation, so a wrong class fails deployment with a clear message
            // instead of a ClassCastException.
            if (!Receiver.class.isAssignableFrom(clazz)) 
                throw new Exception("Class '" + className + 
                	"' must implement com.telnolia.integrator.Receiver interface");
            // newInstance needs an accessible no-argument constructor, and any exception it throws
            // is wrapped below.
            nestedReceiver = (Receiver) clazz.newInstance();       
            nestedReceiver.setProperties(props);         
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // Every failure here, whether file I/O, class lookup, type check or instantiation,
            // surfaces as a DeploymentException.
            throw new DeploymentException(e);
        }
        finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception e1) {
                    log.debug("ignore exception: " + e1.getMessage());
                }
            }
        }
    }
		
	public List<Object> listKeysToReceive() throws Exception {
		List<Object> msgs;
        try {
        	
        	// Each call polls the nested receiver once, and the messages it returns become the
        	// keys handed on for processing.
        	IntegratorMessage[] retorno = nestedReceiver.receiveMessages();
        	
        	//if null then return an empty List. in this way the activation thread won't break
        	if(retorno == null){
        		return new ArrayList<Object>();
        	}
        	for (IntegratorMessage imsg : retorno) {
        		// Both properties are set to the endpoint's service local name, so every received
        		// message is tagged with the endpoint it arrived through.
        		imsg.setProperty("SERVICE",getService().getLocalPart());    			
				imsg.setProperty("RECEIVER",getService().getLocalPart());
        	}
        	msgs = Arrays.asList(retorno); 
        	return msgs;
        } catch (Exception ex) {
                // Any failure from the nested receiver, or from tagging the messages, is rethrown
                // wrapped in a MessagingException.
                throw new MessagingException(ex);
        }	
	}
	
	public void stopReceiver() {
		if(nestedReceiver != null)
			nestedReceiver.stopReceiver();
	}
	
	protected void afterProcess(Object key) throws Exception {
		// The key is forwarded unchanged to the nested receiver.
		nestedReceiver.afterProcess(key);        
    }
    
    public void commit() throws Exception {
    	// The linkage errors are logged and ignored, so a Receiver class that does not implement
    	// commit still works. Any other exception propagates to the caller.
    	try	{nestedReceiver.commit();}
    	catch (AbstractMethodError ame) {log.debug("ignore exception: " + ame.getMessage());} 
    	catch (NoSuchMethodException nme) {log.debug("ignore exception: " + nme.getMessage());}
    	catch (NoSuchMethodError nsme) {log.debug("ignore exception: " + nsme.getMessage());}
    }

    public void rollback() throws Exception {
    	// Same tolerance as commit, here for classes that do not implement rollback.
    	try	{nestedReceiver.rollback();}
		catch (AbstractMethodError ame) {log.debug("ignore exception: " + ame.getMessage());}
		catch (NoSuchMethodException nme) {log.debug("ignore exception: " + nme.getMessage());}
		catch (NoSuchMethodError nsme) {log.debug("ignore exception: " + nsme.getMessage());}
    }
	
	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return the propFile
	 */
	public String getPropFile() {
		return propFile;
	}

	/**
	 * @param propFile the propFile to set
	 */
	public void setPropFile(String propFile) {
		this.propFile = propFile;
	}

}
