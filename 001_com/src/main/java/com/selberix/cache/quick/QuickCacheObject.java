package com.selberix.cache.quick;

import com.selberix.cache.AbstractCacheObject;
import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * An object of a light database's class, held on the client. Each gets its own oref (objects are
 * equal by oref). The count is -1 once cleaned up, until reinstated.
 */
public abstract class QuickCacheObject extends AbstractCacheObject {

    /**
     * Ids come from nextOref, so the first object gets 1 and no two objects share one.
     */
    private static int sOrefs;
    protected TableBasedClass mClass;
    private int mCount;

    public QuickCacheObject(TableBasedClass cls) {
        super(cls.getDatabase(), cls.getName(), nextOref());
        mClass = cls;
        mCacheClass = cls;
    }

    private static synchronized int nextOref() { return ++sOrefs; }

    public int getCount() { return mCount; }
    /**
     * Sets the count back to 0 after cleanup left it at -1.
     */
    public void reinstate() throws CacheException { mCount = 0; }
    protected void cleanup() { mCount = -1; }
    protected void close() throws CacheException { cleanup(); }

    /** A discarded object (count 0) may come back: ACO needs it locked by this thread. */
    public synchronized void increaseCount() throws CacheException {
        lock();
        super.increaseCount();
        mCount++;
    }

    /** Locks the Database before the object, as a release and increaseCount do. */
    public void decreaseCount() throws CacheException {
        // Locks in the same order as the other paths that take both, so none waits on the other's
        // lock.
        synchronized (mDB) {
            synchronized (this) {
                super.decreaseCount();
                mCount--;
            }
        }
    }

    public Dataholder getProperty(int ii, int jj, int mode, String name) throws CacheException { throw new CacheException("Object of class " + mClass.getName() + " has no properties"); }
    public void setProperty(int ii, int jj, int mode, int isArray, String name, Dataholder value) throws CacheException { throw new CacheException("Object of class " + mClass.getName() + " has no properties"); }
    public Oid getOid() throws CacheException { return null; }
    public Id getId() throws CacheException { return null; }
    public void invalidate() throws CacheException {}
    public Dataholder[] runInstanceMethod(String name, int[] outputArgs, Dataholder[] input, int timeout) throws CacheException { throw new CacheException("Instance methods are not supported in light mode: " + name); }

    public ZRef getZRef() throws CacheException {
        Id id = getId();
        // An unsaved object has no id yet; its reference then carries only the class name.
        return new ZRef(id == null ? null : id.toString(), mClass.getName());
    }

    /** The reference by which the light database caches an object. */
    public static class ZRef {
        private final String mId, mClassName;

        ZRef(String id, String className) {
            mId = id;
            mClassName = className;
        }

        public String getIdString() { return mId; }
        public String getClassName() { return mClassName; }
    }

    /**
     * The value to write for a field: null = leave the column as it is, a Dataholder holding null
     * = write NULL, UNCHANGED = a child-table collection of an object without id yet. A reference
     * is saved first (when new, or when recurse) and written as its id; an embedded object as its
     * serialized list; a stream as its new content; a list or array goes to its child table.
     */
    public Object valueToSave(ColumnBasedField field, Object value, boolean recurse) throws CacheException, SQLException {
        // Anything that is not a Dataholder, null included, is returned as it is, so null leaves
        // the column alone.
        if (!(value instanceof Dataholder)) return value;
        Object o = ((Dataholder) value).getObject();
        LightDatabase db = (LightDatabase) getDatabase();
        // A Dataholder holding null is returned as it is and writes NULL.
        if (o == null) return value;
        // A one-to-many relationship has no column of its own and is never written from this side.
        if (field.isOneToManyRelationship()) return null;
        if (field.isChildTable()) {
            Id id = getId();
            // A child row needs the parent's id; until the object is saved the collection is not
            // written.
            if (id == null) return Mappings.UNCHANGED;
            if (o instanceof QuickCollectionObject) o = ((QuickCollectionObject) o).getCollection();
            // the child class tells where the key goes in a child row
            if (!db.isClassRegistered(field.getChildTableName())) db.createQuickCacheClass(field);
            // Child rows are keyed by the parent id as a string.
            if (o instanceof List) db.saveChildList(field.getChildTableName(), id.toString(), (List) o, recurse);
            else db.saveChildArray(field.getChildTableName(), id.toString(), (Map) o, recurse);
            // The collection lives in its child table, so the holder's own column is left as it
            // is.
            return null;
        }
        // A stream property is replaced by its new content, which is null when nothing was
        // written, and then the column stays unchanged.
        if (o instanceof QuickStreamObject || o instanceof QuickReaderObject) o = ((QuickCacheObject) o).written();
        if (field.isStream()) {
            // Raw bytes and text are turned into streams so the adapter can wrap them.
            if (o instanceof byte[]) o = new ByteArrayInputStream((byte[]) o);
            if (o instanceof String) o = new StringReader((String) o);
            return o == null ? null : o instanceof InputStream ? db.wrapBinaryStream((InputStream) o, this) : db.wrapCharacterStream((Reader) o, this);
        }
        // An embedded object is written as its serialized bytes.
        if (o instanceof QuickEmbeddedObject) return ((QuickEmbeddedObject) o).getSerialState(null);
        if (o instanceof CacheObject) {
            CacheObject ref = (CacheObject) o;
            // A reference is saved first when it has no id, or when recurse asks for it, so getId
            // below returns a value.
            if (recurse || ref.getId() == null) ref.save(recurse);
            return ref.getId().toString();
        }
        return o;
    }

    /** A stream's new content, null when nothing was written. */
    Object written() { return null; }
}
