package com.privitec;

import com.privitec.runtime.CacheObjectManager;

/**
 * Makes object managers on one database URL with one set of settings. Each manager it makes
 * knows the factory, so lazy POJOs of a closed manager reconnect through it while it is open.
 */
public class ObjectManagerFactory {
	private String mUrl;
	private String mUser;
	private String mPassword;
	private Settings mSettings;
	private boolean mOpen = true;

	public ObjectManagerFactory(String url, String user, String password, Settings settings) {
		mUrl = url;
		mUser = user;
		mPassword = password;
		mSettings = settings;
	}

	/**
	 * Every manager shares this URL, user and settings and gets this factory, so lazy POJOs can
	 * reconnect through it.
	 */
	public ObjectManager createObjectManager() throws Exception {
		if (!mOpen)
			throw new IllegalStateException("Object manager factory is closed.");
		CacheObjectManager manager = new CacheObjectManager(mUrl, mUser, mPassword, mSettings);
		manager.setObjectManagerFactory(this);
		return manager;
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * Only stops new managers from being made; managers already made stay open.
	 */
	public void close() {
		mOpen = false;
	}
}
