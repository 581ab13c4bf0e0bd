package com.selberix.objects.reflect;

/** A column of a class's table: the field it stores, or, inside an embedded object, the column that holds it. */
public class SQLColumn {
    private final String mName, mFieldName;
    private final CacheField mField;
    private final SQLColumn mContaining;

    /**
     * For a column inside an embedded object, containing is the column that holds it; the other
     * values are kept as given.
     */
    public SQLColumn(String name, CacheField field, SQLColumn containing, String fieldName) {
        mName = name;
        mField = field;
        mContaining = containing;
        mFieldName = fieldName;
    }

    public String getName() { return mName; }

    public CacheField getField() { return mField; }

    public SQLColumn getContainingColumn() { return mContaining; }

    public String getFieldName() { return mFieldName; }
}
