/*
 * Holds an XML element's name, namespace URI and prefix for building SOAP names, and rejects
 * invalid combinations when it is constructed.
 */
package com.telnolia.utils.network.soap.xml;

public class TagInfo {

	public transient String name;
	public transient String namespace;
	public transient String namespaceTag;

	public TagInfo(String name, String namespace, String namespaceTag) {
		if (name == null)
			throw new IllegalArgumentException("name must not be null");
		
		// A prefix is allowed only together with a namespace; with both null, the name is
		// unqualified.
		if (namespace == null && namespaceTag != null)
			throw new IllegalArgumentException("namespaceTag must be null when namespace is null");
		
		this.name = name;
		this.namespace = namespace;
		this.namespaceTag = namespaceTag;
	}

	
	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}
	
	public String getNamespaceTag() {
		return namespaceTag;
	}
}
