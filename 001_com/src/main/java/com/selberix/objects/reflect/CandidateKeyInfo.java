/*
 * Holds a unique key's name, SQL constraint name, columns and two flags, all set in the
 * constructor; toString renders the name with its column names.
 */
package com.selberix.objects.reflect;

/** A unique key of a class: its name, its SQL constraint name and its columns. */
public class CandidateKeyInfo {
    private final String mName, mSQLName;
    private final SQLColumn[] mColumns;
    private final boolean mPrimary, mIdKey;

    public CandidateKeyInfo(String name, String sqlName, SQLColumn[] columns, boolean primary, boolean idKey) {
        mName = name;
        mSQLName = sqlName;
        mColumns = columns;
        mPrimary = primary;
        mIdKey = idKey;
    }

    public String getName() { return mName; }

    public String getSQLName() { return mSQLName; }

    public SQLColumn[] getColumns() { return mColumns; }

    public boolean isPrimaryKey() { return mPrimary; }

    public boolean isIdKey() { return mIdKey; }

    /** "Key{col1,col2}". */
    public String toString() {
        StringBuilder sb = new StringBuilder(mName).append('{');
        // A comma goes before every column but the first: key K with columns a and b gives K{a,b},
        // and no columns gives K{}.
        for (int i = 0; i < mColumns.length; i++) sb.append(i > 0 ? "," : "").append(mColumns[i].getName());
        return sb.append('}').toString();
    }
}
