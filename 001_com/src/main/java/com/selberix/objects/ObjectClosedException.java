package com.selberix.objects;

import com.selberix.cache.CacheObject;

/** Use of an object handle that is closed. */
public class ObjectClosedException extends CacheException {
    public ObjectClosedException(CacheObject object, int orefBeforeClose) {
        // The message keeps the handle from before closing; the object is not stored.
        this(object, "Object " + orefBeforeClose + " is closed");
    }

    public ObjectClosedException(CacheObject object, String message) { super(message); }
}
