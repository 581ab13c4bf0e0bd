/*
 * Presents the elements of an Iterator (the feeder) as a List, passing each element through an
 * optional Transformer and appending it to mContent when it is first reached. The feeder is either
 * given directly or obtained on first access through an Initializer, whose postInit can then set
 * the size. mMaxIndex tracks the last fetched index, mSize stays -1 until it is set or the feeder
 * runs dry, and mLoaded marks the feeder as exhausted. LazyItr reads mContent and pulls more
 * elements as the cursor advances; its changing operations first load everything. When serialized,
 * the list is written as the loaded ArrayList.
 */
package com.selberix.cache;

import com.selberix.objects.Logger;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * LazyList is a List which loads its content lazily.
 * The semantic is as follows:
 *
 * <ol>
 * <li><code>size()</code> returns the size of the list if it is known,
 * otherwise <code>Integer.MAX_VALUE</code>.</li>
 * <li>Iterating the <code>List</code> fetches and transforms elements as they are reached.</li>
 * <li><code>get(int)</code> loads all items till the requested one</li>
 * <li>Serialization loads the whole list and writes the backing <code>ArrayList</code>.</li>
 * </ol>
 */
public class LazyList extends AbstractSequentialList implements Serializable {

	/**
	 * Applied to each raw element as it is fetched. Its exceptions reach callers as
	 * NoSuchElementException.
	 */
	public interface Transformer {

		Object transform(Object o) throws Exception;

	}

	/**
	 * init supplies the feeder on first access, and postInit then receives the list. injectData
	 * receives whatever injectInitializerData passes on.
	 */
	public interface Initializer {

		Iterator init() throws Exception;

		void postInit(LazyList ll) throws Exception;

		void injectData(Object o);

	}

	/**
	 * Iterates another list and copies its size() in postInit, so size() is exact right away.
	 */
	private static class ChainedInitializer implements Initializer {

		private List mParent;

		public ChainedInitializer(List list) {
			super();
			mParent = list;
		}

		public Iterator init() throws Exception {
			return mParent.iterator();
		}

		public void postInit(LazyList ll) throws Exception {
			ll.setSize(mParent.size());
		}

		public void injectData(Object o) {
		}

	}

	private Iterator mFeeder;
	/**
	 * -1 when nothing has been fetched.
	 */
	private int mMaxIndex;
	/**
	 * -1 means unknown; size() then reports Integer.MAX_VALUE.
	 */
	private int mSize = -1;
	private boolean mLoaded;
	private ArrayList mContent;
	private Transformer mTransformer;
	private Initializer mInitializer;

	public LazyList() {
		super();
		mContent = new ArrayList();
	}

	public LazyList(Iterator it, Transformer tr) {
		super();
		mTransformer = tr;
		mContent = new ArrayList();
		setFeeder(it);
	}

	public LazyList(LazyList.Initializer i, LazyList.Transformer tr) {
		super();
		mTransformer = tr;
		mInitializer = i;
		mContent = new ArrayList();
		mMaxIndex = -1;
		mSize = -1;
		mLoaded = false;
	}

	public ListIterator listIterator(int index) {
		// Ensures mFeeder is set before LazyItr reads it.
		init();
		return new LazyItr(index);
	}

	/**
	 * When there is a feeder or initializer, it is replaced by an empty iterator so init never
	 * runs the initializer again. super.clear then finds no elements.
	 */
	public void clear() {
		mSize = 0;
		if (mFeeder == null && mInitializer == null) {
			return;
		}
		mContent.clear();
		mMaxIndex = -1;
		mFeeder = Collections.emptyIterator();
		mLoaded = true;
		super.clear();
	}

	public int size() {
		// Triggers init so an initializer's postInit can supply the size before it is read.
		init();
		return mSize < 0 ? Integer.MAX_VALUE : mSize;
	}

	/**
	 * returns the number of elements fetched so far.
	 */

