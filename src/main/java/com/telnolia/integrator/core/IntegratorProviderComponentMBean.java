package com.telnolia.integrator.core;

import java.util.Date;

/**
 * The MBean interface for provider components. Generally used to retrieve information about components metrics and
 * configurations
 */
public interface IntegratorProviderComponentMBean {
    
    /**
     * Counting for how many messages arrived for this component
     */
    public long getCountIn();

    /**
     * Counting for how many messages was processed for this component
     */
    public long getCountOut();

    /**
     * Date of the last execution for this component
     */
    public Date getLastExecution();

    /**
     * Updates the resources used by this component
     */
    public void updateResources();

}
