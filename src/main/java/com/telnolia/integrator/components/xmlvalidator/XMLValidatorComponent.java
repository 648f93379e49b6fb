/*
 * Checks an incoming JBI message, either against an XML schema or by validating its signature, and
 * then either returns the verdict or forwards the message to the target of the first matching
 * condition. transform puts the exchange and both messages into a map under the keys "me", "in"
 * and "out", times the call when performance logging is on, and passes this component and the map
 * to TransformExecutor.runCommand. execute reads those same keys, converts the input into an
 * IntegratorMessage, picks the check by typeValidation and writes the result into the out message.
 * typeValidation must be set before init, and init must run before a signature check, because only
 * init creates the signature validator.
 */
package com.telnolia.integrator.components.xmlvalidator;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.identifier.Condition;
import com.telnolia.integrator.jbi.IntegratorMarshaller;
import com.telnolia.integrator.util.Command;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.integrator.util.PerformanceLog;
import com.telnolia.integrator.util.TransformExecutor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jbi.JBIException;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.messaging.RobustInOnly;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

import org.apache.servicemix.components.validation.ValidateComponent;
import org.apache.servicemix.jbi.jaxp.SourceTransformer;
import org.apache.servicemix.jbi.messaging.RobustInOnlyImpl;
import org.springframework.core.io.Resource;

public class XMLValidatorComponent extends ValidateComponent implements Command {

	private static final String NAMESPACEURI = "http://integrator.telnolia.com.br/";
	private List<Condition> conditions;
	private boolean validationEnabled;
	private transient String password;
	private transient String keystore;
	private Integer typeValidation;
	private transient String schemaPath;

	private transient IntegratorLog log = new IntegratorLog(XMLValidatorComponent.class);
	
	private final transient XMLValidatorUtils xmlValidatorUtils;
	private transient XMLValidateSignature xmlValidateSignature;

	public XMLValidatorComponent() {
		this.xmlValidatorUtils = new XMLValidatorUtils();
		
	}

	@Override
	protected void init() throws JBIException {
		super.init();
		// Replaces the class-level logger with one named after the service, so getService must
		// already be set when init runs.
		log = new IntegratorLog("com.telnolia.integrator.xmlvalidator."+getService().getLocalPart());
		// typeValidation is an Integer, so this unboxing throws NullPointerException if it was
		// never set.
		if(typeValidation == 2){
			xmlValidateSignature = new XMLValidateSignature();
		}
	}
	
	private boolean externalExecution = false;
	private int returnType;
	
	public static final int RT_RECEIVED = 0;
	public static final int RT_ERROR = 1;
	public static final int RT_BOTH = 2;
	
	@Override
	public void setSchemaResource(Resource resource) {
		super.setSchemaResource(resource);
		try {
			// Only the URL path is kept for the schema checks. If getURL fails, schemaPath keeps
			// its previous value and the error is only logged at debug level.
			this.schemaPath = resource.getURL().getPath();
		} catch (IOException e) {
			if (log.isDebugEnabled()){
				log.debug("Exception: " + e.getMessage(), e);
			}
		}
	}

	protected boolean transform(MessageExchange exchange, NormalizedMessage inMsg,
			NormalizedMessage out) throws MessagingException {
		PerformanceLog perf = null;
		if(PerformanceLog.isEnable()) {
			perf = PerformanceLog.getInstance(this.getClass().getSimpleName(), getService().getLocalPart());
			perf.begin();
		}
		inMsg.setProperty("SERVICE", getService().getLocalPart());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("me", exchange);
		map.put("in", inMsg);
		map.put("out", out);
		map.put("SERVICE", getService().getLocalPart());
		try {
			// A MessagingException is rethrown unchanged, and a NamingException is wrapped in a
			// MessagingException.
			return TransformExecutor.runCommand(this, map);
		} catch (MessagingException e) {
			throw e;
		} catch (NamingException e) {
			throw new MessagingException(e);
		} finally {
			if(perf != null){
				perf.end();
			}
		}
	}

