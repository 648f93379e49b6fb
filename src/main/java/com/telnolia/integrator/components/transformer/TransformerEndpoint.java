/*
 * Base class for transformer endpoints. processMessage applies the enabled cleanup options to the
 * message in place, calls the subclass's transform and returns the same message object. The
 * setters hold configuration shared by the subclasses: output, source file, type and four cleanup
 * flags.
 */
package com.telnolia.integrator.components.transformer;

import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import org.apache.commons.lang.UnhandledException;
import org.springframework.core.io.FileSystemResource;

public abstract class TransformerEndpoint extends IntegratorProviderComponent
{
	protected String type = null;

	protected String output = null;

	protected FileSystemResource source = null;

	protected boolean removeSpecialChars = false;
	
	protected transient boolean removeLineBreaks = false;

    protected transient boolean removeXmlWhitespaces = false;
    
    protected transient boolean removeXmlBOM = false;

    protected IntegratorMessage processMessage( IntegratorMessage msg )
	    throws Exception
	{
		// Steps run in a fixed order (BOM, XML whitespace, line breaks, special characters), and
		// each step sees the previous step's output.
		if ( removeXmlBOM ) {
			log.debug("Removing bom char ...", msg);
			msg.setMessage(
					IntegratorUtil.removeBOMCharacter(msg.getMessage()));
		}
		
		if (removeXmlWhitespaces) {
            log.debug("Removing XML whitespaces...", msg);
			msg.setMessage(StringUtils.removeSpaces(msg.getMessage()));
		}

		if ( removeLineBreaks ) {
			log.debug("Removing line breaks...", msg);
			IntegratorUtil.removeLineBreaks( msg );
		}
		
		if ( removeSpecialChars ) {
			log.debug("Removing special chars...", msg);
			IntegratorUtil.removeSpecialChars( msg );
		}	
        
        // transform changes msg in place, so the returned value is the same instance, not a copy.
        transform(msg);
        
        return msg;
	}
    
    protected abstract void transform(IntegratorMessage msg) throws Exception;

    public void setOutput( String output ) {
		this.output = output;
	}

    public void setSource( String source ) {
		// Backslashes become slashes first, so "maps\\order.xsl" is looked up as "maps/order.xsl".
		// The name is then tried under integrator.conf.dir, as given, and on the system class
		// path, throwing UnhandledException if none exists.
		String src = source.replace('\\','/');
		File file = new File( System.getProperty( "integrator.conf.dir" ), src );
		if ( !file.exists() )
			file = new File( src );
		if ( !file.exists() ) {
			URL url = ClassLoader.getSystemResource( src );
			if (url == null)
				throw new UnhandledException(new FileNotFoundException("File " + src + " does not exist!"));
			file = new File( url.getFile() );
		}
		this.source = new FileSystemResource( file );
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public void setRemoveSpecialChars( boolean removeSpecialChars )
	{
		this.removeSpecialChars = removeSpecialChars;
	}

	public void setRemoveBrakeLine( boolean removeLineBreaks )
	{
		this.removeLineBreaks = removeLineBreaks;
	}

	public void setRemoveXmlWhitespaces( boolean removeXmlWhitespaces ) {
        this.removeXmlWhitespaces = removeXmlWhitespaces;
	}

	public void setRemoveXmlBOM( boolean removeXmlBOM ) {
		this.removeXmlBOM = removeXmlBOM;
	}

	public String getType() {
		return type;
	}

	public String getOutput() {
		return output;
	}

	/**
	 * Returns only the last path element, for example "order.xsl" for /conf/maps/order.xsl;
	 * setSource must have run first.
	 */
	public String getSource() {
		return source.getFilename();
	}

	public boolean isRemoveSpecialChars() {
		return removeSpecialChars;
	}
}
