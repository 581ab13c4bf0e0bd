package com.privitec;

/**
 * Settings of an object manager: a class loader, a fetch policy and a client cache type.
 * The fetch policy keeps the fetch mode in its low four bits (1 = eager, 2 = lazy) and the save
 * policy in the next four (0x10 = refetch after save, 0x20 = purge after save); 0 in either part
 * leaves that part unchanged. The client cache type is 16 (weak POJO cache) or 32 (strong).
 */
public abstract class Settings {

	public abstract ClassLoader getClassLoader();

	public abstract void setClassLoader(ClassLoader loader);

	public abstract int getClientCacheType();

	public abstract int setClientCacheType(int cacheType);

	public abstract int getFetchPolicy();

	public abstract int setFetchPolicy(int policy);

	/**
	 * Throws IllegalArgumentException for a value outside {0,1,2} | {0,0x10,0x20}.
	 */
	protected void checkFetchPolicy(int policy) {
		// The low four bits are the fetch mode and policy >> 4 the save part, higher bits
		// included. 0x12 (lazy, refetch) passes; 3 fails on its mode, 0x30 and 0x100 on the save
		// part.
		if (policy < 0 || (policy & 0xf) > 2 || (policy >> 4) > 2)
			throw new IllegalArgumentException("Invalid fetch policy: " + policy);
	}

	/**
	 * Throws IllegalArgumentException for anything but 16 (weak) or 32 (strong).
	 */
	protected void checkClientCacheType(int cacheType) {
		if (cacheType != 16 && cacheType != 32)
			throw new IllegalArgumentException("Invalid client cache type: " + cacheType);
	}
}
