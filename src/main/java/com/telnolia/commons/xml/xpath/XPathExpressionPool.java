/*
 * Keeps one process-wide keyed pool of compiled XPath expressions, which getPool creates lazily
 * with an instance of this class as its factory. Whenever the pool needs a new object for a key,
 * makeObject compiles that key's text.
 */
package com.telnolia.commons.xml.xpath;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * A pool of compiled XPath expressions, keyed by the expression text. A compiled expression is not
 * safe for use by two threads at once: borrow it, evaluate, and return it under the same key.
 */
public class XPathExpressionPool extends BaseKeyedPoolableObjectFactory<String, XPathExpression> {

    private static KeyedObjectPool<String, XPathExpression> pool;

    @Override
    public XPathExpression makeObject(String expression) throws Exception {
        // Each call builds a fresh factory and XPath, so no two compiled expressions share an
        // XPath object.
        return XPathFactory.newInstance().newXPath().compile(expression);
    }

    public static synchronized KeyedObjectPool<String, XPathExpression> getPool() {
        if (pool == null) {
            pool = new GenericKeyedObjectPool<String, XPathExpression>(new XPathExpressionPool());
        }
        return pool;
    }
}