	public int loadedSize() {
		// For example, after three elements are fetched mMaxIndex is 2, so this returns 3.
		return mMaxIndex + 1;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void setFeeder(Iterator itr) {
		mFeeder = itr;
		mMaxIndex = -1;
		mSize = -1;
		mLoaded = false;
	}

	public void setSize(int size) {
		mSize = size;
	}

	public void setTransformer(Transformer tr) {
		mTransformer = tr;
	}

	public void setInitializer(Initializer i) {
		// Nulling the feeder makes the next access call init with the new initializer.
		mFeeder = null;
		mInitializer = i;
	}

	public void setInitializer(List list) {
		// Used only if mFeeder is null when init next runs.
		mInitializer = new ChainedInitializer(list);
	}

	public void injectInitializerData(Object o) {
		if (mInitializer != null) {
			mInitializer.injectData(o);
		}
	}

	/**
	 * Fetches up to i more elements; zero or a negative i fetches nothing. When the feeder runs
	 * dry, an unknown size becomes the fetched count and the list is marked loaded.
	 */
	public void fetchNext(int i) {
		init();
		for (int j = 0; j < i; ++j) {
			if (!mFeeder.hasNext()) {
				if (mSize < 0) {
					mSize = mMaxIndex + 1;
				}
				mLoaded = true;
				return;
			}
			Object obj = mFeeder.next();
			++mMaxIndex;
			obj = transform(obj);
			mContent.add(obj);
		}
	}

	/**
	 * For example, with 2 elements loaded and 5 left, mMaxIndex ends at 6 and an unknown size
	 * becomes 7. A size set earlier is kept.
	 */
	public void fetchAll() {
		if (mLoaded) {
			return;
		}
		init();
		while (mFeeder.hasNext()) {
			Object obj = mFeeder.next();
			++mMaxIndex;
			obj = transform(obj);
			mContent.add(obj);
		}
		if (mSize < 0) {
			mSize = mMaxIndex + 1;
		}
		mLoaded = true;
	}

	private Object transform(Object obj) {
		if (mTransformer != null) {
			try {
				obj = mTransformer.transform(obj);
			} catch (Exception ex) {
				// The stack trace is printed only in debug mode; only the message survives in the
				// new exception.
				if (Logger.debugOn()) {
					ex.printStackTrace(Logger.out);
				}
				throw new NoSuchElementException(ex.getMessage());
			}
		}
		return obj;
	}

	/**
	 * Runs only while mFeeder is null. postInit runs after setFeeder because setFeeder resets
	 * mSize to -1 and would wipe a size set earlier.
	 */
	private void init() {
		if (mFeeder == null) {
			try {
				setFeeder(mInitializer.init());
				mInitializer.postInit(this);
			} catch (Exception ex) {
				if (Logger.debugOn()) {
					ex.printStackTrace(Logger.out);
				}
				throw new NoSuchElementException(ex.getMessage());
			}
		}
	}

	private class LazyItr implements ListIterator {

		/**
		 * Index of the element before the cursor; starts at index - 1.
		 */
		private int mIdx;
		// index of the element that next or previous returned last
		private int mLast;

		public LazyItr(int i) {
			mIdx = i - 1;
		}

		public boolean hasNext() {
			// If the cursor is past the loaded elements, the gap is fetched first. For example,
			// mIdx 5 and mMaxIndex 2 fetch 3 more, and the feeder is then asked about index 6.
			if (mIdx < mMaxIndex) {
				return true;
			}
			if (isLoaded()) {
				return false;
			}
			fetchNext(mIdx - mMaxIndex);
			boolean res = mFeeder.hasNext();
			if (!res) {
				if (mSize < 0) {
					mSize = mMaxIndex + 1;
				}
				mLoaded = true;
			}
			return res;
		}

		public Object next() {
			// the elements up to the requested one are fetched in order
			while (mIdx >= mMaxIndex) {
				Object obj = mFeeder.next();
				obj = transform(obj);
				mContent.add(obj);
				++mMaxIndex;
			}
			return mContent.get(mLast = ++mIdx);
		}

		public boolean hasPrevious() {
			return mIdx >= 0;
		}

		public Object previous() {
			if (mIdx < 0) {
				throw new NoSuchElementException();
			}
			// Loads up to mIdx when the cursor lies beyond the loaded elements. Otherwise the
			// count is zero or negative and nothing is fetched.
			fetchNext(mIdx - mMaxIndex);
			return mContent.get(mLast = mIdx--);
		}

		public int nextIndex() {
			return mIdx + 1;
		}

		public int previousIndex() {
			return mIdx;
		}

		public void remove() {
			// Loads everything first so mSize and mMaxIndex are final before they are adjusted.
			// After next, mLast equals mIdx and the cursor steps back. After previous, mLast is
			// mIdx + 1 and the cursor stays.
			fetchAll();
			mContent.remove(mLast);
			if (mLast == mIdx) {
				--mIdx;
			}
			if (mSize >= 0) {
				--mSize;
			}
			--mMaxIndex;
		}

		public void set(Object o) {
			fetchAll();
			mContent.set(mLast, o);
		}

		public void add(Object o) {
			fetchAll();
			// Inserts at the cursor and moves past the new element.
			mContent.add(++mIdx, o);
			if (mSize >= 0) {
				++mSize;
			}
			++mMaxIndex;
		}

	}

	/**
	 * The stream receives the plain ArrayList, so reading it back yields an ArrayList, not a
	 * LazyList.
	 */
	protected Object writeReplace() throws ObjectStreamException {
		if (!isLoaded()) {
			fetchAll();
		}
		return mContent;
	}

}
