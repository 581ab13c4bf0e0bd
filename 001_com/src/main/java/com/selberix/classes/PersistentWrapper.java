package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

/** A handle that stands for a persistent object without being a {@link Persistent}. */
public interface PersistentWrapper {
    CacheClass getCacheClass() throws CacheException;
    /**
     * The CacheObject that this wrapper stands for.
     */
    CacheObject getProxy();
}
