/*
 * Adapts a pluggable Sender class, named by className, to the provider endpoint. validate merges
 * properties from an optional propFile, loads the class reflectively, checks that it implements
 * Sender, instantiates it and passes the properties to it. processMessage then forwards each
 * message to that instance and returns its result. validate must run first, because processMessage
 * uses the instance it creates.
 */
package com.telnolia.integrator.components.custom;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.Sender;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.utils.system.ClassUtils;

import java.io.FileInputStream;
import java.util.Properties;

import javax.jbi.management.DeploymentException;

public class CUSTOMSenderEndpoint extends IntegratorProviderComponent
	implements CUSTOMEndpointType {
	
	/**
	 * Fully qualified name of the Sender implementation, which needs an accessible no-argument
	 * constructor.
	 */
	private String className;
	private String propFile;
	
	/**
	 * Properties handed to the sender; this object is replaced during validate when a file is
	 * configured.
	 */
	private transient Properties props = new Properties();
	private transient Sender nestedSender;

	public CUSTOMSenderEndpoint(){
		super();
	}
	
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
            
            // A null className makes Class.forName throw, which ends in a DeploymentException.
            Class clazz = Class.forName(className);
            
            log.info("Class '" + className + "' found in " + ClassUtils.getPathOfClass(clazz));
            
            // The type is checked before instantiation, so a class that does not implement Sender
            // fails deployment with a descriptive message.
            if (!Sender.class.isAssignableFrom(clazz)) 
                throw new Exception("Class '" + className + 
                	"' must implement com.telnolia.integrator.Sender interface");
            nestedSender = (Sender) clazz.newInstance();
            
            nestedSender.setProperties(props);
            
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // Every lookup, I/O or instantiation failure is reported as a DeploymentException.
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
	
	protected IntegratorMessage processMessage(IntegratorMessage msg)
		throws Exception {
		
		// Whatever the sender returns, including null, is passed back unchanged.
		return nestedSender.sendMessage(msg);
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
