/*
 * Keeps one database row in memory as per-column values and writes only the changed columns back.
 * The raw loaded row sits in mFieldValues and is read lazily. Each column's Dataholder is cached
 * in mCachedValues, and its bit flags are kept in mFieldState, both indexed by the field's set
 * index. getProperty loads the row by id on first need and builds scalars, references, embedded
 * objects, collections and streams from it. setProperty and the collection paths mark columns
 * dirty; saveLocked then walks the settable fields in column order, fills a sys list with values
 * or undefined slots, creates or saves the row through LightDatabase, and invalidates the cache.
 * Callers lock the database before the object, and referenced objects are reference-counted
 * through setCachedValue.
 */
package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.LazyList;
import com.selberix.classes.Persistent;
import com.selberix.classes.PersistentWrapper;
import com.selberix.classes.RelationshipObject;
import com.selberix.jdbc.QuickStatement;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SList;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.TypeModifierHelper;
import com.privitec.runtime.DetachedObjectsManager;
import com.privitec.runtime.ObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.sql.DataSource;

/**
 * The object counts as closed once mCachedValues is null; every accessor that touches the
 * per-column arrays first calls assertNotClosed.
 */
public class QuickPersistentObject extends QuickCacheObject implements Mappings {
   /** Debug switch, off by default */
   private static boolean ENABLE_DEBUG_CLOSED = false;

   /**
    * Prefetched number of rows for lazy lists
    */
   private static final int INITIAL_FETCH_SIZE = 10;
   /**
    * postInit uses this larger batch only when the lazy initializer has had to open its own
    * connection, so that connection can be closed sooner.
    */
   private static final int MAX_FETCH_SIZE     = 100;

   /**
    * Flag indicating that value of this field was changed
    */
   private static final byte DIRTY = 1;

   /**
    * Flag indicating that reference value was retrieved from the database.
    */
   private static final byte REF_DIRTY = 2;

   /**
    * Flag marking field to be invalidated. Values which are not references should just be loaded from database.
    */
   private static final byte INVALID = 4;

   /**
    * Field is saved, no need to save again.
    */
   private static final byte SAVED = 8;

   /**
    * Flag indicating that field was not changed
    */
   private static final byte CLEAN = 0;

   /**
    * Holds one null string once the static block runs; checkCollectionOldValue compares a
    * collection's serial value with it so that an empty stored value is not treated as a change.
    */
   private static Object NULL_SYS_LIST = SysListProxy.createSysList();
   
   static {
      // The SQLException is swallowed, so building this constant can never make class
      // initialization fail.
      try {
         SysListProxy.setString(NULL_SYS_LIST, null);
      } catch (SQLException e) {}
   }
   
   /**
    * Cache for columns of the object.
    */
   private Object mFieldValues;

   /**
    * Each slot holds a Dataholder, UNCHANGED or null, and a null slot means the column was never
    * read or set. Setting the whole array to null is what marks the object closed.
    */
   private Object[] mCachedValues;

   /**
    * Bit flags per column, combined from DIRTY, REF_DIRTY, INVALID and SAVED. For example,
    * DIRTY|SAVED is 9, and invalidate(idx) turns it into DIRTY|INVALID, which is 5.
    */
   private byte [] mFieldState;

   /**
    * Chooses the parser that getCollection uses for serialized lists and arrays. The constructors
    * set it, getProperty resets it to 7502 after a fresh load, and getCollection switches from
    * 7506 to whichever format parsed first.
    */
   private int mLoadMethod;

   /**
    * True if object is currently in save process
    */
   protected boolean inSave = false;

   /**
    * Creates QuickPersistentObject that will be saved into database (not loaded from there)
    * @param cls - persistent class of the object
    */
   public QuickPersistentObject(TableBasedClass cls) {
      // A new object has no mFieldValues, so getProperty hands out empty Dataholders and new
      // collections until saveLocked creates the row.
      super(cls);
      mLoadMethod = 7503;
      int ncol = cls.getNumberOfCachedElements();
      mCachedValues = new Object [ncol];
      mFieldState = new byte [ncol];
      Arrays.fill(mFieldState, CLEAN);
      // invalidate() checks this same 0xff02 mark to skip a repeated invalidation.
      mState = 0xff02;
   }

   /**
    * For loaded objects
    */
   public QuickPersistentObject(TableBasedClass cls, Object values, int method) {
      // values is the raw row; getProperty reads column n at position n - 1 of it.
      super(cls);
      mLoadMethod = method;
      // logData rewinds values before printing it.
      if (Logger.getDebugCache()) {
         Logger.out.println("Loaded object: ");
         logData(values);
      }
      mFieldValues = values;
      int ncol = cls.getNumberOfCachedElements();
      mCachedValues = new Object [ncol];
      mFieldState = new byte [ncol];
      Arrays.fill(mFieldState, CLEAN);
      // getProperty sets the same 0xff01 mark after it loads a row itself.
      mState = 0xff01;
   }

   public boolean isClosed() {
      // A closed object may also be reported by the superclass even while its cache array still
      // exists.
      return mCachedValues == null || super.isClosed();
   }

   /**
    * The exception goes through throwClosedException so that subclasses can raise a different
    * type; the message carries the current reference count.
    */
   private void assertNotClosed() {
      if (mCachedValues != null) {
         return;
      }
      throwClosedException("Access to closed object. Count = " + getCount());
   }

   protected void throwClosedException(String message) {
      throw new IllegalStateException(message);
   }

   /**
    * Returns null for a closed object or an empty id column. The id is read through getProperty,
    * so this call can load the row.
    */
   public Id getId() throws CacheException {
      if (mCachedValues == null) {
         return null;
      }
      String idString = getProperty(mClass.getIdField()).getString();
      if (idString == null) {
         return null;
      }
      return new Id(idString);
   }

   /**
    * Same path as getId, with the class name added to form the Oid.
    */
   public Oid getOid() throws CacheException {
      if (mCachedValues == null) {
         return null;
      }
      String idString = getProperty(mClass.getIdField()).getString();
      if (idString == null) {
         return null;
      }
      return new Oid(idString, mClass.getName());
   }

   /**
    * A negative count means the object was released. It is brought back with an empty cache and
    * registered again in the database map under its class and id before a Java instance is made.
    */
   public Object newJavaInstance() throws CacheException {
      final LightDatabase db = (LightDatabase) getDatabase();
      synchronized(db) {
         if (getCount() < 0) {
            reinstate();
            mCachedValues = new Object[mClass.getNumberOfCachedElements()];
            String id = getProperty(mClass.getIdField()).getString();
            db.addToMap(this, null, mClass.getName(), id);
         }
         return super.newJavaInstance();
      }
   }

   /**
    * Performs closing of this object.
    */
   synchronized public void forceClose() throws CacheException {
      LightDatabase db = (LightDatabase) getDatabase();
      db.closeObject(getOid(), this);
      
      cleanup();
      super.forceClose();
      mFieldValues = null;
      mState |= 0xff02;
   }

