package com.selberix.classes;

import com.selberix.cache.AbstractCacheObject;
import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.LazyList;
import com.selberix.cache.StreamAccessHelper;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.quick.QuickEmbeddedObject;
import com.selberix.objects.CacheClassCastException;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheModifier;
import com.privitec.runtime.DetachedObjectsManager;
import com.privitec.runtime.ObjectFactory;
import com.privitec.runtime.PojoOperations;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * This is base class for all objects in Cache: RegisteredObject, Persistent
 * SerialObject or Datatype.
 * This class is only for internal use and is not intended for
 * use by clients. Clients should use one of the 4 Root classes listed above.
 *
 * @see RegisteredObject
 * @see Persistent
 * @see SerialObject
 * @see Datatype
 *
 */
public abstract class CacheRootObject extends CacheGeneric implements ObjectHandle
{
    protected CacheObject mInternal;

    // Marker for a POJO that was not found
    private static final Object NOT_FOUND = new Object();

    private static boolean USE_FIELD_MAP = true;

    private static final Map fieldMap = new ConcurrentHashMap();

    private static String CACHE_CLASS_NAME = "%Library.RegisteredObject";

    /**
     * 
     * @param object CacheObject implementation of this object.
     * @throws CacheException
     */
    protected CacheRootObject(CacheObject object) throws CacheException
    {
    	// Every wrapper adds one to the CacheObject's reference count. releaseInternal() removes
    	// it again.
    	mInternal = object;
        object.increaseCount();
    }

    /**
     * Returns unique identity number (object reference).
     * This can be thought of as a unique in-memory object identified, 
     * as opposed to the storage-related identity, which is represented 
     * by an <code>%OID</code> (<code>Oid</code>) and (for subclasses of 
     * <code>%Persistent</code>) an <code>%Id</code> (<code>Id</code>).
     * <p>
     * A typical use of this method is when overriding <code>hashCode()</code>
     * or <code>equals()</code> in the client.
     * <p>
     * This is a core native method defined by the Java binding.
     *
     * @return Unique identity number (object reference).
     * @throws ObjectClosedException
     */
    public final int getOref() throws ObjectClosedException
    {
        return mInternal.getOref();
    }

    public String toString()
    {
        try {
            return String.valueOf(getZRef());
        }catch(CacheException e) {}
        return "<Closed Object>";
    }

    /**
     * Compares this object to another.
     * <p>
     * This is a core native method defined by the Java binding.
     *
     * @param other Other object with which to compare this object.
     * @return 			<code>true</code> if this object is the same as the <code>other</code> argument; 
     * 					<code>false</code> otherwise.
     */
    public boolean equals(Object other) {
        if ( !(other instanceof CacheRootObject) ) {
            return false;
        }
        CacheRootObject that = (CacheRootObject)other;
        // Two wrappers are equal when they share the same CacheObject in the same Database. The
        // Java class of the wrapper does not matter.
        return mInternal.equals(that.mInternal) && this.getDatabase().equals(that.getDatabase());
    }

    /**
     * Returns the <code>Database</code> associated with this object.
     * <p>
     * This is a core native method defined by the Java binding.
     *
     * @return The <code>Database</code> associated with this object
     */
    public final Database getDatabase()
    {
        return mInternal.getDatabase();
    }

    /**
     * Get the name of Cache class associated with Java class registered using
     * <code>DatabaseType.registerClass()</code> method.
     * 
     * @return Name of Cache class associated with Java class.
     * 
     * @see Database
     */
    public static String getCacheClassName() 
    {
        return CACHE_CLASS_NAME;
    }

    /**
     * Get value of a field with given name for a Cache class associated with Java class
     * registered using <code>DatabaseType.registerClass()</code> method.
     * 
     * @param name Name of a field to get value for.
     * @exception CacheException If an error occurs
     * @return Value of a field of object.
     * @see Database
     */
    public Object getField(String name) throws CacheException 
    {
       if (!USE_FIELD_MAP) {
              throw new CacheException("Not supported method");
        }

        // Field metadata is cached in a static map shared by all instances. Each key is the Cache
        // class name and the field name joined by ':'. A miss loads every field of the class at
        // once.
        String key = mInternal.getCacheClass().getName() + ':' +  name;
        CacheField field = (CacheField)fieldMap.get(key);
        if (field == null) {
            setUpField();
            field = (CacheField)fieldMap.get(key);
            if (field == null) {
                throw new CacheException("No field with name " + name + 
                                         " in class " + mInternal.getCacheClass().getName());
            }           
        }

        boolean isMemory = CacheModifier.isLiteral(field.getModifiers());
        // Literal fields are read with mode 0 and converted to their Java type. Object fields use
        // mode 1 and come back as a Java instance, or null.
        int mode = (isMemory ? 0 : 1);

        Dataholder data = mInternal.getProperty(
            field.getII(), 
            field.getJJ(),
            mode, 
            name);

        if ( isMemory ) {
            return data.getObject(field.getJavaTypeName());
        }else {
            CacheObject object = data.getCacheObject();
            if(object == null) {
                return null;
            }
            return object.newJavaInstance();
        }
    }

    /**
     * Get a Java string representation of the value of a field with given name for 
     * a Cache class associated with Java class registered using
     * <code>DatabaseType.registerClass()</code> method.
     * 
     * @param name Name of a field to get value for.
     * @exception CacheException If an error occurs.
     * @return Java string corresponding to value of a field of object.
     * @see Database
     */
    public String getString(String name) throws CacheException 
    {
        if (!USE_FIELD_MAP) {
              throw new CacheException("Not supported method");
        }

        String key = mInternal.getCacheClass().getName() + ':' + name;
        CacheField field = (CacheField)fieldMap.get(key);
        if (field == null) {
            setUpField();
            field = (CacheField)fieldMap.get(key);
            if (field == null) {
                throw new CacheException("No field with name " + name + 
                                         " in class " + mInternal.getCacheClass().getName());
            }           
        }

        Dataholder data = mInternal.getProperty(
            field.getII(), 
            field.getJJ(),
            0, 
            name);

        return data.getString();
    }


