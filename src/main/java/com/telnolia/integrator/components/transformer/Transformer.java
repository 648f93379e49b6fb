/*
 * Abstract ServiceMix transform component. It converts each exchange's in message to an
 * IntegratorMessage, applies optional cleanups, runs doTransformation and writes the result to the
 * out message. transform packs the exchange, the in and out messages and the service name into a
 * map and hands it, with this object, to TransformExecutor.runCommand; execute(Map) is the Command
 * side that reads those entries. init resets the in/out counters and, when JMX remote is enabled,
 * registers the object so the counters can be read and reset through TransformerMBean.
 */
package com.telnolia.integrator.components.transformer;

import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.components.transformer.helper.TransformerInterface;
import com.telnolia.integrator.core.IntegratorMarshaller;
import com.telnolia.integrator.util.Command;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.integrator.util.PerformanceLog;
import com.telnolia.integrator.util.TransformExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

import org.apache.commons.lang.UnhandledException;
import org.apache.servicemix.components.util.TransformComponentSupport;
import org.springframework.core.io.FileSystemResource;

public abstract class Transformer extends TransformComponentSupport implements Command, TransformerInterface, TransformerMBean
{
	public static final QName SERVICE = new QName( "http://www.telnolia.com.br/integrator", "tcl" );

	/**
	 * Replaced in init by a logger named after the service.
	 */
	protected transient IntegratorLog log = new IntegratorLog( getClass() );

	protected String type = null;

	protected String output = null;

	protected FileSystemResource source = null;

	protected boolean removeSpecialChars = false;
	
	protected transient boolean removeLineBreaks = false;

    protected transient boolean removeXmlWhitespaces = false;
    
    protected transient boolean removeXmlBOM = false;

    /**
     * Counts messages that entered execute and messages that completed it; the gap between them is
     * messages that failed or are still in progress.
     */
    private long countIn;
    
    private long countOut;

	protected void init() throws JBIException 
	{
		super.init();
		
        countIn = 0;
        countOut = 0;
        
        // The category is the fixed prefix plus the service local part, so service "orders" logs
        // under com.telnolia.integrator.transformer.orders.
        log = new IntegratorLog("com.telnolia.integrator.transformer." + getService().getLocalPart());
        
        // Registration is attempted only when the com.sun.management.jmxremote system property is
        // present, whatever its value.
        boolean jmxEnabled = System.getProperties().containsKey("com.sun.management.jmxremote");
        
        if (jmxEnabled) {
            try {        
                // Uses the first MBeanServer found. If none exists, get(0) throws and the catch
                // below turns that into a warning, so init still succeeds.
                MBeanServer mbs = (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
                String name = getService().getLocalPart();
                
                // A null or empty service name falls back to the class name, so the ObjectName
                // still has a name key.
                if (name == null || name.equals(""))
                    name = this.getClass().getName();
                
                mbs.registerMBean(this, 
                        ObjectName.getInstance("Integrator:type=Transformer,name=" + name));
            }
            catch (Exception e) {
                log.warn("Could not register this MBean", e);
            }
        }

	}
	
	protected boolean transform(MessageExchange exchange, NormalizedMessage inMsg,
			NormalizedMessage out) throws MessagingException 
	{
        PerformanceLog perf = null;
        
        // Timing is recorded only when performance logging is on; end runs in finally, so failing
        // transforms are timed too.
        if (PerformanceLog.isEnable()) {
            perf = PerformanceLog.getInstance(
                    this.getClass().getSimpleName(), 
                    this.getService().getLocalPart());
            perf.begin();
        }

		// The in message is tagged with the service name before the command runs.
		inMsg.setProperty("SERVICE", getService().getLocalPart());
		// The keys "in" and "out" are the ones execute reads back.
		Map map = new HashMap();
		map.put("me", exchange);
		map.put("in", inMsg);
		map.put("out", out);
		map.put("SERVICE", this.getService().getLocalPart());
		
		try 
		{
			return TransformExecutor.runCommand( this, map );			
		}
		catch( NamingException e ) 
		{
			throw new MessagingException( e );
		}
        finally {
            if (perf != null)
                perf.end();
        }
	}

	public boolean execute(Map map) throws MessagingException
    {
        // Counted before any work, so failed messages still raise countIn.
        incrementIn();
		NormalizedMessage inMsg = (NormalizedMessage) map.get( "in" );
		NormalizedMessage out = (NormalizedMessage) map.get( "out" );
        IntegratorMessage imsg = null;
		
		try
		{
			imsg = new IntegratorMessage();
			// Copies the normalized message into the IntegratorMessage that the cleanups and
			// doTransformation work on.
			IntegratorMarshaller.toIntegratorMessage( inMsg, imsg );
			
			// Cleanups run in this order: XML whitespace, line breaks, special characters, BOM.
			// TransformerEndpoint.processMessage removes the BOM first instead.
			if (removeXmlWhitespaces) {
                log.debug("Removing XML whitespaces...", imsg);
				imsg.setMessage(StringUtils.removeSpaces(imsg.getMessage()));
			}

			if ( removeLineBreaks ) {
				log.debug("Removing line breaks...", imsg);
				IntegratorUtil.removeLineBreaks( imsg );
			}
			
			if ( removeSpecialChars ) {
				log.debug("Removing special characters...", imsg);
				IntegratorUtil.removeSpecialChars( imsg );
			}	

			if ( removeXmlBOM ) {
				log.debug("Removing special characters...", imsg);
				imsg.setMessage(
						IntegratorUtil.removeBOMCharacter(imsg.getMessage()));
			}	

            // The result is returned only after marshalling into out succeeded, and only that path
            // raises countOut.
            final boolean retorno = doTransformation( imsg );
			IntegratorMarshaller.toNMS( imsg, out );
            incrementOut();
			
			return retorno;
		}
		catch( Exception e )
		{
            // Any failure, including one from doTransformation, is logged with the message and
            // wrapped in a MessagingException.
            log.error(e.getMessage(), e, imsg);
			throw new MessagingException( e );
		}
	}

    public void setOutput( String output )
	{
        this.output = output;
	}

    public void setSource( String source )
	{
        // The same lookup as the endpoints use: under integrator.conf.dir, then as given, then on
        // the system class path, throwing UnhandledException if none is found.
        File file = new File( System.getProperty( "integrator.conf.dir" ), source );
        if ( !file.exists() )
            file = new File( source );
        if ( !file.exists() ) {
            URL url = ClassLoader.getSystemResource( source );
            if (url == null)
                throw new UnhandledException(new FileNotFoundException("File " + source + " does not exist!"));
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

	/**
	 * The configuration name setRemoveBrakeLine controls the removeLineBreaks flag.
	 */
	public void setRemoveBrakeLine( boolean removeBrakeLine )
	{
		this.removeLineBreaks = removeBrakeLine;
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
	 * setSource must have run first; returns only the file name, not its path.
	 */
	public String getSource() {
		return source.getFilename();
	}

	public boolean isRemoveSpecialChars() {
		return removeSpecialChars;
	}

    public long getCountIn() {
        return countIn;
    }

    public void setCountIn(long count) {
        countIn = count;
    }

    public long getCountOut() {
        return countOut;
    }

    public void setCountOut(long count) {
        countOut = count;
    }

    /**
     * Synchronized so that concurrent exchanges do not lose increments.
     */
    public synchronized void incrementIn() {
        countIn++;
    }

    public synchronized void incrementOut() {
        countOut++;
    }
}
