/*
 * Collects SAX validation problems for one parse. Errors and fatal errors are kept as strings
 * prefixed with [ERROR] or [FATAL], and the first of them clears the public isValid flag; warnings
 * are only logged. A parser uses it as its error handler, and after the parse the caller reads the
 * flag and the list.
 */
package com.telnolia.integrator.components.xmlvalidator;

import com.telnolia.integrator.util.IntegratorLog;

import java.util.ArrayList;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class IntegratorDefaultHandler extends DefaultHandler {

	private final transient ArrayList<String> errors = new ArrayList<String>();
	public transient boolean isValid;
	
	private static final IntegratorLog LOG = new IntegratorLog(XMLValidatorUtils.class);
	
	public IntegratorDefaultHandler() {
		isValid = true;
	}
	
	@Override
	public void error(final SAXParseException exc) {
		setValidity();
		errors.add("[ERROR] " + exc.getMessage());
	}
	
	@Override
	public void fatalError(final SAXParseException exc) {
		setValidity();
		errors.add("[FATAL] " + exc.getMessage());
	}
	
	@Override
	public void warning(final SAXParseException exc) {
		LOG.warn(exc.getMessage());
	}

	private void setValidity() {
		isValid = false;
	}
	
	public ArrayList<String> getErrors() {
		return errors;
	}
	
}
