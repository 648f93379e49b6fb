/*
 * Reads installation version data from integrator.dat and integrator_version.dat, found in a lib
 * directory near the working directory or the runtime properties file. It also converts dotted
 * versions to numbers and back. A version "a.b.c.d" packs into one long with four decimal digits
 * per part, so numeric order follows version order while each part stays below VERSION_FACTOR. The
 * config file's version is read once and cached.
 */
package com.telnolia.integrator.util;

import com.telnolia.commons.xml.dom.DOMUtils;
import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.data.IntegratorMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

/**
 * Static methods to get and install compare versions.
 */
public final class VersionUtils {
    /**
     * Private constructor to avoid instantiate.
     */
	private VersionUtils() {
		
	}

	/**
	 * Each part takes four decimal digits; a part of 10000 or more spills into the next part.
	 */
	public static final long VERSION_FACTOR = 10000L;

	private static final Properties INT_DAT_PROPS = new Properties();
	private static final Properties VERS_DAT_PROPS = new Properties();
	private static String configVersion;
	private static final IntegratorLog LOG = new IntegratorLog(VersionUtils.class);
	
	static { 
		// integrator.dat is required, so failing to find or read it is logged as an error;
		// integrator_version.dat is optional and its absence is silent.
		loadDat("integrator.dat", INT_DAT_PROPS, true);
		loadDat("integrator_version.dat", VERS_DAT_PROPS, false);
	}
	
	/**
	 * Loads a property file.
	 * @param filename String
	 * @param props Properties
	 * @param required boolean
	 */
	private static void loadDat(String filename, Properties props, boolean required) {
		try {
			String userDir = System.getProperty("user.dir");
			// The first candidate is user.dir/lib/filename; if it is absent, the search checks the
			// lib directory of each ancestor of user.dir, starting at its parent.
			File userDirLib = new File(userDir, "lib" + File.separatorChar + filename);
			File lib;
			if (userDirLib.exists()) {
				lib = userDirLib;
			} else {
				lib = null;
				File parent = userDirLib.getParentFile().getParentFile();
				do {
					if (parent == null) {
						break;
					}
					parent = parent.getParentFile();
					File newUserDirLib = new File(parent, "lib" + File.separatorChar + filename);
					if (newUserDirLib.exists()) {
						lib = newUserDirLib;
						break;
					}
				} while (true);
			}
			String intRTProps;
			if (lib == null) {
				// The fallback walks up from the parent of the directory holding the runtime
				// properties file; for /opt/app/conf/runtime.properties, /opt/app/lib/filename is
				// checked first.
				intRTProps = System.getProperty("integrator.runtime.properties");
				if (intRTProps != null) {
					File intRTFile = new File(intRTProps);
					File parent = intRTFile.getParentFile();
					do {
						if (parent == null) {
							break;
						}
						parent = parent.getParentFile();
						File newDirLib = new File(parent, "lib" + File.separatorChar + filename);
						if (newDirLib.exists()) {
							lib = newDirLib;
							break;
						}
					} while (true);
				}
			}

			if (lib == null) {
				if (required) {
					// Thrown only to reach the catch below, which logs it because the file is
					// required.
					throw new FileNotFoundException(filename);
				} 
			} else {
				LOG.info("Loading " + lib.getAbsolutePath());
				InputStream input = new FileInputStream(lib);
				try {
					props.load(input);
				} finally {
					input.close();
				}
			}
		} catch (IOException e) {
			if (required) {
				LOG.error("Failed to load " + filename + ": " + e.getMessage(), e);
			} 
		}
	}

	/**
	 * Returns long version. 
	 * @param version String
	 * @return long
	 */
	public static long getVersionNumber(String version) {
		StringTokenizer tokenizer = new StringTokenizer(version, ".");
		int majorVersion = Integer.parseInt(tokenizer.nextToken());
		int minorVersion = Integer.parseInt(tokenizer.nextToken());
		int patch = Integer.parseInt(tokenizer.nextToken());
		int sprint;
		if(tokenizer.hasMoreTokens()) {
			sprint = Integer.parseInt(tokenizer.nextToken());
		} else {
			sprint = 0;
		}
		
		long versionNumber = majorVersion;
		versionNumber = versionNumber * VERSION_FACTOR + minorVersion; 
		versionNumber = versionNumber * VERSION_FACTOR + patch;
		versionNumber = versionNumber * VERSION_FACTOR + sprint;
		
		return versionNumber;
	}
	
