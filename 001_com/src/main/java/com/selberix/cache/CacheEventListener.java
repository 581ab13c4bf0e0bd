/*
 * Callback for CacheEvent; the handler may throw CacheException.
 */
package com.selberix.cache;

import com.selberix.objects.CacheException;

public interface CacheEventListener extends java.util.EventListener {
    void handleEvent(CacheEvent event) throws CacheException;
}