   /**
    * Cleanup all cached objects immediately on close.
    */
   synchronized protected void cleanup() {
      if (mCachedValues != null) {
         for (int i = 0; i < mCachedValues.length; i++) {
            try {
               setCachedValue(i, null);
            }
            catch (CacheException e) {
               //do not care about exceptions here. It can be error condition, and now we must clean up as much as it is possible
            }
            mFieldState[i] = INVALID;
         }
      }
      mCachedValues = null;
      if (ENABLE_DEBUG_CLOSED) {
      }
      mState = 0xff02; //ancestor asserts on closed objects. 
      super.cleanup();
   }

   /**
    * When cleanup has already run, mCachedValues is null and the loop is skipped.
    */
   protected void finalize() throws Throwable {
      cleanup();
      super.finalize();
   }

   protected boolean isInSave() {
      return inSave;
   }

   /**
    * Starts a top-level save (inner is false) with a fresh sys list and reports 1 whatever the
    * outcome.
    */
   public int save(boolean deep) throws CacheException {
      save(((LightDatabase)getDatabase()).createSysList(), false, deep);
      return 1;
   }

   public int save(Object cols, boolean inner, boolean recurse) throws CacheException {
      // The Database is locked before the object, as a release and increaseCount lock them.
      synchronized (getDatabase()) {
         return saveLocked(cols, inner, recurse);
      }
   }

   /**
    * Return codes for an inner save: 0 means no column changed, 1 means columns changed or the
    * class has a version column, and 2 means child tables need a second pass. The caller of an
    * inner save writes cols itself; an outer save creates or saves the row here.
    */
   private synchronized int saveLocked(Object cols, boolean inner, boolean recurse) throws CacheException {
      // Reached again while this object is already saving, through a reference cycle. No columns
      // are written; an object without an id gets its row created from an empty column list, so
      // the referring object has an id to store.
      if (inSave) {
         if (inner) {
            try {
               SysListProxy.setInteger(cols, 0);
            } catch (SQLException e) {
               throw new SystemError("Failed to set number of columns");
            }
         }
         if (getId() != null) {
            if (inner) {
               return 0;
            }
            return 1;
         }
         else {
            try {
               if (!inner) {
                  SysListProxy.setInteger(cols, 0);
               }
            } catch (SQLException e) {
               throw new SystemError("Failed to set number of columns");
            }
            // The new id is stored with save set to false, so the id column is not marked dirty.
            setProperty(mClass.getIdField(), Dataholder.create(((LightDatabase)getDatabase()).create(mClass, cols)), false, true);
            if (inner) {
               return 0;
            }
            return 1;
         }
      }
      // Set before the fields are walked, so that any cycle back to this object takes the branch
      // above.
      inSave = true;
      // 2 means that a recursive save is needed
      int retVal = 1;
      // The id column is never written, and a child class also passes its parent separately to
      // createChild. With 10 settable columns, a plain class announces 9 columns and a child class
      // announces 8.
      int modifCount = mClass.isChild()?2:1;
      try {
         SysListProxy.setInteger(cols, mClass.getNumberOfColumnsForSet() - modifCount);
      } catch (SQLException e) {
         throw new SystemError("Failed to set number of columns");
      }
      // iterate through the columns
      
      boolean changedField = false;
      boolean needsCachedPropertyRefresh = false;
      Object parent = null;
      // For non-child classes parentIdx keeps this negative placeholder, which idx, counting up
      // from 0, never reaches, so isParentColumn stays false.
      int idx, parentIdx = -1234567;
      // A value of 0 or more records that a version column was written, so an inner save reports 1
      // even when nothing else changed.
      int versionIndex = -1;
      
      idx = 0;
      
      if (mClass.isChild() ) {
         parentIdx = ((ColumnBasedField)mClass.getParentField()).getColumnIndexForSet();
      }
      
      // iterate through the fields
      Iterator fields = mClass.getAllSettableFieldsIterator();
      while (fields.hasNext()) {
         try {  // SQLException
            ColumnBasedField field = (ColumnBasedField)fields.next();

            // Just a sanity check - make sure the current column number matches the next field:
            
            if (idx != field.getColumnIndexForSet() ) {
               throw new SystemError("Expected column " + idx + ", instead got " + field.getColumnIndexForSet() );
            }
            // skip id field
            if (idx == mClass.getIdField().getColumnIndexForSet() ) {
               idx++;
               continue;
            }
            assertNotClosed();
            // Only cached values are considered. A column that was never read or set stays null
            // and is written as an undefined slot.
            Object value = mCachedValues[idx];
            // special case for the version property
            if (field.isVersionField()) {
               if (value == null) {
                  value = getProperty(field);
               }
               if (value != null && value instanceof Dataholder) {
                  Dataholder dh = ((Dataholder)value);
                  if (dh.getObject() == null || dh.getLongValue() < 0) {
                     // a missing or negative version is saved as 0
                     dh = new Dataholder(0);
                  }
                  if (isSaved(idx)) {
                     SysListProxy.setUndefined(cols);
                  }
                  else {
                     dh.stuff(cols);
                     markSaved(idx);
                  }
                  versionIndex = idx;
                  idx++;
                  continue;
               }
            }
            boolean isParentColumn = idx == parentIdx;
            // SAVED columns are written as undefined, so the second pass started for child tables
            // does not write them again.
            if (isSaved(idx)) {
               value = null;
            }
            else if (isRefDirty(idx)) {
               value = valueToSave(field, value, recurse);
               if (value != null) {
                  if (field.isCollection()) {
                     checkCollectionOldValue(idx, value);
                  }
                  else if (field.isStream()) {
                     markDirty(idx);

                  }
               }
               if (field.isOneToManyRelationship()) {
                  invalidate(idx);
                  needsCachedPropertyRefresh = true;
               }
            }
            else if (isMutable(value) && mFieldValues != null) {
               // we have old and new values,
               // we need to decide
               // is this value really changed or not
               value = valueToSave(field, value, recurse);
               // A null value writes nothing: it takes the undefined slot below, so the later
               // columns keep their places.
               if (value != null) {
                  int pos = field.getColumnIndexForGet();
                  Object oldValue = SysListProxy.getByte(mFieldValues, pos - 1);
                  if (value.equals(oldValue)) {
                     value = null;
                  }
                  else {
                     markDirty(idx);
                  }
               }
            }
            // A column is written when it is dirty, or when it is the parent column and has a
            // value.
            if (value != null && (isDirty(idx) || isParentColumn) ) {
               changedField = true;
               needsCachedPropertyRefresh = true;
               // A Dataholder with no object is written as an explicit null, which is different
               // from the undefined slot that leaves a column untouched.
               if (value instanceof Dataholder) {
                  Dataholder dh = (Dataholder)value;
                  if (dh.getObject() == null) {
                     value = null;
                  }
               }
               // UNCHANGED is accepted only for child-table fields. It gets no slot in cols and
               // forces the recursive second save once the id exists.
               if (value == UNCHANGED) {
                  retVal = 2;
                  // child tables are written by a recursive save
                  if (!field.isChildTable()) {
                     throw new SystemError("Unexpected value.");
                  }
               }
               else {
                  // The parent reference is kept for createChild instead of being written into
                  // cols.
                  if (isParentColumn) {
                     if (!field.isObject()) {
                        throw new SystemError("Reference class expected  for parent column: class: " + mClass.getName() + ", column: " + field.getName());
                     }
                     parent = value;
                  }
                  else {
                     if (value instanceof byte[]) {
                        // An empty byte array in a %Library.List column is stored as null.
                        if (((byte[])value).length == 0 && "%Library.List".equals(field.getType().getName())) {
                           value = null;
                        }
                     }
                     SysListProxy.setObject(cols, value);
                     markSaved(idx);
                  }
               }
            }
            else {
               // Child-table fields have no slot in cols, so nothing is written for them.
               if (!field.isChildTable()) {
                  SysListProxy.setUndefined(cols);
               }
            }
         }
         catch (SQLException sqle) {
            // The wrapped error names the column index, the class and the id to help locate the
            // failing value.
            throw new SystemError(sqle, "Failed to set value to col #" + idx + " for Object of class " + mClass.getName() + "; id = " + getId());
         }
         idx++;
      }
      Dataholder id = getProperty(mClass.getIdField());
      LightDatabase db = (LightDatabase) getDatabase();
      // On an inner save the caller owns cols and writes it, so only the in-save flag and the
      // stream handler are dealt with here.
      if (inner) {
         inSave = false;
         if (!changedField) {
            if (versionIndex >= 0) {
               return 1;
            }
            return 0;
         }
         db.myAdapter().clearStreamHandler(this);
         if (retVal == 2) {
            return 2;
         }
         return 1;
      }
      else {
         if (!changedField && Logger.getDebugCache()) {
            Logger.out.println("Does not need save: " + id + "@" + mClass.getName() );
         }
         // A new object with no id and no loaded row is created here. Child classes go through
         // createChild with the parent; other classes register the new id in the database map
         // through setId.
         if (id.getObject() == null && mFieldValues == null) {
            if (mClass.isChild()) {
               String childId = db.createChild(mClass, parent, cols);
               id = new Dataholder(childId);
            }
            else {
               id = Dataholder.create(db.create(mClass, cols));
               setId(id);
            }
            changedField = true;
         }
         else if (changedField) {
            // An existing row is updated only when at least one column was written.
            db.save(getOid(), cols);
         }
         // Cleared before the recursive save below, so that save does a full pass instead of
         // taking the re-entry branch.
         inSave = false;
         // Child tables need the id first. The second save skips columns marked SAVED and writes
         // only what remains.
         if (retVal == 2) {
            // we need to load ids for children, then ...
            setId(id);
            save(recurse);
         }
         // After any write the cache is invalidated, so the next read reloads from the database.
         // Passing id keeps the newly created id.
         if (changedField) {
            db.myAdapter().clearStreamHandler(this);
            invalidate(id, recurse);
         }
         else {
            // Nothing was written, but references or collections may have changed, so any detached
            // Java copy is refreshed.
            if (needsCachedPropertyRefresh) {
               mState |= 0xff02;
               unswizzlePojo();
            }
         }
      }
      return 1;
   }

