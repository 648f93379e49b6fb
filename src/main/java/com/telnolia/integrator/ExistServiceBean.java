package com.telnolia.integrator;

import org.apache.servicemix.jbi.NoServiceAvailableException;
import org.apache.servicemix.jbi.container.SpringJBIContainer;

/**
 * ExistServiceBean
 * 
 * servico criado apenas para verificar se determinado bean está previsto no arquivo de inicialização deste componente. 
 */
public class ExistServiceBean {
	
	private final transient SpringJBIContainer container;
	
	private static ExistServiceBean instance;
	
	/**
	 * Holds the most recently constructed instance. It is null until one is constructed or
	 * setInstance is called.
	 */
	public static ExistServiceBean getInstance() {
        return instance;
    }
	
	public static void setInstance(ExistServiceBean service) {
        instance = service;
    }
	
	/**
	 * Construtor
	 * 
	 * @param container
	 */
	public ExistServiceBean(SpringJBIContainer container) {
		super();
		this.container = container;
		ExistServiceBean.instance = this;
	}
	
	/**
	 * 
	 * @param serviceName
	 * @return Object
	 * @throws NoServiceAvailableException
	 */
	public Object existService(String serviceName) throws NoServiceAvailableException {
	    // Returns the bean registered under serviceName. Lookup failures come from the container.
	    return this.container.getBean(serviceName);
	}
}
