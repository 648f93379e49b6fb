package com.telnolia.integrator.components.xmlsignature;

import com.telnolia.integrator.IntegratorMessage;

import java.util.Map;

/**
 * Interface for the XML Signers.
 */
public interface XMLSigner {

	/**
	 * Signs the received IntegratorMessage, and returns the signed result.
	 * 
	 * @param imsg
	 *            The message to be signed.
	 * @return The signed message;
	 * @throws Exception
	 */
	byte[] sign(IntegratorMessage imsg) throws Exception;

	/**
	 * Signs the received IntegratorMessage, and returns the signed result.
	 * 
	 * @param imsg
	 *            The message to be signed.
	 * @param refURI
	 *            The reference URI.
	 * @return The signed message;
	 * @throws Exception
	 */
	byte[] sign(IntegratorMessage imsg, String refURI) throws Exception;

	/**
	 * Signs the IntegratorMessage after filtering it by namespace, and returns the signed result.
	 * 
	 * @param imsg
	 *            The message to be signed.
	 * @param id
	 *            The id of the root node.
	 * @param tag
	 *            The tag to be filtered.
	 * @param ns
	 *            The name space to be filtered.
	 * @return The signed filtered message;
	 * @throws Exception
	 */
	byte[] signNS(IntegratorMessage imsg, String id, String tag, String ns) throws Exception;

	/**
	 * @return Returns the namespace mappings related to this signer.
	 */
	Map<String, String> getNsMappings();

	/**
	 * @param nsMappings
	 *            Sets the namespace mappings related to this signer.
	 */
	void setNsMappings(Map<String, String> nsMappings);

}
