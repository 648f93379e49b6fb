/*
 * Builds the NTLM handshake messages for HttpClient with jcifs. generateType1Msg opens the
 * handshake, and generateType3Msg answers the challenge that the server sends back; both return
 * Base64 text.
 */
package com.telnolia.integrator.ssl;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * The NTLM messages of HttpClient's NTLM scheme (NTLMSchemeFactory), made by jcifs: the
 * negotiation (type 1) and, from the proxy's challenge (type 2), the authentication (type 3).
 */
public class JCIFSEngine implements NTLMEngine {

	/**
	 * Asks for 56- and 128-bit keys, NTLM2 session security and always-sign, and requests the
	 * target's name in the challenge.
	 */
	private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
			| NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
			| NtlmFlags.NTLMSSP_REQUEST_TARGET;

	public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
		Type1Message type1 = new Type1Message(TYPE_1_FLAGS, domain, workstation);
		return Base64.encode(type1.toByteArray());
	}

	public String generateType3Msg(String username, String password, String domain, String workstation,
			String challenge) throws NTLMEngineException {
		Type2Message type2;
		try {
			// A challenge that jcifs cannot parse becomes an NTLMEngineException, the exception
			// HttpClient expects from an NTLM engine.
			type2 = new Type2Message(Base64.decode(challenge));
		} catch (IOException e) {
			throw new NTLMEngineException("Invalid NTLM type 2 message", e);
		}
		// The two target-type bits describe the challenger and are cleared so they are not echoed
		// back; every other flag from the challenge is kept for the type 3 message.
		int flags = type2.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
		Type3Message type3 = new Type3Message(type2, password, domain, username, workstation, flags);
		return Base64.encode(type3.toByteArray());
	}
}
