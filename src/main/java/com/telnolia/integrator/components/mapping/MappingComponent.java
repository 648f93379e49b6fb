/*
 * Maps each message passing through this JBI component from one format to another with
 * MAPProcessor. transform tags the inbound message with the service's local name, packs the
 * exchange, both messages and that name into a map, and hands the map with this component to
 * TransformExecutor. execute reads the "in" and "out" entries back, so the keys on both sides must
 * match. init must run first, since it creates the logger that execute uses on failure.
 */
package com.telnolia.integrator.components.mapping;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.jbi.IntegratorMarshaller;
import com.telnolia.integrator.util.Command;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.integrator.util.PerformanceLog;
import com.telnolia.integrator.util.TransformExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.naming.NamingException;

import org.apache.servicemix.components.util.TransformComponentSupport;
import org.apache.servicemix.jbi.MissingPropertyException;

/**
 * JBI Component que faz a translação dos dados de um formato para outro. Ver
 * {@link MAPProcessor MAPProcessor}
 * 
 */
public class MappingComponent extends TransformComponentSupport implements MappingComponentMBean, Command {
	/**
	 * Either a map file name, which may hold "identifier()" to be replaced per message, or
	 * "useclass" in any letter case to select mapClassStr instead.
	 */
	private String mapFile;
	private boolean revLookup;
	private String mapClassStr;
	private transient IntegratorLog log;

	/**
	 * Inicialização do objeto.
	 */
	@Override
	protected void init() throws JBIException {
		super.init();
        log = new IntegratorLog("com.telnolia.integrator.map." + getService().getLocalPart());
		// Checked here so a component without mapFile fails at startup rather than on its first
		// message.
		if (mapFile == null) { throw new MissingPropertyException("mapFile"); }
	}

	/**
	 * Efetua a transformação da mensagem através do {@link TransformExecutor TransformExecutor}.
	 */
	protected boolean transform(MessageExchange exchange, NormalizedMessage inMsg, NormalizedMessage out) throws MessagingException { 
        PerformanceLog plog = null;
        if (PerformanceLog.isEnable()){
            plog = PerformanceLog.getInstance(this.getClass().getSimpleName(),getService().getLocalPart());
            plog.begin();
        }
		inMsg.setProperty("SERVICE", getService().getLocalPart());
	    Map map = new HashMap();
	    map.put("me", exchange);
	    map.put("in", inMsg);
	    map.put("out", out);
	    map.put("SERVICE", getService().getLocalPart());
	    try {
	    	return TransformExecutor.runCommand(this, map);
		} catch (NamingException e1) {
			throw new MessagingException(e1);
		}
        finally{
	        // Runs on success and on failure, so every begin has a matching end.
	        if (plog != null){
	            plog.end();
	        }
        }
	}

	/**
	 * Método invocado pelo {@link TransformExecutor TransformExecutor} para realizar o mapeamento de 
	 * uma mensagem.
	 */
	public boolean execute(Map map) throws MessagingException{
		MAPProcessor proc = new MAPProcessor();
		AbstractMapping mapClass = null;
		IntegratorMessage imsg = null;
                
		try {
			NormalizedMessage inMsg = (NormalizedMessage) map.get("in");
			NormalizedMessage out = (NormalizedMessage) map.get("out");
			imsg = new IntegratorMessage();
			// Copies the normalized message into an IntegratorMessage, whose bytes feed both
			// mapping routes below.
			IntegratorMarshaller.toIntegratorMessage(inMsg, imsg);                           
            byte[] response;
			if ("useclass".equalsIgnoreCase(mapFile)) {
				Class cls = Class.forName(mapClassStr);    			
				// A class that does not extend AbstractMapping is refused before instantiation,
				// and the catch below still wraps this in a MessagingException.
				if (!AbstractMapping.class.isAssignableFrom(cls)) { throw new ClassCastException(mapClassStr + " does not extend " + AbstractMapping.class.getName()); }
				mapClass = (AbstractMapping) cls.newInstance();

				response = proc.mapAsByte(imsg.getMessageAsInputStream(), mapClass, revLookup);
			} else { 
				String name = mapFile; 
				String identifier = imsg.getProperty("IDENTIFIER_KEY");
				if (identifier != null) {
					// The key becomes part of a file name, so values with path separators or NUL,
					// and "." or "..", are refused; an empty key passes and simply vanishes from
					// the name.
					if (!isPathElement(identifier)) { throw new IllegalArgumentException("Invalid IDENTIFIER_KEY: " + identifier); }
					// The pattern matches the literal text "identifier()" everywhere in mapFile,
					// and quoteReplacement keeps a $ in the key literal; e.g.
					// "maps/identifier().map" with key "ORD" gives "maps/ORD.map".
					name = mapFile.replaceAll("identifier[(][)]", Matcher.quoteReplacement(identifier));
				}				
                response = proc.mapAsByte(imsg.getMessageAsInputStream(), name, revLookup);
			}
			imsg.setMessage(response);
			IntegratorMarshaller.toNMS(imsg, out);                        
			return true;
		} catch (Exception e) {
			// imsg is still null if casting a map entry failed, so the log gets no message context
			// in that case.
			log.error(e.getMessage(), e, imsg);
			throw new MessagingException("Erro durante a tradução", e);		
		}
	}

	private static boolean isPathElement(String value) {
		if (value.indexOf('/') >= 0 || value.indexOf('\\') >= 0 || value.indexOf('\0') >= 0) { return false; }
		return !".".equals(value) && !"..".equals(value);
	}

	@Override
	public String getMapClassStr() { return mapClassStr; }
	@Override
	public String getMapFile() { return mapFile; }
	@Override
	public boolean isRevLookup() { return revLookup; }
	public void setMapClassStr(String value) { mapClassStr = value; }
	public void setMapFile(String value) { mapFile = value; }
	public void setRevLookup(boolean revLookup) { this.revLookup = revLookup; }
}
