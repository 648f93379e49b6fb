/*
 * Static helpers for the components. evalFileName expands the functions listed below in configured
 * texts, and counter values live in a static map shared by all callers. getIdentifierFromStd runs
 * MessageIdentifier with a .std file. The rest encode URL paths, tokenize, compare exceptions, and
 * rewrite a message's content in place by zipping it or stripping line breaks, special characters
 * or a UTF-8 byte order mark.
 */
package com.telnolia.integrator;

import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.utils.io.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

/**
 * Helpers shared by the components.
 * <p>
 * File names, directories and other texts given in the configuration may hold functions that
 * evalFileName replaces for each message:
 * <ul>
 * <li>date(pattern): the current date in a SimpleDateFormat pattern, e.g. date(yyyyMMdd);</li>
 * <li>counter(name;format:pattern;reset:value): the next value of a counter, named by its first
 * token without ':' (else by the component's name), formatted by a DecimalFormat pattern; it starts
 * again at 1 when the (evaluated) reset value changes;</li>
 * <li>property(NAME): the message's property NAME, e.g. property(RECEIVED_FILENAME);</li>
 * <li>identifier(std): what the .std file identifies in the message.</li>
 * </ul>
 */
public final class IntegratorUtil {

	private static final String COUNTER = "counter(";
	private static final String DATE = "date(";
	private static final String PROPERTY = "property(";
	private static final String IDENTIFIER = "identifier(";

	/** Counter name to its last value and the reset value it was given with. */
	private static final Map<String, Object[]> COUNTERS = new HashMap<String, Object[]>();

	private IntegratorUtil() {
	}

	/**
	 * Replaces the functions in the text, for the component name and the message given.
	 */
	public static String evalFileName(String text, String name, IntegratorMessage msg) {
		if (text == null) {
			return null;
		}
		// Each pass runs over the whole result of the one before. Property and identifier values
		// go in first, so date( or counter( text inside them is expanded too. Dates are expanded
		// before counters, so a reset such as date(yyyyMMdd) already holds its value.
		String result = replaceFunction(text, PROPERTY, msg, name);
		result = replaceFunction(result, IDENTIFIER, msg, name);
		result = replaceFunction(result, DATE, msg, name);
		return replaceCounterFunction(result, name);
	}

	/**
	 * Replaces the functions in the text, with the message given as text.
	 */
	public static String evalFileName(String text, String name, String message) {
		return evalFileName(text, name, new IntegratorMessage(message.getBytes()));
	}

	/**
	 * Replaces each counter(...) in the text with the next value of its counter.
	 */
	public static String replaceCounterFunction(String text, String name) {
		String result = text;
		int idx;
		while ((idx = result.indexOf(COUNTER)) > -1) {
			// a reset value may itself hold a function: end at the matching parenthesis
			int end = idx + COUNTER.length();
			for (int depth = 1; end < result.length(); end++) {
				char chr = result.charAt(end);
				depth += chr == '(' ? 1 : chr == ')' ? -1 : 0;
				if (depth == 0) {
					break;
				}
			}
			// With no matching ')' the remaining text, this counter( included, is left as it
			// stands.
			if (end >= result.length()) {
				break;
			}
			String args = result.substring(idx + COUNTER.length(), end);
			result = result.substring(0, idx) + nextCounter(args, name) + result.substring(end + 1);
		}
		return result;
	}

