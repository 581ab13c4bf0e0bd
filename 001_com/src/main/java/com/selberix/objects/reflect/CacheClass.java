package com.selberix.objects.reflect;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;

import java.lang.reflect.InvocationTargetException;

/**
 * A class of the object store. The metadata comes from the subclass; opening, creating and
 * deleting objects go through the class's database and come back wrapped in the class's Java
 * class (a {@link CacheRootObject} subclass, by default {@link Persistent} or {@link SerialObject}).
 */
public abstract class CacheClass {
    public abstract String getName();
    public abstract CacheClass getSuperclass() throws CacheException;
    public abstract SysDatabase getDatabase();
    public abstract CacheField[] getFields() throws CacheException;
    public abstract CacheField getField(String name) throws CacheException;
    public abstract boolean isPersistent();
    public abstract String getFullSQLTableName();
    /** The Java class of the objects: a wrapper class, or for a datatype class its value class. */
    public abstract String getJavaClassName();
    /** The POJO class the class maps, or null. */
    public abstract String getJavaPojoName() throws CacheException;
    /** The primary key, else a unique index; null when the class has none. */
    public abstract CandidateKeyInfo getBestCandidateKey() throws CacheException;
    public abstract CandidateKeyInfo getCandidateKeyInfo(String keyName) throws CacheException;

    /** The POJO field or getter that holds the id, or null for the defaults. */
    public String getIdPlaceholder() { return null; }

    public boolean eagerFetchRequiredForPOJO() { return false; }

    public Class getJavaClass() {
        try {
            ClassLoader l = getDatabase().getClassLoader();
            // The database's class loader wins; without one, the thread's context loader. true
            // runs static initializers on load.
            Class c = Class.forName(getJavaClassName(), true, l != null ? l : Thread.currentThread().getContextClassLoader());
            // A loaded class that is not a CacheRootObject subclass is ignored, just like one that
            // fails to load.
            if (CacheRootObject.class.isAssignableFrom(c)) return c;
        } catch (Exception e) { }
        return isPersistent() ? Persistent.class : SerialObject.class;
    }

    public boolean isAssignableFrom(CacheClass c) throws CacheException {
        // Walks c and its superclasses by name: a class is assignable from itself, and a null c
        // gives false.
        for (; c != null; c = c.getSuperclass()) if (getName().equals(c.getName())) return true;
        return false;
    }

    /** A new object of the class; the native object must be null or empty. */
    public Object newInstance(String nativeObject) throws CacheException {
        // The database builds the object; newJavaInstance wraps it in the Java class.
        return getDatabase().newCacheObject(getName(), nativeObject).newJavaInstance();
    }

    /** Wraps a {@link CacheObject}. */
    public Object newInstance(Object cacheObject) throws CacheException { return newInstance((CacheObject) cacheObject, false); }

    public Object newInstance(CacheObject object, boolean deleteCacheObject) throws CacheException {
        try {
            // The Java class needs a public constructor taking one CacheObject.
            return getJavaClass().getConstructor(CacheObject.class).newInstance(object);
        } catch (InvocationTargetException e) {
            // A CacheException thrown by the constructor passes out unwrapped, keeping its code;
            // other causes are wrapped with code 0.
            throw e.getCause() instanceof CacheException ? (CacheException) e.getCause() : new CacheException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // A missing constructor, an abstract class or a denied access end up here.
            throw new CacheException(e, "Can not create Java object of class " + getName());
        }
    }

    /** Code 5809 when there is no object with that id. */
    public Object openObject(Id id) throws CacheException {
        return getDatabase().openCacheObject(getName(), id.toString()).newJavaInstance();
    }

    public Object openByKey(CandidateKey key) throws CacheException {
        return getDatabase().openByKey(getName(), key, -1).newJavaInstance();
    }

    public boolean existsObject(Id id) throws CacheException { return getDatabase().existsObject(getName(), id); }

    public void deleteObject(Id id) throws CacheException { getDatabase().deleteObject(getName(), id); }

    public void deleteObjectByKey(CandidateKey key) throws CacheException { getDatabase().deleteObject(getName(), key); }

    public CandidateKey createKey(String keyName) throws CacheException {
        // Throws CacheException when the class has no key of that name.
        return newKey(getCandidateKeyInfo(keyName), keyName);
    }

    /** A key filled from comma-separated values. */
    public CandidateKey createKey(String keyName, String values) throws CacheException {
        // The values are split as in CandidateKey.set: the last column takes any extra commas.
        CandidateKey key = createKey(keyName);
        key.set(values);
        return key;
    }

    public CandidateKey createBestCandidateKey() throws CacheException {
        // The empty name only shows in the error when the class has no key at all.
        return newKey(getBestCandidateKey(), "");
    }

    private CandidateKey newKey(CandidateKeyInfo info, String keyName) throws CacheException {
        // A null info means the class has no such key.
        if (info == null) throw new CacheException("Class " + getName() + " has no key " + keyName);
        return new CandidateKey(getName(), info);
    }

    public String toString() { return getName(); }
}
