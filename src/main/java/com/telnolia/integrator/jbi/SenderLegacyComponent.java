/*
 * Adapts legacy senders to ServiceMix: each exchange reaching transform is turned into an
 * IntegratorMessage, passed to sendMessage up to retry times, and the reply, if any, is written
 * back as the out message. init must run before transform, because it sets dbPers, registers the
 * JMX view of the counters and names the logger after the service. When every attempt fails, the
 * error path either builds an error message for the service named in ONERROR (stored through
 * dbPers or sent to that service, depending on persist) or records the failure on the original
 * message. Counters are updated through synchronized methods and exposed through
 * SenderLegacyComponentMBean.
 */
package com.telnolia.integrator.jbi;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.OnErrorMessage;
import com.telnolia.integrator.Sender;
import com.telnolia.integrator.SenderIntegratorMessageToServiceBean;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.integrator.util.PerformanceLog;

import java.util.Hashtable;
import java.util.Properties;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.servicemix.components.util.TransformComponentSupport;
import org.apache.servicemix.jbi.NoServiceAvailableException;

/**
 * Componente de envio compativel com as interfaces do ServiceMix
 * 
 */
public class SenderLegacyComponent extends TransformComponentSupport implements Sender, SenderLegacyComponentMBean {
	
	/**
	 * Static, so it is shared by every instance; init replaces it, and the last component
	 * initialized decides the logger name that all instances use.
	 */
	protected static IntegratorLog log = new IntegratorLog(SenderLegacyComponent.class);	
	
	/**
	 * Milliseconds passed to Thread.sleep after each failed attempt, including the last one before
	 * the exception is rethrown; 0 unless set.
	 */
	private long errorInterval;
	private long retry = 1;
	/**
	 * Controls whether successful sends are recorded through dbPers, and whether a failure with
	 * ONERROR is stored through dbPers or sent straight to that service.
	 */
	private boolean persist;
	
	private transient DBPersistence dbPers;

	//indicadores estatisticos
	private long countIn;
	private long countOut;
	private long countEx;
	
