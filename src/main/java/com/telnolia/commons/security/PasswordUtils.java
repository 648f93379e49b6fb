/*
 * Hashes text with a salt into a hex string with MessageDigest, so that two values can be compared
 * as strings.
 */
package com.telnolia.commons.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of passwords and codes, as they are stored and compared.
 */
public final class PasswordUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private PasswordUtils() {
	}

	/**
	 * SHA-1 digest of the salt followed by the text (both as UTF-8), as 40 lower-case hex digits.
	 */
	public static String getDigestSHA(String text, String salt) {
		try {
			// The JDK name "SHA" is SHA-1. Neither text nor salt may be null.
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(salt.getBytes(UTF8));
			md.update(text.getBytes(UTF8));
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// High nibble first, then low, each masked to 0..15 because bytes are signed: byte
				// 0xA3 gives "a" then "3". Character.forDigit returns lower case.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