   /**
    * The argument is the value valueToSave produced. The column is marked dirty when it is
    * UNCHANGED, when nothing is cached, or when it differs from the cached collection's serial
    * value.
    */
   private void checkCollectionOldValue(int idx, Object oldValue) throws CacheException {
      if (oldValue.equals(UNCHANGED)) {
         markDirty(idx);
         return;
      }
      assertNotClosed();
      Dataholder value = (Dataholder)mCachedValues[idx];
      if (value == null) {
         markDirty(idx);
         return;
      }
      QuickCollectionObject col = (QuickCollectionObject)value.getObject();
      Object serialValue = col.getSerialValue();
      if (oldValue.equals(serialValue)) {
         return;
      }
      /* An empty value is equal to a null list
       * as fetched from the database.
       */
      if (SysListProxy.getBinaryLength(oldValue) == 0 && NULL_SYS_LIST.equals(serialValue)) {
         return;
      }
      // old value looks differently.
      markDirty(idx);
   }

   /**
    * True for Dataholders of type 384 (the type getSList builds) or 385, and for any Dataholder
    * holding an SList. False for null or an empty Dataholder.
    */
   private static boolean isMutable(Object value) throws CacheException {
      if (value == null) {
         return false;
      }
      if (value instanceof Dataholder) {
         int type = ((Dataholder)value).getType();
         if (type == 384 || type == 385) {
            return true;
         }
         value = ((Dataholder)value).getObject();
      }
      if (value == null) {
         return false;
      }
      if (value instanceof SList) {
         return true;
      }
      return false;
   }

   /**
    * markDirty adds a flag, while makeDirty replaces them all. For example, INVALID|SAVED (12)
    * becomes 13 with markDirty and 1 with makeDirty.
    */
   private void markDirty(int idx) {
      mFieldState[idx] |= DIRTY;
   }

   private void makeDirty(int idx) {
      mFieldState[idx] = DIRTY;
   }

   private void markSaved(int idx) {
      mFieldState[idx] |= SAVED;
   }

   private void clearSaved(int idx) {
      mFieldState[idx] &= ~SAVED;
   }

   /**
    * Replaces every flag, so SAVED and INVALID are dropped as well.
    */
   private void makeRefDirty(int idx) {
      mFieldState[idx] = REF_DIRTY;
   }

   private void makeClean(int idx) {
      mFieldState[idx] = CLEAN;
   }

   /**
    * Keeps DIRTY and REF_DIRTY while dropping SAVED, so a live collection can still be saved
    * later.
    */
   private void invalidate(int idx) {
      clearSaved(idx);
      mFieldState[idx] |= INVALID;
   }

   private boolean isDirty(int idx) {
      return (mFieldState[idx] & DIRTY) != 0;
   }

   private boolean isSaved(int idx) {
      return (mFieldState[idx] & SAVED) != 0;
   }

   private boolean isValid(int idx) {
      return (mFieldState[idx] & INVALID) == 0;
   }

   /**
    * Explicitly set values (DIRTY) take the same reference path in saveLocked as values read as
    * references (REF_DIRTY).
    */
   private boolean isRefDirty(int idx) {
      byte state = mFieldState[idx];
      return (state & DIRTY) != 0 || (state & REF_DIRTY) != 0;
   }

