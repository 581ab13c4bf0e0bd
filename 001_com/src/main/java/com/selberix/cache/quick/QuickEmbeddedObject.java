package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An embedded (serial) object. Its state is its own (new, or deserialized), or read from the column
 * of the persistent object that holds it on first use.
 */
public class QuickEmbeddedObject extends QuickCacheObject {
    private SerialStorage mStorage;
    private QuickPersistentObject mParent;
    private ColumnBasedField mField;

    /**
     * The state given here is used as it is and never read from a parent.
     */
    public QuickEmbeddedObject(SerialStorage storage) {
        super(storage.mClass);
        mStorage = storage;
    }

    public QuickEmbeddedObject(TableBasedClass cls) throws CacheException {
        this(new SerialStorage(cls, null));
    }

    /**
     * With a parent and field, the state is read lazily from the parent's row on first use.
     */
    public QuickEmbeddedObject(TableBasedClass cls, QuickPersistentObject parent, ColumnBasedField field) {
        super(cls);
        onSetStore(parent, field, cls);
    }

    /**
     * cls is not used; only the parent and the field are kept.
     */
    public void onSetStore(QuickPersistentObject parent, ColumnBasedField field, TableBasedClass cls) {
        mParent = parent;
        mField = field;
    }

    /**
     * The state is built once and cached; a parent without an id gives an empty state.
     */
    private SerialStorage storage() throws CacheException {
        if (mStorage != null) return mStorage;
        Object list = null;
        try {
            if (mParent.getId() != null) {
                // Row items are numbered from 1 here and list items from 0: a field in row item 3
                // is read at index 2.
                Object item = SysListProxy.getWrappedItem(((LightDatabase) getDatabase()).loadObject(mParent.getId().toString(), mParent.mClass), mField.getColumnIndexForGet() - 1);
                list = item == null ? null : SysListProxy.getSysList(item);
            }
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to read embedded object " + mField.getName());
        }
        return mStorage = new SerialStorage(mClass, list);
    }

    private int slot(String name) throws CacheException {
        ColumnBasedField f = mClass.getField(name);
        if (f == null) throw new CacheException("Class " + mClass.getName() + " has no property " + name);
        return f.getColumnIndexForSet();
    }

    public Dataholder getProperty(int ii, int jj, int mode, String name) throws CacheException {
        // An unset property reads as an empty Dataholder, never null.
        Dataholder v = storage().mValues[slot(name)];
        return v == null ? new Dataholder() : v;
    }

    public void setProperty(int ii, int jj, int mode, int isArray, String name, Dataholder value) throws CacheException {
        storage().mValues[slot(name)] = value;
        // the holder sees a changed value (a new object over the same state) and saves it
        if (mParent != null) mParent.setProperty(mField, new Dataholder(new QuickEmbeddedObject(storage())), true, false);
    }

    /** Name to value of each set property. */
    protected Iterator getAllProperties() throws CacheException {
        Map m = new LinkedHashMap();
        // Properties come in field order, and unset ones are skipped.
        for (ColumnBasedField f : mClass.mFields) if (storage().mValues[f.getColumnIndexForSet()] != null) m.put(f.getName(), storage().mValues[f.getColumnIndexForSet()]);
        return m.entrySet().iterator();
    }

    public Object getSerialState(Object obj) throws CacheException {
        return storage().serialize(this);
    }

    /** An object held by an unsaved persistent object saves that one first. */
    public void ensureSaved() throws CacheException {
        // The parent is saved without recursing into its references.
        if (mParent != null && mParent.getId() == null) mParent.save(false);
    }
}
