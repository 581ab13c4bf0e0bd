/*
 * Extends the detached cache manager with lookup from plain Java objects to their database proxies
 * and database classes, plus per-instance caches of reflected members and loaded classes.
 * findProxy looks in memory first. It then looks in the database, either by the object's stored id
 * or by a best candidate key built from its field values. findImplementation resolves a Java class
 * through a static CACHE_CLASS_NAME field, and falls back to a lookup by the original, non-proxy
 * class name. The caches are lazily created HashMaps; only findProxy is synchronized. Fetch policy
 * is held by the owned ObjectFactory.
 */
package com.privitec.runtime;

import com.selberix.cache.ClassAnalizer;
import com.selberix.cache.DetachedCacheManager;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.privitec.ObjectManagerFactory;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DetachedObjectsManager extends DetachedCacheManager {
	
	/**
	 * Each manager owns one factory, and the fetch-policy getter and setter below delegate to it.
	 */
	private ObjectFactory mObjectFactory = new ObjectFactory();
	/**
	 * Maps each Class to its ClassMembers; created on first use.
	 */
	private Map mClassMethodsMap;
	/**
	 * Maps class names to loaded classes; created on first use.
	 */
	private Map mClasses;

    protected DetachedObjectsManager(Database aDBConnection) {
        super(aDBConnection);
    }

    /**
     * Callers get either a plain manager or its profiling subclass, depending on the system
     * property read below.
     */
    public static DetachedObjectsManager createDetachedObjectsManager(Database aDBConnection) {
        // Setting the system property com.selberix.profile.pojoCache to true swaps in a profiling
        // manager. That manager prints its results to System.out at JVM shutdown.
        if (Boolean.getBoolean("com.selberix.profile.pojoCache")) {
            ProfilingDetachedObjectManager manager = new ProfilingDetachedObjectManager(aDBConnection);
            Runtime.getRuntime().addShutdownHook(manager.createHook(System.out));
            return manager;
        }
        return new DetachedObjectsManager(aDBConnection);

    }

    protected void setObjectManagerFactory(ObjectManagerFactory pManagerFactory) {
        mObjectFactory.setObjectManagerFactory(pManagerFactory);
    }

    /**
     * Finds the proxy for the given POJO, first in memory and then,
     * unless <code>cachedOnly</code> is set, in the database.
     */
	public synchronized Persistent findProxy(Object pPojo, boolean cachedOnly) throws CacheException {
		Persistent obj = findProxyInMemory(pPojo);
		if (obj != null) return obj;
		if (cachedOnly) return null;
		return findProxyInDB(pPojo); 	
	}	

	/**
	 * Returns null rather than throwing when the object's class has no database class.
	 */
	private Persistent findProxyInDB(Object pPojo) throws CacheException {
		CacheClass implementation;
		try {
			implementation = findImplementation(pPojo.getClass());
		} catch (ClassNotFoundException e) {
			return null;
		}				

		Object id = PojoOperations.getPojoId(pPojo, implementation);
		
		if (id != null) {			
			Persistent proxy = null;
			try {
				// The object is opened by the string form of its id, whatever the id's Java type.
				proxy = (Persistent) implementation.openObject(new Id(id.toString()));
			} catch (CacheException e) {
				// A numeric id of 0, or an id whose object does not exist (code 5809), is treated
				// as never saved. Any other failure is passed on.
				if (e.getCode() == 5809) return null;
				if (Number.class.isInstance(id)) {
					if (((Number)id).longValue()== 0) {
						return null;
					}					
				}				
				throw e;
			}
			
			// Registering the pair means the next findProxy call for this object is answered from
			// memory.
			register(proxy, pPojo);
			
			return proxy; 
		}

		// Once the id check has failed, an object that has an id place holder counts as unsaved,
		// and the key lookup is skipped.
		if (PojoOperations.idPlaceHolderAvailable(pPojo, implementation)) return null;

		CandidateKey primaryKey;
		try {
			primaryKey = findPojoPrimaryKey(pPojo, implementation);
			if (primaryKey == null) return null;
		} catch (Exception e) {
			if (e instanceof CacheException) {
				throw (CacheException) e;
			}
			throw new CacheException(e);	
		}

	 	// An all-null key means nothing to look up. With a partial key, such as two columns valued
	 	// "A" and null, nullsFound is set, and a code 400 on open is treated as not found.
	 	boolean isEmptyKey = true;
	 	boolean nullsFound = false;
		String [] values = primaryKey.toArray();
		for (int i = 0; i < values.length; i++) {
		 	if (values[i] == null) {
		 		nullsFound = true;
		 	} else {
		 		isEmptyKey = false;
		 	}			
		}
		if (isEmptyKey) return null;
		
		
		try {
			return (Persistent) implementation.openByKey(primaryKey);
		} catch (CacheException e) {
			if (e.getCode() == 5809) return null;
			if (nullsFound && e.getCode() == 400) {
				// This is the case when we build key but use only some fields
				return null;
			}
			throw e;
		}		
	}	
	
	/**
	 * Builds the class's best candidate key, setting column i from the object's matching field;
	 * returns null when the class has none. A null implementation is resolved from the object's
	 * class.
	 */
	public CandidateKey findPojoPrimaryKey(Object pPojo, CacheClass implementation) throws Exception {
		if (implementation == null) {
			implementation = findImplementation(pPojo.getClass());
	 	}		
		CandidateKeyInfo ckInfo = implementation.getBestCandidateKey();
		if (ckInfo == null) return null;
		CandidateKey key = implementation.createBestCandidateKey();
		SQLColumn [] pkColumns = ckInfo.getColumns();		
		for (int i = 0; i < pkColumns.length; i++) {
			String value;
			CacheField field = pkColumns[i].getField();
			// A column with no field of its own sits inside an embedded object, and its containing
			// column gives the field that holds that object.
			if (field == null) {
				SQLColumn embeddedColumn = pkColumns[i].getContainingColumn();
				if (embeddedColumn == null) {
					throw new CacheException("Invalid Column in Primary Key: "+ckInfo.toString()+": "+pkColumns[i].getName());
				}
				value = setEmbeddedKeyValue(embeddedColumn, pkColumns[i].getFieldName(), pPojo);
			} else {
				value = getKeyValue(pPojo, field);
			}
			key.set(i, value);
		}
		return key;
	}	
		
	/**
	 * Reads the embedded object from the outer object, then takes the key value from the named
	 * field of that embedded object's type.
	 */
	private String setEmbeddedKeyValue(SQLColumn embeddedColumn, String fieldName, Object pPojo) throws Exception{
		CacheField embeddedField = embeddedColumn.getField();
		Object embeddedPojo = PojoOperations.getValue(pPojo, embeddedField.getJavaName(), this);
		CacheField field = embeddedField.getType().getField(fieldName);
		return getKeyValue(embeddedPojo, field);
	}
	
	private String getKeyValue(Object pojo, CacheField field) throws Exception {
		Object fieldValue = PojoOperations.getValue(pojo, field.getJavaName(), this);
		// A field holding a reference to a persistent object contributes that object's id, not the
		// object itself.
		if (fieldValue != null && field.isPersistent()) {
			fieldValue = PojoOperations.getPojoId(fieldValue, findImplementation(fieldValue.getClass()));
		}
		return fieldValue == null ? null : fieldValue.toString();
	}

	/**
	 * CACHE_CLASS_NAME is tried first as a declared field, which may be private, and then as a
	 * public inherited field. Either way it is read as a static field. If neither exists, the
	 * outer catch falls back to a lookup by the original class name.
	 */
	public CacheClass findImplementation(Class aClass) throws ClassNotFoundException {	
		try {
			Field classNameField = null;
			try {
				classNameField = aClass.getDeclaredField("CACHE_CLASS_NAME");
			} catch (NoSuchFieldException e1) {
				classNameField = aClass.getField("CACHE_CLASS_NAME");
			}
			classNameField.setAccessible(true);
			// get(null) reads the static value; an instance field here would make this call throw.
			String name = (String) classNameField.get(null);
			return mDB.getCacheClass(name);
		} catch (IllegalAccessException iae) {
			throw new ClassNotFoundException("Insufficient access priviliges to determine Cache Class for Java class " + aClass.getName(), iae);						
		} catch (NoSuchFieldException nsfe) {
			String pojoClassName = null;			
			try {
				pojoClassName = ObjectFactory.getOriginalClass(aClass).getName();
				return findCacheClassForPOJO(pojoClassName);
			} catch (CacheException e) {
				throw new ClassNotFoundException("Can not determine Cache class that corresponds to Java class: " + aClass.getName(), e);
			} catch (SQLException e) {
				throw new ClassNotFoundException("Can not determine Cache class that corresponds to Java class: " + aClass.getName(), e);
			}
		} catch (CacheException ce) {
			throw new ClassNotFoundException("Can not determine Cache class that produced Java class: " + aClass.getName(), ce);			
		}		
	}
	
	/**
	 * Getters are cached per class and property. The lookup tries the two getter-name forms from
	 * ClassAnalizer, then the bare property name. If all three fail, the last
	 * NoSuchMethodException propagates and nothing is cached.
	 */
	public Method getGetter(Class aClass, String pProperty) throws NoSuchMethodException {
		ClassMembers methods = getClassMemebers(aClass);
		if (methods.getters == null) {
			methods.getters = new HashMap();
		} 
		Method getter = (Method) methods.getters.get(pProperty);
		if (getter == null) {
			Class []noArguments = new Class[0];
			String propertyGetterName = ClassAnalizer.propertyName2GetterName(pProperty, false);		
			try {
				getter = aClass.getMethod(propertyGetterName, noArguments);
			} catch (NoSuchMethodException e) {
				propertyGetterName = ClassAnalizer.propertyName2GetterName(pProperty, true);
				try {
					getter = aClass.getMethod(propertyGetterName, noArguments);
				} catch (NoSuchMethodException e1) {
					getter = aClass.getMethod(pProperty, noArguments);
				}
			}
			methods.getters.put(pProperty, getter);
		}			
		return getter;
	}
	
	/**
	 * The cache key is the property name only, so the first setter resolved for a property is
	 * returned again even when a later call passes a different valueClass.
	 */
	public Method getSetter(Class aClass, String pProperty, Class valueClass) throws NoSuchMethodException {
		ClassMembers methods = getClassMemebers(aClass);
		if (methods.setters == null) {
			methods.setters = new HashMap();
		} 
		Method setter = (Method) methods.setters.get(pProperty);
		if (setter == null) {
			Class []parameterTypes = new Class[1];
			parameterTypes[0] = valueClass;
			String propertySetterName = ClassAnalizer.propertyName2SetterName(pProperty);		
			try {
				setter = aClass.getMethod(propertySetterName, parameterTypes);
			} catch (NoSuchMethodException e) {
				setter = aClass.getMethod(pProperty, parameterTypes);
			}
			methods.setters.put(pProperty, setter);
		}			
		return setter;
	}

	public Member getIdSetter(Class aClass, CacheClass implementation) {
		ClassMembers methods = getClassMemebers(aClass);
		// A null result is not remembered, so the lookup runs again on the next call.
		if (methods.idSetter == null) {			
			methods.idSetter = PojoOperations.lookupPojoIdSetter(aClass, implementation);
		} 
		return  methods.idSetter;
	}
	
	/**
	 * Returns the ClassMembers for a class, creating and storing an empty one on the first
	 * request.
	 */
	private ClassMembers getClassMemebers(Class aClass) {
		if (mClassMethodsMap == null) {
			mClassMethodsMap = new HashMap();
		}
		ClassMembers methods = (ClassMembers) mClassMethodsMap.get(aClass);
		if (methods == null) {
			methods = new ClassMembers();
			mClassMethodsMap.put(aClass, methods);
		}
		return methods;
	}
	
	/**
	 * The cache is keyed by name alone, so a later call with a different loader gets the class
	 * loaded by the first. A cache miss loads and initializes the class.
	 */
	public Class classForName(String name, ClassLoader loader) throws ClassNotFoundException {
		if (mClasses == null) {
			mClasses = new HashMap();
		}

		Class c = (Class) mClasses.get(name);
		if (c == null) {
			c = Class.forName(name, true, loader);
			mClasses.put(name, c);
		}
		
		return c;
	}

	public ObjectFactory getObjectFactory() {
		return mObjectFactory;
	}

	protected int getFetchPolicy() {
		return mObjectFactory.getPolicy();
	}
	
	/**
	 * Returns the previous policy.
	 */
	protected int setFetchPolicy(int pPolicy) {
		return mObjectFactory.setPolicy(pPolicy);
	}
	
	/**
	 * Holds the reflected members found for one class; each map is filled lazily by the lookups
	 * above.
	 */
	private static class ClassMembers {
		public Map getters;
		public Map setters;
		public Map fields;		
		public Member idSetter;
	}
		
}