   /**
    * Builds a map of field name to value for every readable column except the id. Each getProperty
    * call may load the row, and the HashMap does not keep column order.
    */
   protected Iterator getAllProperties() throws CacheException {
      Map result = new HashMap(mClass.getNumberOfColumnsForSet());
      Iterator fields = mClass.getAllSettableFieldsIterator();
      while (fields.hasNext()) {
         ColumnBasedField field = (ColumnBasedField)fields.next();
         if (field == null || field.getColumnIndexForGet() <= 0 || field.equals(mClass.getIdField())) {
            continue;
         }

         Dataholder data = getProperty(field);
         if (data != null) {
            result.put(field.getName(), data);
         }
      }

      return result.entrySet().iterator();
   }

   /**
    * Reads every column with a non-zero set index into the cache before the row is forgotten,
    * clears the id through setId, which also removes it from the database map, and drops the
    * loaded row.
    */
   protected void objectDeleted() throws CacheException {
      Iterator fields = mClass.getAllSettableFieldsIterator();
      while (fields.hasNext()) {
         ColumnBasedField field = (ColumnBasedField)fields.next();
         if (field.getColumnIndexForSet() != 0) {
            setProperty(field, getProperty(field), false, true);
         }
      }
      setId(Dataholder.create(null));
      mFieldValues = null;
      mState |= 0xff02;
   }

   /**
    * Keeps the database map in step with the id column: the old id's entry is removed, the new
    * value is stored without a dirty mark, and a non-empty id is registered again.
    */
   protected void setId(Dataholder value) throws CacheException {
      ColumnBasedField idField = mClass.getIdField();
      String className = mClass.getName();
      LightDatabase db = (LightDatabase) getDatabase();

      // remove entry from hash map
      // by removing id (string) we remove
      // last reference to this object in global hash map
      // in the LightDatabase
      Dataholder idValue = getProperty(idField);
      if (idValue != null && idValue.equals(value)) {
         return;
      }
      if (idValue != null) {
         String stringId = idValue.getString();

         if (stringId != null) {
            db.removeFromMap(className, stringId);
         }
      }

      // set value
      setProperty(idField, value, false, true);

      if (value != null && value.getObject() != null) {
         db.addToMap(this, null, className, value.getString());
      }
   }

   /**
    * Invalidates cached values.
    */
   public void invalidate() throws CacheException {
      // already invalidated
      if ((mState & 0xff02) == 0xff02) {
         return;
      }
      invalidate(null, true);
   }

   /**
    * Invalidates cached values. Unless recurse is set, dirty references keep their flag.
    */
   synchronized protected void invalidate(Dataholder id, boolean recurse) throws CacheException {
      if (id == null) {
         id = getProperty(mClass.getIdField());
      }
      // so next time getProperty() will be called
      // local fields will be loaded
      mFieldValues = null;

      assertNotClosed();
      for (int i = 0; i < mCachedValues.length; i++) {
         Object cached = mCachedValues[i];
         if (cached instanceof Dataholder) {
            cached = ((Dataholder)cached).getObject();
         }
         if (cached instanceof QuickCollectionObject) {
            // Can't do anything about old collections - they are live.
            invalidate(i);
         }
         else {
            // if reference is dirty and recurse is false
            // flag will be kept
            boolean save = !recurse && isRefDirty(i);
            // Replacing the flags clears DIRTY and SAVED from the last save.
            mFieldState[i] = INVALID;
            if (save) {
               mFieldState[i] |= REF_DIRTY;
            }
         }
      }
      // The id is restored without a dirty mark, and makeClean lifts INVALID, so getProperty can
      // use the cached id to load the row again.
      setProperty(mClass.getIdField(), id, false, false);
      makeClean(mClass.getIdField().getColumnIndexForSet());

      if (mCachedValues != null) {
         String versionPropName = mClass.getVersionPropertyName();
         if (versionPropName != null) {
            ColumnBasedField field = mClass.getField(versionPropName);
            // Reading the version here reloads the row at once, so the cached version matches the
            // database after a save.
            getProperty(field);
         }
      }
      mState |= 0xff02;
      unswizzlePojo();
   }

   /**
    * Refreshes the detached Java copy only when a detached-objects manager already exists.
    */
   private void unswizzlePojo() throws CacheException {
      LightDatabase db = (LightDatabase) getDatabase();
      DetachedObjectsManager manager = db.getDetachedObjectsManagerIfExists();
      if (null != manager) {
         Object pojo = manager.findPOJO(getOid(), true);
         ObjectFactory.unswizzle(pojo);
      }
   }

   /**
    * The hashes and the name are passed to the class's field lookup; odmgHash is not used.
    */
   public Dataholder getProperty(int shortHash, int sqlHash, int odmgHash, String name) throws CacheException {
      return getProperty(mClass.getField(name, shortHash, sqlHash));
   }

   /**
    * Gets value of the property corresponding to the field the parameter represents
    */
   protected Dataholder getProperty(ColumnBasedField field) throws CacheException {
      int index = field.getColumnIndexForSet();
      assertNotClosed();
      Object value = mCachedValues[index];

      // UNCHANGED and invalid slots fall through to be rebuilt.
      if (value != null && value != UNCHANGED && isValid(index)) {
         return (Dataholder) value;
      }

      // Without a cached id no row can be loaded, mFieldValues stays null, and the new-object
      // branches below apply.
      if (mFieldValues == null) {
        // Have a live connection, but haven't looked at this object
        // on server. Lets load it.
         ColumnBasedField idField = mClass.getIdField();
         int columnIndex = idField.getColumnIndexForSet();

         Dataholder idValue = (Dataholder) mCachedValues[columnIndex];
         if (idValue != null && idValue.getObject() != null) {
            String oid = idValue.getString();
            LightDatabase db = (LightDatabase) getDatabase();
            mFieldValues = db.loadObject(oid, mClass);
            mLoadMethod = 7502;
            mState |= 0xff01;
         }
      }
      
      // now get relevant column index in the sys list from which we will get the property
      int pos = field.getColumnIndexForGet(); 

      // so if it is dirty, but invalid
      // simply make it clean
      if (!isValid(index)) {
         makeClean(index);
      }
      Object obj = value;
      if (field.isEmbedded()) {
         obj = getEmbeddedObject(field);
      }
      else if (pos < 0 && (field.getChildTableName()==null)) {
         throw new CacheException("Property " + field.getName() + " of class " + mClass.getName() + " can not be accessed " + "with Quick interface");
      }
      else if (mFieldValues == null && (field.getCollectionType() != 0) ) {
         // no values at all, and collection is expected, so
         // we will create empty collection to save in db.
         obj = SerialStorage.newCollection(field);
         makeRefDirty(index);
      }
      else if (mFieldValues == null) {
         // new object - no field values
      	obj = new Dataholder();
      }
      else if (!(field.isCollection())&&!(field.isStream()) ) {
         // getReferenceObject caches the reference itself and returns, skipping the setCachedValue
         // at the end.
         if (field.isObject()) {
            return getReferenceObject(field, pos, index);
         }
         else {
         	try {
            // Get indexes start at 1, so the sys list is read at pos - 1.
            Object theItem = SysListProxy.getWrappedItem(mFieldValues, pos - 1);
            // Columns typed %Library.List become type-384 Dataholders through getSList; other
            // columns are wrapped with type 4096.
            if (field.getTypeName().equals("%Library.List") ) {
                        obj = getSList( theItem );
                    } else {
                        obj = new Dataholder(4096, theItem);
                    }

            } catch (ArrayIndexOutOfBoundsException e) {
            	e.printStackTrace();
         	} catch (SQLException sqle) {
	              throw new CacheException(sqle, "Failed to get property " + field.getName());
	          }
         }
      }
      else {
         try {
            obj = getCollection(field);
            // if collection is quick collection it can be
            // dirty
            // by changing it outside quick interface
            makeRefDirty(index);
         }
         catch (SQLException e) {
            throw new CacheException(e, "Failed to get collection or stream for field " + field.getName());
         }
      }

      // setCachedValue moves the reference counts from any old referenced object to a new one.
      setCachedValue(index, obj);

      return (Dataholder) obj;
   }

