/*
 * Checks byte order marks in a fixed order, then falls back to a strict UTF-8 decode of the whole
 * buffer.
 */
package com.telnolia.commons.utils.string;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Guesses the encoding of a byte buffer: a byte order mark names it (UTF-8, UTF-16LE, UTF-16BE);
 * bytes that form valid UTF-8 give UTF-8; anything else gives ISO-8859-1.
 */
public class CharsetToolkit {

	private static final String UTF8 = "UTF-8";

	private static final String ISO_8859_1 = "ISO-8859-1";

	/**
	 * Held as given, not copied; it must not be null.
	 */
	private final byte[] buffer;

	public CharsetToolkit(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * @return the name of the guessed encoding
	 */
	public String guessEncoding() {
		if (startsWith(0xEF, 0xBB, 0xBF)) {
			return UTF8;
		}
		if (startsWith(0xFF, 0xFE)) {
			return "UTF-16LE";
		}
		if (startsWith(0xFE, 0xFF)) {
			return "UTF-16BE";
		}
		return guessEncodingUTForISO();
	}

	/**
	 * @return "UTF-8" when the bytes are valid UTF-8, else "ISO-8859-1"
	 */
	public String guessEncodingUTForISO() {
		return isValidUTF8() ? UTF8 : ISO_8859_1;
	}

	private boolean startsWith(int... bom) {
		if (buffer.length < bom.length) {
			return false;
		}
		for (int i = 0; i < bom.length; i++) {
			// Java bytes are signed, so each one is masked to 0..255 first: (byte) 0xEF is -17,
			// and -17 & 0xFF is 239, which equals the mark value.
			if ((buffer[i] & 0xFF) != bom[i]) {
				return false;
			}
		}
		return true;
	}

	private boolean isValidUTF8() {
		try {
			// A new decoder reports malformed input by default, so one bad sequence throws and
			// gives false. An empty buffer decodes fine and counts as UTF-8.
			Charset.forName(UTF8).newDecoder().decode(ByteBuffer.wrap(buffer));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}
}
