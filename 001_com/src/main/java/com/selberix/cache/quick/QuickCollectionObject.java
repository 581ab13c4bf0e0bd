package com.selberix.cache.quick;

/** A list (List) or array (Map) property's live collection, and the serial value it was loaded from. */
public class QuickCollectionObject extends QuickCacheObject {
    /**
     * A Map for an array property, a List for a list property.
     */
    private final Object mCollection;
    private Object mSerialValue;

    public QuickCollectionObject(TableBasedClass cls, Object collection) {
        super(cls);
        mCollection = collection;
    }

    public Object getCollection() { return mCollection; }
    public Object getSerialValue() { return mSerialValue; }
    public void setSerialValue(Object value) { mSerialValue = value; }
    /**
     * Hands out the live collection itself, so changes made through it reach the saved value.
     */
    public Object newJavaInstance() { return mCollection; }
}