   /**
    * Turns a serialized list into a sys list.
    * If the item is not a list, it is read as a comma separated string.
    */
    private static Dataholder getSList(Object theItem) throws SQLException {
        Object theList;
        try {
            theList = SysListProxy.getSysList(theItem);
            // fails if the item is not a list
            SysListProxy.countItems(theList);
        } catch (Exception e) {
            String s = SysListProxy.getString(theItem,0);
            StringTokenizer tok = new StringTokenizer(s, ",", false);
            theList = SysListProxy.createSysList();
            while (tok.hasMoreTokens() ) SysListProxy.setString(theList, tok.nextToken() );
        }
        return new Dataholder(384, theList );
    }

    /**
     * Equal values return early, so a referenced object is never counted twice. The old value's
     * object loses a count or is closed, and a new persistent object gains one, being reopened
     * first if it is closed.
     */
    private void setCachedValue(int idx, Object value) throws CacheException {
      Object cached = mCachedValues[idx];

      if (cached != null && value != null && cached.equals(value)) {
         return;
      }

      if (cached != null && cached instanceof Dataholder) {
         cached = ((Dataholder) cached).getObject();

         if (cached instanceof QuickPersistentObject) {
            QuickPersistentObject removed = ((QuickPersistentObject) cached);
            removed.decreaseCount();
         }
         else if (cached instanceof QuickReaderObject) {
            ((QuickReaderObject) cached).close();
         }
      }

      if (value != null && value instanceof Dataholder) {
         cached = ((Dataholder) value).getObject();
         if (cached instanceof QuickPersistentObject) {
            QuickPersistentObject added = ((QuickPersistentObject) cached);
            LightDatabase db = (LightDatabase) getDatabase();
            synchronized (db) {
               if (added.isClosed()) {
                  Oid id = added.getOid();
                  // The reopened object takes the place of the closed one in the value that gets
                  // cached and counted.
                  added = (QuickPersistentObject) db.openCacheObject(id, -1, 0);
                  // The reopened object replaces the closed one
                  // in the cached value.
                  value = new Dataholder(added);
               }
               added.increaseCount();
            }
         }
      }
      mCachedValues[idx] = value;
   }

   /**
    * For persistent classes, the database cache must still hold this object or its reference;
    * otherwise the count is refused with IllegalStateException.
    */
   public void increaseCount() throws CacheException {
      if (!getCacheClass().isPersistent()) {
         super.increaseCount();
         return;
      }
      LightDatabase db = (LightDatabase) getDatabase();

      synchronized (db) {
         final Object ref = getZRef();
         Object cached = db.isInCache(ref);
         if (cached == null) {
            throw new IllegalStateException("Increasing count on closed object");
         }
         // the cache must hold this object or its reference
         if (cached != this && cached != ref) {
            throw new IllegalStateException("Increasing count on closed object");
         }
         super.increaseCount();
      }
   }

   /**
    * Public setter: the change is marked dirty for saving, and the inverse side is maintained.
    */
   public void setProperty(int shortHash, int longHash, int odmgHash, int isArray, String name, Dataholder value) throws CacheException {
      setProperty(mClass.getField(name, shortHash, longHash), value, true, true);
   }

   /**
    * Embedded (non-id) values are bound to this object, and collection values are cached and
    * marked DIRTY by setCollection. That cache write makes the comparison below see the same
    * value, so no further change or inverse step happens for them.
    */
   protected void setProperty(ColumnBasedField field, Dataholder value, boolean save, boolean makeInverse) throws CacheException {

   if ( field.isEmbedded() && !field.equals(mClass.getIdField()) ) {
         setEmbeddedObject(field, value);
      }
      else {
         if (field.getCollectionType() != 0) {
            setCollection(field, value);
         }
      }

      int index = field.getColumnIndexForSet();
      assertNotClosed();
      Object fieldValue = mCachedValues[index];
      boolean changedField = false;

      if (fieldValue == null) {
         if (value != null) {
            changedField = true;
         }
      }
      else if (!fieldValue.equals(value)) {
         changedField = true;
      }

      if (changedField) {
         setCachedValue(index, value);
         if (save) {
            // Only changes meant to be saved set the 0xff10 mark and replace the column's flags
            // with DIRTY.
            mState |= 0xff10;
            makeDirty(index);
         }
      }

      // Maintain the inverse side of the reference
      if (changedField && makeInverse && value != null) {
         if (null == value.getObject()) {
            return;
         }
         
         String oppositeField = field.getInverseFieldName();
         if (oppositeField == null) {
            return;
         }

         // relationship fields are skipped
         if (field.isRelationship()) {
            return;
         }

         // unloaded references are skipped
         if (value.getType() == 1028) {
            return;
         }

         QuickPersistentObject qpo = (QuickPersistentObject) value.getCacheObject();

         ColumnBasedField secondOpenField = (ColumnBasedField) qpo.getCacheClass().getField(oppositeField);
         Dataholder dh = qpo.getProperty(secondOpenField);
         RelationshipObject coll = (RelationshipObject)dh.getCollection();
         coll.add(newJavaInstance(true));
      }
   }

   /**
    * Binds the embedded value to this object and field so its changes reach this row; when the
    * holder has no object, only the field setup is done.
    */
   private void setEmbeddedObject(ColumnBasedField field, Dataholder value) throws CacheException {
      QuickEmbeddedObject eo = (QuickEmbeddedObject)value.getCacheObject();
      // Connects field with root persistent object
      // (this here is persistent object).

      if (!field.isEmbeddedSetUp()) {
         mClass.setupEmbeddedField(field);
      }

      TableBasedClass nestedClass = (TableBasedClass)field.getType();
      if (eo != null) {
         eo.onSetStore(this, field, nestedClass);
      }
   }

