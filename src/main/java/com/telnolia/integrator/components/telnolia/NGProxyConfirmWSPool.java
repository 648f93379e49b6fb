/*
 * Creates and pools XFireWSService clients set up for the receipt-confirmation web service
 * operation. makeObject fixes the operation, SOAP action, a single XML-document parameter and
 * enabled HTTP authentication, but sets no URL or credentials. A borrower must therefore set those
 * before each call, as the receiver endpoint's configureConfirmService does. getPool builds one
 * static pool on first use and returns that same instance afterwards.
 */
package com.telnolia.integrator.components.telnolia;

import com.telnolia.integrator.components.ws.WSServiceParams;
import com.telnolia.integrator.components.ws.params.HttpAuthenticationParams;
import com.telnolia.integrator.components.ws.service.XFireWSService;

import org.apache.commons.pool.BaseObjectPool;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class NGProxyConfirmWSPool extends BasePoolableObjectFactory<XFireWSService> implements PoolableObjectFactory<XFireWSService>{

    /**
     * Shared by every caller of getPool; created lazily there.
     */
    private static BaseObjectPool<XFireWSService> pool;
    
    @Override
    public XFireWSService makeObject() throws Exception {
        WSServiceParams params = new WSServiceParams();
        params.setOperation("confirmReceiptFromNG");
        params.setSoapAction("ngp_extConn_transferDocumentsWS_Binder_confirmReceiptFromNG");
        params.setParamsTokens("(name)xmlDoc(/name)(type)XMLDocument(/type)(value)#(/value);");
        params.setReturnType(0);
        params.setReturnBodyRoot(true);
        params.setWsdlIsURL(true);
        HttpAuthenticationParams httpAuth = new HttpAuthenticationParams();
        httpAuth.setEnabled(true);
        params.setHttpAuthParams(httpAuth);
        return new XFireWSService(params);
    }
    
    public static BaseObjectPool<XFireWSService> getPool() {
        if (pool == null) {
            // When the system properties are absent, the defaults are 20 active objects and a
            // 30000 ms wait.
            int maxActive = Integer.getInteger("xmlparser.pool.maxActive", 20);
            int maxWait = Integer.getInteger("xmlparser.expression.pool.maxWait", 30000); 
            GenericObjectPool.Config config = new GenericObjectPool.Config();
            config.maxActive = maxActive;
            config.maxWait = maxWait;
            // On return the pool calls the factory's validateObject, which is inherited from
            // BasePoolableObjectFactory and accepts every object.
            config.testOnReturn = true;
            // With WHEN_EXHAUSTED_GROW the pool creates extra objects instead of blocking once
            // maxActive are borrowed, so maxWait never causes a wait.
            config.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_GROW;
            pool = new GenericObjectPool<XFireWSService>(new NGProxyConfirmWSPool(), config);
        }
        return pool;
    }
    
}
