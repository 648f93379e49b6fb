package com.telnolia.integrator.jbi;

/**
 * Interface de acesso padrao ao componente de envio atrvas do JMX.
 * 
 */
public interface SenderLegacyComponentMBean {
    /**
     * @return Returns the countIn.
     */
    public long getCountIn();
    
    /**
     * Setters let a JMX client reset the counters, e.g. to zero.
     */
    public void setCountIn(long count);
    public long getCountOut();
    public void setCountOut(long countOut);
    /**
     * @return Returns the countEx.
     */
    public long getCountEx();
    /**
     * @param countEx The countEx to set.
     */
    public void setCountEx(long countEx);
    
}
