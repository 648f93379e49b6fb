/*
 * Holds one processing event for a message and records it: the static register helpers build an
 * observation text, resolve a message id, fill a new instance through its setters and pass it to
 * DBPersistence.createEvent. The string setters cap their values by keeping the tail behind a
 * "[...]" prefix. The stack-trace setters strip carriage returns and then shrink the text toward
 * MAX_STACK_TRACE_SIZE. Whether events are generated at all, and whether start events are
 * recorded, is read from DBPersistence flags on every call.
 */
package com.telnolia.integrator;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IntegratorMessageEvent {

	private static final IntegratorLog LOG = new IntegratorLog( IntegratorMessageEvent.class );
	
	/**
	 * Length target for shrinkStackTrace, which drops low-priority lines until its estimated
	 * length is at or below this value.
	 */
	public static final int		MAX_STACK_TRACE_SIZE	= 8000;
	
	/**
	 * Event type codes; registerEvent maps each one to its observation verb, and any other value
	 * gets "processed by".
	 */
	public static final int		EVENT_START		= 1;
	public static final int		EVENT_FINISH	= 2;
	public static final int		EVENT_ERROR		= 3;
	public static final int		EVENT_REPROCESS	= 4;
	public static final int		EVENT_RETRIEVED	= 5;
	
	private long				messageId;
	private Date				createDate;
	private String				component;
	private int					eventType;
	private String				threadName;
	private String				observation;
	private String				stackTrace;
	private int					eventId;
	
	public Date getCreateDate() {
		return createDate;
	}
	
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	
	public String getComponent() {
		return component;
	}
	
	public void setComponent(String component) {
		this.component = component;
		
		// A null name throws NullPointerException here. Over 200 characters, the last 195 are kept
		// behind "[...]" for exactly 200; for example, a 250-character name keeps substring(55).
		if ( component.length() > 200 ) {
			LOG.warn("Component name too long (" + component.length() + " characters; max. 200); truncated.");
			LOG.warn("Original component name: " + component);
			
			this.component = "[...]" + component.substring( component.length() - 195 ) ;			
		} else {
			this.component = component;
		}
	}
	
	public int getEventType() {
		return eventType;
	}
	
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	
	public String getThreadName() {
		return threadName;
	}
	
	public void setThreadName(String threadName) {
		this.threadName = threadName;
		
		// Same 200-character rule as the component name, so the kept tail plus the "[...]" prefix
		// is 200 characters long.
		if ( threadName.length() > 200 ) {
			LOG.warn("Thread name too long (" + threadName.length() + " characters; max. 200); truncated.");
			LOG.warn("Original thread name: " + threadName);
			
			this.threadName = "[...]" + threadName.substring( threadName.length() - 195 ) ;			
		} else {
			this.threadName = threadName;
		}
	}
	
	public String getObservation() {
		return observation;
	}
	
	public void setObservation(String observation) {
		
		// Over 500 characters, the whole text is logged and then the last 495 are kept behind
		// "[...]". Long throwable messages appended by registerEvent therefore lose the start of
		// the observation, not the end.
		if ( observation.length() > 500) {
			LOG.warn("Observation too long (" + observation.length() + " characters; max. 500); truncated.");
			LOG.warn("Original observation: " + observation);
			
			this.observation = "[...]" + observation.substring( observation.length() - 495 ) ;
		} else {

			this.observation = observation;
		}
		
	}
	
	public String getStackTrace() {
		return stackTrace;
	}
	
	public void setStackTrace(String stackTrace) {
		// Carriage returns are removed first, so shrinkStackTrace splits on "\n" alone and its
		// size check sees the stripped length.
		this.stackTrace = stackTrace.replace("\r", "");
		
		shrinkStackTrace();
	}
	
	/**
	 * Drops the lowest-valued lines until the estimated length is at most MAX_STACK_TRACE_SIZE.
	 * With n lines, headers (no leading tab) score in (3n, 4n], com.telnolia frames in (2n, 3n],
	 * other frames in (n, 2n] and "... N more" lines in (0, n]. Within a band later lines score
	 * lower, and the TreeMap gives ascending order, so they go first. With n = 100, a "... 5 more"
	 * at index 99 scores 1 and the first header scores 400.
	 */
	private void shrinkStackTrace() {
		int len = stackTrace.length();
		
		if ( len <= MAX_STACK_TRACE_SIZE ) {
			return;
		}
		
		LOG.warn("Stack trace too long (" + len + " characters); truncated.");
		
		
		// String.split drops trailing empty strings, so a final newline yields no empty last line.
		String[] lines = stackTrace.split("\n");
		Map<Integer, List<Integer>> valuesToLines = new TreeMap<Integer, List<Integer>>();
		
		for ( int i = 0; i < lines.length; i++ ) {
			
			// É pouco provável que haja mais que alguns milhares de linhas. Vamos tentar fidelizar
			// ao dígito máximo de prioridade, sempre começando pela linha mais baixa (que será a última).
			
			Integer value;
			
			if ( ! lines[i].startsWith("\t") ) {
				value = 4 * lines.length - i;
			} else {
				if ( lines[i].contains("com.telnolia") ) {
					value = 3 * lines.length - i;
				} else if ( lines[i].startsWith("\t... ") && lines[i].endsWith(" more") ) {
					value = 1 * lines.length - i;
				} else {
					value = 2 * lines.length - i;
				}
			}
			
			// The bands do not overlap and i differs per line, so each key ends up with a single
			// index; the list only guards against shared keys.
			List<Integer> indexes = valuesToLines.get(value);
			
			if ( indexes == null ) {
				indexes = new ArrayList<Integer>();
				valuesToLines.put(value, indexes);
			}
			
			indexes.add( i );
		
		}
		
		Set<Integer> linesToRemove = new HashSet<Integer>();
		Set<Integer> keys = valuesToLines.keySet();
		
		// Keys are walked in ascending order, so the lowest-valued lines go first. Each removal
		// subtracts the line plus its newline and adds 5 for a "\t...\n" marker; for example, 8100
		// minus a 60-character line gives 8100 - 61 + 5 = 8044.
		for ( Integer value : keys ) {
			List<Integer> linesFromValue = valuesToLines.get(value);
			
			for ( Integer line : linesFromValue ) {
				String l = lines[line];
				len -= l.length() + 1;
				len += 5;	// \t...\n
				
				linesToRemove.add(line);
				
				if ( len <= MAX_STACK_TRACE_SIZE ) {
					break;
				}
				
			}
			
			// The inner break only leaves the current key's list, so this check is needed to stop
			// the walk over the remaining keys.
			if ( len <= MAX_STACK_TRACE_SIZE ) {
				break;
			}
		}
		
		StringBuilder sBuilder = new StringBuilder();
		// The flag is true right after a kept line. A run of removed lines that follows a kept
		// line becomes one "\t..." line, while removed lines before the first kept line leave no
		// marker. Kept, removed, removed, kept yields line, "\t...", line.
		boolean removedLine = false;
		
		for ( int i = 0; i < lines.length; i++ ) {
			if ( linesToRemove.contains(i) ) {
				if ( removedLine ) {
					sBuilder.append("\t...").append('\n');
					removedLine = false;
				}
			} else {
				sBuilder.append( lines[i] ).append('\n');
				removedLine = true;
			}
		}

		stackTrace = sBuilder.toString();
	}
	
	public void setStackTrace(Throwable throwable) {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			
			throwable.printStackTrace( writer );
			// The flush pushes the PrintWriter's buffered text into the byte stream before
			// toByteArray reads it. The bytes are then decoded with the platform default charset.
			writer.flush();
			
			this.setStackTrace( new String( baos.toByteArray() ) );
			
		} finally {
			if ( baos != null ) {
				try {
					baos.close();
				} catch ( IOException e1 ) {
					// A failed close is only logged at debug level and does not stop the method.
					LOG.debug( "ignore exception " + throwable.getMessage() );
				}
			}

			if ( writer != null ) {
				writer.close();
			}
		}
	}
	
	
	/*
	 * Event Registry Helpers 
	 */
	
	public static void registerStartEvent(IntegratorMessage msg, String componentName ) {
	    // With final-events-only on, start events are skipped; the other helpers always reach
	    // registerEvent.
	    if ( ! DBPersistence.getInstance().isFinalEventsOnly() )
	    {
	        registerEvent( IntegratorMessageEvent.EVENT_START, componentName, msg, null );
	    }
	}
	
	public static void registerFinishEvent(IntegratorMessage msg, String componentName ) {
		registerEvent( IntegratorMessageEvent.EVENT_FINISH, componentName, msg, null );
	}
	
	public static void registerErrorEvent(IntegratorMessage msg, String componentName, Throwable throwable ) {
		registerEvent( IntegratorMessageEvent.EVENT_ERROR, componentName, msg, throwable );
	}
	
	public static void registerReprocessEvent(IntegratorMessage msg, String componentName ) {
		registerEvent( IntegratorMessageEvent.EVENT_REPROCESS, componentName, msg, null );
	}
	
	public static void registerRetrievedEvent(IntegratorMessage msg, String componentName ) {
		registerEvent( IntegratorMessageEvent.EVENT_RETRIEVED, componentName, msg, null );
	}
	
	
	public static void registerEvent(int eventType, String componentName, IntegratorMessage msg, Throwable throwable ) {
		// When event generation is off, nothing is built or stored for any event type.
		if ( !DBPersistence.getInstance().isGenerateEvents() ) {
			return;
		}
		
		Date now = new Date();
		String obs = "Message {" + msg.getUniqueID() + "} ";
		
		switch(eventType) {
			case EVENT_START:
				obs += "began processing on";
				break;
			case EVENT_FINISH:
				obs += "finished processing on";
				break;
			case EVENT_ERROR:
				obs += "caused an error on";
				break;
			case EVENT_REPROCESS:
				obs += "reprocessed on";
				break;
			case EVENT_RETRIEVED:
				obs += "retrieved by";
				break;
			default:
				obs += "processed by";
		}
		
		obs += " component " + componentName + " at " + now;
		
		// An error event needs a non-null throwable, because its message is appended to the
		// observation here.
		if ( eventType == EVENT_ERROR ) {
			obs += ": " + throwable.getMessage();
		}
		
		IntegratorMessageEvent ime = new IntegratorMessageEvent();
		ime.setComponent( componentName );
		ime.setCreateDate( now );
		ime.setEventType( eventType );
		long msgId = msg.getMessageIdKey();
		// With no id key, the source id is used when nonzero. Otherwise the parsed MESSAGE_ID_KEY
		// property is used when it is present, numeric and nonzero, else the id stays 0. For
		// example, source id 0 with property "42" gives 42, and "abc" leaves 0.
		if (msgId == 0) {
		    String propMsgIdKey = msg.getProperty( "MESSAGE_ID_KEY" );
            long msgIdKey = 0;
            if ( propMsgIdKey != null ) {
                try {
                    msgIdKey = Long.parseLong( propMsgIdKey );
                }catch(NumberFormatException nfe) {
                    LOG.debug( "ignore exception " + nfe.getMessage() );
                }
            }
            
            if (msg.getSourceID() == 0) {
                if (msgIdKey != 0) {
                    msgId = msgIdKey;
                }
            }else {
                msgId = msg.getSourceID();
            }
		}
		
		
		ime.setMessageId( msgId );
		ime.setObservation( obs );
		// Records the name of the calling thread, not of any thread that created the message.
		ime.setThreadName( Thread.currentThread().getName() );
		
		// Any event type gets a stack trace when a throwable is passed, not only EVENT_ERROR.
		if ( throwable != null ) {
			ime.setStackTrace( throwable );
		}
		
		DBPersistence.getInstance().createEvent( ime );
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	
}
