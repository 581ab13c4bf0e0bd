/*
 * Both writers fetch the stream property's server object from the owning object, then ask that
 * object's database for a Java character writer or byte output stream on it.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;

import java.io.OutputStream;
import java.io.Writer;

/** A field whose stream properties can be written through the database's stream objects. */
public abstract class AbstractCacheField extends CacheField {
    public Writer getWriter(CacheObject object) throws CacheException { return db(object).getWriter(stream(object)); }

    public OutputStream getBStream(CacheObject object) throws CacheException { return db(object).getOutputStream(stream(object)); }

    /**
     * The cast assumes the object's database is a SysDatabase; any other Database throws
     * ClassCastException here.
     */
    private static SysDatabase db(CacheObject object) { return (SysDatabase) object.getDatabase(); }

    private CacheObject stream(CacheObject object) throws CacheException {
        return object.getProperty(getII(), getJJ(), 1, getName()).getCacheObject();
    }
}
