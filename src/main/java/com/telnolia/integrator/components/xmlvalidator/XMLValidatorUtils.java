/*
 * Checks a message either against an XSD or only for well-formedness, and records error strings
 * for each thread. On failure it may rewrite the message body into an XMLValidatorResult document.
 * execute is the entry point. It saves the incoming IDENTIFIER_KEY in a thread-local, then runs
 * validate or a plain parse. After that it sets IDENTIFIER_KEY to "true" or calls
 * defineResultMessage, which reads this thread's errors from errorsList. Schema parsing shares one
 * lazily built DocumentBuilderFactory behind a static lock.
 */
package com.telnolia.integrator.components.xmlvalidator;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.jbi.messaging.MessagingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.servicemix.jbi.jaxp.BytesSource;
import org.apache.servicemix.jbi.jaxp.SourceTransformer;
import org.xml.sax.SAXParseException;

public class XMLValidatorUtils {

	private static final IntegratorLog LOG = new IntegratorLog(
			XMLValidatorUtils.class);
	
	protected static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	protected static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	protected static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

	/**
	 * defineResultMessage acts only on RT_ERROR, which replaces the body with the errors, and
	 * RT_BOTH, which wraps the original body together with the errors. RT_RECEIVED, like any other
	 * value, leaves the body unchanged.
	 */
	public static final int RT_RECEIVED = 0;
	public static final int RT_ERROR = 1;
	public static final int RT_BOTH = 2;

	/**
	 * Compared against the endpoint's typeValidation.
	 */
	public static final int TYPE_XML_VALIDATION 		= 0;
	public static final int TYPE_SCHEMA_VALIDATION 		= 1;
	public static final int TYPE_SIGNATURE_VALIDATION 	= 2;
	
	/**
	 * Per thread, so the endpoint can read back the identifier on the same thread once execute
	 * returns.
	 */
	private final transient ThreadLocal<String> currentIdentifier = new ThreadLocal<String>();
	/**
	 * Built once by getFactory and reused. validate sets the schema attributes again on each call
	 * while it holds LOCK.
	 */
	private transient DocumentBuilderFactory factory;
	
	/**
	 * Static, so schema validations across all instances run one at a time.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();
	
	/**
	 * Error lists are keyed by thread. execute removes this thread's entry at its start and again
	 * after defineResultMessage.
	 */
	private final transient Map<Thread, ArrayList<String>> errorsList = Collections.synchronizedMap(new HashMap<Thread, ArrayList<String>>());

	public boolean execute(IntegratorMessage imsg,
			boolean validEnabled, boolean externalExecution, int returnType, String schemaPath)
			throws MessagingException {
		
		// Clears anything left by an earlier call on this thread, so defineResultMessage sees only
		// this call's errors.
		ArrayList<String> error = this.errorsList.get(Thread.currentThread());
		if (error != null) {
			this.errorsList.remove(Thread.currentThread());
		}
		
		try {
			// The identifier is saved and the property removed. Later the property becomes "true"
			// on success, and the endpoint may put the saved value back.
			String identifier = imsg.getProperty("IDENTIFIER_KEY", null);
			currentIdentifier.set(identifier);
			if (identifier != null) {
				imsg.removeProperty("IDENTIFIER_KEY");
			}
			
			boolean retorno = true;
			boolean validXML = false;

			if (!externalExecution)
				LOG.info("Validating if is a valid XML", imsg);
			
			if (validEnabled) {

				if (!externalExecution) 
					LOG.info("Validate using XSD", imsg);

				retorno = this.validate(imsg.getMessageAsInputStream(), schemaPath, imsg);
			}

			if (validEnabled) {
				// The well-formedness parse after a failed schema check runs only for external
				// execution. If the parse succeeds, validXML is set, so RT_BOTH embeds the parsed
				// root. If it fails, the schema errors are replaced by the single parse message.
				// retorno stays false in both cases.
				if (!retorno && externalExecution) {
					SourceTransformer sourceTransformer = new SourceTransformer();

					if (!externalExecution)
						LOG.info("Validate XML format", imsg);

					try {
						sourceTransformer.toDOMSource(new BytesSource(imsg
								.getMessage()));
						if (!externalExecution)
							LOG.info("Valid XML", imsg);
						validXML = true;
					} catch (SAXParseException e) {
						final ArrayList<String> errors = new ArrayList<String>();
						errors.add(e.getMessage());
						errorsList.put(Thread.currentThread(), errors);
						retorno = false;
					}
				}
			} else {
				// Without a schema, only well-formedness is checked. A parse failure records its
				// message and makes the result false.
				SourceTransformer sourceTransformer = new SourceTransformer();

				if (!externalExecution)
					LOG.info("Validate XML format", imsg);

				try {
					sourceTransformer.toDOMSource(new BytesSource(imsg
							.getMessage()));
					if (!externalExecution)
						LOG.info("Valid XML", imsg);
					validXML = true;
				} catch (SAXParseException e) {
					final ArrayList<String> errors = new ArrayList<String>();
					errors.add(e.getMessage());
					errorsList.put(Thread.currentThread(), errors);
					retorno = false;
				}
			}

			// defineResultMessage has to run before the removal below, because it reads the errors
			// from errorsList.
			if (retorno) {
				if (!externalExecution)
					LOG.info("Message is valid", imsg);
				imsg.setProperty("IDENTIFIER_KEY", "true");
			} else {
				if (!externalExecution)
					LOG.warn("MESSAGE NOT VALID", imsg);
				this.defineResultMessage(imsg, validXML, validEnabled, returnType);
			}
			
			error = this.errorsList.get(Thread.currentThread());
			if (error != null) 
				this.errorsList.remove(Thread.currentThread());

			return retorno;
		} catch (Exception e) {
			if (!externalExecution)
				LOG.error("MESSAGE NOT VALID", imsg);
			LOG.error(e.getMessage(), e, imsg);
			throw new MessagingException(e);
		}
	}

