/*
 * Converts between bytes or UTF-8 text and Base64 with the java.util.Base64 basic encoder and MIME
 * decoder; the text forms go through the byte forms.
 */
package com.telnolia.commons.security;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 with UTF-8 text. Encoding gives one line with no line breaks; decoding ignores line
 * breaks and other characters outside the Base64 alphabet. A null argument gives null.
 */
public final class NGBase64 {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private NGBase64() {
	}

	public static String encodeToUTF8(byte[] data) {
		if (data == null) {
			return null;
		}
		// Standard alphabet with '=' padding: the two bytes of "hi" give "aGk=".
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Encodes the UTF-8 bytes of the text.
	 */
	public static String encodeToUTF8(String text) {
		if (text == null) {
			return null;
		}
		return encodeToUTF8(text.getBytes(UTF8));
	}

	public static byte[] decodeToBinary(String encoded) {
		if (encoded == null) {
			return null;
		}
		// Wrong padding still throws IllegalArgumentException.
		return Base64.getMimeDecoder().decode(encoded);
	}

	/**
	 * Same as decodeToBinary.
	 */
	public static byte[] decode(String encoded) {
		return decodeToBinary(encoded);
	}

	/**
	 * Decodes and reads the bytes as UTF-8 text.
	 */
	public static String decodeToUTF8(String encoded) {
		if (encoded == null) {
			return null;
		}
		// Bytes that are not valid UTF-8 become replacement characters rather than an exception.
		return new String(decodeToBinary(encoded), UTF8);
	}
}
