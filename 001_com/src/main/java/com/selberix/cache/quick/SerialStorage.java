package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of an embedded (serial) object: one value per field of its class. Serialized it is
 * the list [class name, value of each field], a reference as its id.
 */
public class SerialStorage {
    final TableBasedClass mClass;
    final Dataholder[] mValues;

    /** An empty state, or the state a serialized list holds. */
    public SerialStorage(TableBasedClass cls, Object list) throws CacheException {
        mClass = cls;
        // One value per field; a serial class has no ID field, so index i is field i.
        mValues = new Dataholder[cls.getNumberOfCachedElements()];
        try {
            // With no list, every value stays null.
            for (int i = 0; list != null && i < mValues.length; i++) {
                // Item 0 holds the class name, so field i is read from item i + 1.
                Object v = SysListProxy.getWrappedItem(list, i + 1);
                ColumnBasedField f = (ColumnBasedField) cls.getFields()[i];
                // An object field holds an id and is opened as an object of the field's type; any
                // other field keeps its value as read.
                mValues[i] = v != null && f.isObject() ? new Dataholder(cls.getDatabase().openCacheObject(f.getTypeName(), v.toString())) : new Dataholder(4096, v);
            }
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to read serial object of class " + cls.getName());
        }
    }

    /** The state a serialized list holds; the list names its class when className is null. */
    public SerialStorage(LightDatabase db, String className, Object list) throws CacheException {
        // With no className, the name is read from item 0 of the list.
        this((TableBasedClass) db.getCacheClass(className != null ? className : name(list)), list);
    }

    private static String name(Object list) throws CacheException {
        try {
            return SysListProxy.getString(list, 0);
        } catch (SQLException e) {
            throw new CacheException(e, "Serial object without class name");
        }
    }

    /** The serialized list's bytes; owner gives each value as it is written. */
    byte[] serialize(QuickCacheObject owner) throws CacheException {
        try {
            Object list = SysListProxy.createSysList();
            // The class name goes first, where the constructors read it back.
            SysListProxy.setString(list, mClass.getName());
            for (int i = 0; i < mValues.length; i++) {
                // With recurse false, a reference is saved only when it has no id yet.
                Object v = owner.valueToSave((ColumnBasedField) mClass.getFields()[i], mValues[i], false);
                SysListProxy.setObject(list, v instanceof Dataholder ? ((Dataholder) v).getObject() : v);
            }
            return (byte[]) SysListProxy.value(list);
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to serialize object of class " + mClass.getName());
        }
    }

    /** An empty collection or stream for a new object's field. */
    public static Dataholder newCollection(ColumnBasedField field) throws CacheException {
        TableBasedClass cls = (TableBasedClass) field.getType();
        // Case 1 gives a Map, 21 a relationship list, 32 a binary stream and 64 a character
        // stream; any other type gives a List.
        switch (field.getCollectionType()) {
            case 1: return new Dataholder(new QuickCollectionObject(cls, new HashMap()));
            case 21: return new Dataholder(new QuickRelationshipObject(cls, new ArrayList()));
            case 32: return new Dataholder(new QuickStreamObject(cls, null, new ByteArrayOutputStream()));
            case 64: return new Dataholder(new QuickReaderObject(cls, null, new CharArrayWriter()));
            default: return new Dataholder(new QuickCollectionObject(cls, new ArrayList()));
        }
    }

    /**
     * These always throw.
     */
    public static List getSerialList(List l, SysDatabase db, String elemType, int elementType, Object serial, int preciseType) throws SQLException { throw columnList(); }
    public static List getCommaSeparatedSerialList(List l, SysDatabase db, String elemType, int elementType, Object serial, int preciseType) throws SQLException { throw columnList(); }
    public static Map getSerialArray(Map m, SysDatabase db, String elemType, int elementType, Object serial, int preciseType) throws SQLException { throw columnList(); }
    public static Map getCommaSeparatedSerialArray(Map m, SysDatabase db, String elemType, int elementType, Object serial, int preciseType) throws SQLException { throw columnList(); }

    /** Lists and arrays live in child tables in this layout, never packed into a column. */
    private static SQLException columnList() { return new SQLException("Incorrect list: collections are kept in child tables"); }
}
