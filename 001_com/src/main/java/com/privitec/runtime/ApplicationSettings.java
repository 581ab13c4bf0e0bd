package com.privitec.runtime;

import com.privitec.Settings;

/**
 * Application-level settings that keep a fetch policy, a client cache type and a parent class
 * loader. The policy and the cache type start at 0 and the loader starts as null.
 */
public class ApplicationSettings extends Settings {

	/** fetch policy */
	private int mFetchPolicy = 0;
	/** cache type */
	private int mClientCacheType = 0;
	/** parent class loader */
	private ClassLoader mClassLoader = null;

	/**
	 * Gets the parent class loader
	 * 
	 * @return parent loader if any. 
	 */
	public ClassLoader getClassLoader() {
		return mClassLoader;
	}

	/**
	 * Sets parent class loader.
	 */
	public void setClassLoader(ClassLoader parentLoader) {
		mClassLoader = parentLoader;
	}

	/**
	 * Gets cache type.
	 */
	public int getClientCacheType() {
		return mClientCacheType;
	}

	/**
	 * Sets cache type, returns the previous one.
	 */
	public int setClientCacheType(int cacheType) {
		// The value is checked before any field changes, so a value the check rejects by throwing
		// leaves the previous setting in place.
		checkClientCacheType(cacheType);

		int prev = mClientCacheType;
		mClientCacheType = cacheType;
		return prev;
	}

	/**
	 * Gets fetch policy.
	 */
	public int getFetchPolicy() {
		return mFetchPolicy;
	}

	/**
	 * Sets fetch policy, returns the previous one.
	 */
	public int setFetchPolicy(int fetchPolicy) {
		checkFetchPolicy(fetchPolicy);

		int prev = mFetchPolicy;
		mFetchPolicy = fetchPolicy;
		return prev;
	}
}