    private void setUpField() throws CacheException 
    {
        CacheClass clazz = mInternal.getCacheClass();
        String cname = clazz.getName();
        CacheField[] fields = clazz.getFields();

        for(int i=0; i<fields.length; ++i) {
            String key = cname + ':' + fields[i].getName();
            System.out.println("Adding: " + key);
            fieldMap.put(key, fields[i]);
        }
    }
    

    /**
     * Cast instance to another CacheClass
     * 
     * @param cacheClass CacheClass to cast.
     * @exception CacheException If an error occurs.
     * @return ObjectHandle
     * @see Database
     */
    public ObjectHandle castTo(CacheClass cacheClass) throws CacheException
    {
        CacheClass myClass = mInternal.getCacheClass();
        if ( !cacheClass.isAssignableFrom(myClass) ) {
            throw new CacheClassCastException(myClass, cacheClass);
        }
        // If this wrapper's Java class is already compatible, it is returned as is. Otherwise a
        // new wrapper of the target's Java class is built around the same CacheObject.
        Class javaClass = cacheClass.getJavaClass();
        if (javaClass.isAssignableFrom(getClass()) ) {
            return this;
        }
        //	We have a non-registered subclass
        return (ObjectHandle)cacheClass.newInstance(mInternal);
    }

    public final void _close() throws CacheException
    {
        getDatabase().closeObject(getOref());
    }

    /**
     * 
     * @return int Hash of the object.
     */
    public int hashCode()
    {
        // A released wrapper has no CacheObject, so it hashes to a constant.
        if ( mInternal == null ) {
            return 1;
        }
        return mInternal.hashCode();
    }

    /**
     * Get user associated data.
     * @return Object - user data.
     */
    protected Object getUserData()
    {
        return mInternal.getUserData();
    }

    /**
     * Set user associated data.
     * 
     * @param object
     */
    protected void setUserData(Object object)
    {
        mInternal.setUserData(object);
    }

    /**
     * Push new internal (CacheObject) associated with this back reference.
     * Only for internal usage by other inmplementation classes!
     * 
     * @param object CacheObject to set as internal.
     */
    protected void changeInternal(CacheObject object) 
    {
        // Only the reference is swapped. Reference counts on both the old and the new CacheObject
        // stay unchanged.
        mInternal = object;
    }
    
    /**
     * [Advanced users only]
     * This method obtains the CacheObject implementation associated with this 
     * back reference.
     * 
     * @return Cache Object.
     */
    public CacheObject getProxy()
    {
        return mInternal;
    }

    /**
     * [Advanced users only]
     * Returns the POJO for this instance, creating it if needed, with contents of this
     * instance copied to it.
     * 
     * @param isProxy Flag indicating whether POJO is a "stripped-down" POJO (known as proxy) or
     *            a full POJO.
     * @return The POJO.
     * @exception Exception If an error occurs.
     */
    public Object detach(boolean isProxy) throws Exception 
    {
        return findPojo(this, true, new HashMap(), isProxy);
    }

    /*
     *  Helper internal method
     *  <p>
     *  Creates a new POJO of the class registered for this instance by POJO<->Store binding
     *  and copies contents of this instance to it.
     * 
     */
     protected Object detach(Map map, boolean isProxy) throws Exception 
     {
        CacheClass c = this.mInternal.getCacheClass();
        String className = c.getJavaPojoName();

        if(className == null) {
            throw new CacheException("POJO projection is not defned for class: " + c.getName());
        }
        // POJO classes are loaded through the database's class loader, falling back to the thread
        // context loader. If the database loader cannot find the class and differs from the
        // context loader, the context loader is tried as well.
        ClassLoader loader = ((SysDatabase)getDatabase()).getClassLoader();
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        Class javaClass;
        try {
            javaClass = Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if (!loader.equals(contextLoader)) {
                javaClass = Class.forName(className, true, contextLoader);
            } else {
                throw e;
            }
        }
        // The new POJO is put into the map before its fields are copied, so references back to
        // this object resolve to it.
        Object pojo = objectFactory().newPOJO(javaClass, c, this, isProxy);
        map.put(this, pojo);
        // 0 fills only what a proxy needs. 100 is deep enough for copyTo to treat the whole graph
        // as a full detach.
        int nestingLevel = isProxy ? 0 : 100;
        // A proxy POJO from the factory is returned without copying any fields.
        if (!ObjectFactory.isProxy(pojo)) {
            copyTo(pojo, true, c, loader, map, nestingLevel);
        }
        return pojo;
    }

    /**
     * Copies contents of this instance to the POJO specified by argument. The POJO is
     * assumed to be the one assigned to OID of this instance by POJO<->Store binding.
     * 
     * @param pojo The POJO to copy fields of this instance to.
     * @param map Objects already processed, mapped to their POJOs.
     * @param isProxy Flag indicating whether POJO is a "stripped-down" POJO (known as proxy) or
     *            a full POJO.
     * @exception Exception If an error occurs.
     */
    public void copyTo(Object pojo, Map map, boolean isProxy) throws Exception 
    {
        // An unswizzled shadow POJO is left untouched.
        if (ObjectFactory.isUnswizzledShadow(pojo))
            return;
        final int nestingLevel = isProxy ? 0 : 100;
        copyTo(pojo, map, nestingLevel);
    }

    /**
     * [Advanced users only]
     * Initialize all single-valued relationships of a POJO. List-valued relationships get swizzled
     * on demand.
     */
    public void swizzleDefault(Object pojo) throws Exception
    {
        // Level 0 fills literals and single-valued references. Relationship lists become lazy
        // where allowLazyList permits.
        this.copyTo(pojo, new HashMap(), 0);
    }

    /**
     * [Advanced users only]
     * Initialize all relationships of a POJO
     */
    public void swizzleOneLevel(Object pojo) throws Exception
    {
        // Level 1 fills every relationship now, and referenced proxies get their fields too.
        this.copyTo(pojo, new HashMap(), 1);
    }

    private void copyTo(Object pojo, Map map, int nestingLevel) throws Exception {
        map.put(this, pojo);
        ClassLoader loader = ((SysDatabase)getDatabase()).getClassLoader();
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();
        this.copyTo(pojo, false, this.mInternal.getCacheClass(), loader, map, nestingLevel);
    }

