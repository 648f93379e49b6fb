/*
 * Value object pairing an XMLSigner with a tag filter so the pair can serve as a hash key. Both
 * equals and hashCode combine the two parts, so equal keys hash alike.
 */
package com.telnolia.integrator.components.xmlsignature;

public class TrueAccessSignerDecoratorKey {

	private final transient XMLSigner signer;
	private final transient String tagFilter;
	
	public TrueAccessSignerDecoratorKey(XMLSigner signer, String tagFilter) {
		this.signer = signer;
		this.tagFilter = tagFilter;
	}

	public XMLSigner getSigner() {
		return signer;
	}

	public String getTagFilter() {
		return tagFilter;
	}
	
	@Override
	public int hashCode() {
		int hash = 0x10001;
		// Each part is folded in with multiplier 37, so swapping the parts changes the hash. A
		// null signer or tagFilter throws NullPointerException here.
		hash = 37 * hash + signer.hashCode();
		hash = 37 * hash + tagFilter.hashCode();
		return hash;
	}
	
	@Override
	public boolean equals(Object that) {
		if (this == that)
			return true;
		if (that == null)
			return false;
		if (!(that instanceof TrueAccessSignerDecoratorKey))
			return false;
		final TrueAccessSignerDecoratorKey key = (TrueAccessSignerDecoratorKey) that;
		// Calls equals on the other key's parts, so a null part in that key throws
		// NullPointerException.
		if (key.getSigner().equals(this.signer) == false)
			return false;
		if (key.getTagFilter().equals(this.tagFilter) == false)
			return false;
		return true;
	}
}
