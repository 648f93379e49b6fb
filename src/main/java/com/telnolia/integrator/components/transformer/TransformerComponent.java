/*
 * ServiceMix component that hosts the transformer endpoints. The configured endpoints array is
 * handed to the DefaultComponent base as a list, and getEndpointClasses names the six endpoint
 * classes the component reports as supported.
 */
package com.telnolia.integrator.components.transformer;

import com.telnolia.integrator.components.mapping.MappingEndpoint;
import com.telnolia.integrator.components.transformer.excel.ExcelEndpoint;

import java.util.List;

import org.apache.servicemix.common.DefaultComponent;

public class TransformerComponent extends DefaultComponent
{
	private TransformerEndpointType[] endpoints;

    public TransformerEndpointType[] getEndpoints() {
		return endpoints;
	}

	public void setEndpoints( TransformerEndpointType[] endpoints )
	{
		this.endpoints = endpoints;
	}

	/* (non-Javadoc)
	 * @see org.apache.servicemix.common.DefaultComponent#getConfiguredEndpoints()
	 */
	protected List<?> getConfiguredEndpoints()
	{
		return asList( endpoints );
	}
	
	/* (non-Javadoc)
	 * @see org.apache.servicemix.common.DefaultComponent#getEndpointClasses()
	 */
	protected Class<?>[] getEndpointClasses()
	{
		return new Class[] { XSLEndpoint.class, TCLEndpoint.class, MappingEndpoint.class, 
                ExcelEndpoint.class, JavaEndpoint.class, NONEEndpoint.class };
	}
}
