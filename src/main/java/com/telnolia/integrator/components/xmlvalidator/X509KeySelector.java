package com.telnolia.integrator.components.xmlvalidator;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Takes the key that checks a signature from the X509 certificate its KeyInfo carries: the first
 * certificate whose public key fits the signature method.
 */
class X509KeySelector extends KeySelector {

	@Override
	public KeySelectorResult select(final KeyInfo keyInfo, final KeySelector.Purpose purpose,
			final AlgorithmMethod method, final XMLCryptoContext context) throws KeySelectorException {
		if (keyInfo == null) {
			throw new KeySelectorException("Null KeyInfo object!");
		}
		final String algorithm = ((SignatureMethod) method).getAlgorithm();
		for (final Object info : keyInfo.getContent()) {
			if (!(info instanceof X509Data)) {
				continue;
			}
			for (final Object data : (List<?>) ((X509Data) info).getContent()) {
				if (data instanceof X509Certificate) {
					final PublicKey key = ((X509Certificate) data).getPublicKey();
					if (fits(algorithm, key)) {
						return new SimpleKeySelectorResult(key);
					}
				}
			}
		}
		throw new KeySelectorException("No key found!");
	}

	private static boolean fits(final String algorithm, final Key key) {
		final String name = algorithm.substring(algorithm.lastIndexOf('#') + 1).toLowerCase();
		return name.startsWith(key.getAlgorithm().toLowerCase());
	}
}