   /**
    * Reads the referenced id from the loaded row. A null id returns an empty Dataholder without
    * caching it. Otherwise the object is opened under the database lock, cached, and marked
    * REF_DIRTY so saveLocked passes it through valueToSave.
    */
   private Dataholder getReferenceObject(ColumnBasedField field, int pos, int index) throws CacheException {
      String id;
      try {
         id = SysListProxy.getString(mFieldValues, pos - 1);
      } catch (SQLException e) {
         throw new CacheException(e, "Can not get id of object at field " + field.getName());
      }
      if (id == null) {
         return new Dataholder();
      }
      synchronized (getDatabase()) {
         CacheObject obj = getDatabase().openCacheObject(field.getTypeName(), id);
         obj.assertNotClosed(true);
         Dataholder dh = new Dataholder(obj);
         setCachedValue(index, dh);
         makeRefDirty(index);
         obj.assertNotClosed(false);
         return dh;
      }
   }

   /**
    * Replaces the column's flags with DIRTY, so the collection is always offered to the next save.
    */
   private void setCollection(ColumnBasedField field, Dataholder value) throws CacheException {
      int index = field.getColumnIndexForSet();
      setCachedValue(index, value);
      makeDirty(index);
   }

   /**
    * Gets empty list - existing or new depending on was it obtained before.
    */
   private List emptyList(ColumnBasedField field, int size) throws CacheException {
      List result = prepareEmptyList(field);
      if (result != null) {
         result.clear();
      }
      else {
         result = new ArrayList(size);
      }
      return result;
   }

   /**
    * A reused LazyList gets the new initializer but keeps its old transformer; only a fresh
    * LazyList is built with the given transformer.
    */
   private List emptyLazyList(ColumnBasedField field, LazyList.Initializer init, LazyList.Transformer transformer) throws CacheException {
      List result = prepareEmptyList(field);
      if (result != null) {
         result.clear();
         if (result instanceof LazyList) {
            ((LazyList) result).setInitializer(init);
         }
      }
      else {
         result = new LazyList(init, transformer);
      }
      return result;
   }

   /**
    * Unwraps the Dataholder and the collection object to reach the underlying list; returns null
    * when nothing is cached.
    */
   private List prepareEmptyList(ColumnBasedField field) throws CacheException {
      int index = field.getColumnIndexForSet();
      assertNotClosed();
      // may be this was collection requested,
      // which was not existing
      Object value = mCachedValues[index];
      if (value instanceof Dataholder) {
         value = ((Dataholder)value).getObject();
      }
      if (value instanceof QuickCollectionObject) {
         value = ((QuickCollectionObject) value).getCollection();
      }
      return (List) value;
   }

   /**
    * Same reuse rule as emptyList, for map-valued collections.
    */
   private Map emptyMap(ColumnBasedField field, int size) throws CacheException {
      int index = field.getColumnIndexForSet();
      assertNotClosed();
      // may be this was collection requested,
      // which was not existing
      Object value = mCachedValues[index];
      if (value instanceof Dataholder) {
         value = ((Dataholder)value).getObject();
      }
      if (value instanceof QuickCollectionObject) {
         value = ((QuickCollectionObject) value).getCollection();
      }
      Map result = (Map) value;
      if (result != null) {
         result.clear();
      }
      else {
         result = new HashMap(size);
      }
      return result;
   }

