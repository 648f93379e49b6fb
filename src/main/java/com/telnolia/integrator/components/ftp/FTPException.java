/*
 * Checked exception for FTP and SFTP failures, carrying a message and, when there is one, the
 * underlying IOException as its cause.
 */
package com.telnolia.integrator.components.ftp;

import java.io.IOException;

/**
 * Error of an FTP or SFTP operation: a refused reply of the server or a failed transfer.
 */
public class FTPException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the error (for a refused reply, the server's reply).
	 */
	public FTPException(String message) {
		super(message);
	}

	/**
	 * @param message the description of the error.
	 * @param cause the I/O error behind it.
	 */
	public FTPException(String message, IOException cause) {
		// The cause is kept so the original I/O failure and its stack trace stay available to
		// whoever logs this exception.
		super(message, cause);
	}
}
