package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;

/** The Java handle of a stored object of a persistent class. */
public class Persistent extends RegisteredObject {
    public Persistent(CacheObject object) throws CacheException { super(object); }

    public static Object _open(Database db, Oid oid) throws CacheException {
        // Returns the Java handle made for the opened object, not the CacheObject itself.
        return ((SysDatabase) db).openCacheObject(oid, -1, 0).newJavaInstance();
    }

    /** Null before the first save. */
    public Id getId() throws CacheException { return mInternal.getId(); }

    public Oid getOid() throws CacheException { return mInternal.getOid(); }

    public void save() throws CacheException { save(true); }

    /** Inserts or updates the object; deep saves the objects it refers to as well. */
    public void save(boolean deep) throws CacheException { mInternal.save(deep); }

    /** Drops what was read; code 5809 when the object is no longer stored. */
    public void _reload() throws CacheException {
        // Cached state is dropped before the check, so it is gone even when the exception follows.
        mInternal.invalidate();
        Id id = getId();
        // An object that was never saved has no id and counts as not stored.
        if (id == null || !getCacheClass().existsObject(id))
            throw new CacheException("Object " + id + " of class " + getCacheClass().getName() + " does not exist", 5809);
    }

    /** The values of this object's best key, or null when its class has none. */
    public CandidateKey getBestCandidateKey() throws CacheException {
        CandidateKeyInfo info = getCacheClass().getBestCandidateKey();
        if (info == null) return null;
        CandidateKey key = new CandidateKey(getCacheClass().getName(), info);
        SQLColumn[] columns = info.getColumns();
        for (int i = 0; i < columns.length; i++) {
            Object v = columns[i].getField().get(this);
            // Values go in column order as strings, and a null value stays null. A referenced
            // Persistent gives its id, so an object with id 42 is stored as "42".
            key.set(i, v == null ? null : String.valueOf(v instanceof Persistent ? ((Persistent) v).getId() : v));
        }
        return key;
    }
}
