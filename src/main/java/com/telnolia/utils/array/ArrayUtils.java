/*
 * Filters null and empty entries out of string arrays, optionally transforming each entry that is
 * kept.
 */
package com.telnolia.utils.array;

import java.util.ArrayList;
import java.util.List;

/**
 * Array helpers.
 */
public final class ArrayUtils {

	/**
	 * Turns one kept entry into the value stored in its place.
	 */
	public abstract static class StringProcessor {
		/**
		 * Called only for entries that are neither null nor empty; whatever it returns, including
		 * null or an empty string, is stored as it is.
		 */
		public abstract String process(String string);
	}

	private ArrayUtils() {
	}

	/**
	 * @return the entries that are neither null nor "", in their order
	 */
	public static String[] filterEmptyStrings(String[] strings) {
		return filterEmptyStrings(strings, null);
	}

	/**
	 * @return the entries that are neither null nor "", in their order, each passed through the
	 *         processor (when one is given)
	 */
	public static String[] filterEmptyStrings(String[] strings, StringProcessor processor) {
		List<String> result = new ArrayList<String>();
		// A null array throws NullPointerException here.
		for (String string : strings) {
			if (string != null && string.length() > 0) {
				result.add(processor == null ? string : processor.process(string));
			}
		}
		// For example, {"a", null, "", "b"} gives {"a", "b"}, and with a processor that
		// upper-cases it gives {"A", "B"}.
		return result.toArray(new String[result.size()]);
	}
}
