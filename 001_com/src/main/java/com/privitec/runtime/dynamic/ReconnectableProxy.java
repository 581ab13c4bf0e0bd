/*
 * Wraps a persistent object so that, when its database connection is closed, it can reopen the
 * same object by class name and id through the factory and reload its data.
 */
package com.privitec.runtime.dynamic;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.privitec.ObjectManagerFactory;
import com.privitec.runtime.CacheObjectManager;

/**
 * <code>ReconnectableProxy</code> knows how to reconnect and reload data 
 * when connection is lost.
 */
public class ReconnectableProxy extends Proxy {
    private ObjectManagerFactory mFactory; 
    private Id mId;
    private String mClassName;
    
    protected ReconnectableProxy(CacheRootObject proxy, ObjectManagerFactory factory)
    throws CacheException {
        super(proxy);
        mFactory = factory;
        mClassName = proxy.getProxy().getCacheClass().getName();
        mId = ((Persistent) proxy).getId();
    }

    @Override
    protected boolean handleDatabaseClosed(Object obj) throws Exception {
        // A closed factory cannot supply a new manager, so this reports failure without trying to
        // reconnect.
        if (!mFactory.isOpen()) {
            return false;
        }
        CacheObjectManager objectManager = (CacheObjectManager) mFactory.createObjectManager();
        // The temporary manager is closed in finally, whether reopening and loading succeed or
        // throw.
        try {
            replaceStaticProxy(objectManager.open(mClassName, mId));
            load(obj);
        } finally {
            objectManager.close();
        }
        return true;
    }
}
