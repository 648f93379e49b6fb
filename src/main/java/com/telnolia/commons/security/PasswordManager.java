/*
 * Maps a stored password and the name of its encoding to the plain password; BASE64 is the only
 * encoding handled, through NGBase64.
 */
package com.telnolia.commons.security;

/**
 * Decodes the passwords kept in the configuration files, by the name of their encoding.
 */
public final class PasswordManager {

	private PasswordManager() {
	}

	/**
	 * @param type the encoding of the stored password: "BASE64"
	 * @param password the stored password
	 * @return the plain password
	 */
	public static String decodePassword(String type, String password) {
		// The name is matched ignoring case; a null or any other name throws.
		if ("BASE64".equalsIgnoreCase(type)) {
			return NGBase64.decodeToUTF8(password);
		}
		throw new IllegalArgumentException("Unknown password encoding: " + type);
	}
}
