/*
 * A Settings view that reads and writes the class loader, client cache type and fetch policy on
 * its CacheObjectManager instead of storing them itself, so changes act on that manager at once.
 * Each setter validates its value with the inherited check method and returns the manager's
 * result.
 */
package com.privitec.runtime;

import com.privitec.Settings;

public class InstanceSettings extends Settings {
	
	private CacheObjectManager mObjectManager; 
	
	public InstanceSettings(CacheObjectManager objectManager) {
		mObjectManager = objectManager;		
	}
	
	/**
	 * Copies only values that are set: a non-null loader and a positive policy or cache type.
	 * Anything else keeps the manager's current value.
	 */
	public InstanceSettings(CacheObjectManager objectManager, Settings aSettings) {
		mObjectManager = objectManager;		
		if (aSettings.getClassLoader() != null) this.setClassLoader(aSettings.getClassLoader());
		int policy = aSettings.getFetchPolicy();
		if (policy > 0) this.setFetchPolicy(policy);
		int cacheType = aSettings.getClientCacheType();
		if (cacheType > 0) this.setClientCacheType(cacheType);
	}
	
	public ClassLoader getClassLoader() {
		return mObjectManager.getClassLoader();
	}

	public void setClassLoader(ClassLoader aClassLoader) {
		mObjectManager.setClassLoader(aClassLoader);
	}
	
	public int getClientCacheType() {
		return mObjectManager.getClientCacheType();
	}
	
	public int setClientCacheType(int pNewCacheType) {
		checkClientCacheType(pNewCacheType);
		return mObjectManager.setClientCacheType(pNewCacheType);
	}
	
	public int getFetchPolicy() {
		return mObjectManager.getFetchPolicy();
	}

	public int setFetchPolicy(int policy) {
		checkFetchPolicy(policy);
		return mObjectManager.setFetchPolicy(policy);
	}

}
