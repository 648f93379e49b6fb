/*
 * Two identity-compared instances stand for ASCII and binary mode, and "A" and "I" are the
 * matching configuration characters; callers map only "A" to ASCII.
 */
package com.telnolia.integrator.components.ftp;

/**
 * Tipo de transferência associada ao FTP.
 */
public final class FTPTransferType {

	public static final String NG_VERSION = "$PRODUCTVERSION$2.00" + "$COMPONENTVERSION$0003$";

	public static final FTPTransferType ASCII = new FTPTransferType();
	public static final FTPTransferType BINARY = new FTPTransferType();

	public static final String ASCII_CHAR = "A";
	public static final String BINARY_CHAR = "I";

	/**
	 * Construtor de acesso privado.
	 */
	private FTPTransferType() {
		//construtor de acesso privado
	}
}
