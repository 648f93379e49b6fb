/*
 * Plugs the XML signature endpoints into a ServiceMix DefaultComponent: the array given to
 * setEndpoints becomes its configured endpoint list, and XMLSignatureEndpoint is the one endpoint
 * class it declares.
 */
package com.telnolia.integrator.components.xmlsignature;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class XMLSignatureJBIComponent extends DefaultComponent {
    
    private XMLSignatureEndpointType[] endpoints;


    public XMLSignatureEndpointType[] getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(XMLSignatureEndpointType[] endpoints) {
        this.endpoints = endpoints;
    }

    
    protected List<?> getConfiguredEndpoints() {
        return asList(endpoints);
    }


    protected Class<?>[] getEndpointClasses() {
        return new Class[] {
            XMLSignatureEndpoint.class
        };
    }

}
