/*
 * Keeps attributes in an ArrayList and finds a name by a linear, case-sensitive scan. add uses the
 * same scan to decide between appending and updating.
 */
package com.telnolia.commons.xml.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The attributes of an {@link XMLElement}, in the order they were added. A name is held once:
 * adding it again replaces its value in place.
 */
public class XMLAttributeList {

    private final List<XMLAttribute> list = new ArrayList<XMLAttribute>();

    public void add(String name, String value) {
        XMLAttribute attribute = get(name);
        // add("id","1"), add("x","2"), add("id","3") leaves id=3 then x=2, with id keeping its
        // first position.
        if (attribute == null) {
            list.add(new XMLAttribute(name, value));
        } else {
            attribute.setValue(value);
        }
    }

    /**
     * @return the {@link XMLAttribute} objects in document order
     */
    public Enumeration<XMLAttribute> attributes() {
        // The enumeration walks the live list, so adding a new name while enumerating makes it
        // fail.
        return Collections.enumeration(list);
    }

    XMLAttribute get(String name) {
        for (XMLAttribute attribute : list) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }
}
