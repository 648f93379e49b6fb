/*
 * Wraps one public key as a key selector result, so the XML signature API receives that key,
 * unchanged, through getKey.
 */
package com.telnolia.integrator.components.xmlvalidator;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

class SimpleKeySelectorResult implements KeySelectorResult {
	
    private final transient PublicKey pubKey;
    
    SimpleKeySelectorResult(final PublicKey pubKey) {
    	this.pubKey = pubKey;
    }
    
    @Override
    public Key getKey() { 
    	return pubKey; 
    }
    
}
