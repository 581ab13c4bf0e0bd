/*
 * Declares the store side of one object. Property values pass both ways as Dataholder objects, and
 * instance methods take and return arrays of them. The object can be shown as a new Java instance,
 * saved, invalidated or checked for being closed. A use count is raised and lowered through
 * increaseCount and decreaseCount. getOref throws ObjectClosedException, and many other calls
 * throw CacheException.
 */
package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

/** The store side of one object: its class, its properties, its counted handles. */
public interface CacheObject {
    int getOref() throws ObjectClosedException;
    Database getDatabase();
    CacheClass getCacheClass() throws CacheException;
    Dataholder getProperty(int ii, int jj, int mode, String name) throws CacheException;
    /**
     * The flag that marks an array value is passed as an int, not a boolean.
     */
    void setProperty(int ii, int jj, int mode, int isArray, String name, Dataholder value) throws CacheException;
    Object newJavaInstance() throws CacheException;
    Object newJavaInstance(boolean deleteCacheObject) throws CacheException;
    Object getUserData();
    void setUserData(Object data);
    boolean isClosed();
    void clearState();
    int getState();
    void setStateReadDirty();
    void increaseCount() throws CacheException;
    void decreaseCount() throws CacheException;
    void assertNotClosed(boolean doAssert) throws CacheException;
    Id getId() throws CacheException;
    Oid getOid() throws CacheException;
    /**
     * The deep flag is passed to the store, and an int comes back to the caller.
     */
    int save(boolean deep) throws CacheException;
    /** Drops the cached values; the next read loads them again. */
    void invalidate() throws CacheException;
    Dataholder[] runInstanceMethod(String name, int[] outputArgs, Dataholder[] input, int timeout) throws CacheException;
}
