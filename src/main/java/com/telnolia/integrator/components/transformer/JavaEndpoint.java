/*
 * Runs each message through a transformer class named by configuration. validate loads className,
 * checks that it extends AbstractTransformer and creates one instance, which transform then reuses
 * for every message, so validate must run before transform. transform replaces the message bytes
 * with that instance's result and rewrites the RECEIVED_FILENAME extension with the output
 * setting.
 */
package com.telnolia.integrator.components.transformer;

import com.telnolia.integrator.AbstractTransformer;
import com.telnolia.integrator.IntegratorMessage;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.transform.TransformerException;

public class JavaEndpoint extends TransformerEndpoint implements TransformerEndpointType
{
	private String className;

	private transient AbstractTransformer nestedTransformer;

    public void validate() throws DeploymentException {
        super.validate();
        try
        {
			// Class.forName takes className as a fully qualified name. A null or unknown name, a
			// class that is not an AbstractTransformer, and a failing no-argument constructor all
			// end in the catch below.
			Class cls = Class.forName( className );
			if( AbstractTransformer.class.isAssignableFrom( cls ) ) {
				nestedTransformer = (AbstractTransformer) cls.newInstance();
			}
			else {
				throw new Exception("Class '" + className + "' must extend com.telnolia.integrator.AbstractTransformer class");
			}
		}
        catch ( Exception e )
        {
	        log.error(e.getMessage(), e);
        }
	}

	/**
	 * Método responsável por realizar a transformação tendo como base uma classe
	 */
	protected void transform( IntegratorMessage imsg )
			throws Exception {
		try {
			// The second argument is a fresh empty Properties and the third holds the message's
			// own properties; the returned bytes become the new message body.
			byte[] msgOutByte = nestedTransformer.transform(
								imsg.getMessage(),
								new Properties(),
								imsg.getPropertiesAsProp(),
								output);
			imsg.setMessage(msgOutByte);
			String filename = imsg.getProperty("RECEIVED_FILENAME") != null
					? imsg.getProperty("RECEIVED_FILENAME").toString() : null;
			// Only the text after the last dot is replaced, and output is appended as given with
			// no dot added. With output ".csv", "in.data.xml" becomes "in.data.csv"; "in" has no
			// dot, so idx becomes its length 2 and the result is "in.csv".
			if (filename != null && !filename.equals("")) {
				int idx = filename.lastIndexOf('.');
				idx = (idx == -1) ? filename.length() : idx;
				imsg.setProperty("RECEIVED_FILENAME", filename.substring(0, idx) + output);
			}

			log.info("Message transformed", imsg);
		}
		catch (TransformerException e) {
        	// The three handlers act the same: each logs with the message and rethrows a
        	// MessagingException that wraps the cause.
        	log.error(e.getMessage(), e, imsg);
            throw new MessagingException("JavaTransformer Error", e);
        }
		catch (IOException e) {
			log.error(e.getMessage(), e, imsg);
            throw new MessagingException("JavaTransformer Error", e);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e, imsg);
            throw new MessagingException("JavaTransformer Error", e);
		}
	}

	/**
	 * Copies each property name and value of a NormalizedMessage into a new Properties; being a
	 * Hashtable, Properties throws NullPointerException on a null value.
	 */
	public Properties getNMProperties( NormalizedMessage msg )
			throws Exception {
		Properties props = new Properties();
		for( Iterator iter = msg.getPropertyNames().iterator(); iter.hasNext(); ) {
			String name = ( String ) iter.next();
			props.put( name, msg.getProperty( name ) );
		}
		return props;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName( String className ) {
		this.className = className;
	}
}
