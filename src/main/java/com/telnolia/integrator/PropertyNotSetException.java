/*
 * Deprecated JBI exception for a missing setting; its message quotes the key, such as 'port' not
 * set !
 */
package com.telnolia.integrator;

import javax.jbi.JBIException;

@Deprecated
public class PropertyNotSetException extends JBIException {
    private static final long serialVersionUID = -7729977851883086104L;

    public PropertyNotSetException(String key) {
        super("'" + key + "' not set !");
    }
}
