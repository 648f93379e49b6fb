/*
 * Runs the configured check on each message and routes the message to the first condition that
 * matches it. processMessage calls transform. transform uses XMLValidatorUtils for the
 * well-formedness or schema check, or XMLValidateSignature for the signature check. It stores the
 * boolean outcome as the IDENTIFIER_KEY property for the conditions to test, then puts back the
 * identifier the message arrived with and sends the message synchronously. At deployment, validate
 * requires typeValidation to be set and, for schema validation, the schema file to exist.
 */
package com.telnolia.integrator.components.xmlvalidator;

import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.identifier.Condition;
import com.telnolia.integrator.core.IntegratorMarshaller;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.List;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.xml.namespace.QName;

import org.apache.commons.lang.UnhandledException;
import org.springframework.core.io.FileSystemResource;

public class XMLValidatorEndpoint extends IntegratorProviderComponent implements XMLValidatorEndpointType {

	/**
	 * Namespace for the target service QNames that sendMessage builds.
	 */
	private static final String NAMESPACEURI = "http://integrator.telnolia.com.br/";

	private List<Condition> 	conditions;
	private boolean 			validationEnabled;
	
	private transient String  	keystore;
	private Integer 			typeValidation;
	private transient String  	schemaPath;
	
	private final transient IntegratorLog log 	 = new IntegratorLog(XMLValidatorEndpoint.class);
	private final transient XMLValidatorUtils xmlValidatorUtils;
	private final transient XMLValidateSignature xmlValidateSignature = new XMLValidateSignature();
	
	/**
	 * When true, transform only validates and does no routing. XMLValidatorUtils also skips most
	 * of its logging, and after a failed schema check it parses the message again to see whether
	 * it is well-formed XML.
	 */
	private boolean externalExecution = false;
	/**
	 * Passed to XMLValidatorUtils as one of its RT_ values. It decides how the body of a failed
	 * message is rewritten.
	 */
	private int returnType;
	private String password;
	
	public static final int RT_RECEIVED = 0;
	public static final int RT_ERROR = 1;
	public static final int RT_BOTH = 2;
	
	protected transient FileSystemResource source = null;
	
	public XMLValidatorEndpoint() {
		xmlValidatorUtils = new XMLValidatorUtils();
	}
	
	@Override
	public void validate() throws DeploymentException{
		hasDestination = true;
		if (typeValidation.intValue() == XMLValidatorUtils.TYPE_SCHEMA_VALIDATION) {
			final File file = new File(this.schemaPath);
			// The path must name an existing regular file; a directory is rejected.
			if(!file.exists() || !file.isFile()) {
				throw new DeploymentException("File " + this.schemaPath + " not found or is not a file!");
			}
		}		
	}

	public void transform(final IntegratorMessage msg) throws IntegratorException {
		try {
			boolean isXMLValid = false;
			// Types 0 and 1 go through XMLValidatorUtils. Type 2 runs only when keystore and
			// password are both non-null, and they are only tested for null. Otherwise isXMLValid
			// stays false.
			boolean xmlOrSchema = typeValidation.intValue() != XMLValidatorUtils.TYPE_SIGNATURE_VALIDATION;
			boolean signatureValidation = (this.keystore != null && this.password != null);
			
			if(xmlOrSchema){
				// Recomputed on every call, so this overrides any value set through the setter.
				// Type 1 gives a schema check, type 0 a well-formedness check only.
				this.validationEnabled = (typeValidation.intValue() == XMLValidatorUtils.TYPE_SCHEMA_VALIDATION);
				isXMLValid = this.xmlValidatorUtils.execute(msg, this.validationEnabled, externalExecution, returnType, this.schemaPath);
				log.debug("Schema validation result: " + isXMLValid);
			} else if(signatureValidation){
				isXMLValid = this.xmlValidateSignature.validate(msg);
				log.debug("Signature validation result: " + isXMLValid);
			}
			
			log.debug("External execution = " + isXMLValid);
			
			if (!externalExecution) {
				// Stores the outcome as "true" or "false" so the conditions can test it. This
				// replaces the "true" that XMLValidatorUtils sets on success.
				msg.setProperty("IDENTIFIER_KEY", Boolean.toString(isXMLValid));
				for (final Condition condition : this.conditions) {
					log.debug("Target: " + condition.getTarget(), msg);
					if (condition.matches(msg)) {
						// On a match, the property goes back to the identifier XMLValidatorUtils
						// took from the incoming message on this thread, or is left removed when
						// there was none.
						msg.removeProperty("IDENTIFIER_KEY");
						if (xmlValidatorUtils.getCurrentIdentifier() != null) {
							msg.setProperty("IDENTIFIER_KEY", xmlValidatorUtils.getCurrentIdentifier());
						}
						this.sendMessage(msg, condition.getTarget());
						// The first matching condition wins. With no match, nothing is sent and
						// processMessage still returns the message.
						break;
					}
				}
			}
		} catch (final Exception e) {
			log.error("XMLValidatorEndpoint", e);
			throw new IntegratorException(e);
		}
	}

	private void sendMessage(final IntegratorMessage msg, final String targetName) throws MessagingException {
		// Drops everything up to the first colon. "tns:Orders" gives the local part "Orders". A
		// name without a colon stays whole, because indexOf returns -1 and -1 + 1 is 0.
		final QName service = new QName(NAMESPACEURI, targetName.substring(targetName.indexOf(":") + 1));
		final MessageExchange exchange = IntegratorMarshaller.createExchange(this.getExchangeFactory(), msg, "st", service);
		sendSync(exchange);
	}
	
	@Override
	protected IntegratorMessage processMessage(final IntegratorMessage msg) throws Exception {
		this.transform(msg);
		return msg;
	}
	
	
	/**
	 * Looks for the file in this order: the path as given, then the path relative to the
	 * integrator.conf.dir system property, then a system class loader resource. If none exists, it
	 * throws an UnhandledException wrapping a FileNotFoundException.
	 */
	public void setSource(final String source) {
		File file = new File(source);
		if (!file.exists()) {
			file = new File(System.getProperty("integrator.conf.dir"), source);
		}

		if (!file.exists()) {
			final URL url = ClassLoader.getSystemResource(source);

			if (url == null) {
				throw new UnhandledException(new FileNotFoundException("File "
						+ source + " does not exist!"));
			}
			file = new File(url.getFile());
		}

		this.source = new FileSystemResource(file);
	}
	
	public int getReturnType() {
		return returnType;
	}

	public void setReturnType(int returnType) {
		this.returnType = returnType;
	}
	
	public boolean isValidationEnabled() {
		return validationEnabled;
	}
	
	public void setConditions(final List<Condition> conditions) {
		this.conditions = conditions;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setValidationEnabled(boolean validationEnabled) {
		this.validationEnabled = validationEnabled;
	}

	public boolean getValidationEnabled() {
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

	public String getPassword() {
		return password;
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

	/**
	 * Sets the schema path that validate checks at deployment and that XMLValidatorUtils hands to
	 * the parser.
	 */
	public void setSchemaResource(String schemaPath) {
		this.schemaPath = schemaPath;
	}

}
