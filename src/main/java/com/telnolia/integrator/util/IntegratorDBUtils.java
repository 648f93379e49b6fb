/*
 * Loads the integrator's database settings from integrator-db.xml, found in the directory named by
 * the integrator.conf.dir system property, and tests a JDBC connection built from them. The XML
 * text is flattened and stripped of its DOCTYPE. A StAX pass then maps the dataSource bean's
 * driver, URL, user and password onto hibernate.connection keys and copies the sessionFactory's
 * hibernateProperties entries. The result is cached in a static Properties. validateConnection
 * connects with these keys, warns on an Oracle driver/database version mismatch and turns known
 * database-down errors into false.
 */
package com.telnolia.integrator.util;

import com.telnolia.commons.security.PasswordManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.derby.client.am.DisconnectException;

/**
 * Utils de conexão com banco do Integrador.
 * 
 */
public abstract class IntegratorDBUtils {

	/**
	 * Names of the dataSource bean's property elements, which loadDBFields maps onto the public
	 * keys below.
	 */
	private static final String HIBERNATE_DRIVER = "driverClassName";
	private static final String HIBERNATE_URL = "url";
	private static final String HIBERNATE_USERNAME = "username";
	private static final String HIBERNATE_PASSWORD = "password";
	
	/**
	 * Keys under which the parsed settings are stored in the returned Properties; DIALECT and
	 * SCHEMA are filled only when the sessionFactory's props use these exact keys.
	 */
	public static final String DRIVER = "hibernate.connection.driver_class";
	public static final String DIALECT = "hibernate.dialect";
	public static final String URL = "hibernate.connection.url";
	public static final String USERNAME = "hibernate.connection.username";
	public static final String PASSWORD = "hibernate.connection.password";
	public static final String SCHEMA = "hibernate.default_schema";
	
	/**
	 * A lazily built cache shared by every caller, null until the first call to
	 * getIntegratorDBConfiguration.
	 */
	private static Properties props = null;
	private static final Log LOG = LogFactory.getLog(IntegratorDBUtils.class);

	/**
	 * This method retrieves the Integrator database configuration from the
	 * integrator-db.xml file.
	 * 
	 * @return the database configuration
	 * @throws Exception
	 *             if the configuration file does not exists
	 */
	public static Properties getIntegratorDBConfiguration() throws Exception {

		// The cache is assigned before parsing, so the file is read only on the first call; a
		// missing file throws FileNotFoundException carrying the absolute path.
		if (props == null) {
			props = new Properties();
			File intProps = new File(System.getProperty("integrator.conf.dir"),
					"integrator-db.xml");

			if (!intProps.exists()) {
				throw new FileNotFoundException(intProps.getAbsolutePath());
			}

			byte[] content = IOUtils.toByteArray(new FileInputStream(intProps));
			// The bytes are decoded with the platform default charset.
			String config = new String(content);

			// Line breaks and carriage returns are dropped, each tab becomes a space unless a
			// space precedes it, and runs of spaces collapse to one; for example a\t\t  b\r\nc
			// becomes "a bc".
			int prevChar = 0;
			int chrInt;
			StringBuilder dbConfig = new StringBuilder();
			char chr;
			for (int i = 0; i < config.length(); i++) {
				chr = config.charAt(i);
				chrInt = chr;
				if (prevChar == ' ' && chrInt == ' ') {
					continue;
				}
				switch (chrInt) {
				case '\n':
					break;
				case '\t':
					if (prevChar != ' ') {
						dbConfig.append(' ');
						prevChar = ' ';
					}
					break;
				case '\r':
					break;
				default:
					dbConfig.append(chr);
					prevChar = chrInt;
				}
			}

			// Removes the DOCTYPE declaration from its start up to and including the first dtd">
			// after it, where the +5 is that marker's length, so the parser never meets the DTD
			// reference; the file must contain such a declaration, because otherwise idxStart is
			// -1 and substring throws.
			int idxStart = dbConfig.indexOf("<!DOCTYPE");
			int idxEnd = dbConfig.indexOf("dtd\">", idxStart) + 5;
			config = dbConfig.substring(0, idxStart) + dbConfig.substring(idxEnd);

			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader reader = xif.createXMLStreamReader(new ByteArrayInputStream(config.getBytes()));

			// The same reader is passed to the helpers, which consume events up to the bean's end
			// tag; this loop then resumes after that tag.
			int event = reader.next();
			String idValue;
			String name;
			while (event != XMLStreamReader.END_DOCUMENT) {
				if (reader.isStartElement()) {
					name = reader.getLocalName();

					// load preferences
					if ("bean".equals(name)) {
						// Attribute names are matched ignoring case, so id, ID and Id all count; a
						// bean without an id is skipped.
						idValue = "";
						for (int i = 0; i < reader.getAttributeCount(); i++) {
							if (reader.getAttributeLocalName(i)
									.equalsIgnoreCase("id")) {
								idValue = reader.getAttributeValue(i);
							}
						}

						if (idValue.equalsIgnoreCase("dataSource"))	{
							loadDBFields(reader);
						}
						else if (idValue.equalsIgnoreCase("sessionFactory")) {
							loadDialect(reader);
						}
					}
				}
				event = reader.next();
			}
		}
		return props;
	}


