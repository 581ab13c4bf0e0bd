/*
 * Keeps a two-way mapping between plain Java objects and the Oids of their persistent proxies,
 * plus a cache from Java class names to cache class names read by a prepared SQL query. The maps
 * are built only by register, on its first call, as weak or strong maps chosen from mCacheType or
 * a system property, and after that the type can no longer be changed. Lookups return null or an
 * empty set until then. purge changes both maps under this object's lock and releases the proxy
 * after leaving it. clear empties the maps and drops the statement, so the next name lookup
 * prepares it again.
 */
package com.selberix.cache;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.runtime.ObjectFactory;

import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/** This class is responsible for book-keeping of the POJOs in Jalapeno.
 */
public class DetachedCacheManager {

	/**
	 * Returned by currentCache while no POJO has been registered; the same instance is handed out
	 * each time.
	 */
	private Collection EMPTY_COLLECTION = new HashSet();
	
	/**
	 * Set only when initMaps builds weak maps; close and reportWeakStatistics act only in that
	 * case.
	 */
	private boolean mWeakValuesMap;
	/**
	 * Keyed by Oid; the values are POJOs. Null until the first register.
	 */
	private Map mProxyToPojo;
	/**
	 * Keyed by POJO; the values are Oids, not proxy objects.
	 */
	private Map mPojoToProxy;
	protected Database mDB;
	/**
	 * Prepared lazily by initFind, together with mJavaCacheClassMap.
	 */
	private PreparedStatement mFindCacheClassNameStatement;
	private Map mJavaCacheClassMap;
	// 16: weak POJO cache, 32: strong POJO cache, other values: decided by system property
	private int mCacheType;
	/**
	 * When on, register rejects a POJO or Oid that is already bound to a different partner.
	 */
	private boolean mAssertionsEnabled = false;
	
	public DetachedCacheManager(Database db){
		mDB = db;
		mWeakValuesMap = false;
		mCacheType = 0;
	}

	/**
	 * Only effective before the first register: initMaps then sets mCacheType to -1, and any later
	 * call throws.
	 */
	public void setCacheType(int type) {
		
		// Need to prevent changing the type once the caches are initialized
		if (mCacheType < 0 ){
			throw new IllegalStateException("Can not change Client Cache Type. " + 
					"Caches are already initialized.");
		} 
		
		mCacheType = type;
	}

	public void enableAsertions(boolean on) {
		mAssertionsEnabled = on;
	}
	
	/**
	 * Before the maps exist this returns the configured value, 0 by default. Afterwards it reports
	 * the kind actually built.
	 */
	public int getCacheType() {
				
		if ( mCacheType < 0) {
			return mWeakValuesMap? 16: 32;
		}
		return mCacheType;
	}

	/**
	 * Only Persistent roots carry an Oid, so any other root yields null.
	 */
	public synchronized Object findPOJO(CacheRootObject r, boolean withProxies) throws CacheException { 
		if (mProxyToPojo == null ) return null;
		
		if ( ! (r instanceof Persistent)){
			return null;
		}
		
		return findPOJO(((Persistent)r).getOid(), withProxies);
	}

	/**
	 * With withProxies false, values that ObjectFactory.isProxy reports as proxies are hidden, so
	 * only plain POJOs come back.
	 */
	public synchronized Object findPOJO(Oid oid, boolean withProxies) { 
		if (mProxyToPojo == null ) return null;
	    Object pojo = mProxyToPojo.get(oid);
	    
	    if (withProxies) return pojo; 
	    
	    if (pojo == null || ObjectFactory.isProxy(pojo)) return null;
	    return pojo;
	}       

	/**
	 * A copy is returned so callers can iterate while register or purge change the map.
	 */
	public synchronized Collection currentCache() {
		if (mPojoToProxy == null) return  EMPTY_COLLECTION;
		return new HashSet ( mPojoToProxy.keySet() );
	}

