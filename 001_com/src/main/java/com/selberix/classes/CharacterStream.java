package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/** The Java handle of a character stream property; read it with a CacheReader. */
public class CharacterStream extends RegisteredObject {
    /**
     * Passes the object to RegisteredObject and keeps no state of its own.
     */
    public CharacterStream(CacheObject object) throws CacheException { super(object); }
}
