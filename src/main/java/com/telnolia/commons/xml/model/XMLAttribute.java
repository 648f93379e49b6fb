/*
 * Holds one name and value pair. The constructor and setter are package-private, so only
 * model-package code creates an attribute or changes its value, which XMLAttributeList.add does
 * when a name comes again.
 */
package com.telnolia.commons.xml.model;

/**
 * One attribute of an {@link XMLElement}: a name, written as it appears in the document (a prefix
 * included), and its value.
 */
public class XMLAttribute {

    private final String name;

    private String value;

    XMLAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }
}
