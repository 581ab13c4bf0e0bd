/*
 * Declares what the binding's own classes ask of a database beyond Database: its class loader and
 * detached-objects manager, making, opening, testing and deleting objects by class name with an
 * id, an oid or a candidate key, and Java byte or character streams over a stream object.
 * AbstractCacheField casts an object's database to this type to reach the stream methods.
 */
package com.selberix.cache;

import com.privitec.runtime.DetachedObjectsManager;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;

/** What the binding's own classes need of a database beyond {@link Database}. */
public interface SysDatabase extends Database {
    ClassLoader getClassLoader();
    DetachedObjectsManager getDetachedObjectsManager();
    String getCacheClassForJavaClassSQL() throws CacheException;
    CacheObject newCacheObject(String className, String nativeObject) throws CacheException;
    CacheObject openCacheObject(String className, String id) throws CacheException;
    /**
     * Only the oid form also takes a concurrency mode and a lock timeout; the class-and-id form
     * above takes neither.
     */
    CacheObject openCacheObject(Oid oid, int concurrency, int timeout) throws CacheException;
    CacheObject openByKey(String className, CandidateKey key, int concurrency) throws CacheException;
    boolean existsObject(String className, Id id) throws CacheException;
    void deleteObject(String className, Id id) throws CacheException;
    /**
     * Only the delete by candidate key returns a boolean; the delete by id returns nothing.
     */
    boolean deleteObject(String className, CandidateKey key) throws CacheException;
    CacheInputStream getInputStream(CacheObject stream) throws CacheException;
    CacheReader getReader(CacheObject stream) throws CacheException;
    CacheOutputStream getOutputStream(CacheObject stream) throws CacheException;
    CacheWriter getWriter(CacheObject stream) throws CacheException;
}
