/*
 * Bundles one web-service combination as three integer codes (WSDL version, use and style) plus a
 * timeout, all fixed at construction. The ...Name and ...Service getters turn a code into a
 * display name or a service string through ServicesTypeUtils, which reads the maps in
 * ServiceTypeConstants. A code missing from those maps yields null.
 */
package com.telnolia.integrator.httpserver.servicestype;

public class ServiceType {
	private transient final int wsdl;
	private transient final int use;
	private transient final int style;
	private transient final int timeout;

	public ServiceType( final int wsdl, final int use, final int style ) {
		this.wsdl = wsdl;
		this.use = use;
		this.style = style;
		// Without an explicit timeout, the timeout defaults to 60.
		this.timeout = 60;
	}

	public ServiceType( final int wsdl, final int use, final int style, final int timeout  ) {
		this.wsdl = wsdl;
		this.use = use;
		this.style = style;
		this.timeout = timeout;
	}

	public String getStyleService() {
		return ServicesTypeUtils.getWSService(this.style);
	}

	public String getStyleName() {
		return ServicesTypeUtils.getWSDisplayName(this.style);
	}

	public int getStyle() {
		return this.style;
	}

	public String getUseService() {
		return ServicesTypeUtils.getWSService(this.use);
	}

	public String getUseName() {
		return ServicesTypeUtils.getWSDisplayName(this.use);
	}

	public int getUse() {
		return this.use;
	}

	public String getWsdlName() {
		return ServicesTypeUtils.getWSDisplayName(this.wsdl);
	}

	public String getWsdlService() {
		return ServicesTypeUtils.getWSService(this.wsdl);
	}

	public int getWsdl() {
		return this.wsdl;
	}

	public int getTimeout() {
		return this.timeout;
	}
}
