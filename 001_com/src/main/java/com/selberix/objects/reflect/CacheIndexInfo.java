/*
 * Holds the definition of one index, set once by the constructor and read back through getters.
 * The constructor checks nothing, so null values pass through as given.
 */
package com.selberix.objects.reflect;

/**
 * An index to define: its properties ("a,b"), or the SQL columns they map to.
 */
public class CacheIndexInfo {
    private final String mName, mSQLName, mProperties, mType;
    /**
     * The columns array is stored and returned as passed, not copied, so later changes by the
     * caller show through.
     */
    private final String[] mColumns;
    /**
     * Three independent flags; nothing checks that they agree with each other.
     */
    private final boolean mPrimaryKey, mIdKey, mUnique;

    public CacheIndexInfo(String name, String sqlName, String properties, String[] columns,
                          boolean primaryKey, boolean idKey, boolean unique, String type) {
        mName = name;
        mSQLName = sqlName;
        mProperties = properties;
        mColumns = columns;
        mPrimaryKey = primaryKey;
        mIdKey = idKey;
        mUnique = unique;
        mType = type;
    }

    public String getObjectName() { return mName; }
    public String getSQLName() { return mSQLName; }
    public String getProperties() { return mProperties; }
    public String[] getColumnArray() { return mColumns; }
    public boolean isPrimaryKey() { return mPrimaryKey; }
    public boolean isIdKey() { return mIdKey; }
    public boolean isUnique() { return mUnique; }
    public String getType() { return mType; }
}
