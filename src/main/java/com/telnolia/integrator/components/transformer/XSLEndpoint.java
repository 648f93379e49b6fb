/*
 * Applies an XSL stylesheet to each message, using one XSLProcessor shared by all instances.
 * setSource finds the stylesheet file, and validate refuses deployment without it. When the
 * transformer.cdata.keep system property is true, transform hides CDATA sections behind text
 * tokens with escaped content before the stylesheet runs, then restores them in its output through
 * escapeCDATA and unescapeCDATA. Otherwise the bytes go to the stylesheet as they are.
 */
package com.telnolia.integrator.components.transformer;

import com.telnolia.base.xml.XSLProcessor;
import com.telnolia.integrator.IntegratorMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.jbi.management.DeploymentException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.UnhandledException;
import org.springframework.core.io.FileSystemResource;

public class XSLEndpoint extends TransformerEndpoint implements TransformerEndpointType
{
    private static final String CDATA_START = "<![CDATA[";
    private static final String CDATA_END = "]]>";
    private static final String TELNOLIA_CDATA_START = "TELNOLIA::CDATA_START";
    private static final String TELNOLIA_CDATA_END = "TELNOLIA::CDATA_END";
    
    /**
     * Shadows TransformerEndpoint.source. validate, transform and setSource in this class use this
     * field; setSource fills both, so the inherited getSource reads the same file.
     */
    protected transient FileSystemResource source = null;

	/**
	 * Static, so every XSLEndpoint uses this one processor.
	 */
	private final static XSLProcessor PARSER = new XSLProcessor();

    public void validate()
	    throws DeploymentException
	{
        hasDestination = true;
		// Only presence is checked here, because setSource already throws when the file cannot be
		// found.
		if (source == null)
			throw new DeploymentException( "No XSL Resource informed." );
		if (log.isDebugEnabled())
			log.debug( "Using XSL " + source + " on component " + getService() );
	}
	
	public void transform( IntegratorMessage msg ) throws Exception {
        // Read on every message, so changing the property takes effect without redeploying; when
        // absent it counts as false.
        boolean keepCDATA = Boolean.parseBoolean(System.getProperty("transformer.cdata.keep", "false"));
		ByteArrayInputStream bis = null;
		ByteArrayOutputStream baos = null;

		try {
            if (log.isTraceEnabled()) {
                // Decoded with the platform default charset, for this trace output only.
                log.trace("Input Message: [" + new String(msg.getMessage()) + "]", msg);
            }

            // CDATA markers are swapped for plain-text tokens and their content is XML-escaped, so
            // it passes through the XSL as character data. For example, "<![CDATA[a<b]]>" becomes
            // "TELNOLIA::CDATA_STARTa&lt;bTELNOLIA::CDATA_END".
            if (keepCDATA) {
                // new String and getBytes use UTF-8 both here and after the transformation.
                String initialMessage = new String(msg.getMessage(), "UTF-8");
                initialMessage = StringUtils.replace(initialMessage, CDATA_START, TELNOLIA_CDATA_START);
                initialMessage = StringUtils.replace(initialMessage, CDATA_END, TELNOLIA_CDATA_END);
                // Runs after both replacements, since escapeCDATA searches for the tokens and not
                // the original markers.
                initialMessage = escapeCDATA(initialMessage);
                bis = new ByteArrayInputStream(initialMessage.getBytes("UTF-8"));
            }
            else {
                bis = new ByteArrayInputStream(msg.getMessage());
            }
			baos = new ByteArrayOutputStream();
            
            // The stylesheet is read by path, and the message properties are passed to the
            // processor with it.
            PARSER.XSL( bis, source.getPath(), baos, msg.getPropertiesAsProp() );
            
            if (keepCDATA) {
                String finalMessage = new String(baos.toByteArray(), "UTF-8");
                // Tokens become markers again before unescapeCDATA runs. unescapeCDATA handles
                // every CDATA section in the output, including any the stylesheet wrote itself.
                finalMessage = StringUtils.replace(finalMessage, TELNOLIA_CDATA_START, CDATA_START);
                finalMessage = StringUtils.replace(finalMessage, TELNOLIA_CDATA_END, CDATA_END);
                finalMessage = unescapeCDATA(finalMessage);
                msg.setMessage(finalMessage.getBytes("UTF-8"));
            }
            else {
                msg.setMessage( baos.toByteArray() );
            }
            
            if (log.isTraceEnabled()) {
                log.trace("Output Message: [" + new String(msg.getMessage()) + "]", msg);
            }
		}
		catch (Exception e) {
			log.error( "[XSLTTransformer] " + e.getMessage(), e, msg);
            // Rethrown unchanged after logging, not wrapped.
            throw e;
		}
		finally {
            // closeQuietly ignores null streams and close errors, which covers a failure before
            // either stream exists.
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(baos);
		}
		if (log.isDebugEnabled())
			log.info("Message transformed", msg);
	}