    /**
     * Copies contents of the POJO specified by argument to this instance.
     *
     * @param pojo The POJO to copy fields from.
     * @param deep true to copy referenced objects as well.
     * @return Map of the processed POJOs to their corresponding objects.
     */

    public Map attach(Object pojo, boolean deep) throws Exception
    {
        HashMap map = new HashMap();
        this.copyFrom(pojo, deep, map, null);
        return map;
    }

    private static boolean isFieldTransient(CacheField field, boolean allow) {
        // Operator precedence groups this as (calculated and not allowed) or (transient and not a
        // collection). Transient collections are therefore always copied. Calculated fields are
        // skipped on attach (allow false) but still written to the POJO on detach (allow true).
        return (!allow && field.isCalculated()) || field.isTransient() && !field.isCollection();
    }

    protected void copyFrom(Object pojo, boolean deep, Map map, CacheField relF) throws
        CacheException, IllegalAccessException, NoSuchMethodException,
        InvocationTargetException, NoSuchFieldException {

        if (map!=null) {
            // The POJO is registered against this object before any field is copied. A reference
            // cycle that leads back to this POJO then resolves through the map in
            // copyPersistentFrom, instead of creating a second store object.
            map.put(pojo, this);
        }
        // Required fields are copied in a first pass. They are then already populated when a later
        // relationship field calls ensureSaved(), which may save this object.
        CacheField[] fields = this.mInternal.getCacheClass().getFields();

        //	First process fields which must be pre-saved
        for (int i=0; i<fields.length; ++i) {

            CacheField field = fields[i];
            // relF is the inverse side of the relationship being copied. copyPersistentFrom has
            // already pointed it at the parent, so copying it again from the POJO would overwrite
            // that link.
            if (field.equals(relF) || isFieldTransient(field, false) ) {
                continue;
            }
            if ( preSave(field) ) {
                copyField(pojo, deep, map, field);
            }
        }

        //	Process rest
        for (int i=0; i<fields.length; ++i) {

            // Second pass: every field that is not required, in declared order.
            CacheField field = fields[i];
            if (field.equals(relF) || isFieldTransient(field, false) ) {
                continue;
            }
            if ( !preSave(field) ) {
                copyField(pojo, deep, map, field);
            }
        }
    }

    //	returns true if this field must be saved before copyFrom
    private static boolean preSave(CacheField field) throws CacheException
    {
        return field.isRequired();
    }

    private void copyField(Object pojo, boolean deep, Map map, CacheField field) throws
        CacheException, IllegalAccessException, NoSuchMethodException,
        InvocationTargetException, NoSuchFieldException {

        Object v = field.isStream() ? getStreamValue(pojo, field.getJavaName()) :
            PojoOperations.getValue(pojo, field.getJavaName(),  manager());

        if (field.isLiteral()) {
            field.set(this, v);
        } else
        if (field.isRelationship()) {
            // A persistent object without a defined OID is saved before its relationship list is
            // rebuilt. This runs even when the early return below leaves the list untouched.
            ensureSaved();
            List myList = ((RelationshipObject)field.get(this)).asList();
            Collection col = (Collection)v;
            // A POJO-side LazyList that was never loaded was never read or changed by the client,
            // so the store-side relationship is left as it is.
            if ((col instanceof LazyList) && !((LazyList)col).isLoaded()) {
                return;
            }
            copyRelationshipListFrom(col, myList, deep, field, map);
        } else
        if (field.isList()) {
            List myList = (List)field.get(this);
            // A POJO array value is read as a list.
            Collection col = v != null && v.getClass().isArray() ? PojoOperations.arrayToList(v) : (Collection)v;

            if ((col instanceof LazyList) && !((LazyList)col).isLoaded()) {
                return;
            }
            if (field.isListOfDatatypes()) {
                // The whole datatype list is replaced, even if only one element changed.
                myList.clear(); // inefficient
                if (col != null) myList.addAll(col);
            }
            else {
                if (field.isElementPersistent()) {               
                    copyPersistentListFrom(col, myList, deep, map);
                }
                else {
                    copySerialListFrom(col, myList);
                }
            }
        } else
        if (field.isArray()) {
            Map myArray = (Map)field.get(this);
            Map arr = (Map)v;
            if (field.isArrayOfDatatypes()) {
                myArray.clear(); // inefficient
                if (arr != null) myArray.putAll(arr);
            }
            else {
                if (field.isElementPersistent()) {              
                    copyPersistentArrayFrom(arr, myArray, deep, map);
                }
                else {
                    copySerialArrayFrom(arr, myArray);
                }
            }
        } else
        if (field.isSerial()) {
            if (v == null) {
                field.set(this, null);
            }
            else {
                // An existing serial child is updated in place. A new one is created only when the
                // field is empty.
                CacheRootObject child = (CacheRootObject)field.get(this);
                if (child != null) {
                    child.copyFrom(v, deep, map, null);
                }
                else {
                    field.set(this, copySerial(v));
                }
            }
        } else
        if (field.getType().isPersistent()) {
            copyPersistentField(field, v, deep, map);
        } else
        if (field.isStream() ) {
            field.set(this, v);
        } else {
            throw new CacheException(
                "Can not merge in field " + field.getName() + " in Cache class " +
                field.getDeclaringCacheClass().getName());
        }
    }