	@Override
	protected void init() throws JBIException {
		super.init();
		try {
		    // Counters start again at zero on every init, not only on the first.
		    countIn = 0; countOut = 0; countEx = 0;
			Hashtable<Object, Object> env = new Hashtable<Object, Object>(); 
			env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.xbean.spring.jndi.SpringInitialContextFactory"); 			
			InitialContext initCtx = new InitialContext(env);
			// If this name is not bound, NamingException becomes a JBIException and init stops
			// before the MBean and logger steps.
			DBPersistence persistence = (DBPersistence)initCtx.lookup("java:comp/env/jdbc/DBPersistence");
			dbPers = DBPersistence.getInstance();
		} catch (NamingException e) {
			throw new JBIException(e);                
		}
		// The MBean is registered only when the JVM was started with the
		// com.sun.management.jmxremote property.
		boolean jmxEnabled = System.getProperties().containsKey("com.sun.management.jmxremote");
		if ( jmxEnabled) {
		    try {
                // get(0) throws when no MBeanServer exists; the catch below turns that, or a
                // failed registration, into a warning and init goes on.
                MBeanServer mbs = (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
                String name = getService().getLocalPart();
                if ( name == null || name.equals("") ) name = this.getClass().getName();
                mbs.registerMBean(this, ObjectName.getInstance("Integrator:type=Sender,name=" + name));				
            } catch (Exception e) {				
                log.warn("Could not register this MBean", e);
            }
		}
        // Loggers are named per service from here on, e.g. service "orders" logs under
        // com.telnolia.integrator.sender.orders.
        log = new IntegratorLog( "com.telnolia.integrator.sender." + getService().getLocalPart() );
	}		
	
	/**
	 * Hook called once per attempt; a null result makes transform return false without writing
	 * out. This version always returns null.
	 */
	public IntegratorMessage sendMessage(IntegratorMessage msg) throws Exception {
		return null;
	}
	
	public void setProperties(Properties props) throws Exception {
	}
	
	/**
	 * Returns true only when sendMessage yields a message, which is then marshalled into out; it
	 * returns false when sendMessage returns null or when every attempt fails.
	 */
	protected boolean transform(MessageExchange exchange, NormalizedMessage in, NormalizedMessage out) throws MessagingException {
		incrementIn();
		PerformanceLog perfLog = null;
		if( PerformanceLog.isEnable() ){
		    perfLog = PerformanceLog.getInstance( getClass().getSimpleName(), getService().getLocalPart() );
		    perfLog.begin();
		}
		IntegratorMessage msg = new IntegratorMessage();
		try {
			IntegratorMarshaller.toIntegratorMessage(in, msg);
			if (log.isDebugEnabled()) {
				log.debug("Inicio do envio", msg);
			}
			msg.setProperty("SERVICE", getService().getLocalPart());
			// A missing REPROCESS_MESSAGE means false; otherwise only a case-insensitive "true"
			// gives true.
			boolean reprocess = msg.getProperty("REPROCESS_MESSAGE") == null ? false : Boolean.parseBoolean(msg.getProperty("REPROCESS_MESSAGE"));
			if (log.isDebugEnabled()) log.debug( "Reprocesso: "+ reprocess , msg );			 
			IntegratorMessage outMsg = msg;
			// retry is the total number of attempts, not extra ones (1 unless set). With retry <= 0
			// nothing is sent, outMsg stays msg, and true is returned.
			for( int count = 0; count < retry ; count++ ) {
				try {
					if (log.isDebugEnabled()) log.debug( "Tentando enviar: "+ (count + 1) , msg );					
					outMsg = sendMessage(msg);
					// The record is made only after a successful send; if messageSent throws, the
					// attempt counts as failed and the message is sent again on the next attempt.
					if( persist ) dbPers.messageSent(msg, reprocess);
		            String protocol = discoverProtocol();
		            log.info("Mensagem enviada pelo protocolo: "+protocol, msg);
					break;
				} catch (Exception e) {
					incrementEx();
					log.warn( "Erro no envio. Tentativa: " + (count + 1) + " - " + e.getMessage(), msg );
					Thread.sleep(errorInterval);
					// With retry 3, attempts 1 and 2 sleep and loop, and attempt 3 sleeps and then
					// rethrows to the outer catch. An InterruptedException from the sleep reaches
					// that catch too.
					if (count+1 >= retry) throw e;
				}
			}
			incrementOut();
			boolean answer = outMsg != null ? true : false;
			if( answer) IntegratorMarshaller.toNMS(outMsg, out);
			return answer;
		}catch (Exception e) {
			log.error("Erro durante envio no componente - "+getService().getLocalPart(), e, msg);
			try {
				String existOnError = msg.getProperty("ONERROR");
				// With a non-empty ONERROR a separate error message is built; otherwise only the
				// failure of the original message is recorded through dbPers.
				if (existOnError != null && !existOnError.equals("")) {
					String sourceID = msg.getProperty("SOURCE_ID");
					OnErrorMessage onErrorMsg = null;
					String diagrama = msg.getProperty("RECEIVER");
					if (sourceID == null)
						onErrorMsg = new OnErrorMessage(diagrama, getService().getLocalPart(), msg.getMessage(), "Erro durante envio", e);
					else
						onErrorMsg = new OnErrorMessage(diagrama, getService().getLocalPart(), msg.getMessage(), "Erro durante envio", e, sourceID);

					IntegratorMessage errorMessage = new IntegratorMessage();

					IntegratorMessage srcMessage = null;
					if (sourceID != null) {
						// The source message is looked up only to copy its domain into RECEIVER;
						// when none is found, RECEIVER stays unset.
						srcMessage = IntegratorMessage.getMessageWithUID(sourceID);
						errorMessage.setProperty("SOURCE_ID", sourceID);
					}

					errorMessage.setProperty("UNIQUE_ID", msg.getProperty("UNIQUE_ID"));
					errorMessage.setProperty("ONERROR", existOnError);
					if (srcMessage != null) errorMessage.setProperty("RECEIVER", srcMessage.getDomain());
					errorMessage.setProperty("SERVICE", getService().getLocalPart());
					
					// For service "orders" and UNIQUE_ID "42" this gives Error_On_orders-42.xml; a
					// missing UNIQUE_ID shows up as "null" in the name.
					String fileName = "Error_On_" + getService().getLocalPart() + "-" + errorMessage.getProperty("UNIQUE_ID")+".xml";
					errorMessage.setProperty("RECEIVED_FILENAME", fileName);
					
					errorMessage.setMessage(onErrorMsg.toMessage());					
					if (persist) {
						dbPers.createErrorMessage(errorMessage);
						dbPers.errorOnMessage(errorMessage);
					}else{
						SenderIntegratorMessageToServiceBean.getInstance().sendMessage(errorMessage, existOnError, true);
					}
				} else {					
		               dbPers.errorOnMessage(msg);
				}
			} catch( NoServiceAvailableException e1 ) {
				log.error("Service OnError Not Available",e1, msg);
			} catch( Exception e1 ) {
				log.error("Error while save Error message on Sender Component", e1, msg);
			}
			return false;
		} finally {
		    // Running in finally closes the timing on the success path and on the error path
		    // alike.
		    if( perfLog != null )
		        perfLog.end();
		}
	}
    /**
     * Descobre qual o protocolo usado para a conexao do sender
     */
    private String discoverProtocol() {
        // Takes the text between the last dot before the first "Sender" and that "Sender":
        // FtpSenderComponent gives "Ftp", and this class gives an empty string. Without "Sender"
        // the full class name is returned.
        String className = this.getClass().getName();
        int idxSender = className.indexOf( "Sender" );
        int idxDot = className.lastIndexOf( '.', idxSender );
        if( idxSender > 0 )
            return className.substring(idxDot + 1, idxSender);
        else
            return className;
    }
	public long getErrorInterval() {
		return errorInterval;
	}
	
	public void setErrorInterval(long errorInterval) {
		this.errorInterval = errorInterval;
	}
	
	public long getRetry() {
		return retry;
	}
	
	/**
	 * Total number of attempts per message; 0 or less skips sending altogether.
	 */
	public void setRetry(long retry) {
		this.retry = retry;
	}
	
	public boolean getPersist() {
		return persist;
	}
	
	public void setPersist(boolean persist) {
		this.persist = persist;
	}
	
    /**
     * @return Returns the countIn.
     */
    public long getCountIn() {
        return countIn;
    }
    
    /**
     * Plain assignments that let a JMX client reset a counter, for example to 0.
     */
    public void setCountIn(long count) {
        this.countIn = count;
    }
	
    public long getCountOut() {
        return countOut;
    }
    public void setCountOut(long countOut) {
        this.countOut = countOut;
    }
    /**
     * @return Returns the countEx.
     */
    public long getCountEx() {
        return countEx;
    }
    /**
     * @param countEx The countEx to set.
     */
    public void setCountEx(long countEx) {
        this.countEx = countEx;
    }
    /**
     * Synchronized on the component instance so that concurrent exchanges do not lose increments.
     */
    public synchronized void incrementIn() {
        countIn++;
    }
    public synchronized void incrementOut() {
        countOut++;
    }
    public synchronized void incrementEx() {
        countEx++;
    }
	
}
