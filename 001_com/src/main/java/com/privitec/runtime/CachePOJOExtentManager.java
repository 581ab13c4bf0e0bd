/*
 * Deletes a POJO class's stored objects one at a time: it finds the server class through the
 * ProxyManager, queries every object of it and deletes each by id, commits implicitly when the
 * manager is a CacheObjectManager, and finally calls purgeEverything.
 */
package com.privitec.runtime;

import com.selberix.classes.Persistent;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.ExtentManager;

import java.util.Iterator;

/**
 * The extent manager of a ProxyManager: works on the stored objects of its database.
 */
public class CachePOJOExtentManager implements ExtentManager {
	private ProxyManager mManager;

	public CachePOJOExtentManager(ProxyManager manager) {
		mManager = manager;
	}

	public void deleteExtent(Class pojoClass) throws Exception {
		CacheClass cacheClass = mManager.findImplementation(pojoClass);
		// The where clause 1 = 1 matches every object, so the iterator covers the whole extent.
		Iterator objects = mManager.mDB.openByQuery(cacheClass.getName(), "1 = 1", null);
		while (objects.hasNext())
			cacheClass.deleteObject(((Persistent) objects.next()).getId());
		if (mManager instanceof CacheObjectManager)
			((CacheObjectManager) mManager).commitImplicit();
		mManager.purgeEverything();
	}
}
