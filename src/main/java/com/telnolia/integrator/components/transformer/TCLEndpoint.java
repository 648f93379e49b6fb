/*
 * Converts messages between flat text and XML with a TCLProcessor and a TCL map resource.
 * setOutput picks the direction and setSource locates the map file. validate then requires the map
 * to exist and creates a processor if none was injected. transform writes the processor's result
 * into a buffer, swaps it in as the message body and changes the RECEIVED_FILENAME extension to
 * match the direction.
 */
package com.telnolia.integrator.components.transformer;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.TCLProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessagingException;

import org.apache.commons.lang.UnhandledException;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class TCLEndpoint extends TransformerEndpoint implements TransformerEndpointType
{
    /**
     * Created by validate when not given through setTCLProcessor, so it is non-null once
     * validation has passed.
     */
    private transient TCLProcessor tclProcessor;

    private Resource tclMap;

    /**
     * True means text to XML; false, the default, means XML to text.
     */
    private boolean convertToXML;

    public void validate()
	    throws DeploymentException
	{
        // Set before the checks, so it stays true even when a check below throws.
        hasDestination = true;
		if (tclProcessor == null) {
			tclProcessor = new TCLProcessor();
		}
		// Both a missing map setting and a map file that does not exist fail deployment.
		if (tclMap == null) {
			throw new DeploymentException("No TCL Map configured for service "
					+ getService());
		}
		if (!tclMap.exists()) {
			throw new DeploymentException("TCL " + tclMap + " not found for service "
					+ getService());
		}
	}

	protected void transform( IntegratorMessage msg ) throws Exception {
		
		ByteArrayOutputStream baos = null;
		
		try {
			baos = new ByteArrayOutputStream();
            
            // A null or empty RECEIVED_FILENAME counts as absent, and the property is then left
            // untouched.
            boolean hasName = msg.getProperty("RECEIVED_FILENAME") != null &&
                msg.getProperty("RECEIVED_FILENAME").length() > 0;
            String filename = hasName ? msg.getProperty("RECEIVED_FILENAME").toString() : null;
            String suffix = "";
            
            if (this.isConvertToXML()) {
                // tclMap.getInputStream opens a new stream on the map file for each message.
                tclProcessor.Txt2XML(msg.getMessageAsInputStream(),
                        tclMap.getInputStream(), baos);
                suffix = "xml";
                log.debug("Transformed TXT to XML: " + filename, msg);
            }
            else {
                tclProcessor.XML2Txt(msg.getMessageAsInputStream(),
                        tclMap.getInputStream(), baos);
                suffix = "txt";
                log.debug("Transformed XML to TXT: " + filename, msg);
            }

            if (hasName) {
                // Only the text after the last dot is replaced: "a.b.txt" with suffix xml gives
                // "a.b.xml". A name with no dot gains one, so "data" gives "data.xml".
                int idx = filename.lastIndexOf('.');
                if (idx > -1) {
                    msg.setProperty("RECEIVED_FILENAME", 
                            filename.substring(0, idx) + "." + suffix);
                }
                else {
                    msg.setProperty("RECEIVED_FILENAME", filename + "." + suffix);
                }
            }

			// Reached only after the conversion succeeded, so a failing conversion leaves the body
			// as it was.
			msg.setMessage(baos.toByteArray());
			
			baos.flush();
			baos.close();
            
            log.info("Message transformed", msg);
		}
        catch (Exception e) {
            log.error(e.getMessage(), e, msg);
            throw new MessagingException(e);
        }
		finally {
			// Closing a ByteArrayOutputStream has no effect, so the second close after the one
			// above changes nothing.
			if (baos != null)
				baos.close();
		}
        
	}

	public TCLProcessor getTCLProcessor()
	{
		return tclProcessor;
	}

	/**
	 * @param processor The processor to set.
	 */
	public void setTCLProcessor(TCLProcessor processor)
	{
		tclProcessor = processor;
	}

	/**
	 * @return Returns convertToXML.
	 */
	public boolean isConvertToXML() {
		return this.convertToXML;
	}
	
	/**
	 * @param convertToXML The convertToXML to set.
	 */
	public void setConvertToXML(boolean convertToXML)
	{
		this.convertToXML = convertToXML;
	}
	
	public Resource getTclMap() {
		return tclMap;
	}
	
	public void setTclMap(Resource tclMap) {
		this.tclMap = tclMap;
	}

    /**
     * Only sets the direction. "xml" in any case selects text to XML; any other value, or null,
     * selects XML to text. Unlike the inherited setter, the string is not kept in output.
     */
    public void setOutput(String output) {
        setConvertToXML("xml".equalsIgnoreCase(output));
    }

    public void setSource(String source) {
        // The name is looked up first under the integrator.conf.dir directory (with that property
        // unset, File treats source as a plain path), then as given, then on the system class
        // path. If all three fail, an UnhandledException wrapping FileNotFoundException is thrown.
        File file = new File(System.getProperty("integrator.conf.dir"), source);
        if ( !file.exists() )
            file = new File(source);
        if ( !file.exists() ) {
            URL url = ClassLoader.getSystemResource(source);
            if (url == null)
                throw new UnhandledException(new FileNotFoundException("File " + source + " does not exist!"));
            file = new File(url.getFile());
        }
        // Sets both the inherited source and the TCL map, so getSource reports the map's file
        // name.
        setTclMap( this.source = new FileSystemResource(file) );
    }
}
