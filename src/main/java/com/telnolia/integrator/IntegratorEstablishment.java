/*
 * Bean for an establishment; only its code, the stored digest, can be read here.
 */
package com.telnolia.integrator;

/**
 * An establishment that may send to the channels; its code is kept as a digest of code and
 * identifier.
 */
public class IntegratorEstablishment {

	private long id;
	private String name;
	private String identifier;
	private String code;
	private char enabled;

	public String getCode() {
		return code;
	}
}
