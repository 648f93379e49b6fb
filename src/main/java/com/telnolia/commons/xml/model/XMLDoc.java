/*
 * Pairs a root element with an optional document type and serializes them. toString writes the
 * declaration, then the DOCTYPE when one is set, then has the root write itself into the same
 * builder. toByteArray encodes that text in the UTF-8 the declaration names.
 */
package com.telnolia.commons.xml.model;

import java.io.UnsupportedEncodingException;

/**
 * An XML document held as a tree of {@link XMLElement}. toString and toByteArray give it as XML
 * text encoded in UTF-8, with the document type declaration it was parsed with, if any.
 */
public class XMLDoc {

    private static final String ENCODING = "UTF-8";

    private final XMLElement root;

    /**
     * The three doctype fields stay null until setDocType; only a non-null name makes toString
     * write a DOCTYPE.
     */
    private String docTypeName;

    private String docTypePublicId;

    private String docTypeSystemId;

    /**
     * A document with a new empty root element of that name.
     */
    public XMLDoc(String rootName) {
        this(new XMLElement(rootName));
    }

    public XMLDoc(XMLElement root) {
        this.root = root;
    }

    public XMLElement getRoot() {
        return root;
    }

    /**
     * Keeps the external document type declaration (&lt;!DOCTYPE&gt;) of a parsed document so
     * that it is written back; a reader such as Spring picks its validation by it.
     */
    public void setDocType(String name, String publicId, String systemId) {
        this.docTypeName = name;
        this.docTypePublicId = publicId;
        this.docTypeSystemId = systemId;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).append("\"?>");
        if (docTypeName != null) {
            out.append("<!DOCTYPE ").append(docTypeName);
            if (docTypePublicId != null) {
                // With a public id both ids are written, as <!DOCTYPE a PUBLIC "p" "s">. With only
                // a system id it is <!DOCTYPE a SYSTEM "s">, and with neither, just <!DOCTYPE a>.
                out.append(" PUBLIC \"").append(docTypePublicId).append("\" \"").append(docTypeSystemId).append('"');
            } else if (docTypeSystemId != null) {
                out.append(" SYSTEM \"").append(docTypeSystemId).append('"');
            }
            out.append('>');
        }
        // No line break is written between the prolog and the root.
        root.write(out);
        return out.toString();
    }

    public byte[] toByteArray() {
        try {
            return toString().getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
