/*
 * Creates Java objects, lists and maps for values read from the database, choosing between a plain
 * instance and a lazily loaded dynamic proxy. Policy 1 means eager and 2 means lazy; the first
 * value comes from a system property, and setPolicy can change it later. The static helpers test
 * proxy state only while dynamicProxyFactoryInitialized is true; while it is false, every object
 * counts as a loaded non-proxy. The proxy generator is created on the first lazy request. The
 * ObjectManagerFactory set here is passed to new proxies, and it supplies a data source to lazy
 * lists when it is an ApplicationContext.
 */
package com.privitec.runtime;

import com.selberix.cache.LazyList;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.ApplicationContext;
import com.privitec.ObjectManagerFactory;
import com.privitec.runtime.dynamic.Proxy;
import com.privitec.runtime.dynamic.ProxyGenerator;
import com.privitec.runtime.dynamic.Shadow;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for creation of POJOs.
 */

public class ObjectFactory {
	
	/**
	 * 1 is eager and 2 is lazy. Any other value makes newPOJO throw whenever nothing forces an
	 * eager instance.
	 */
	private int mPolicy; 
	private ProxyGenerator mProxyGenerator;
	private ObjectManagerFactory mObjectManagerFactory = null;
		
	public ObjectFactory() {
		determineDefaultPolicy();
		mProxyGenerator = null;
	}
	
	/**
	 * An eager instance is forced when collections are not allowed, the source is a SerialObject,
	 * the class demands eager fetch, or the class is final. Proxies are subclasses, as
	 * getOriginalClass assumes, so a final class cannot have one. For example, a non-final class
	 * with allowCollection true under policy 2 yields a proxy.
	 */
	public Object newPOJO(Class classFromCache, CacheClass implementation, CacheRootObject cachePojo, boolean allowCollection) 
	throws IllegalAccessException, InstantiationException, CacheException {		
		boolean eagerInstanceRequested = allowCollection == false;
		
		if (cachePojo instanceof SerialObject) 
			eagerInstanceRequested = true;
		
		if (implementation.eagerFetchRequiredForPOJO()) 
			eagerInstanceRequested = true;
		
		if (Modifier.isFinal(classFromCache.getModifiers()))
			eagerInstanceRequested = true;
			
		if (eagerInstanceRequested) {
			return classFromCache.newInstance();
		} 

		switch (mPolicy) {
			case 1: // eager
				return classFromCache.newInstance();
			case 2: // lazy
				return proxyGenerator().getDynamicProxy(classFromCache, cachePojo, mObjectManagerFactory);
			default:
				throw new IllegalStateException("Policy is undefined.");
		}

	}

	/**
	 * Interfaces, abstract classes and classes that fail to instantiate all fall back to a default
	 * list: LazyList when root lists are allowed, ArrayList otherwise.
	 */
	public List newList(Class classRepresentingList, boolean allowRootList) 
	throws IllegalAccessException {
		if (classRepresentingList.isInterface() || Modifier.isAbstract(classRepresentingList.getModifiers())){
			return createDefaultListType(allowRootList);		
		}
		try {
			return (List) classRepresentingList.newInstance();
		} catch (InstantiationException e) {
			return createDefaultListType(allowRootList);
		}		
	}
	
	private static List createDefaultListType(boolean allowRootList) {
		if (allowRootList) return new LazyList();
		return new ArrayList();
	}
	
	public Map newMap(Class classFromCache) 
	throws IllegalAccessException {
		try {
			// Only InstantiationException falls back to HashMap; IllegalAccessException reaches
			// the caller.
			return (Map) classFromCache.newInstance();
		} catch (InstantiationException e) {
			return new HashMap();
		}		
	}
	
	/**
	 * Nothing in this class sets the flag, and it gates every static proxy check below except
	 * getOriginalClass(Class).
	 */
	public static boolean dynamicProxyFactoryInitialized = false;
	
	public static boolean isProxy(Object pojo) {
		if (dynamicProxyFactoryInitialized == false) return false;
		
		return Proxy.isProxy(pojo);
	}
	
	public static boolean isLoaded(Object pojo) {
		// A non-proxy always counts as loaded.
		if (isProxy(pojo) == false) return true;		
		return ((Shadow)pojo).isLoaded();
	}
	
	public static boolean isUnswizzledShadow(Object pojo) {
		if (dynamicProxyFactoryInitialized == false) return false;
				
		if (pojo == null) return false;

		if (isProxy(pojo)) return !((Shadow)pojo).isLoaded();
		
		return false;
	}
	
	public static void unswizzle(Object pojo) {
		if (dynamicProxyFactoryInitialized == false) return;
		
		if (pojo == null) return;

		if (isProxy(pojo)) ((Shadow)pojo).unswizzle();
	}
	
	/**
	 * A proxy is a generated subclass, so its superclass is the caller's real class.
	 */
	public static Class getOriginalClass(Object pojo) {
		if (isProxy(pojo)) {
			Class 	pojoClass = pojo.getClass(),
					superclass = pojoClass.getSuperclass();
			return superclass;
		}
		return pojo.getClass();
	}
	
	public static Class getOriginalClass(Class pojoClass) {
		// Unlike the object variant, this check does not consult dynamicProxyFactoryInitialized.
		if (Shadow.class.isAssignableFrom(pojoClass)) {
			return pojoClass.getSuperclass();
		}
		return pojoClass;
	}
	
	public void injectDatasource(LazyList aList) {
		// Without a factory, or with one that is not an ApplicationContext, the list is left
		// unchanged.
		if (mObjectManagerFactory == null) return;
		if (mObjectManagerFactory instanceof ApplicationContext == false) return;
	
		ApplicationContext context = (ApplicationContext)mObjectManagerFactory;
		aList.injectInitializerData(context.getDataSource());		
	}
	
	protected int getPolicy() {
		return mPolicy;
	}
	
	/**
	 * Stores the value without validation and returns the previous policy.
	 */
	protected int setPolicy(int pPolicy) { 
		int oldPolicy = mPolicy;
		mPolicy = pPolicy;
		return oldPolicy;
	}
	
	/**
	 * The property com.privitec.fetch_policy accepts EAGER or LAZY, in any case. Any other value,
	 * or no value, means eager.
	 */
	private final void determineDefaultPolicy() {
		String policy = System.getProperty("com.privitec.fetch_policy");

		if ("EAGER".equalsIgnoreCase(policy)) {
			mPolicy = 1;
		} else 
		if ("LAZY".equalsIgnoreCase(policy)) {
			mPolicy = 2;
		}  
		else {
			mPolicy = 1;
		} 			
	}
	
	private ProxyGenerator proxyGenerator() {
		// Created on first use, so a factory that only ever builds eager objects never makes a
		// generator.
		if (mProxyGenerator == null) mProxyGenerator = new ProxyGenerator();
		return mProxyGenerator;
	}

	public ObjectManagerFactory getObjectManagerFactory() {
		return mObjectManagerFactory;
	}

	public void setObjectManagerFactory(ObjectManagerFactory managerFactory) {
		mObjectManagerFactory = managerFactory;
	}

}
