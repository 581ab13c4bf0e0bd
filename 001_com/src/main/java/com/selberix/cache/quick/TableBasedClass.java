package com.selberix.cache.quick;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.TableLayout;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class of a light database, laid out in tables as TableLayout decides. Its settable fields come
 * in slot order: the ID (slot 0, row item 1), the column properties (row items from 3, after the
 * class chain), the one-to-many relationships, then the child-table collections, which have no
 * slot in a value list. A class whose name starts with % is a datatype class without fields.
 */
public class TableBasedClass extends CacheClass {

    protected final LightDatabase mDb;
    protected String mName;
    protected TableLayout mLayout;
    protected String mSchema, mTable;
    protected final List<ColumnBasedField> mFields = new ArrayList<ColumnBasedField>();
    protected ColumnBasedField mIdField;

    /**
     * The name may be null until init reads it from the layout.
     */
    protected TableBasedClass(LightDatabase db, String name) {
        mDb = db;
        mName = name;
    }

    /** Reads the class's layout (if it has one) and builds its fields. */
    protected void init(TableLayout layout) throws CacheException {
        mLayout = layout;
        if (layout != null) mName = layout.getName();
        // A class is registered even without a layout, as datatype classes are.
        mDb.registerClass(this);
        if (layout == null) return;
        mSchema = layout.getSchema();
        mTable = layout.getTable();
        try {
            // Only a persistent class gets the ID field, at slot 0 and row item 1.
            if (isPersistent()) mFields.add(mIdField = new ColumnBasedField(this, null, 0, 1));
            List<String[]> props = layout.properties(mDb.myConnection());
            // These three passes fix the slot order: columns, then one-to-many relationships, then
            // child tables. Reordering them shifts every later slot.
            for (String[] m : props) if (!TableLayout.isChildTable(m) && !TableLayout.isOneToMany(m)) add(m, true);
            for (String[] m : props) if (TableLayout.isOneToMany(m)) add(m, false);
            for (String[] m : props) if (TableLayout.isChildTable(m)) add(m, false);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to read class " + mName);
        }
    }

    /** A field in the next slot; a column's row item follows the ID and the class chain (in a serial object, the class name). */
    protected void add(String[] m, boolean column) throws SQLException {
        int set = mFields.size();
        // In a persistent class the row item is slot + 2 (ID at item 1, class chain at item 2), so
        // slot 1 reads item 3; in a serial class it is slot + 1. A field without a column gets -1.
        mFields.add(new ColumnBasedField(this, m, set, column ? set + (isPersistent() ? 2 : 1) : -1));
    }

    public String getName() { return mName; }
    public SysDatabase getDatabase() { return mDb; }
    public boolean isPersistent() { return mLayout != null && mLayout.isPersistent(); }
    public boolean isSerial() { return mLayout != null && mLayout.isSerial(); }
    public boolean hasSerialStorage() { return isSerial(); }
    public boolean isChild() { return false; }
    public CacheField getParentField() { return null; }
    public boolean isVerified() { return true; }
    public void verifyClass() {}
    public int getKeyColumn() { return 0; }
    public int getXClassNameColumn() { return 2; }
    public int getRowIdColumnNumber() { return 1; }
    public TableBasedClass getSQLTableMetadata() { return this; }
    public String getSchemaName() { return mSchema; }
    public String getSQLTableName() { return mTable; }
    public String getFullSQLTableName() { return mSchema + "." + mTable; }
    public String getFullSQLTableNameQuoted() { return TableLayout.q(mSchema) + "." + TableLayout.q(mTable); }
    public ColumnBasedField getIdField() { return mIdField; }
    /**
     * This count includes the ID and the child-table fields.
     */
    public int getNumberOfCachedElements() { return mFields.size(); }
    public Iterator getAllSettableFieldsIterator() { return mFields.iterator(); }
    public ColumnBasedField getField(String name, int shortHash, int sqlHash) { return getField(name); }
    public void setupEmbeddedField(ColumnBasedField field) { field.mEmbeddedSetUp = true; }

    /** The ID and every field with a slot in a value list. */
    public int getNumberOfColumnsForSet() {
        int n = 0;
        for (ColumnBasedField f : mFields) if (!f.isChildTable()) n++;
        return n;
    }

    /** The class table's columns in row order, quoted, comma separated. */
    public String getColumnsSQL() {
        // The ID and the chain come first, then each field whose row item is above 2. Fields with
        // -1 are skipped, which keeps row order.
        StringBuilder sb = new StringBuilder(TableLayout.q(TableLayout.ID) + ", " + TableLayout.q(TableLayout.CHAIN));
        for (ColumnBasedField f : mFields) if (f.getColumnIndexForGet() > 2) sb.append(", ").append(TableLayout.q(f.getSQLColumn().getName()));
        return sb.toString();
    }

    public ColumnBasedField getField(String name) {
        // The ID field is never found by name.
        for (ColumnBasedField f : mFields) if (f != mIdField && f.getName().equals(name)) return f;
        return null;
    }

    public CacheField[] getFields() {
        List<CacheField> l = new ArrayList<CacheField>(mFields);
        // The ID is left out, so for a persistent class index i here is slot i + 1.
        l.remove(mIdField);
        return l.toArray(new CacheField[0]);
    }

    public CacheClass getSuperclass() throws CacheException {
        String s = mLayout == null ? null : mLayout.getSuperName();
        return s == null ? null : mDb.getCacheClass(s);
    }

    /** A datatype class's value class; null for object classes (their wrapper is Persistent or SerialObject). */
    public String getJavaClassName() {
        return mName.startsWith("%") ? TableLayout.datatype(mName)[2] : null;
    }

    public String getJavaPojoName() { return mLayout == null ? null : mLayout.getJavaClass(); }

    /** The value of a class parameter, null if none. */
    public String getParameter(String name) {
        // A class without a layout has no parameters.
        for (String[] m : mLayout == null ? new ArrayList<String[]>() : mLayout.members)
            if (TableLayout.kind(m) == TableLayout.CLASS_PARAM && name.equals(m[1])) return m[7];
        return null;
    }

    public String getVersionPropertyName() { return getParameter("VERSIONPROPERTY"); }
    public String getIdPlaceholder() { return getParameter("IDPLACEHOLDER"); }

    public CandidateKeyInfo getBestCandidateKey() throws CacheException {
        CandidateKeyInfo best = null;
        for (String[] m : mLayout.members) {
            // Only unique keys of a kind up to IDKEY count.
            if (TableLayout.kind(m) > TableLayout.IDKEY || !TableLayout.hasFlag(m, 'U')) continue;
            // A key flagged P replaces the current choice; otherwise the first unique key found is
            // kept.
            if (best == null || TableLayout.hasFlag(m, 'P')) best = getCandidateKeyInfo(m[1]);
        }
        return best;
    }

    /** An index of the class by name; its columns are those of its properties. */
    public CandidateKeyInfo getCandidateKeyInfo(String keyName) throws CacheException {
        for (String[] m : mLayout.members) {
            if (TableLayout.kind(m) > TableLayout.IDKEY || !keyName.equals(m[1])) continue;
            List<SQLColumn> cols = new ArrayList<SQLColumn>();
            // The index lists its properties separated by spaces or commas.
            for (String p : m[7].split("[ ,]+")) cols.add(getField(p).getSQLColumn());
            return new CandidateKeyInfo(m[1], m[5], cols.toArray(new SQLColumn[0]), TableLayout.hasFlag(m, 'P'), false);
        }
        return null;
    }
}
