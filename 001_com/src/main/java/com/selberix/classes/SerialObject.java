package com.selberix.classes;

import com.selberix.cache.AbstractCacheObject;
import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/** The Java handle of an object stored inside its owner (embedded, or serialized into a column). */
public class SerialObject extends RegisteredObject {
    /**
     * serialize casts mInternal to AbstractCacheObject, so it needs that kind of object behind it.
     */
    public SerialObject(CacheObject object) throws CacheException { super(object); }

    /** The object's state as one column value. */
    public Object serialize() throws CacheException { return ((AbstractCacheObject) mInternal).getSerialState(this); }
}