	/**
	 * Holds LOCK while setting the attributes and parsing, and takes the result from the handler's
	 * flag. A SAXParseException from the parse adds its message and leaves the result false. Any
	 * other exception is only logged, also returns false, and records no errors.
	 */
	public boolean validate(final InputStream xml,
			final String schemaPath, IntegratorMessage imsg) {

		try {
			LOCK.lock();
			
			DocumentBuilderFactory factory = this.getFactory();
			boolean result = false;
			ArrayList<String> errors = new ArrayList<String>();
			
			try {
				// These JAXP attributes make the validating builder check the document against the
				// XSD at schemaPath.
				factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
				factory.setAttribute(JAXP_SCHEMA_SOURCE, schemaPath);
				DocumentBuilder builder = this.getFactory().newDocumentBuilder();
				IntegratorDefaultHandler handler = new IntegratorDefaultHandler();
				builder.setErrorHandler(handler);
				builder.parse(xml);
				errors = handler.getErrors();
				// The handler's list is stored even when it is empty.
				this.errorsList.put(Thread.currentThread(), errors);
				result = handler.isValid;
				factory = null;
			} catch (SAXParseException e) {
				errors.add(e.getMessage());
				this.errorsList.put(Thread.currentThread(), errors);
				LOG.error(e.getMessage(), e, imsg);
				factory = null;
			} catch (Exception e) {
				LOG.error(e.getMessage(), e, imsg);
				factory = null;
			}
			return result;
		} finally {
			LOCK.unlock();
		}
	}

	/**
	 * With no recorded errors the body stays as it is. Example: RT_ERROR with two handler errors
	 * gives XMLValidatorResult/Errors/ErrorCollection containing two ErrorMessage elements.
	 */
	private void defineResultMessage(IntegratorMessage msg, boolean validXML,
			boolean isSchemaValidation, int returnType)
			throws IntegratorException {

		ArrayList<String> errors = this.errorsList.get(Thread.currentThread());

		if (errors != null && !errors.isEmpty()) {
			if (returnType == RT_ERROR) {
				XMLDoc doc = new XMLDoc("XMLValidatorResult");
				doc.getRoot().add(buildErrorsElement(validXML,
						isSchemaValidation, errors));
				msg.setMessage(doc.toByteArray());
			} else if (returnType == RT_BOTH) {
				XMLDoc doc = new XMLDoc("XMLValidatorResult");
				XMLElement origin = new XMLElement("OriginDocument");
				// A well-formed body is embedded as its parsed root element. Otherwise the raw
				// bytes are embedded as text, decoded with the platform default charset.
				if (validXML) {
					try {
						origin.add(msg.getMessageAsXMLDoc().getRoot());
					} catch (Exception e) {
						throw new IntegratorException(e);
					}
				} else {
					origin.setString(new String(msg.getMessage()));
				}
				doc.getRoot().add(origin);
				doc.getRoot().add(
						buildErrorsElement(validXML, isSchemaValidation,
								errors));
				msg.setMessage(doc.toByteArray());
			}
		}
	}

	/**
	 * Each recorded error becomes one ErrorMessage. The exception is a body that is not
	 * well-formed outside a schema check: it gets a single fixed message, and the recorded parse
	 * message is dropped.
	 */
	private XMLElement buildErrorsElement(boolean validXML,
			boolean isSchemaValidation, ArrayList<String> errors) {
		XMLElement errorsXML = new XMLElement("Errors");
		XMLElement errorCol = new XMLElement("ErrorCollection");
		XMLElement errorMsg = null;

		if (validXML) {
			final Iterator<String> iter = errors.iterator();
			while (iter.hasNext()) {
				final String str = iter.next();
				errorMsg = new XMLElement("ErrorMessage", str);
				errorCol.add(errorMsg);
			}
		} else {
			if (isSchemaValidation) {
				final Iterator<String> iter = errors.iterator();
				while (iter.hasNext()) {
					final String strErr = iter.next();
					errorMsg = new XMLElement("ErrorMessage", strErr);
					errorCol.add(errorMsg);
				}
			} else {
				final String str = "[ERROR] Document is not a valid XML.";
				errorMsg = new XMLElement("ErrorMessage", str);
				errorCol.add(errorMsg);
			}
		}

		errorsXML.add(errorCol);

		return errorsXML;
	}

	/**
	 * Namespace-aware and validating. If the parser does not support turning off external
	 * entities, setFeature throws, and the factory is still used after a logged warning.
	 */
	private DocumentBuilderFactory getFactory() {
		if (factory == null) {
			factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(true);
			// Do not resolve external entities from incoming documents
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				LOG.warn(e.getMessage());
			}
		}
		return factory;
	}
	
	/**
	 * Returns the identifier from the last execute on the calling thread, or null.
	 */
	public String getCurrentIdentifier() {
		return currentIdentifier.get();
	}

}