	/**
	 * Scans the property elements of the dataSource bean until its end tag, taking each one's name
	 * and value attributes; for example name="url" value="jdbc:x" stores jdbc:x under
	 * hibernate.connection.url. Names other than the four mapped ones are ignored, and the
	 * password is stored as written in the file, because validateConnection decodes it.
	 */
	private static void loadDBFields(XMLStreamReader reader) throws Exception {
		int event = reader.next();
		String name;

		while (event != XMLStreamReader.END_DOCUMENT) {
			if (reader.isStartElement()) {
				name = reader.getLocalName();

				if (name.equalsIgnoreCase("property")) {
					String attName = null;
					String attValue = null;
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						if (reader.getAttributeLocalName(i)
								.equalsIgnoreCase("name")) {
							attName = reader.getAttributeValue(i);
						} 
						else if (reader.getAttributeLocalName(i).equalsIgnoreCase(
								"value")) {
							attValue = reader.getAttributeValue(i);
						}
					}
					if(attName.equals(HIBERNATE_DRIVER)){
						props.put(DRIVER, attValue);
					}
					else if(attName.equals(HIBERNATE_PASSWORD)){
						props.put(PASSWORD, attValue);
					}
					else if(attName.equals(HIBERNATE_URL)){
						props.put(URL, attValue);
					}
					else if(attName.equals(HIBERNATE_USERNAME)){
						props.put(USERNAME, attValue);
					}
				}
			}
						
			// Returning on </bean> leaves the reader on that tag, so the caller's next() moves
			// past this bean.
			if (reader.isEndElement()
					&& reader.getLocalName().equalsIgnoreCase("bean")) {
				return;
			}
			
			event = reader.next();
		}
	}
	
	
	/**
	 * Looks inside the sessionFactory bean for the element named hibernateProperties and copies
	 * each keyed entry below it until </props>; if no such element is found, it stops at </bean>.
	 */
	private static void loadDialect(XMLStreamReader reader) throws Exception {
		int event = reader.next();
		while (event != XMLStreamReader.END_DOCUMENT) {
			if (reader.isStartElement()) {
				String nameValue = "";
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					if (reader.getAttributeLocalName(i).equalsIgnoreCase("name")) {
						nameValue = reader.getAttributeValue(i);
					}
				}
				if (nameValue.equalsIgnoreCase("hibernateProperties")) {
					// Steps two events forward before scanning, onto the content nested in this
					// property element.
					reader.next();
					int eventB = reader.next();
					while (eventB != XMLStreamReader.END_DOCUMENT) {
						if (reader.isStartElement()) {
							String propName = "";
							for (int i = 0; i < reader.getAttributeCount(); i++) {
								if (reader.getAttributeLocalName(i).equalsIgnoreCase("key")) {
									propName = reader.getAttributeValue(i);
								}
							}
	
							// Entries without a key attribute, and the hibernate.hbm2ddl.auto
							// setting, are not copied; the text directly after an entry's start
							// tag becomes its value.
							if(propName.length() > 0 && !propName.equalsIgnoreCase("hibernate.hbm2ddl.auto")){
								reader.next();
								String value = reader.getText();
								props.put(propName, value);
							}
						}
			
						if (reader.isEndElement()
								&& reader.getLocalName().equalsIgnoreCase("props")) {
							return;
						}
			
						eventB = reader.next();
					}
				}
			}
		
			if (reader.isEndElement() && reader.getLocalName().equalsIgnoreCase("bean")) {
				return;
			}
			event = reader.next();
		}
	}

	/**
	 * Returns true when a connection opens and reports itself open, and false when
	 * checkSQLException recognises the database as unreachable; other SQLExceptions and
	 * configuration errors propagate to the caller.
	 */
	public static boolean validateConnection() throws Exception {

		Properties props = IntegratorDBUtils.getIntegratorDBConfiguration();
		Connection con = null;
		
		try {
			// Loading the driver class by name lets DriverManager find the driver and supplies the
			// class used by the Oracle version check.
			Class cls = Class.forName(
					props.getProperty(IntegratorDBUtils.DRIVER));

			// Without a username, the URL alone is used; otherwise the stored password is decoded
			// from BASE64 through PasswordManager before connecting.
			if (props.getProperty(IntegratorDBUtils.USERNAME) == null) {
				con = DriverManager.getConnection(props
						.getProperty(IntegratorDBUtils.URL));
			} else {
				con = DriverManager.getConnection(props
						.getProperty(IntegratorDBUtils.URL), props
						.getProperty(IntegratorDBUtils.USERNAME), PasswordManager
						.decodePassword(
								"BASE64", props
										.getProperty(IntegratorDBUtils.PASSWORD)));
			}

			// The version check only logs and never changes the result.
			validateOracleDB(cls, con.getMetaData());
			return !con.isClosed();
		} catch (SQLException e) {
			return checkSQLException(props.getProperty(IntegratorDBUtils.DRIVER), e);
		} finally {
			// The connection is closed on every path, including after the SQLException branch.
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * Checks if the database is not running. 
	 * @param nameDriver The driver name.
	 * @param exc The SQLException occurred when getting a connection.
	 * @return <code>false</code> if the database is not running.
	 * @throws SQLException if it is another exception.
	 */
	private static boolean checkSQLException(String nameDriver,
			SQLException exc) throws SQLException {

		// Each check looks at the exception's cause, error code, message and driver name, and the
		// first match marks the database as down.
		boolean catchHere = false;

		// DisconnectException comes from the Derby client library.
		if (exc.getCause() instanceof DisconnectException) {
			catchHere = true; // Derby database is not running
		}
		else
			if (exc.getCause() instanceof ConnectException) {
			catchHere = true;
		}
		else
			if (exc.getCause() == null && 
				exc.getErrorCode() == 0 &&
				exc.getMessage() != null &&
				exc.getMessage().contains("Communications link failure") &&
				"com.mysql.jdbc.Driver".equals(nameDriver)) {
			catchHere = true; // Mysql database is not running
		}
		else
			if (exc.getCause() == null && 
				exc.getErrorCode() == 17002 &&
				"oracle.jdbc.OracleDriver".equals(nameDriver)) {
			catchHere = true; // Oracle database is not running
		}
		

		// Recognised cases are logged and reported as false; anything else is rethrown to the
		// caller of validateConnection.
		if (catchHere) {
			LOG.debug("Driver name: " + nameDriver);
			LOG.error("Database is not running and / or is not accessible.");
			LOG.error("Check if the database is running and if your "
					+ "computer is connected with database.");
			return false;
		} else {
			throw exc;
		}
	}

	/**
	 * Runs only for drivers whose class name contains Oracle, matched case-sensitively. The driver
	 * version comes from its package's specification version, or else its implementation version.
	 * When neither exists, database versions containing 11.1., 10.2., 10.1. or 9.2. raise the
	 * warning. Otherwise the warning shows when the extracted driver version is not a substring of
	 * the database version string.
	 */
	private static void validateOracleDB(Class driver, DatabaseMetaData metaData) {
		try {
			boolean showError = false;
			if (driver.getName().indexOf("Oracle") > -1) {
				LOG.debug("Driver: " + driver.getName());
				String dbVersion = metaData.getDatabaseProductVersion();
				LOG.info("Database version: " + dbVersion);
				// A driver loaded without package information skips the comparison entirely.
				Package pkg = driver.getPackage();
				if (pkg != null) {
					String version = pkg.getSpecificationVersion();

					if (version == null) {
						version = pkg.getImplementationVersion();
					}
					if (version == null) {
						if (dbVersion.indexOf("11.1.") > -1
								|| dbVersion.indexOf("10.2.") > -1
								|| dbVersion.indexOf("10.1.") > -1
								|| dbVersion.indexOf("9.2.") > -1) {
							showError = true;
						}
					}
					else {
						LOG.debug("Package version: " + version);
						version = getDriverVersion(version);
						LOG.info("Oracle driver version: " + version);

						if (version != null && dbVersion.indexOf(version) == -1) {
							showError = true;
						}
					}
				}
			}
			
			if (showError) {
				LOG
						.error("#-------------------------------------------------------------------------");
				LOG.error("#");
				LOG.error("#                    <<<<< ATENCAO >>>>>");
				LOG.error("#");
				LOG
						.error("# A VERSAO DO DRIVER ORACLE E DIFERENTE DA VERSAO DO BANCO.");
				LOG.error("# BAIXE A VERSAO CORRETA DO DRIVER EM:");
				LOG
						.error("# http://www.oracle.com/technology/software/tech/java/sqlj_jdbc/index.html");
				LOG.error("#");
				LOG
						.error("#-------------------------------------------------------------------------");
			}
		} catch (SQLException e) {
			// Metadata errors are logged as a warning and do not fail validation.
			LOG.warn("ValidateOracleDB: " + e.getMessage());
		}
	}

	public static String getDriverVersion(String version) {

		int begin = version.indexOf("11."), end = version.lastIndexOf('\"');

		if (begin == -1) {
			begin = version.indexOf("10.");

			if (begin == -1) {
				begin = version.indexOf("9.");

				if (begin == -1) {
					return null;
				}
			}
		} else {
			end = version.lastIndexOf('-');
		}
		if (end < begin) {
			end = version.length();
		}
		return version.substring(begin, end);
	}
}
