/*
 * Holds properties loaded once, when the class initializes, from lib/integrator.dat on the system
 * class path, and derives the version string and company name from them. A missing file is only
 * logged; the properties stay empty, and each getter falls back to its default.
 */
package com.telnolia.integrator.util;

import com.telnolia.commons.security.NGBase64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class IntegratorProperties {
	public static final String PROP_STRAIGHT_THROUGH_FLOW = "straight.through.flow";

	private static IntegratorProperties instance = new IntegratorProperties();
	private final transient Properties properties = new Properties();

	private IntegratorProperties() {
		final Log log = LogFactory.getLog(IntegratorProperties.class);
		final InputStream input = ClassLoader.getSystemResourceAsStream("lib/integrator.dat");
		try {
			if (null == input) {
				log.info("File integrator.dat not found!");
			} else {
				properties.load(input);
			}
		} catch (final IOException e) {
			log.error(e);
		}
	}
	
	public static IntegratorProperties getInstance() {
		return instance;
	}

	/**
	 * Example: build '123' gives '5.0.123', '5.1.7' is returned as is, and a missing key gives
	 * '5.0.999'.
	 */
	public String getIntegratorVersion() {
		final String build = properties.getProperty("integrator.build.number", "999");
		final String version;
		if (build.indexOf('.') == -1) {
			version = "5.0." + build;
		} else {
			version = build;
		}

		return version;
	}

	/**
	 * The integrator.id value is Base64-decoded and returned with a trailing space; an absent or
	 * empty value gives an empty string.
	 */
	public String getCompanyName() {
		String company = properties.getProperty("integrator.id", "");
		if ((company != null) && (company.length() > 0)) {
			company = NGBase64.decodeToUTF8(company);
			company += " ";
		} else {
			company = "";
		}

		return company;
	}

	/**
	 * Only forces class initialization, which loads the file.
	 */
	public static void main(String[] args) {
		getInstance();
	}
}