	private static String nextCounter(String args, String defaultName) {
		String counterName = defaultName;
		String format = null;
		String reset = null;
		// StringTokenizer skips empty tokens, so counter(;;) uses the component name. A token with
		// ':' other than format: or reset: is ignored, and a later name token wins over an earlier
		// one.
		StringTokenizer st = new StringTokenizer(args, ";");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.startsWith("format:")) {
				format = token.substring("format:".length());
			} else if (token.startsWith("reset:")) {
				// Evaluated without a message, so property and identifier functions in it yield
				// empty text and only date and counter functions give values.
				reset = evalFileName(token.substring("reset:".length()), defaultName, (IntegratorMessage) null);
			} else if (token.indexOf(':') < 0 && token.length() > 0) {
				counterName = token;
			}
		}
		long value;
		synchronized (COUNTERS) {
			Object[] counter = COUNTERS.get(counterName);
			// The count starts at 1 for a name never seen, or when a given reset differs from the
			// stored one. With reset:date(yyyyMMdd) the value runs 1, 2, 3 within a day and
			// returns to 1 on the next. With no reset given, the count goes on and the stored
			// reset becomes null.
			if (counter == null || (reset != null && !reset.equals(counter[1]))) {
				value = 1;
			} else {
				value = (Long) counter[0] + 1;
			}
			COUNTERS.put(counterName, new Object[] {value, reset});
		}
		// format:0000 turns 7 into 0007; an invalid DecimalFormat pattern throws
		// IllegalArgumentException.
		return format == null ? String.valueOf(value) : new DecimalFormat(format).format(value);
	}

	private static String replaceFunction(String text, String function, IntegratorMessage msg,
			String name) {
		String result = text;
		int idx;
		while ((idx = result.indexOf(function)) > -1) {
			// Ends at the first ')' after the name, so arguments cannot hold parentheses here:
			// property(A(B)) reads property A(B and leaves a stray ')'.
			int end = result.indexOf(')', idx);
			if (end < 0) {
				break;
			}
			String arg = result.substring(idx + function.length(), end);
			String value;
			// Compared by reference, so function must be one of this class's constants, as
			// evalFileName passes them.
			if (function == DATE) {
				value = new SimpleDateFormat(arg).format(new Date());
			} else if (msg == null) {
				value = "";
			} else if (function == PROPERTY) {
				value = msg.getProperty(arg, "");
			} else {
				try {
					value = getIdentifierFromStd(arg, msg);
				} catch (IntegratorException e) {
					// A failed identification gives empty text rather than stopping the expansion.
					value = null;
				}
			}
			result = result.substring(0, idx) + (value == null ? "" : value) + result.substring(end + 1);
		}
		return result;
	}

	/**
	 * What the .std file (name without extension, looked up under integrator.conf.dir, then the
	 * working directory, then the classpath) identifies in the message; null when nothing.
	 */
	public static String getIdentifierFromStd(String std, IntegratorMessage msg) throws IntegratorException {
		try {
			// With integrator.conf.dir unset, File treats the null parent as no parent, so this is
			// the same relative path as the fallback.
			File file = new File(System.getProperty("integrator.conf.dir"), std + ".std");
			if (!file.exists()) {
				file = new File(std + ".std");
			}
			MessageIdentifier identifier = new MessageIdentifier();
			if (!file.exists()) {
				// With neither file present, the std name and the content as default-charset text
				// go to MessageIdentifier instead.
				return identifier.getIdentification(std, new String(msg.getMessage()));
			}
			InputStream input = new FileInputStream(file);
			try {
				return identifier.getIdentification(input, msg.getMessage());
			} finally {
				IOUtils.closeQuietly(input);
			}
		} catch (Exception e) {
			throw new IntegratorException("Could not identify the message with " + std + ".std: " + e.getMessage(), e);
		}
	}

	/**
	 * Two exceptions are the same when they have the same class and message.
	 */
	public static boolean compareThrowable(Throwable first, Throwable second) {
		if (first == null || second == null) {
			return first == second;
		}
		// String.valueOf maps a null message to "null", so two exceptions of one class compare
		// equal when one has a null message and the other the message "null".
		return first.getClass().equals(second.getClass())
				&& String.valueOf(first.getMessage()).equals(String.valueOf(second.getMessage()));
	}

	public static String[] tokenize(String text, String delimiters) {
		// Empty tokens are dropped, but blank ones survive as empty strings after trim: with ","
		// as the delimiter, "a,,b" gives a and b, while "a, ,b" gives a, an empty string and b.
		StringTokenizer st = new StringTokenizer(text, delimiters);
		String[] tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = st.nextToken().trim();
		}
		return tokens;
	}

	/**
	 * Encodes each segment of a URL path, keeping its slashes: "/my service" gives "/my%20service".
	 */
	public static String encodeURL(String path) {
		if (path == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// The true flag returns each '/' as its own token, so slashes are copied unchanged and
		// only the text between them is encoded.
		StringTokenizer st = new StringTokenizer(path, "/", true);
		try {
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// URLEncoder writes a space as '+', while a '+' in the input has already become
				// %2B, so only spaces turn into %20.
				sb.append("/".equals(token) ? token : URLEncoder.encode(token, "UTF-8").replace("+", "%20"));
			}
		} catch (UnsupportedEncodingException e) {
			return path;
		}
		return sb.toString();
	}

	/**
	 * Replaces the message by a ZIP that holds it as one entry, named by RECEIVED_FILENAME.
	 */
	public static void zipMessage(IntegratorMessage msg) throws IOException {
		String entry = msg.getProperty("RECEIVED_FILENAME", "message.xml");
		msg.setMessage(ZipUtils.compress(msg.getMessageAsInputStream(), entry));
	}

	public static void removeLineBreaks(IntegratorMessage msg) {
		msg.setMessage(removeLineBreaks(new String(msg.getMessage())).getBytes());
	}

	public static String removeLineBreaks(String text) {
		return text == null ? null : text.replace("\r", "").replace("\n", "");
	}

	public static void removeSpecialChars(IntegratorMessage msg) {
		msg.setMessage(StringUtils.removeSpecialChars(new String(msg.getMessage())).getBytes());
	}

	/**
	 * The content without a leading UTF-8 byte order mark.
	 */
	public static byte[] removeBOMCharacter(byte[] content) {
		if (content != null && content.length >= 3 && content[0] == (byte) 0xEF
				&& content[1] == (byte) 0xBB && content[2] == (byte) 0xBF) {
			byte[] result = new byte[content.length - 3];
			System.arraycopy(content, 3, result, 0, result.length);
			return result;
		}
		// Without a BOM, and for null or content under three bytes, the same array is returned,
		// not a copy.
		return content;
	}
}
