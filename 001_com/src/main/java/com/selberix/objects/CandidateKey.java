package com.selberix.objects;

import com.selberix.objects.reflect.CandidateKeyInfo;

import java.util.Arrays;

/** Values of a unique key (an index, the primary key or the id) of a class, one per key column. */
public class CandidateKey {
    private final String mClassName;
    private final CandidateKeyInfo mInfo;
    private final String[] mValues;

    public CandidateKey(String className, CandidateKeyInfo info) {
        mClassName = className;
        mInfo = info;
        // One slot per key column, all null until set.
        mValues = new String[info.getColumns().length];
    }

    public int getLength() { return mValues.length; }

    public void set(int i, String value) { mValues[i] = value; }

    /** Comma-separated values in column order; the last column takes the rest. */
    public void set(String values) {
        // The limit keeps later commas in the last value: two columns and "a,b,c" give "a" and
        // "b,c"; fewer values leave later slots unchanged.
        String[] v = values.split(",", mValues.length);
        System.arraycopy(v, 0, mValues, 0, v.length);
    }

    /**
     * A copy, so callers can not change the key through it.
     */
    public String[] toArray() { return mValues.clone(); }

    public boolean isIdKey() { return mInfo.isIdKey(); }

    public boolean isPrimaryKey() { return mInfo.isPrimaryKey(); }

    public Object toIdValue() { return mValues[0]; }

    /** The values as a list of strings, in column order. */
    public Object toSysList() { return Arrays.asList(toArray()); }

    public String getSQLName() { return mInfo.getSQLName(); }

    /** "Class:Key{col1,col2}[v1,v2]", the form ProxyManager.parseKeyString reads. */
    public String toString() {
        // A value still unset prints as "null".
        return mClassName + ':' + mInfo + '[' + String.join(",", mValues) + ']';
    }
}
