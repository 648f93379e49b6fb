/*
 * Builds the AXIOM payload element for an Axis2 call: one element named after the operation, with
 * one child per argument, each child named by the data name of the parameter at the same position.
 * Each argument becomes text: Base64 for parameters typed IntegratorMessageAsBinary,
 * charset-guessed text for other byte arrays, serialized XML for DOM documents and toString for
 * anything else.
 */
package com.telnolia.integrator.components.ws.service;

import com.telnolia.commons.security.NGBase64;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.xml.dom.DOMUtils;
import com.telnolia.integrator.components.ws.OperationParameter;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.w3c.dom.Document;

public final class Axis2Util {
    
    private Axis2Util() {
        
    }
    
    public static OMElement getPayload(String namespace, String operation, List<OperationParameter> params, Object[] operationArguments, boolean qualified) throws UnsupportedEncodingException {
        OMElement method = null;
        OMElement param = null;
        final OMFactory fac = OMAbstractFactory.getOMFactory();
        OMNamespace omNs;
        // A null namespace leaves the operation element unqualified; otherwise the namespace is
        // bound to the prefix ns.
        if (namespace == null) {
            omNs = null;
        } else {
            omNs = fac.createOMNamespace(namespace, "ns");
        }
        method = fac.createOMElement(operation, omNs);

        // Argument i is paired with params.get(i), so params must have at least as many entries as
        // there are arguments.
        for (int i = 0; i < operationArguments.length; i++) {            
            // Child elements share the operation namespace only when qualified is true; otherwise
            // they have no namespace.
            param = fac.createOMElement(params.get(i).getDataName(), qualified? omNs: null);
            String value;
            Object arg = operationArguments[i];
            if (params.get(i).getDataType().equals("IntegratorMessageAsBinary")) {
                byte[] bytes = (byte[]) arg;
                value = NGBase64.encodeToUTF8(bytes);
            } else {
                if (arg instanceof byte[]) {
                    byte[] bytes = (byte[]) arg;
                    CharsetToolkit ctk = new CharsetToolkit(bytes);
                    value = new String(bytes, ctk.guessEncoding());
                } else if (arg instanceof Document) {
                    value = DOMUtils.xmlToString((Document)arg);
                } else {
                    value = arg.toString();
                }
            }
            
            // A parameter whose data value is CDATA, in any case, has its text written as a CDATA
            // section instead of escaped text.
            if(params.get(i).getDataValue().equalsIgnoreCase("CDATA"))
            {
            	param.addChild(fac.createOMText(param, value, XMLStreamConstants.CDATA));
            }
            else
            {
            	param.addChild(fac.createOMText(param, value ));
            }

            method.addChild(param);
        }

        return method;
    }
}