    /**
     * Copies the text between tokens unchanged and XML-escapes the content of each token pair. For
     * "x"+START+"a<b"+END+"y": startIdx is 1, "x" is appended, and "a<b" is appended as "a&lt;b"
     * between tokens. lastIdx then moves past END, no further START is found, and "y" is appended.
     * Each START needs a later END; without one, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private String escapeCDATA(String initialMessage) {
        StringBuilder builder = new StringBuilder();
        int startLen = TELNOLIA_CDATA_START.length();
        int endLen = TELNOLIA_CDATA_END.length();
        int startIdx = initialMessage.indexOf(TELNOLIA_CDATA_START);
        int lastIdx = 0;
        
        while(startIdx != -1) {
            builder.append(initialMessage.substring(lastIdx, startIdx));
            
            int endIdx = initialMessage.indexOf(TELNOLIA_CDATA_END, startIdx);
            String substr = initialMessage.substring(startIdx + startLen, endIdx);
            
            builder.append(TELNOLIA_CDATA_START).append(StringEscapeUtils.escapeXml(substr)).append(TELNOLIA_CDATA_END);
            
            lastIdx = endIdx + endLen;
            startIdx = initialMessage.indexOf(TELNOLIA_CDATA_START, startIdx + 1);
        }
        
        builder.append(initialMessage.substring(lastIdx));
        
        return builder.toString();
    }

    /**
     * Mirror of escapeCDATA on real CDATA markers: each section's content is XML-unescaped, so
     * "<![CDATA[a&lt;b]]>" becomes "<![CDATA[a<b]]>". A section with no closing marker makes
     * substring throw.
     */
    private String unescapeCDATA(String initialMessage) {
        StringBuilder builder = new StringBuilder();
        int startLen = CDATA_START.length();
        int endLen = CDATA_END.length();
        int startIdx = initialMessage.indexOf(CDATA_START);
        int lastIdx = 0;
        
        while(startIdx != -1) {
            builder.append(initialMessage.substring(lastIdx, startIdx));
            
            int endIdx = initialMessage.indexOf(CDATA_END, startIdx);
            String substr = initialMessage.substring(startIdx + startLen, endIdx);
            
            builder.append(CDATA_START).append(StringEscapeUtils.unescapeXml(substr)).append(CDATA_END);
            
            lastIdx = endIdx + endLen;
            startIdx = initialMessage.indexOf(CDATA_START, startIdx + 1);
        }
        
        builder.append(initialMessage.substring(lastIdx));
        
        return builder.toString();
    }

    public void setSource( String source )
    {
        // Unlike the inherited setter, backslashes are not converted, and the path as given is
        // tried before integrator.conf.dir and then the system class path.
        File file = new File( source );
		if ( !file.exists() )
			file = new File( System.getProperty( "integrator.conf.dir" ), source );
		if ( !file.exists() ) {
			URL url = ClassLoader.getSystemResource( source );
			if (url == null)
				throw new UnhandledException( new FileNotFoundException( "File " + source + " does not exist!" ) );
			file = new File( url.getFile() );
		}
        this.source = super.source = new FileSystemResource( file );
    }
}