	/**
	 * Reopens the proxy by the stored Oid. The open is done while also holding the database lock.
	 */
	protected synchronized Persistent findProxyInMemory(Object pojo) throws CacheException {
		
		if ( mPojoToProxy == null) return null;
		Oid id = (Oid) mPojoToProxy.get(pojo);
		
		if (id == null) return null;
		
		Persistent proxy;
		
		synchronized(mDB){
			proxy = (Persistent) Persistent._open(mDB, id);
		}
		
	    return proxy;
	}

	/**
	 * A proxy without a defined Oid is saved first so there is a key to map. After mapping, the
	 * proxy is marked read-dirty.
	 */
	public synchronized void register(Persistent proxy, Object pojo) throws CacheException {
		
		if ( mProxyToPojo == null) initMaps();
		
		Oid oid = proxy.getOid();
		if ( oid==null || oid.undefined()){
			proxy.save();
			oid = proxy.getOid();
		}
		
		// Re-registering the same pair passes; binding either side to a new partner throws.
		if ( mAssertionsEnabled ){
		 	Object o = mPojoToProxy.get(pojo);
			if ( o != null && ! o.equals(oid) ) {
				throw new IllegalArgumentException("Remapping!");
			}
		 	Object p = mProxyToPojo.get(oid);
			if ( p != null && ! p.equals(pojo)) {
				throw new IllegalArgumentException("Remapping!");
			}
		}
		
		mPojoToProxy.put(pojo, oid);
		mProxyToPojo.put(oid, pojo);
		
	    proxy.getProxy().setStateReadDirty();
	}

	public CacheClass findCacheClassForPOJO(String className) throws CacheException, SQLException, ClassNotFoundException {
		
		String cacheClassName = findCacheClassNameForPOJO(className);
		
		// findCacheClassNameForPOJO already throws when no row matches. A null here comes from a
		// matching row whose first column is null.
		if (cacheClassName != null){
			return mDB.getCacheClass(cacheClassName);
		} else {
			throw new ClassNotFoundException("No Cache class found that corresponds to Java class " + className);
		}
	}	

	/**
	 * Hits come from mJavaCacheClassMap. A miss binds the Java name to both query parameters and
	 * caches the first column of the first row. Not-found names are not cached, so each repeat
	 * queries again.
	 */
	public synchronized String findCacheClassNameForPOJO(String className) throws CacheException, SQLException, ClassNotFoundException {
		
		if (mFindCacheClassNameStatement == null) initFind();
		
		String res = (String) mJavaCacheClassMap.get(className);
		
		if (res != null) return res; 
		
		mFindCacheClassNameStatement.setString(1, className);
		mFindCacheClassNameStatement.setString(2, className);
		
		ResultSet rs = mFindCacheClassNameStatement.executeQuery();
		if (rs.next()){
			res = rs.getString(1);
			rs.close();
			mJavaCacheClassMap.put(className, res);
			return res;
		} else {
			rs.close();
			throw new ClassNotFoundException("No Cache class found that corresponds to Java class " + className);
		}
		
	}	

	private void initFind() throws CacheException {
		// mDB must be a SysDatabase here; any other Database fails this cast.
		String sql = ((SysDatabase) mDB).getCacheClassForJavaClassSQL();
		
		mFindCacheClassNameStatement = mDB.prepareStatement(sql);
		mJavaCacheClassMap = new HashMap();
	}

	/**
	 * Returns the Oid that was mapped to the POJO, or null if the POJO had no entry.
	 */
	public Object purge(Object pojo) throws SystemError {

		Object proxy;
		// The maps change under the lock; the object is released after it.
		synchronized (this) {
			if ( mPojoToProxy == null) return null;
		    proxy = mPojoToProxy.get(pojo);
		    if (proxy != null){
		    	// The reverse entry must point back to the same POJO; otherwise nothing is removed
		    	// and SystemError is thrown.
		    	if ( ! pojo.equals( mProxyToPojo.get(proxy)) ) throw new SystemError("Inconsistency in Maps");
				
				mPojoToProxy.remove(pojo);
				mProxyToPojo.remove(proxy);
		    }
		}
	    if (proxy != null){
			try {
				// Called outside the lock, so a slow release does not block other cache calls.
				mDB.releaseObject(proxy);
			} catch (CacheException e) {
				throw new SystemError(e, "Failed to close object");
			}
	    }
	    
	    return proxy;
	}
	
