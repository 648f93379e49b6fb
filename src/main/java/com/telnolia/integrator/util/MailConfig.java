/*
 * Holds the SMTP host and authorization read from integrator-config.xml in one shared instance,
 * which loadFromConfig fills when the class is first initialized. A failed load only logs a
 * warning and leaves the fields as they were, so they are null after a failed first load.
 */
package com.telnolia.integrator.util;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParser;

import java.io.InputStream;

/**
 * Responsible for mail config.
 */
public final class MailConfig {

	private static IntegratorLog log = new IntegratorLog(MailConfig.class);
	
	/**
	 * Declared before the static block, so instance already exists when loadFromConfig runs during
	 * class initialization.
	 */
	private static MailConfig instance = new MailConfig();
	private String server;
	private String authorization;

	static {
		loadFromConfig();
	}
	
	/**
	 * Constructor.
	 */
	private MailConfig() {

	}

	/**
	 * Returns the singleton instance of MailConfig.
	 * @return MailConfig
	 */
	public static MailConfig getInstance() {
		return instance;
	}
	
	
	/**
	 * Load from config.
	 */
	public static void loadFromConfig() {
		try {
			// Looked up through the system class loader, so the file must be on that class path.
			InputStream config = ClassLoader.getSystemResourceAsStream("integrator-config.xml");
			try{
				if (config == null) {
					log.warn("File integrator-config.xml not found to set mail options");
					return;
				}

				XMLDoc doc = XMLParser.parse(config);
				
				XMLElement sysProp = doc.getRoot().get("InternalConfig").get("SystemProperties");
				
				// Only mail.smtp.host decides whether the values are copied; both values are then
				// read from SystemProperties.
				if(sysProp.get("mail.smtp.host") == null ){
					log.warn("Proxy configurations not found on integrator-config.xml!");
				}else{
					instance.setServer(sysProp.get("mail.smtp.host").getString());
					instance.setAuthorization(sysProp.get("mail.smtp.authorization").getString());
				}
			}finally{
				if( config != null ){
					config.close();
				}
			}
		} catch (Exception e) {
			// Errors end here with only a warning, so callers cannot tell a failed load from a
			// successful one.
			log.warn("Error on mail setting: " + e.getMessage());
		}
	}
	
	/**
	 * Prints information about the config.
	 */
	public void printInfo(){
		log.info("Mail server  : "+ getServer());
		// A null authorization is reported as no authentication being required.
		if( getAuthorization() == null ){
			log.info("Auth     : not required");
		}else{
			log.info("Auth     : required");
		}
	}

	/**
	 * @return String
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @param server String
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * @return String
	 */
	public String getAuthorization() {
		return authorization;
	}

	/**
	 * @param authorization String
	 */
	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}
	
}