   /**
    * Dispatches on collection type, child table and mLoadMethod. Child-table rows come from one
    * query through LightDatabase, while serialized values are read from the loaded row at get
    * index minus one. Streams return directly; every other result is wrapped in a collection
    * object.
    */
   private Dataholder getCollection(ColumnBasedField field) throws CacheException, SQLException {
      Object obj = null;
      int index = field.getColumnIndexForGet();
      int type = field.getCollectionType();
      String elemType = field.getElementTypeName();
      String childTableName = field.getChildTableName();
      LightDatabase db = (LightDatabase) getDatabase();
      Object serialValue = null;
      if (childTableName == null) {
         serialValue = SysListProxy.getWrappedItem(mFieldValues, index - 1);
      }
      else {
         // make sure that we have cached
         // class definition before using this child table
         if (!field.isRelationship() && !db.isClassRegistered(childTableName)) {
            db.createQuickCacheClass(field);
         }
      }
      int elementType = field.getElementType();
      int preciseType = -1;
      // For element type 256 with a non-String element class, preciseType holds the conversion
      // target derived from that class's Java class name.
      if (!TypeModifierHelper.isStream(type)) {
         if (elementType == 256 && elemType != null && !elemType.endsWith("String")) {
            preciseType = Dataholder.toIntType(getDatabase().getCacheClass(elemType).getJavaClassName());
         }
      }

      TableBasedClass elemClass = (TableBasedClass) field.getType();

      // Rows may arrive wrapped as ChildTableRow, and only their data is passed on as the element.
      if (childTableName != null && field.isList())  {
         ArrayList refs = getListOfReferencesAsChildTable(field, elementType);
         List result = emptyList(field, refs.size());

         for (Object ref0: refs) {
            Object ref = ref0;
            if (ref instanceof QuickStatement.ChildTableRow) {
               ref = ((QuickStatement.ChildTableRow) ref).data;
            }
            processRefListElem(result, field, elemType, elementType, preciseType, ref);
         }
         obj = result;
      }
      else if (childTableName != null && type == 19) {
         ArrayList keys = getListOfReferencesAsChildTable(field, elementType);
         List result = emptyList(field, keys.size());

         for (Object ref : keys) {
            // This branch expects every row to be a ChildTableRow.
            processRefListElem(result, field, elemType, elementType, preciseType, ((QuickStatement.ChildTableRow)ref).data);
         }
         obj = result;
      }
      else if (childTableName != null && type == 21) {
         obj = getMany(field, elemType);
      }
      else if (childTableName != null && type == 1) {
         HashMap map = getArrayOfReferencesAsChildTable(field, elementType);
         Map result = emptyMap(field, map.size());
         Iterator entries = map.entrySet().iterator();
         while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            Object key, val, idValue = null;
            Object entryValue = entry.getValue();
            
            if (entryValue instanceof QuickStatement.ChildTableRow) {
               QuickStatement.ChildTableRow cr = (QuickStatement.ChildTableRow)entryValue;
               
               // A key column index of 0 means the row data is the map key and the entry key is
               // the value; otherwise the roles are swapped.
               int kIndex = db.getKeyColumn(childTableName);
               
               // if keyIndex == 0, then row data is the key,
               //    else, row data is the value
               key = (kIndex==0) ? cr.data : entry.getKey();
               val = (kIndex==0) ? entry.getKey() : cr.data;
               idValue = cr.data;
            
            }
            else {
               key = entry.getKey();
               val = entryValue;
               idValue = val;
            }
              
            // Same element handling as processRefListElem, applied to map values.
            switch (elementType) {
               case 256:
                  if (preciseType > 0) {
                     val = Dataholder.create(val).getObject(preciseType);
                  }
                  result.put(key, val);
                  break;
               case 4608:
               {
                  result.put(key, getObjectInCollection(val.toString(), elemType));
                  break;
               }
               case 8704:
               {
                  SysListProxy.rewind(val);
                  result.put(key, getObjectInCollection(idValue, elemType, childTableName));
                  break;
               }
               default:
                  throw new CacheException("Unsupported collection element type");
            }
         }
         obj = result;
         
      } else if (field.isList() && mLoadMethod == 7506) {
         // try the value as a serialized list, fall back to a comma separated list
         try {
            obj = SerialStorage.getSerialList(emptyList(field, 0), getDatabase(), elemType, elementType, serialValue, preciseType);
            mLoadMethod = 7502;
         } catch (Exception e) {
            SysListProxy.rewind(serialValue);
            obj = SerialStorage.getCommaSeparatedSerialList(emptyList(field, 0), getDatabase(), elemType, elementType, serialValue, preciseType);
            mLoadMethod = 7501;
            serialValue = db.wrapPrimList((List) obj);
         }
      } else if (field.isList() && mLoadMethod == 7502) {
         try {
            obj = SerialStorage.getSerialList(emptyList(field, 0), getDatabase(), elemType, elementType, serialValue, preciseType);
         } catch (SQLException sqle) {
            // A list that fails serial parsing with "Incorrect list" is read again as comma
            // separated. Any other SQLException is passed on.
            if (sqle.getMessage() != null && sqle.getMessage().startsWith("Incorrect list")) {
               SysListProxy.rewind(serialValue);
               obj = SerialStorage.getCommaSeparatedSerialList(null, getDatabase(), elemType, elementType, serialValue, preciseType);
               serialValue = db.wrapPrimList((List) obj);
            }
            else {
               throw sqle;
            }
         }
         
      } else if (field.isList() && mLoadMethod == 7501) {
         obj = SerialStorage.getCommaSeparatedSerialList(null, getDatabase(), elemType, elementType, serialValue, preciseType);
         // we want to stick this value into a SysList
         serialValue = db.wrapPrimList((List) obj);
      }
      else if (type == 1 && mLoadMethod == 7501) {
         obj = SerialStorage.getCommaSeparatedSerialArray(null, getDatabase(), elemType, elementType, serialValue, preciseType);
      }
      else if (type == 1 && mLoadMethod == 7506) {
         try {
            obj = SerialStorage.getCommaSeparatedSerialArray(emptyMap(field, 0), getDatabase(), elemType, elementType, serialValue, preciseType);
            mLoadMethod = 7501;
         } catch (Exception e) {
            obj = SerialStorage.getSerialArray(emptyMap(field, 0), getDatabase(), elemType, elementType, serialValue, preciseType);
            mLoadMethod = 7502;
         }
      }
      else if (type == 1 && mLoadMethod == 7502) {
         obj = SerialStorage.getSerialArray(emptyMap(field, 0), getDatabase(), elemType, elementType, serialValue, preciseType);
      }
      else if (type == 32) {
         InputStream in;

         // If the binary stream cannot be opened, the stream object gets a null input.
         try {
            in = ((LightDatabase) getDatabase()).getJDBCBinaryStream(serialValue);
         } catch (SQLException e) {
            in = null;
         }
         // Stream holders skip the collection wrapper and carry a fresh output buffer for writes.
         QuickStreamObject dstream = new QuickStreamObject(elemClass, in, new ByteArrayOutputStream());
         return new Dataholder(dstream);

      }
      else if (type == 64) {
         Reader rin;
         rin = ((LightDatabase) getDatabase()).getJDBCCharacterStream(serialValue);
         QuickReaderObject dstream = new QuickReaderObject(elemClass, rin, new CharArrayWriter());
         return new Dataholder(dstream);
      }
      else {
         throw new CacheException("Unsupported collection type: " + type);
      }