    private void copyTo(Object pojo, boolean detachOrAttach, CacheClass c, ClassLoader loader,
                        Map map, int nestingLevel) throws Exception {

        // Nesting level 0 (proxy detach or swizzleDefault) and level 1 (swizzleOneLevel) both
        // count as proxy mode. Only the full detach level of 100 copies the whole graph eagerly.
        final boolean isProxy = nestingLevel < 2;

        // Level 1 skips the change check on purpose, so swizzleOneLevel always fills the POJO even
        // when neither side has changed since the last copy.
        if (nestingLevel != 1) {
            if (!pojoUpdateRequired(pojo, isProxy)) {
                return;
            }
        }

        CacheField[] fields = c.getFields();

        for (int i=0; i<fields.length; ++i) {

            CacheField field = fields[i];
            if (isFieldTransient(field, true) ) {
                continue;
            }

            Object v = field.get(this);

            String javaName = field.getJavaName();

            if (field.isLiteral()) {
                setValue(pojo, javaName, v, classForName(field.getJavaTypeName(), loader), field.isVersionField());
            } else
            if (field.isList()) {
                processListProperty(pojo, field, javaName, loader, v, map, isProxy);
            } else
            if (field.isRelationship()) {
                List myList = ((RelationshipObject)v).asList();
                Collection col = (Collection)PojoOperations.getValue(
                    pojo, javaName,  manager());

                if (col == null) {
                    Class javaClass = classForName(field.getJavaTypeName(), loader);
                    col = objectFactory().newList(javaClass, allowLazyList(field, myList, nestingLevel));
                    setValue(pojo, javaName, col, javaClass, false);
                }

                // Only at nesting level 0 does a lazy POJO list stay unloaded. It receives the
                // store list and a transformer, so each element becomes a POJO on first access. At
                // higher levels the elements are copied now.
                if (col instanceof LazyList && nestingLevel < 1) {
                    LazyList mapList = (LazyList)col;
                    mapList.setInitializer(myList);
                    mapList.setTransformer(new PojoTransformer(isProxy, map));
                    if (myList instanceof LazyList) {
                        objectFactory().injectDatasource((LazyList) myList);
                    }
                }
                else {
                    copyList(myList, col, field.isListOfDatatypes(), map, isProxy);
                }
            } else
            if (field.isArray()) {
                Map arr = (Map)PojoOperations.getValue(
                    pojo, javaName,  manager());
                if (arr == null) {
                    String name = field.getJavaTypeName();
                    // Binding-internal Java type names are replaced with the plain Map interface,
                    // so the POJO receives an ordinary collection.
                    if ( name == null || name.startsWith("com.selberix") ) {
                        name = Map.class.getName();
                    }
                    Class javaClass = classForName(name, loader);
                    arr = objectFactory().newMap(javaClass);
                    setValue(pojo, javaName, arr, javaClass, false);
                }
                copyMap((Map)v, arr, field.isArrayOfDatatypes(), map, isProxy);
            } else
            if (field.isStream()) {
                setStreamValue(pojo, javaName, v, getStreamJavaType(pojo, field));
            } else
            if ( v instanceof CacheRootObject ) {
                Class javaClass = getJavaType(pojo, field);
                CacheRootObject myChild = (CacheRootObject)v;
                Object child = findPojo(myChild, detachOrAttach, map, isProxy);
                // At one-level swizzle, a child that is still an empty proxy is filled at nesting
                // level 0. Its own relationships stay lazy, so the swizzle goes exactly one level
                // deep.
                if (nestingLevel == 1) {
                    if(ObjectFactory.isProxy(child))
                      myChild.copyTo(child, map, true);
                }
                // NOT_FOUND only comes back when detachOrAttach is false, meaning the child has no
                // registered POJO. mergeInto then either refills the current property value or
                // detaches a new one.
                if (child == NOT_FOUND) {
                    mergeInto(pojo, javaName, myChild, javaClass, map, isProxy);
                }
                else {
                    setValue(pojo, javaName, child, javaClass, false);
                }
            }
        }

        //  If persistent update pojoId
        if (this instanceof Persistent) {
            setPojoId(pojo);
        }

        // State is cleared after the copy. The next pojoUpdateRequired() call then reports no
        // change unless the store object is modified again.
        this.clearState();
    }

    private static boolean allowLazyList(CacheField field,
                                         List myList, int nestingLevel) throws CacheException
    {
        // Lists are only ever lazy at nesting level 0. The checks below run in order: a fetch
        // policy of 1 never allows lazy lists, an unloaded store list always does, and a policy of
        // 2 always does.
        if (nestingLevel > 0) {
            return false;
        }
        int policy = field.getFetchPolicy();
        if (policy == 1) {
            return false;
        }
        if (myList instanceof LazyList && !((LazyList)myList).isLoaded()) {
            return true;
        }
        if (policy == 2) {
            return true;
        }
        // Otherwise only large lists stay lazy. For example, 101 elements give a lazy list, while
        // 100 are copied eagerly.
        return myList.size() > 100;
    }

    //	Assume this field is List interface and perform necessary initialization
    private void processListProperty(Object pojo, CacheField field,  String javaName,
                                     ClassLoader loader, Object v, Map map, boolean lazily) throws Exception {
        Collection col;
        Object prop = PojoOperations.getValue(
            pojo, javaName,  manager());
        List myList = (List) v;
        if (prop instanceof Collection) {
            col = (Collection)prop;
        }
        else if (prop == null) {
            String name = field.getJavaTypeName();
            // Binding-internal or missing Java type names are replaced with the plain List
            // interface. Primitive and object array types are handled separately below.
            if (name == null || name.startsWith("com.selberix")) {
                name = List.class.getName();
            }
            Class javaClass = classForName(name, loader);

            // A primitive array is filled in full and set directly, bypassing copyList. A null
            // element fails in Array.set with IllegalArgumentException.
            if(javaClass.isArray()) {
                Class componentType = javaClass.getComponentType();
              if(componentType.isPrimitive()) {
                  setPrimitiveArray(pojo, javaName, myList, javaClass, componentType);
                  return;
              } else     
              {
                  // The new array is sized to myList, so copyList sees equal sizes and only calls
                  // set(). The fixed-size Arrays.asList view is never cleared or grown, and each
                  // set writes straight into the array already stored on the POJO.
                  Object[] arr = (Object[])Array.newInstance(componentType, myList.size());
                  setValue(pojo, javaName, arr, javaClass, false);
                  col = Arrays.asList(arr);
              }
            } else
              {
                col = objectFactory().newList(javaClass, false);
                setValue(pojo, javaName, col, javaClass, false);
              }
            }
        else {
            if (prop.getClass().isArray()) {
                col = PojoOperations.arrayToList(prop);
            }
            else {
                throw new IllegalArgumentException("Unsupported type for List property " +
                                                   pojo.getClass().getName() + '.' + javaName + ": " + prop.getClass().getName());
            }
        }
        copyList(myList, col, field.isListOfDatatypes(), map, lazily);

    }

    private void setPrimitiveArray(Object pojo, String javaName,
                                   List myList, Class javaClass,
                                   Class componentType) throws Exception {
      int size = myList.size();
      Object arr = Array.newInstance(componentType, size);
      for(int i = 0; i < size; i++)      {
        Object object = myList.get(i);
        if(!componentType.isInstance(object))          {
            object = tryConvertValue(componentType, object, null);
        }
          Array.set(arr, i, object);
        }
       setValue(pojo, javaName, arr, javaClass, false);
    }

