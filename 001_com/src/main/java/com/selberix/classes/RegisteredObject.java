package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

/** The Java handle of an object of a registered (non-persistent) class. */
public class RegisteredObject extends CacheRootObject {
    public RegisteredObject(CacheObject object) throws CacheException { super(object); }

    /**
     * Taken from the wrapped object on every call; the handle does not keep it.
     */
    public CacheClass getCacheClass() throws CacheException { return mInternal.getCacheClass(); }

    /** "oref@class". */
    public Object getZRef() throws CacheException { return mInternal.getOref() + "@" + getCacheClass().getName(); }
}
