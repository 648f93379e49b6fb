package com.telnolia.integrator.components.xmlsignature.util;

/**
 * Tipo de assinatura.
 *
 */
public final class SignatureType {
	
	public static final int SIGNATURE_HSM = 1;
	/**
	 * Shares the value 1 with SIGNATURE_HSM, so both map to "True Access HSM". Java forbids
	 * duplicate case labels, so the switch lists only one of them.
	 */
	public static final int SIGNATURE_TRUE_ACCESS_HSM = 1;
	public static final int SIGNATURE_SOFTWARE = 2;
	public static final int SIGNATURE_SAFENET_HSM = 3;
	public static final int SIGNATURE_PKCS11_HSM = 4;
	public static final int SIGNATURE_JCE_HSM = 5;
	
	private SignatureType(){}
	
	/**
	 * @param signatureType Constante que define o tipo de assinatura (HSM ou Software).
	 * @return Descrição do tipo de assinatura.
	 */
	public static String getDescription(final int signatureType){
		// Unknown codes return an empty string, not null.
		String strStatus = "";
		switch (signatureType) {
			case SIGNATURE_HSM: strStatus = "True Access HSM"; break;
			case SIGNATURE_SOFTWARE: strStatus = "Software"; break;
			case SIGNATURE_SAFENET_HSM: strStatus = "SafeNet HSM"; break;
			case SIGNATURE_PKCS11_HSM: strStatus = "PKCS#11 HSM"; break;
			case SIGNATURE_JCE_HSM: strStatus = "JCE HSM"; break;
			default: break;	
		}
		return strStatus;
	}

}
