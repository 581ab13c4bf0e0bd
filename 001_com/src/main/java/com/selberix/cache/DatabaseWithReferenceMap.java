package com.selberix.cache;

import com.selberix.objects.CacheException;

/** A database that keeps its open objects by oref. */
public interface DatabaseWithReferenceMap extends SysDatabase {
    /**
     * All methods key objects by the oref that CacheObject.getOref returns.
     */
    void objectReinstated(int oref, CacheObject object) throws CacheException;
    void objectDiscarded(int oref) throws CacheException;
    void removeObjectFromMap(int oref) throws CacheException;
    void setInAttachMode(boolean attaching) throws CacheException;
}
