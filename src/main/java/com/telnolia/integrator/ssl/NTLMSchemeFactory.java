/*
 * Supplies HttpClient with a new NTLMScheme, each built on its own JCIFSEngine, whenever NTLM
 * authentication is requested.
 */
package com.telnolia.integrator.ssl;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {

	public AuthScheme newInstance( final HttpParams params ) {
		return new NTLMScheme(new JCIFSEngine());
	}

}