	/**
	 * Removes both entries by the handle's Oid with no consistency check. The handle is released
	 * even if the POJO was not mapped, but not when the maps were never built.
	 */
	public void purge(Object pojo, Persistent handle) throws CacheException{
		
		synchronized (this) {
			if ( mPojoToProxy == null) return;
			
			Oid oid = handle.getOid();
			mPojoToProxy.remove(pojo);
			mProxyToPojo.remove(oid);
		}
		handle.release();
	}

	/**
	 * The maps keep their weak or strong kind and mCacheType stays -1. Only the statement is
	 * nulled, so the next name lookup calls initFind, which also replaces the name map.
	 */
	public synchronized void clear(){			
			
		if (mProxyToPojo != null) mProxyToPojo.clear();
			
		if (mPojoToProxy != null) mPojoToProxy.clear();
			
		if (mJavaCacheClassMap != null) mJavaCacheClassMap.clear();
			
		try {
			if (mFindCacheClassNameStatement != null) mFindCacheClassNameStatement.close();
		} catch (SQLException e1) {
		      if (Logger.debugOn()) e1.printStackTrace(Logger.out);
		}
			
		mFindCacheClassNameStatement = null;
	}

	/**
	 * Forgets one cached name so its next lookup queries the database again.
	 */
	public synchronized void removeClass(String name) {
	    if (mJavaCacheClassMap != null) mJavaCacheClassMap.remove(name);
	}
	
	/**
	 * Sends the TERMINATE key as a control entry to the weak values map. Strong maps need nothing
	 * here.
	 */
	public void close() {
		if (mWeakValuesMap){
			mProxyToPojo.put(WeakValuesHashMap.TERMINATE, null);
		}
	}
	
	/**
	 * Hands the stream to the weak values map through its REPORT key.
	 */
	protected void reportWeakStatistics(PrintStream stream) {
		if (mWeakValuesMap){
			mProxyToPojo.put(WeakValuesHashMap.REPORT, stream);
		}
	}
	
	protected boolean isProfileOn() {
		return false;
	}
	
	/**
	 * With mCacheType 0 the property decides, case-insensitively: "Weak" gives weak maps, and a
	 * missing property gives strong ones. Any other value throws before the maps are assigned, so
	 * they stay null and the next register tries again.
	 */
	private void initMaps(){
		
		boolean weak = false;
		if (mCacheType== 16){
			weak=true;
		}else 
			if (mCacheType == 32){
			weak=false;
		}else {
			String type = System.getProperty("com.selberix.cache.jalapeno");
			if ( type != null){
				if ( type.equalsIgnoreCase("strong") ){
					weak = false;
				} else if ( type.equalsIgnoreCase("weak") ) {
					weak = true;
				} else {
					throw new IllegalArgumentException("Unkown POJO Cache Type: " + type + 
							". Allowed values: " + "\"weak\" or \"strong\"."
					);
				}
			}
		}
			
		if (weak){
			// In the weak setup a POJO's entry can vanish once nothing else references it.
			mPojoToProxy = new WeakHashMap();					
			mProxyToPojo = WeakValuesHashMap.create(isProfileOn());					
			mWeakValuesMap = true;
		} else {
			mPojoToProxy = new HashMap();
			mProxyToPojo = new HashMap();
		}
		// the type is fixed from now on; getCacheType reports it from the maps
		mCacheType = -1;
	}

}
