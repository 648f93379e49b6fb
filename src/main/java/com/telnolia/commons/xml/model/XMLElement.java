/*
 * Each element owns its attribute list, its child list and one text string. write walks the tree
 * recursively into a single StringBuilder, the one XMLDoc also passes in. The typed setters all go
 * through setText and the typed getters parse getString, so text set by one can be read back by
 * the other for the same type. A null text and an empty text differ on output.
 */
package com.telnolia.commons.xml.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * A simple in-memory XML element: a name, its attributes and its child elements in document order,
 * and its text. The typed getters and setters read and write the text; toString gives the element
 * as XML.
 */
public class XMLElement {

    /**
     * The layout of setDate, the one ExcelParser reads back for a 19-character date.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String name;

    private final XMLAttributeList attributeList = new XMLAttributeList();

    private final List<XMLElement> elements = new ArrayList<XMLElement>();

    /**
     * Null until set. With no children, null writes <a/> while "" writes <a></a>.
     */
    private String text;

    public XMLElement(String name) {
        this.name = name;
    }

    public XMLElement(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the first child element with that name, or null
     */
    public XMLElement get(String name) {
        // Exact, case-sensitive name match. Later children of the same name are reached only
        // through getElements or getElementAt.
        for (XMLElement element : elements) {
            if (element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    /**
     * @return the child elements in document order
     */
    public Enumeration<XMLElement> getElements() {
        return Collections.enumeration(elements);
    }

    public XMLElement getElementAt(int index) {
        // Throws IndexOutOfBoundsException outside 0 to the child count minus one.
        return elements.get(index);
    }

    /**
     * @return the first child element, or null when there is none
     */
    public XMLElement getFirstChild() {
        return elements.isEmpty() ? null : elements.get(0);
    }

    public boolean hasChildren() {
        return !elements.isEmpty();
    }

    public void add(XMLElement element) {
        // No checks are made: the same element added twice appears, and is written, twice.
        elements.add(element);
    }

    public void addElement(XMLElement element) {
        add(element);
    }

    /**
     * Appends a new empty child element with that name and returns it.
     */
    public XMLElement addElement(String name) {
        XMLElement element = new XMLElement(name);
        add(element);
        return element;
    }

    public XMLAttributeList getAttributeList() {
        return attributeList;
    }

    /**
     * @return the attribute with that name, or null
     */
    public XMLAttribute getAttribute(String name) {
        return attributeList.get(name);
    }

    /**
     * @return the value of the attribute with that name, or null
     */
    public String getAttributeValue(String name) {
        XMLAttribute attribute = attributeList.get(name);
        return attribute == null ? null : attribute.getValue();
    }

    public void addAttribute(String name, String value) {
        attributeList.add(name, value);
    }

    /**
     * @return the text of the element, an empty string when it has none
     */
    public String getString() {
        return text == null ? "" : text;
    }

    public int getInteger() {
        // Whitespace is trimmed, so " 42 " gives 42; empty text throws NumberFormatException.
        return Integer.parseInt(getString().trim());
    }

    public boolean getBoolean() {
        // Only "true", in any case, gives true; anything else, empty text included, gives false.
        return Boolean.parseBoolean(getString().trim());
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setString(String value) {
        setText(value);
    }

    public void setInteger(int value) {
        setText(String.valueOf(value));
    }

    public void setDouble(double value) {
        // Uses the String.valueOf form: 1.0 gives "1.0", and 1.0e7 gives "1.0E7".
        setText(String.valueOf(value));
    }

    public void setBoolean(boolean value) {
        setText(String.valueOf(value));
    }

    public void setDate(Date value) {
        // A new formatter is made per call, so none is shared between threads. The default time
        // zone is used, and value must not be null.
        setText(new SimpleDateFormat(DATE_FORMAT).format(value));
    }

    /**
     * @return the element, its attributes, text and children as XML
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    void write(StringBuilder out) {
        out.append('<').append(name);
        Enumeration<XMLAttribute> attributes = attributeList.attributes();
        while (attributes.hasMoreElements()) {
            XMLAttribute attribute = attributes.nextElement();
            out.append(' ').append(attribute.getName()).append("=\"");
            escape(attribute.getValue(), out);
            out.append('"');
        }
        // Self-closing only when there is neither text nor a child.
        if (text == null && elements.isEmpty()) {
            out.append("/>");
            return;
        }
        out.append('>');
        // The text goes out before all children, so text that sat between children comes back
        // ahead of them.
        escape(text, out);
        for (XMLElement element : elements) {
            element.write(out);
        }
        out.append("</").append(name).append('>');
    }

    /**
     * Escapes &, <, > and the double quote, which write uses to delimit attribute values: a"b<c
     * gives a&quot;b&lt;c, and null writes nothing.
     */
    private static void escape(String value, StringBuilder out) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(c);
            }
        }
    }
}