    private Class classForName(String name, ClassLoader loader) throws ClassNotFoundException
    {
        // Primitive type names cannot be loaded through a class loader, so they are mapped to
        // their Class objects directly.
        if (float.class.getName().equals(name)) {
            return float.class;
        }
        else
        if (double.class.getName().equals(name)) {
            return double.class;
        }
        else
        if (int.class.getName().equals(name)) {
            return int.class;
        }
        else
        if (long.class.getName().equals(name)) {
            return long.class;
        }
        else
        if (short.class.getName().equals(name)) {
            return short.class;
        }
        else
        if (byte.class.getName().equals(name)) {
            return byte.class;
        }
        else
        if (char.class.getName().equals(name)) {
            return char.class;
        }
        else
        if (boolean.class.getName().equals(name)) {
            return boolean.class;
        }
        else {
            return manager().classForName(name, loader);
        }
    }

    //	Copy a new POJO value to am existing persistent field
    private void copyPersistentField(CacheField field, Object pojo, boolean deep, Map map) throws
        NoSuchFieldException, IllegalAccessException, NoSuchMethodException,
        InvocationTargetException, CacheException {

        if (pojo == null) {
            field.set(this, null);
            return;
        }
        Persistent curValue = (Persistent)field.get(this);

        //	Find object for given id
        Persistent newValue;
        // An unswizzled shadow POJO holds no data to copy. Only its registered store object is
        // looked up.
        if( !ObjectFactory.isUnswizzledShadow(pojo)) {
            newValue = copyPersistentFrom(curValue, pojo, deep, map, false, null, null);
        }
        else {
            newValue = findProxy(pojo);
        }
        // The field is only assigned when the resolved object differs from the current value.
        if (!newValue.equals(curValue))
            field.set(this, newValue);
    }

    //	currentVersion must have same type as version
    private Persistent copyPersistentFrom(Persistent currentVersion, Object version,
                                          boolean deep, Map map, boolean attaching, CacheField inversef,
                                          CacheRootObject pojoParent)
        throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException,
        InvocationTargetException, CacheException
    {
        if (version == null) {
            return null;
        }
        //    Check for circularity
        Persistent result = (Persistent)map.get(version);
        // The POJO was already handled in this pass, either by reference cycle or by repetition.
        // The existing store object is reused, and only the inverse link to the parent is
        // refreshed.
        if (result != null) {
            if (inversef != null)
                inversef.set(result, pojoParent);
            return result;
        }

        boolean isNewInstance = false;

        // The inverse field is set on every path, so each child always points back at pojoParent.
        Persistent proxy = findProxy(version);
        if (proxy != null && inversef != null) {
            inversef.set(proxy, pojoParent);
        }

        // A new instance is needed when there is no current value, when the current value has no
        // Id, or when its Id differs from that of the object registered for the POJO.
        Id id = proxy == null ? null : proxy.getId();
        //    Check currentVersion
        if (currentVersion == null) {
            isNewInstance = true;
        }
        else {
            Id currentId = currentVersion.getId();
            if (currentId == null || !currentId.equals(id)) {
                isNewInstance = true;
            }
        }
        if (isNewInstance) {
            boolean registerPojo = false;
            if (proxy == null) {
                // The new store object starts empty. It is registered with the POJO below only
                // when this is not an attach.
                proxy = (Persistent)cacheClassFor(version).newInstance((String)null);
                if (!attaching) {
                    registerPojo = true;
                }
                if (inversef != null) {
                    inversef.set(proxy, pojoParent);
                }
            }
            // containsKey guards against copying the same POJO twice. copyFrom records the POJO in
            // the map before it recurses.
            if (deep && !map.containsKey(version))
                proxy.copyFrom(version, deep, map, inversef);
            if (registerPojo) {
                manager().register(proxy, version);
            }
            return proxy;
        }
        if (deep && !map.containsKey(version)) {
            currentVersion.copyFrom(version, deep, map, null);
        }
        return currentVersion;
    }

    private CacheClass cacheClassFor(Object pojo) throws CacheException
    {
        try {
            return manager().findImplementation(pojo.getClass());
        } catch (ClassNotFoundException e) {
            if (Logger.debugOn()) {
                e.printStackTrace(Logger.out);
            }
            throw new CacheException(e, "Can not find Cache class corresponding to Java class " + pojo.getClass().getName());
        }
    }

    private Persistent findProxy(Object pojo) throws CacheException
    {
        return manager().findProxy(pojo, false);
    }

    //	list must not be the same value as pojoValue
    private void copyPersistentListFrom(Collection pojoValue, List list, boolean deep, Map map)
        throws CacheException, NoSuchMethodException, IllegalAccessException,
        NoSuchFieldException, InvocationTargetException
    {
        list.clear();
        if (pojoValue == null) {
            return;
        }
        for (Iterator it = pojoValue.iterator(); it.hasNext();) {
            Object element = it.next();
            list.add(copyPersistentFrom(null, element, deep, map, false, null, null));
        }
    }

    private void copyRelationshipListFrom(Collection pojoValue, List list, boolean deep, CacheField field, Map map)
        throws CacheException, NoSuchMethodException, IllegalAccessException,
        NoSuchFieldException, InvocationTargetException
    {
        String invFName = field.getInverseFieldName();
        CacheField inv =
            getDatabase().getCacheClass(field.getElementTypeName()).getField(invFName);

        //  Clear the current list - all relationships will get saved after this
        list.clear();

        if ( pojoValue == null )
            return;

        for ( Iterator iter = pojoValue.iterator(); iter.hasNext(); )
        {
          Object recipient = iter.next();
          Persistent child = copyPersistentFrom(null, recipient, deep, map, false, inv, this);

          // Children that still have no Id after copying are tied to their POJO, so a later save
          // can be matched back to it.
          if ( child.getId() == null )
            manager().register( child, recipient );

          list.add(child);
        }
    }

