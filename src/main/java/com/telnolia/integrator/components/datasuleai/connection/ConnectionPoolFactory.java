/*
 * Supplies the helper pool with new, unconnected ConnectionHelper objects; the key argument is
 * ignored.
 */
package com.telnolia.integrator.components.datasuleai.connection;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class ConnectionPoolFactory extends BaseKeyedPoolableObjectFactory implements KeyedPoolableObjectFactory {

	public Object makeObject(Object arg0) throws Exception {
		return new ConnectionHelper();
	}

}
