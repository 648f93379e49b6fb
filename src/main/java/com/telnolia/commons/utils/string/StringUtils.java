/*
 * Null-tolerant string helpers plus small XML text operations: filtering the characters XML
 * forbids, stripping whitespace between tags in raw bytes, and reading the encoding from an XML
 * declaration. removeSpecialChars and hasBinaryCharacters share one character test, isBinary.
 */
package com.telnolia.commons.utils.string;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * String helpers of the program. "Special" and "binary" characters are the ones XML 1.0 does
 * not allow in a document: the control characters other than tab, line feed and carriage
 * return, and U+FFFE/U+FFFF.
 */
public final class StringUtils {

	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	/**
	 * Anchored at the very start of the text by \A. Leading whitespace is allowed, and the
	 * encoding value may be in single or double quotes.
	 */
	private static final Pattern XML_ENCODING =
			Pattern.compile("\\A\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	private StringUtils() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Replaces every occurrence of search by replacement, literally.
	 */
	public static String replace(String text, String search, String replacement) {
		if (text == null) {
			return null;
		}
		return text.replace(search, replacement);
	}

	/**
	 * Escapes the XML entities (see commons-lang StringEscapeUtils.escapeXml).
	 */
	public static String escapeXml(String text) {
		return StringEscapeUtils.escapeXml(text);
	}

	/**
	 * Turns XML entities back into characters (see commons-lang StringEscapeUtils.unescapeXml).
	 */
	public static String unescapeXml(String text) {
		return StringEscapeUtils.unescapeXml(text);
	}

	public static String firstCharToUpper(String text) {
		if (isEmpty(text)) {
			return text;
		}
		// Only the first char changes: "abc" gives "Abc".
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * Drops the characters that XML does not allow.
	 */
	public static String removeSpecialChars(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!isBinary(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return true when the text holds a character that XML does not allow
	 */
	public static boolean hasBinaryCharacters(String text) {
		// The text must not be null.
		for (int i = 0; i < text.length(); i++) {
			if (isBinary(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the white space between XML tags ("&gt; &lt;" becomes "&gt;&lt;"). The bytes are
	 * handled one to one, so any ASCII-compatible encoding is kept.
	 */
	public static byte[] removeSpaces(byte[] xml) {
		String text = new String(xml, ISO_8859_1);
		// ISO-8859-1 maps each byte to one char and back, so all other bytes come out unchanged.
		// The pattern also empties whitespace-only text, so "<a> </a>" becomes "<a></a>".
		return text.replaceAll(">\\s+<", "><").getBytes(ISO_8859_1);
	}

	/**
	 * @return the encoding named by the XML declaration at the start of the text, else
	 *         defaultEncoding
	 */
	public static String tryGetXmlEncoding(String xml, String defaultEncoding) {
		Matcher m = XML_ENCODING.matcher(xml);
		// For <?xml version="1.0" encoding='ISO-8859-1'?> group 1 is ISO-8859-1. A declaration
		// that is absent, not first or has no encoding gives defaultEncoding.
		return m.find() ? m.group(1) : defaultEncoding;
	}

	private static boolean isBinary(char c) {
		// Tab, line feed and carriage return are kept; U+0001 and U+FFFE are dropped by
		// removeSpecialChars.
		return (c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0xFFFE || c == 0xFFFF;
	}
}