	/**
	 * Returns int version.
	 * @param version String
	 * @return int
	 */
	public static int getBuildNumber(String version) {
		StringTokenizer tokenizer = new StringTokenizer(version, ".");
		tokenizer.nextToken();
		tokenizer.nextToken();
		return Integer.parseInt(tokenizer.nextToken());
	}
	
	/**
	 * Returns a simple version.
	 * @param vers long
	 * @return String
	 */
	public static String getSimpleVersionName(long vers) {
		// Drops the sprint and patch parts, so 5000100030007 gives "5.1".
		long version = vers;
		version /= VERSION_FACTOR; // sprint 
		version /= VERSION_FACTOR; // patch
		long minor = version % VERSION_FACTOR;
		version /= VERSION_FACTOR; // minor
		long major = version;
		return "" + major + "." + minor;
	}
	
	/**
	 * Returns string from version.
	 * @param vers long
	 * @return String
	 */
	public static String getVersionName(long vers) {
		long version = vers;
		long sprint = version % VERSION_FACTOR;
		version /= VERSION_FACTOR; // sprint 
		long patch = version % VERSION_FACTOR;
		version /= VERSION_FACTOR; // patch
		long minor = version % VERSION_FACTOR;
		version /= VERSION_FACTOR; // minor
		long major = version;
		
		return "" + major + "." + minor + "." + patch + "." + sprint; 
	}
	
	/**
	 * Returns version from installation.
	 * @return String
	 */
	public static String getInstallVersion() {
		// Without integrator.full.version the result is "5.0." plus integrator.build.number, or
		// "5.0.0" if that is missing too.
		return INT_DAT_PROPS.getProperty("integrator.full.version", "5.0." + INT_DAT_PROPS.getProperty("integrator.build.number", "0"));
	}
	
	/**
	 * Returns version for updated.
	 * @return String
	 */
	public static String getUpdateVersion() {
		// Falls back to the install version when the update file did not set
		// integrator.full.version.
		return VERS_DAT_PROPS.getProperty("integrator.full.version", getInstallVersion());
	}
	
	/**
	 * Returns version for database.
	 * @return String
	 */
	public static String getIntegratorDBVersion() {
		IntegratorMetaData meta = DBPersistence.getInstance().findMetaDataName("version.db.integrator");
		String dbVersion;
		if(meta == null) {
			dbVersion = null;
		} else {
			dbVersion = meta.getMetaDataValue();
		}
		return dbVersion;
	}

	public static String getConfigVersion() {
		// Only a non-null result is cached; a missing file or failed parse leaves configVersion
		// null, so the next call tries again.
		if(configVersion == null) {
			String vers;
			try {
				File file = new File(System.getProperty("integrator.conf.dir"), "integrator-config.xml");
				if(file.exists()) {
					Document doc = DOMUtils.loadXMLFrom(new FileInputStream(file), false);
					vers = DOMUtils.evalXPath("/Integrator/@version", doc);
				} else {
					vers = null;
				}
			} catch (Exception e) {
				LOG.error("Failed to load integrator-config.xml: " + e.getMessage(), e);
				vers = null;
			}
			configVersion = vers;
		}

		return configVersion;
	}
	
	public static void updateInstallVersion() throws IOException {
		File intDat = new File(System.getProperty("integrator.conf.dir"), "lib/integrator.dat");
		File versDat = new File(System.getProperty("integrator.conf.dir"), "lib/integrator_version.dat");
		// Acts only when an update file exists: the old integrator.dat is removed and the update
		// file takes its name. The properties loaded at class initialization are not reread.
		if(versDat.exists()) {
			intDat.delete();
			if(versDat.renameTo(intDat) == false) {
				throw new IOException("Failed to rename integrator_version.dat to integrator.dat.");
			}
		}
	}
}