    private void copySerialListFrom(Collection pojoValue, List list)
        throws CacheException, IllegalAccessException, NoSuchMethodException,
        NoSuchFieldException, InvocationTargetException
    {
        list.clear();
        if (pojoValue == null) {
            return;
        }
        for (Iterator it = pojoValue.iterator(); it.hasNext();) {
            Object obj = it.next();
            list.add(copySerial(obj));
        }
    }

    private void copyPersistentArrayFrom(Map pojoMap, Map map,  boolean deep, Map m)
        throws CacheException, NoSuchMethodException, IllegalAccessException,
        NoSuchFieldException, InvocationTargetException
    {
        map.clear();
        if (pojoMap == null) {
            return;
        }
        for (Iterator it = pojoMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            Object obj = e.getValue();
            Persistent value = copyPersistentFrom(null, obj, deep, m, false, null, null);
            map.put(e.getKey(), value);
        }
    }

    private void copySerialArrayFrom(Map pojoMap, Map map)
        throws CacheException, NoSuchMethodException, IllegalAccessException,
        NoSuchFieldException, InvocationTargetException
    {
        map.clear();
        if (pojoMap == null) {
            return;
        }
        for (Iterator it = pojoMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            Object obj = e.getValue();
            Object value = copySerial(obj);
            map.put(e.getKey(), value);
        }
    }

    private Object copySerial(Object pojo) throws CacheException,
        NoSuchMethodException, IllegalAccessException, NoSuchFieldException, InvocationTargetException
    {
        // Each serial value gets a fresh store instance, which is always filled deeply. The null
        // map means serial objects are not tracked for cycles.
        CacheRootObject result = (CacheRootObject)(cacheClassFor(pojo).newInstance(""));
        result.copyFrom(pojo, true, null, null);
        return result;
    }

    private void copyList(List storeList, Collection list, boolean data, Map map, boolean isProxy) throws Exception{
        // The target is rebuilt when the sizes differ or it is not a List, such as a Set. Datatype
        // values are copied as they are. Object lists are padded with nulls so the set(index)
        // calls below stay in range.
        if(storeList.size() != list.size() || !(list instanceof List)) {
            list.clear();
            if (data) {
                list.addAll(storeList);
                return;
            }
            if(list instanceof List) {
                for(int i = 0; i < storeList.size(); i++){
                    list.add(null);
                }
            }
        }

        int index=0;
        PojoTransformer pojoTransformer = new PojoTransformer(isProxy, map);
        for (Iterator it = storeList.iterator(); it.hasNext();index++) {
            Object item = it.next();
            item = pojoTransformer.transform(item);
            // When the sizes already match, elements are overwritten in place by index rather than
            // cleared and re-added.
            if(list instanceof List){
                ((List)list).set(index, item);
            } else {
                list.add(item);
            }
        }
    }

    /**
     * Turns store values into POJO values. Objects go through findPojo, always creating a POJO if
     * none is registered. Nested lists and maps are converted recursively, and datatype values
     * pass through unchanged.
     */
    private class PojoTransformer implements LazyList.Transformer {

        private Map map;
        private boolean isProxy;

        public PojoTransformer(boolean isProxy, Map map) {
           this.isProxy = isProxy;
           this.map = map;
        }

        public Object transform(Object obj) throws Exception {
            if ( obj instanceof CacheRootObject) {
                CacheRootObject myChild = (CacheRootObject)obj;
                return findPojo(myChild, true, map, isProxy);
            }else if (obj instanceof List) {
                List l = objectFactory().newList(List.class, false);
                copyList((List)obj, l, false, map, isProxy);
                return l;
            }else if(obj instanceof Map) {
                Map m = new HashMap();
                copyMap((Map)obj, m, false, map, isProxy);
                return m;
            }else { // datatype
             return obj;
            }
        }
    }

   private void copyMap(Map storeMap, Map map, boolean data, Map m, boolean isProxy) throws Exception
    {
        // The target map is always emptied first. Its entries are then the store map's entries,
        // with object values converted to POJOs.
        map.clear();
        if (data) {
            map.putAll(storeMap);
            return;
        }
        for (Iterator it = storeMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            Object k = e.getKey();
            Object obj = e.getValue();
            if ( obj instanceof CacheRootObject) {
                CacheRootObject myChild = (CacheRootObject)obj;
                Object v = findPojo(myChild, true, m, isProxy);
                map.put(k, v);
            }else if (obj instanceof List) {
                List l = new ArrayList();
                copyList((List)obj, l, false, m, isProxy);
                map.put(k, l);
            }else if(obj instanceof Map) {
                Map nestedMap = new HashMap();
                copyMap((Map)obj, nestedMap, false, m, isProxy);
                map.put(k, nestedMap);
            }else {
                map.put(k, obj);
            }
        }
    }

    //	returns new or from map
    // if POJO is found by calling findPOJO(obj, isProxy)
    // then the POJO is initialized by calling copyTo() on it unless it is a proxy and isProxy is set,
    // in which case the POJO is left empty.
    // otherwise a new POJO is created if tryCreate is set, else NOT_FOUND is returned
    private Object findPojo(CacheRootObject obj, boolean tryCreate, Map map, boolean isProxy)
        throws Exception
    {
        if (obj == null) {
            return null;
        }

        // A closed object cannot be turned into a POJO.
        if(obj.getProxy().isClosed()) {
            throw new Exception();
        }

        //	Is it in map already?
        Object existing = map.get(obj);
        // The map holds every object already handled in this pass, so shared and circular
        // references resolve to one POJO.
        if (existing != null) {
            return existing;
        }

        //  Get pojo from registry table - note that the pojo may be proxy (non-initialized)
        Object pojo = manager().findPOJO(obj, isProxy);

        // A registered POJO is refilled unless a proxy is requested and the registered POJO is
        // itself an uninitialized proxy. Such a proxy is returned empty.
        if ( pojo != null ) {
            //  If we are retrieving a proxy then we'll keep it as such (ie. empty)
            if ( !isProxy || !ObjectFactory.isProxy(pojo) )
                obj.copyTo(pojo, map, isProxy);
            return pojo;
        }

        // With no registered POJO, a new one is created only when tryCreate is set. Otherwise the
        // NOT_FOUND marker is returned.
        if (tryCreate) {
            return obj.detach(map, isProxy);
        }
        else {
            return NOT_FOUND;
        }
    }

