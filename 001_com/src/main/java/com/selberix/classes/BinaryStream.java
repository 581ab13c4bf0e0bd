package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/** The Java handle of a binary stream property; read it with a CacheInputStream. */
public class BinaryStream extends RegisteredObject {
    /**
     * Passes the object to RegisteredObject and keeps no state of its own.
     */
    public BinaryStream(CacheObject object) throws CacheException { super(object); }
}
