/*
 * Immutable pair of a host name and whether it is reached over SSL.
 */
package com.telnolia.integrator.components.ws;

/**
 * A host with its SSL flag, paired by ParamsHelper.compileHosts.
 */
public class HostInfo {

	private final String host;
	private final boolean ssl;

	public HostInfo(String host, boolean ssl) {
		this.host = host;
		this.ssl = ssl;
	}

}