	public boolean execute(Map map) throws MessagingException {
		NormalizedMessage inMsg = (NormalizedMessage) map.get("in");
		NormalizedMessage out = (NormalizedMessage) map.get("out");
		MessageExchange exchange = (MessageExchange) map.get("me");
		IntegratorMessage imsg = new IntegratorMessage();
		try {
			boolean isXMLValid = false;
			// Any typeValidation other than 2 takes the schema or XML path. For example, 0 and 1
			// both land here.
			boolean xmlOrSchema = (typeValidation != 2);
			
			IntegratorMarshaller.toIntegratorMessage(inMsg, imsg);
			
			if(xmlOrSchema){
				
				// This overwrites validationEnabled on every call, so a value from
				// setValidationEnabled does not survive a call. It is true only when
				// typeValidation is 1.
				validationEnabled = (typeValidation == 1);
				isXMLValid = xmlValidatorUtils.execute(imsg, validationEnabled, 
						externalExecution, returnType, schemaPath);
				
				IntegratorMarshaller.toNMS(imsg,out);
			
			}else if(!xmlOrSchema && keystore != null && password != null){
			
				// Reached only when typeValidation is 2 and both keystore and password are
				// non-null. Otherwise isXMLValid stays false and out is never written.
				isXMLValid = xmlValidateSignature.validate(imsg);
				log.debug("Result validing signature " + isXMLValid);
				
				IntegratorMarshaller.toNMS(imsg, out);
			}
			
			// In external mode the caller gets the verdict directly, and no routing or fault-style
			// warning happens.
			if(externalExecution){
				return isXMLValid;
			}
			
			// Stores the verdict as "true" or "false" so that conditions can match on it.
			imsg.setProperty("IDENTIFIER_KEY", Boolean.toString(isXMLValid));
			
			// Route the message to the target of the first matching condition
			Condition c;
			// conditions must be set, and the first condition that matches wins. If none match,
			// nothing is sent and execute returns false.
			for(Iterator iterator = this.conditions.iterator(); iterator.hasNext();) {
				c = (Condition) iterator.next();
				if (log.isDebugEnabled()) {
					log.debug("Target: " + c.getTarget(), imsg);
	    		}
				if(c.matches(imsg)) {
					// Before sending, the boolean verdict is replaced by the current identifier
					// when the utility has one, and is otherwise removed.
					if (imsg.getProperty("IDENTIFIER_KEY", null) != null) {
						imsg.removeProperty("IDENTIFIER_KEY");
					}
					
					if(xmlValidatorUtils.getCurrentIdentifier() != null) {
						imsg.setProperty("IDENTIFIER_KEY", xmlValidatorUtils.getCurrentIdentifier());
					}
					
					RobustInOnly rio = 
						this.createRobustInOnlyExchange(exchange);
					
					// The target name from the condition becomes a local part under the fixed
					// integrator namespace.
					QName service = new QName(NAMESPACEURI, c.getTarget());
					rio.setService(service);
					
					// This cast assumes the exchange created here is the ServiceMix
					// RobustInOnlyImpl.
					RobustInOnlyImpl impl = (RobustInOnlyImpl) rio;
					impl.setPersistent(Boolean.FALSE);
										
					rio.setProperty("org.apache.servicemix.flow", "seda");
					
					NormalizedMessage normMsg = rio.createMessage();
					IntegratorMarshaller.toNMS(imsg, normMsg);
					rio.setInMessage(normMsg);
					// A false result is taken as a fault reply. Its content is logged, the
					// exchange is marked ERROR, and an exception is thrown.
					boolean sent = this.sendSync(rio);
					
					if (!sent) {
						String content = new SourceTransformer().toString(rio.getFault().getContent());
						log.info("Received fault: " + content);
						rio.setStatus(ExchangeStatus.ERROR);
						throw new MessagingException(rio.getError());
					}
					return false;
				}
			}
		} catch (Exception e) {
			// Every failure lands here, including the one thrown for a fault reply. It is logged
			// with the message and rethrown wrapped in a new MessagingException.
			if(!externalExecution){
				log.warn("MESSAGE NOT VALID", imsg);
			}
			log.error(e.getMessage(), e, imsg);
			throw new MessagingException(e);
		}
		return false;
	}
	
	public int getReturnType() {
		return returnType;
	}

	public void setReturnType(int returnType) {
		this.returnType = returnType;
	}

	/**
	 * Returns the value last written by execute or by the setter. getValidationEnabled returns the
	 * same field.
	 */
	public boolean isValidationEnabled() {
		return validationEnabled;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	public List getConditions() {
		return conditions;
	}

	public void setValidationEnabled(boolean validationEnabled) {
		this.validationEnabled = validationEnabled;
	}

	public boolean getValidationEnabled(){
		return this.validationEnabled;
	}
	
	public boolean isExternalExecution() {
		return externalExecution;
	}

	public void setExternalExecution(boolean externalExecution) {
		this.externalExecution = externalExecution;
	}

	public void setPassword(String password) {
		this.password = password;		
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;		
	}

	public Integer getTypeValidation() {
		return typeValidation;
	}

	public void setTypeValidation(Integer typeValidation) {
		this.typeValidation = typeValidation;
	}


}