    //	Copies value into the POJO property, reusing its current value when it
    //	represents the same persistent object, otherwise setting a new POJO
    private void mergeInto(Object pojo, String fieldName, CacheRootObject value,
                           Class javaClass, Map map, boolean tryCreate) throws Exception {

        Object curVal = PojoOperations.getValue(pojo, fieldName,  manager());
        // A new POJO is detached when the property is empty or same() fails. Otherwise the current
        // POJO is refilled in place.
        if (curVal == null || !same(curVal, value)) {
            Object created = value.detach(map, tryCreate);
            setValue(pojo, fieldName, created, javaClass, false);
        }
        else {
            value.copyTo(curVal, map, tryCreate);
        }
    }

    private boolean same(Object pojo, CacheRootObject obj) throws CacheException
    {
       if(pojo == null) {
            if(obj == null) {
                return true;
            } else {
                return false;
            }
        }
        if(obj == null) return false;
        // Only persistent objects that have an Id can match. This is decided by comparing the
        // store Id with the POJO's id.
        if(!(obj instanceof Persistent)) return false;
        Id id = ((Persistent)obj).getId();
        if(id == null) return false;
        Serializable serializable = null;
        try {
            serializable = PojoOperations.getPojoId(pojo, cacheClassFor(pojo));
        } catch (Exception e) {
            throw new CacheException(e, "Failed to get Id of a POJO");
        }
        return id.equals(serializable);
    }

    private Class getStreamJavaType(Object pojo, CacheField field) throws CacheException {
        String n = field.getJavaTypeName();
        // Binding-provided stream types yield null, which leaves the choice of stream class to
        // StreamAccessHelper.
        if (n != null && n.startsWith("com.selberix.classes")) {
            return null;
        }
        else {
            return getJavaType(pojo, field);
        }
    }

    private Class getJavaType(Object pojo, CacheField field) throws CacheException {
        String javaName = field.getJavaName();
        try {
            Method getter = PojoOperations.getGetter(pojo, javaName,  manager());
            return getter.getReturnType();
        } catch (NoSuchMethodException e) {}

        //  No getter - look in the fields
        try {
            Field fld = PojoOperations.getField(pojo, javaName);
            return fld.getType();
        } catch (NoSuchFieldException e) {

        }
        if (field.isStream()) {
            return null;
        }
        throw new CacheException("Neither accessor method nor field is found for property " + javaName);
    }

    private void setPojoId(Object pojo) throws CacheException
    {
        Id id = ((Persistent)this).getId();
        // An unsaved object clears the POJO's id to null.
        String pojoId = id == null ? null : id.toString();
        PojoOperations.setPojoId(pojo, pojoId, cacheClassFor(pojo), manager());
    }

    private static Object tryConvertValue(Class valueClass, Object newValue, Class persistentClass)
    {
      if(newValue == null ) {
          // A null for a collection type is replaced with a new empty instance. An interface type
          // uses persistentClass instead, if one is given. If the class is abstract or
          // instantiation fails, null is returned.
          if(Collection.class.isAssignableFrom(valueClass)) {
              Class initClass = valueClass;
              if(valueClass.isInterface() && persistentClass != null) {
                  initClass = persistentClass;
              }
              if(!Modifier.isAbstract(initClass.getModifiers())) {
                  try {
                      newValue = initClass.newInstance();
                  } catch (Exception ignored) {
                  }
              }
          }
          return newValue;
      }
      if (valueClass.isPrimitive()) {
            if (valueClass.equals(byte.class)) {
                // Narrowing follows Java's primitive conversion rules and can wrap silently. A
                // Long of 300 becomes the byte 44 (300 - 256).
                byte b = ((Number)newValue).byteValue();
                return new Byte(b);
            }
            else if (valueClass.equals(char.class)) {
                // The value goes through int, so the Integer 65 becomes the char 'A'. A non-Number
                // value fails here with ClassCastException.
                char c = (char)((Number)newValue).intValue();
                return new Character(c);
            }
            else if (valueClass.equals(short.class)) {
                short s = ((Number)newValue).shortValue();
                return new Short(s);
            }
            else if (valueClass.equals(int.class)) {
                int i = ((Number)newValue).intValue();
                return new Integer(i);
            }
            else if (valueClass.equals(long.class)) {
                long l = ((Number)newValue).longValue();
                return new Long(l);
            }
            else if (valueClass.equals(float.class)) {
                float f = ((Number)newValue).floatValue();
                return new Float(f);
            }
            else if (valueClass.equals(double.class)) {
                double d = ((Number)newValue).doubleValue();
                return new Double(d);
            }
            return newValue;
        }
        // A non-null value whose target type is not primitive cannot be converted. A primitive
        // boolean target falls through above and returns the value unchanged.
        throw new IllegalArgumentException(
            "Can not convert value " + newValue + " of type " + newValue.getClass().getName() + " to type " +
            valueClass.getName());
    }

    private void setValue(Object pojo, String javaName, Object newValue, Class persistentClass, boolean allowNullPrimitives)
        throws IllegalAccessException, InvocationTargetException, CacheException {

        Class pClass = pojo.getClass();

        //  Try to invoke getter/setter
        try {
            Method setter = getSetter(pClass, javaName, persistentClass);
            Class argClass = setter.getParameterTypes()[0];
            // A null value for a primitive property is an error unless allowNullPrimitives is set.
            // In that case the property keeps its current value. Only the version field passes
            // true for this.
            if (newValue == null && argClass.isPrimitive()) {
                if (!allowNullPrimitives)
                    throw new NullPointerException("Attempt to set null value for property " + pClass.getName()
                            + '#' + javaName);
                else
                // silently return
                    return;
            }

            // Values that are not already of the expected class are converted to the setter's
            // parameter type, for example a Long to an int.
            if(!persistentClass.isInstance(newValue)) {
                newValue = tryConvertValue(argClass, newValue, persistentClass);
            }
            setter.invoke(pojo, newValue);
            return;
        } catch (NoSuchMethodException e) {

        }

        //	Accessor is not found - try field
        try {
            // With no setter, the field is written directly. setAccessible lets private fields be
            // set too.
            Field field = PojoOperations.getField(pojo, javaName);
            field.setAccessible(true);
            Class fieldClass = field.getType();
            if (newValue == null && fieldClass.isPrimitive()) {
                if (!allowNullPrimitives)
                    throw new NullPointerException("Attempt to set null value for property " + pClass.getName()
                                               + '#' + javaName);
                else
                //silently return
                    return;                
            }
            
            if(!fieldClass.isInstance(newValue)) {
                newValue = tryConvertValue(fieldClass, newValue, persistentClass);
            }           
            field.set(pojo, newValue);
            return;
        } catch (NoSuchFieldException e) {

        }
        // A property named _Version with neither setter nor field is stored as the POJO's
        // concurrency-control version rather than failing.
        if (javaName.equals("_Version")) {
            PojoOperations.setConcurrencyControlVersion(pojo, newValue);
        } else {
            throw new CacheException("Neither accessor method nor field is found for property " +
                                     pojo.getClass().getName() + '.' + javaName + " of type " + persistentClass.getName());
        }
    } 