      // Plain collections keep the serial value they were read from, which checkCollectionOldValue
      // uses to detect changes; relationship objects and child-table collections keep none.
      QuickCollectionObject dc;
      if (field.isRelationship()) {
         dc = new QuickRelationshipObject(elemClass, obj);
      }
      else {
         dc = new QuickCollectionObject(elemClass, obj);
         if (childTableName == null) {
            dc.setSerialValue(serialValue);
         }
      }
      return new Dataholder(dc);
   }

   /**
    * Processes object ref. lists. List of String ids comes form ResultSet and returned as resultList 
    */
   private void processRefListElem(List resultList, ColumnBasedField field, String elemName, int odmgType, int preciseType, Object elem) throws CacheException, SQLException {
      switch (odmgType) {
         case 256:
         {
            if (preciseType > 0) {
               elem = Dataholder.create(elem).getObject(preciseType);
            }
            resultList.add(elem);
            break;
         }
         case 4608:
         {
            resultList.add(getObjectInCollection((String) elem, elemName));
            break;
         }
         case 8704: // many-to-many list case
         {
            SysListProxy.rewind(elem);
            resultList.add(getObjectInCollection(elem, elemName, field.getChildTableName()));
            break;
         }
         default:
            throw new CacheException("Unsupported collection element type");
      }
   }

   /* one-to-many */
   private List getMany(ColumnBasedField field, String elemType) throws CacheException {
      String inverseField = field.getInverseFieldName();

      String otherSideField = getDatabase().getCacheClass(elemType).getField(inverseField).getSQLColumn().getName();
      String selectClause = otherSideField + " = ? ";
      String[] params = new String[] {getId().toString()};
      LightDatabase db = (LightDatabase) getDatabase();
      LazyQueryInitializer init =   new LazyQueryInitializer(elemType, selectClause, params);
      OMRelationshipObjectTransformer transformer = new OMRelationshipObjectTransformer(this, inverseField);
      List result = null;
      boolean loadAll = field.getFetchPolicy() == 1;
      if (!loadAll && db.allowLazyCollections()) {
         result = emptyLazyList(field, init, transformer);
      }
      else {
         result = emptyList(field, 0);
      }
      // The count query embeds the id as a literal with doubled quotes; for example, id a'b
      // becomes 'a''b'.
      if (result instanceof LazyList) {
         // quotes in the id are doubled for the SQL literal
         init.setCountSQL(otherSideField + " = '" + params[0].replace("'", "''") + "'");
      }
      else {
         // Each loaded element is passed through the transformer so its inverse field points back
         // to this object.
         Iterator rs = db.openByQuery(elemType, selectClause, params);
         while (rs.hasNext()) {
            result.add(transformer.transform(rs.next()));
         }
      }
      return result;
   }

   /**
    * Runs the one-to-many query for a lazy list
    */
   private class LazyQueryInitializer implements LazyList.Initializer {
      private String elemClassName;
      private String sql;
      private String[] args;
      private String countSQL;
      private DataSource mDataSource;
      private Connection mCon;

      public LazyQueryInitializer(String elemClassName, String sql, String[] args) {
         this.args = args;
         this.elemClassName = elemClassName;
         this.sql = sql;
      }
      public void setCountSQL(String countSQL) {
         this.countSQL = countSQL;
      }
      /**
       * Called by LazyList to start the query; getDB chooses the connection.
       */
      public Iterator init() throws Exception {
         return getDB().openByQuery(elemClassName, sql, args);
      }

      /**
       * Fetches a first batch: 100 rows on a private connection, 10 otherwise. If more rows
       * remain, the size comes from the count query. The private connection is closed afterwards,
       * and close is also called once everything is loaded.
       */
      public synchronized void postInit(LazyList property) throws Exception {

         boolean closeConnection = mCon != null;

         int fetchSize = closeConnection ? MAX_FETCH_SIZE : INITIAL_FETCH_SIZE;

         property.fetchNext(fetchSize);
         if (!property.isLoaded()) {
            property.setSize(getDB().countObjects(elemClassName, countSQL));
            if (closeConnection) {
               close();
            }
         }
         else {
            close();
         }
      }

       /**
        * Only a DataSource is kept; any other data is ignored.
        */
       public synchronized void injectData(Object data) {
       if (data instanceof DataSource) {
          mDataSource = (DataSource) data;
       }
       }

      /**
       * Prefers the owner's open database. Otherwise it reuses or opens one connection from the
       * DataSource, throwing IllegalStateException when none was injected.
       */
      private synchronized LightDatabase getDB() throws CacheException, SQLException {
         LightDatabase db = (LightDatabase)QuickPersistentObject.this.getDatabase();
         if (db.isOpen()) {
            return db;
         }
         if (mDataSource == null) {
            throw new IllegalStateException("Database Connection is closed.");
         }
         if (mCon == null) {
            mCon = mDataSource.getConnection();
         }
         return (LightDatabase) CacheDatabase.getLightDatabase(mCon);
      }
		
      /**
       * Repeated calls are harmless, because mCon is null after the first one.
       */
      private synchronized void close() throws SQLException {
         if (mCon != null) {
            mCon.close();
         }
         mCon = null;
      }

      protected void finalize() throws Throwable {
         close();
         super.finalize();
      }
   }

   /**
    * Applied to result set of one to many query
    */
   private static class OMRelationshipObjectTransformer implements LazyList.Transformer {
      private String inverse;
      private Dataholder me;
      /**
       * @param inverse is field of 'me' in query results
       */
      public OMRelationshipObjectTransformer(CacheObject me, String inverse) throws CacheException {
         this.me = new Dataholder(me);
         this.inverse = inverse;
      }
      public Object transform(Object object) throws CacheException {
         if (object instanceof PersistentWrapper) {
            PersistentWrapper wrapper = (PersistentWrapper) object;
            ColumnBasedField opponent = (ColumnBasedField) wrapper.getCacheClass().getField(inverse);
            // Connection to container not saving, as
            // the only settable container field does not need saving
            QuickPersistentObject qpo = (QuickPersistentObject) wrapper.getProxy();
            qpo.setProperty(opponent, me, false, false);
         } else {
            // Connection to container not saving, as
            // the only settable container field (inverse) does not need saving            
            Persistent persistent = (Persistent) object;
            ColumnBasedField opponent = (ColumnBasedField) persistent.getCacheClass().getField(inverse);
            // Plain persistent elements are linked only while the owner is open.
            if (!me.getCacheObject().isClosed()) {
              QuickPersistentObject qpo = (QuickPersistentObject) persistent.getProxy();
              qpo.setProperty(opponent, me, false, false);
            }
         }
         return object;
      }
   }
   
   /**
    * Gets reference strings from specified child table. The idea is to produce
    * only one query per collection for prefetching all data
    */
   private ArrayList getListOfReferencesAsChildTable(ColumnBasedField field, int odmgType) throws CacheException {
      String tableName = field.getChildTableName();
      Id tkid = getId();
      if (tkid == null) {
         // object has no id yet
         return new ArrayList();
      }
      return ((LightDatabase) getDatabase()).getListOfReferencesAsChildTable(tableName, tkid.toString(), 12, 12, odmgType);
   }

   /**
    * Gets reference strings from specified child table. The idea is to produce
    * only one query per collection for prefetching all data 
    * Map
    */
   private HashMap getArrayOfReferencesAsChildTable(ColumnBasedField field, int odbmgType) throws CacheException {
      // The map form of the child-table prefetch, also empty when there is no id.
      String tableName = field.getChildTableName();
      Id tkid = getId();
      if (tkid == null) {
         // object has no id yet
         return new HashMap();
      }

      return ((LightDatabase) getDatabase())
          .getArrayOfReferencesAsChildTable(tableName, tkid.toString(), 12, 12, odbmgType);
   }

  /**
   * Gets the element object from the referencedClassName and a reference value.
   */
  private Object getObjectInCollection(Object value, String referencedClassName, String childTableName) throws CacheException {
  TableBasedClass elemClass = ((LightDatabase)getDatabase()).getCacheClass(referencedClassName, childTableName);
  synchronized(getDatabase()) {
      CacheObject element = new QuickPersistentObject(elemClass, value, 7502);
      element.assertNotClosed(true);
      Object result = element.newJavaInstance(true);
      element.assertNotClosed(false);
      return result;
  }
  }
   
   /**
    * Gets element object from the referencedClassName and reference value.
    * Must return fully operational object (not only oid)
    *
    */
   private Object getObjectInCollection(String ref, String referencedClassName) throws CacheException {
      synchronized (getDatabase()) {
         CacheObject obj = getDatabase().openCacheObject(referencedClassName, ref);
         obj.assertNotClosed(true);
         Object result = obj.newJavaInstance(true);
         obj.assertNotClosed(false);
         return result;
      }
   }

   /**
    * Retrieves embedded object from current object's serial current value.
    *
    */
   private Dataholder getEmbeddedObject(ColumnBasedField field) throws CacheException {
      TableBasedClass nestedClass = (TableBasedClass) field.getType();

      QuickEmbeddedObject nestedObj = new QuickEmbeddedObject(nestedClass, this, field);
      // Connects field with root persistent object
      // (this here is persistent object).
      if (!field.isEmbeddedSetUp()) {
         mClass.setupEmbeddedField(field);
      }
      return new Dataholder(nestedObj);
   }

   /**
    * Rewinds the list and prints its items numbered from 1; a read failure prints the message
    * instead of throwing.
    */
   private static void logData(Object data) {
      try {
         SysListProxy.rewind(data);
         int i = 1;
         while (!SysListProxy.atEnd(data)) {
            Logger.out.println("\t" + i + ":\t" + SysListProxy.getObject(data));
            i++;
         }
      }
      catch (SQLException e) {
         Logger.out.println("Exception caught " + e.getMessage());
      }
   }
}
