package com.selberix.objects;

import com.selberix.classes.CacheRootObject;

import java.util.Iterator;

/**
 * Iterates over database objects and yields each one detached into its POJO (a shadow when
 * proxies are allowed).
 */
public class POJOIterator implements Iterator {
	private Iterator mSource;
	private boolean mAllowProxy;

	public POJOIterator(Iterator source, boolean allowProxy) {
		mSource = source;
		mAllowProxy = allowProxy;
	}

	public boolean hasNext() {
		return mSource.hasNext();
	}

	public Object next() {
		try {
			// Every element must be a CacheRootObject; anything else throws ClassCastException.
			return ((CacheRootObject) mSource.next()).detach(mAllowProxy);
		} catch (RuntimeException e) {
			// Runtime exceptions pass as they are; only checked ones are wrapped, since next()
			// declares none.
			throw e;
		} catch (Exception e) {
			throw new SystemError(e, "Can not detach the object");
		}
	}

	public void remove() {
		mSource.remove();
	}
}
