/*
 * Writes a properties file, either merging the given entries into the existing ones or replacing
 * them all.
 */
package com.telnolia.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties files.
 */
public final class PropertiesUtils {

	private PropertiesUtils() {
	}

	/**
	 * Writes the properties into the file.
	 * 
	 * @param keepOthers true keeps the entries of the file that the properties do not name;
	 *            false leaves only the given properties in the file
	 */
	public static void modifyProperties(File file, Properties properties, boolean keepOthers) throws IOException {
		Properties result = new Properties();
		// A missing file is treated as empty, even when keepOthers is true.
		if (keepOthers && file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				result.load(in);
			} finally {
				in.close();
			}
		}
		// Given properties win on a clash: a file holding a=1 and b=2 with b=3 given becomes a=1,
		// b=3 with keepOthers and just b=3 without it.
		result.putAll(properties);
		// The file is rewritten whole; store adds a date comment line and keeps neither the old
		// comments nor the old order.
		OutputStream out = new FileOutputStream(file);
		try {
			result.store(out, null);
		} finally {
			out.close();
		}
	}
}