    protected void ensureSaved() throws CacheException {
        if (this instanceof Persistent) {
            Persistent obj = (Persistent)this;
            // Saving happens only when the object has no OID yet or its OID is undefined. An
            // embedded object delegates to its own ensureSaved().
            if (obj.getOid() == null || obj.getOid().undefined()) {
                obj.save(false);
            }
        }
        else
        if (mInternal instanceof QuickEmbeddedObject) {
            ((QuickEmbeddedObject)mInternal).ensureSaved();
        }
    }

    private Method getSetter(Class pClass, String javaName, Class valueClass) throws NoSuchMethodException {
        return manager().getSetter(pClass, javaName, valueClass);
    }

    private void setStreamValue(Object pojo, String javaName, Object newValue, Class persistentClass) throws IllegalAccessException, InvocationTargetException, CacheException, IOException, ClassNotFoundException {
        try {
            // A getter named "<property>Out" returns a stream that the store stream is copied
            // into. A NullPointerException thrown inside that getter means there is nothing to
            // write to, and the property is skipped.
            Method m = PojoOperations.getGetter(pojo, javaName +"Out",  manager());
            Object so = m.invoke(pojo);
            StreamAccessHelper.copyStream(newValue, so);
            return;
        }
        catch (NoSuchMethodException ex) {}
        catch (InvocationTargetException ex) {
            Throwable target = ex.getTargetException();
            if (target instanceof NullPointerException) {
                return;
            }
            throw ex;
        }
        // Without such a getter, a new stream value of persistentClass is built and set through
        // setValue.
        Object newVal = StreamAccessHelper.copyStream(newValue, persistentClass);
        setValue(pojo, javaName, newVal, persistentClass, false);
    }

    private Object getStreamValue(Object pojo, String javaName) throws IllegalAccessException, InvocationTargetException, CacheException
    {
        try {
            // This mirrors setStreamValue: a "<property>In" getter supplies the stream to read. A
            // NullPointerException thrown inside it reads as a null value.
            Method m = PojoOperations.getGetter(pojo, javaName + "In",  manager());
            return m.invoke(pojo);
        }
        catch (NoSuchMethodException e) {}
        catch (InvocationTargetException ex) {
            Throwable target = ex.getTargetException();
            if (target instanceof NullPointerException) {
                return null;
            }
            throw ex;
        }
        return PojoOperations.getValue(pojo, javaName,  manager());
    }

    private DetachedObjectsManager manager() {
        return ((SysDatabase)getDatabase()).getDetachedObjectsManager();
    }

    private ObjectFactory objectFactory()
    {
        return manager().getObjectFactory();
    }

    protected void clearState()
    {
        this.getProxy().clearState();
    }

    /*
     * Check if we must update contents of the provided pojo in order to bring it into synch 
     * with the corresponding POJO-related cache object 
     * 
    */
    protected boolean pojoUpdateRequired(Object pojo, boolean isProxy)
    {
        // check if state of POJO-related cache object has changed
        final int state = this.getProxy().getState();
        // If any of the low four state bits is set, the store object has changed since
        // clearState() was last called, so the POJO must be refreshed.
        if( (state & 0xf) != 0 )
            return true;
            
        // check if corresponding POJO has changed
        try {
        // This is an identity comparison. If the registry now maps this object to a different
        // POJO, or has none for it, the given POJO is out of sync. A lookup failure is also
        // treated as needing an update.
        if( manager().findPOJO(this, isProxy) != pojo )
            return true;
        else
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public void releaseInternal(boolean hasLock) throws CacheException
    {
        if (mInternal == null) {
            throw new ObjectClosedException(null, "Object has been already released");
        }
        // Release is serialized on the Database. An object that is already closed keeps its
        // reference, and the count is not decreased twice.
        synchronized(getDatabase()) {
            if (mInternal.isClosed()) {
                return;
            }

            // hasLock selects the immediate decrease. Otherwise the ordinary decreaseCount() is
            // used.
            if(hasLock) {
                ((AbstractCacheObject)mInternal).decreaseCountImmediately();
            }else {
                mInternal.decreaseCount();
            }

            // After this the wrapper is released. isClosed() reports true, and a second release
            // throws ObjectClosedException.
            mInternal = null;
        }
    }

    public boolean isClosed() {
        return mInternal == null ? true : mInternal.isClosed();
    }

    public void assertNeverClosed() throws CacheException
    {
        mInternal.assertNotClosed(true);
    }

    public void cancelNeverClosedAssertion() throws CacheException
    {
        mInternal.assertNotClosed(false);
    }

    /**
     * Release this object's reference to associated CacheObject.
     * Note that if this is first root object while multiple root objects maintain references to
     * same CacheObject by invoking reflection methods only direct release of those objects will
     * allow them to be garbage collected, while actual CacheObject's reference counter will be 
     * decremented, allowing the CacheObject to be released from Database reference cache faster. 
     * 
     * @exception CacheException If an error occurs
     * @see Database
     */

    public void release() throws CacheException
    {
        releaseInternal(false);
    }

    protected void finalize() throws Throwable
    {
        // The finalizer only releases a wrapper that is still open, so an object released
        // explicitly is not decreased again.
        if (mInternal != null && !mInternal.isClosed()) {
            releaseInternal(false);
        }
        super.finalize();
    }    
}
