package com.selberix.objects.reflect;

import com.selberix.cache.Dataholder;
import com.selberix.classes.CacheRootObject;
import com.selberix.objects.CacheException;

/**
 * A property of a class. The subclass gives the metadata; the kind of the property follows from
 * its collection type (0 none, 1 array, 21 one-to-many relationship, 32 binary and 64 character
 * stream, any other a list) and its element type (256 datatype, 4608 reference, 8704 serial).
 * {@link #get} and {@link #set} read and write the property of a {@link CacheRootObject}.
 */
public abstract class CacheField {
    public abstract String getName();
    public abstract String getJavaName();
    /** The Java type of the property's value (of a stream property: the POJO's type). */
    public abstract String getJavaTypeName();
    public abstract CacheClass getType() throws CacheException;
    public abstract CacheClass getDeclaringCacheClass() throws CacheException;
    public abstract String getElementTypeName();
    public abstract int getCollectionType();
    public abstract int getElementType();
    public abstract String getInverseFieldName();
    /** 1 eager, 2 lazy, else by size. */
    public abstract int getFetchPolicy();
    public abstract boolean isRequired();
    public abstract boolean isVersionField();
    public abstract SQLColumn getSQLColumn();

    /**
     * Default 0; passed with the name to every property get and set.
     */
    public int getII() { return 0; }

    public int getJJ() { return 0; }

    /**
     * Only LITERAL is ever set, and only for a single datatype value.
     */
    public int getModifiers() { return isLiteral() ? CacheModifier.LITERAL : 0; }

    public boolean isCalculated() { return false; }

    public boolean isTransient() { return false; }

    public boolean isStream() { return TypeModifierHelper.isStream(getCollectionType()); }

    public boolean isArray() { return getCollectionType() == 1; }

    public boolean isRelationship() { return getCollectionType() == 21; }

    /**
     * Any non-zero code that is not array, relationship or stream counts as a list, so unknown
     * codes land here.
     */
    public boolean isList() { return getCollectionType() != 0 && !isArray() && !isRelationship() && !isStream(); }

    /**
     * Streams and single values are never collections.
     */
    public boolean isCollection() { return isList() || isArray() || isRelationship(); }

    public boolean isListOfDatatypes() { return isList() && getElementType() == 256; }

    public boolean isArrayOfDatatypes() { return isArray() && getElementType() == 256; }

    public boolean isElementPersistent() { return getElementType() == 4608; }

    /**
     * A literal is collection type 0 with element type 256.
     */
    public boolean isLiteral() { return getCollectionType() == 0 && getElementType() == 256; }

    public boolean isSerial() { return getCollectionType() == 0 && getElementType() == 8704; }

    public boolean isPersistent() { return getCollectionType() == 0 && isElementPersistent(); }

    /**
     * The value of the property of an object: a literal as its Java type; else the Java side of
     * the stored value (a CacheRootObject, a List or Map, a RelationshipObject, a stream), or null.
     */
    public Object get(Object target) throws CacheException {
        Dataholder data = ((CacheRootObject) target).getProxy().getProperty(getII(), getJJ(), isLiteral() ? 0 : 1, getName());
        // The holder converts to the Java type named by getJavaTypeName.
        if (isLiteral()) return data.getObject(getJavaTypeName());
        // A missing stored value gives null rather than an exception.
        return data.getCacheObject() == null ? null : data.getCacheObject().newJavaInstance();
    }

    /**
     * Every value goes through Dataholder.create whatever its kind; only arrays pass flag 1.
     */
    public void set(Object target, Object value) throws CacheException {
        ((CacheRootObject) target).getProxy().setProperty(getII(), getJJ(), 0, isArray() ? 1 : 0, getName(), Dataholder.create(value));
    }
}
