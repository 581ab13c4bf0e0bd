package com.selberix.classes;

import com.selberix.objects.CacheException;

/** Root of the Java classes of stored objects. */
public abstract class CacheGeneric {
    /** A printable reference to the object. */
    public abstract Object getZRef() throws CacheException;
}
