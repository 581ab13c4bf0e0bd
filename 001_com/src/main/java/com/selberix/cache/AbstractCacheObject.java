package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.ReferenceCountingException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class for objects not directly open by client from Cache
 */
public abstract class AbstractCacheObject implements CacheObject {

    protected SysDatabase mDB;

    protected String  mTypeName;

    /**
     * CLOSED_OREF is the sentinel for "no live oref"; the constructor replaces it with the given
     * id.
     */
    private int mRef = CLOSED_OREF;
    private boolean mAssertNotClosed = false;
    final static int CLOSED_OREF  = -123;

    protected  int mServerSideReferences = 0;
    protected CacheClass mCacheClass = null;
    private Object mUserData = null;
    private int mOrefBeforeClose = 0;
    /**
     * -1 means the local count was never started; the first increaseCount turns it into 0 and then
     * 1. 0 means the object was discarded.
     */
    private int mCount = -1;
    private boolean mClosedAtOnce = false;
    private Set mLockedThreads;

    protected int mState;

    protected AbstractCacheObject(Database c, String aTypeName, int objectId) {
        mDB = (SysDatabase) c;
        mTypeName = aTypeName;
        mRef = objectId;
        mLockedThreads = new HashSet();
    }

    /**
     * Returns the CacheObject object being implemented (aka self)
     */
    public CacheObject getMe() {
        return this;
    }

    /**
     * Get the type of the object
     */
    public String getTypeName() {
        return mTypeName;
    }

    /**
     * Return database
     */
    public SysDatabase getDatabase() {
        return mDB;
    }

    /**
     * Get the reference
     */
    public final int getOref() throws ObjectClosedException {
        // Closed objects throw here rather than hand out the sentinel; the exception carries the
        // oref they had before closing.
        if (mRef == CLOSED_OREF)
            throw new ObjectClosedException(this, mOrefBeforeClose);
        return mRef;
    }

    /**
     *  Get the reference whether the object is closed or not
     */
    protected final int getOrefForced() throws ObjectClosedException {
        // A positive saved oref is still returned after close, so cleanup code can address the
        // object. An object that was never opened has no saved oref and throws.
        if (mRef == CLOSED_OREF) {
            if (mOrefBeforeClose > 0)  {
                return mOrefBeforeClose;
            }
            throw new ObjectClosedException(this, "Attempt to access object that was never opened");
        }
        return mRef;
    }

    /**
     * Get the id of the object
     */
    private Id getIdInternal()  throws CacheException {
        Dataholder sysId = runInstanceMethod("%Id", new Dataholder[0], 0);
        return new Id(sysId.getString());
    }

    /**
     * Get the oid of the object
     */
    protected Oid getOidInternal()  throws CacheException {
        Dataholder oid = runInstanceMethod("%Oid", new Dataholder[0], 0);
        return new Oid(oid.getBinary());
    }

    /**
     * Save the object
     */
    public int save(boolean not_create)  throws CacheException {
        Dataholder dhNotCreate = new Dataholder(not_create);
        Dataholder dh = runInstanceMethod("%Save",  new Dataholder[] {dhNotCreate}, 0);
        return mDB.parseStatus(dh);
    }

    /**
     * Get serial state
     */
    public Object getSerialState(Object obj) throws CacheException {
        throw new CacheException("Object of class " + getCacheClass().getName() + " is not serializable.");
    }

    /**
     * Run a method of the object without output arguments
     * and return its first result
     */
    public Dataholder runInstanceMethod(
            String methodName,  Dataholder[] input, int timeout
    ) throws CacheException {

        int[] outputArgs = new int[0];
        // Callers rely on the returned array holding at least one element.
        Dataholder[] args = runInstanceMethod (
                methodName, outputArgs, input, timeout
        );
        return args[0];
    }

    /**
     * Increase the reference count of the object
     */
    public void increaseReferenceCount() throws CacheException {
        mServerSideReferences++;
        if (Logger.getDebugReferenceCountLevel()>0)
            Logger.out.println("ref count for oref " + getOref() + " now is " + mServerSideReferences);
    }

    /**
     * Decrease the reference count of the object
     */
    public void decreaseReferenceCount() throws CacheException {
        mServerSideReferences--;
        if (Logger.getDebugReferenceCountLevel()>0)
            Logger.out.println("ref count for oref " + getOref() + " now is " + mServerSideReferences);
    }

    /**
     * Create a new Java instance of the CacheClass object
     */
    public Object newJavaInstance() throws CacheException {
        return newJavaInstance(false);
    }

    /**
     * Create a new Java instance of the CacheClass object
     */
    public Object newJavaInstance(boolean deleteCacheObject) throws CacheException {
        return getCacheClass().newInstance(this, deleteCacheObject);
    }

    /**
     *  Get the CacheClass associated with this object
     */
    public CacheClass getCacheClass() throws CacheException {
        // Looked up once from the server and cached. This also overwrites mTypeName with the
        // server's class name.
        if (mCacheClass == null) {
            String className = runInstanceMethod("%ClassName",
                    new Dataholder[] {new Dataholder(true) }, 0).getString();
            mCacheClass = mDB.getCacheClass(className);
            mTypeName = className;
        }
        return mCacheClass;
    }


    public void setCacheClass(CacheClass cl) throws CacheException {
        // A second, different class is rejected. Passing null is allowed and clears the cached
        // class while keeping mTypeName.
        if (mCacheClass != null &&
                cl != null &&
                !mCacheClass.equals(cl) )
            throw new SystemError("Attempt to replace CacheClass mCacheClass=" + mCacheClass.getName() + " with cl=" + cl.getName());

        mCacheClass = cl;
        if (mCacheClass != null)
            mTypeName = mCacheClass.getName();
    }

    /**
     * Check for equality
     */
    public boolean equals(Object o) {
        // Equality is by oref only. A non-CacheObject, or either side being closed, gives false
        // instead of an exception.
        if (o == null) return false;
        try {
            CacheObject co = (CacheObject) o;
            return this.getOref() == co.getOref();
        } catch (ClassCastException xx) {
            return false;
        } catch (CacheException xx) {
            return false;
        }
    }

    /**
     * Get hash code
     */
    public int hashCode() {
        // Any positive oref contributes 0, so open objects of one database share the value from
        // the high bits of the database hash. With oref 5 the result is db.hashCode() >> 16; for a
        // closed object it is that plus (-123 << 16).
        return (getDatabase().hashCode() >> 16) + ((mRef > 0 ? 0 : mRef) << 16);
    }

    /**
     * Close right now. Self or by request from outside
     */
    public void forceClose()  throws CacheException  {
        if (Logger.getDebugReferenceCountLevel()>0)
            Logger.out.println("Forcibly closed Oref " + getOref() + ": " + mCount);
        // Order matters: removeFromMap calls getOref, so it must run before the oref is marked
        // closed. It runs after close and after listeners get event 200.
        close();
        sendEvent(200);
        removeFromMap();
    }

    /**
     * Increase the local reference count, reinstating the object if needed
     */
    synchronized public void increaseCount()  throws CacheException {
        // A closed object can only come back if it was closed at once. It then gets its saved oref
        // back and restarts counting from 0.
        if (mRef == CLOSED_OREF) {
            if (!mClosedAtOnce) {
                throw new ObjectClosedException(this, mOrefBeforeClose);
            } else {
                mCount = 0;
                mClosedAtOnce = false;
                mRef = mOrefBeforeClose;
                mOrefBeforeClose = 0;
            }
        } else {
            // A count of 0 means the object is in the discarded state. The current thread must
            // hold the lock before the map is told it is in use again.
            if (mCount == 0) {
                // get oref from discarded
                if (!isLockedByMe()) {
                    throw new SystemError("Discarded obj is not locked: " + mRef);
                }
                DatabaseWithReferenceMap db = (DatabaseWithReferenceMap) mDB;
                if ( Logger.getDebugReferenceCountLevel()>2) Logger.out.println(this.getOref()+": "+this.toString());
                db.objectReinstated(mRef, this);
            } else {
                if (mCount == -1)
                    mCount = 0;
            }
        }
        // Released on every path that reaches here, whether or not this thread held it.
        unlock();
        mCount++;
        if (Logger.getDebugReferenceCountLevel()>2) {
            Logger.out.println("Increase local count for " + this.getOref() + ": " + mCount);
        }
    }

    /**
     * Decrease the local reference count and discard the object when it reaches zero
     */
    synchronized public void decreaseCount()  throws CacheException {
        synchronized (this.mDB) {
            if (mRef == CLOSED_OREF)
                throw new ObjectClosedException(this, mOrefBeforeClose);

            // The count never goes below zero; a decrease with nothing to release is an error.
            if (mCount <= 0) {
                throw new ReferenceCountingException("Attempt to decrease zero reference count for oref " + mRef);
            }
            mCount--;

            if (Logger.getDebugReferenceCountLevel()>2) {
                Logger.out.println("Decrease local count for " + this.getOref() + ": " + mCount);
            }

            // On reaching zero, an object under assertion throws with its count already left at 0.
            // Otherwise the map is told it is discarded and listeners get event 100.
            if (mCount == 0) {
                synchronized (this.mDB) {
                    // This nested block reuses the monitor already taken on mDB above.
                    if (mAssertNotClosed) {
                        CacheException cx = new CacheException (
                                "Object with oref " + mRef + " registered for assertion " +
                                "and is being closed"
                        );
                        cx.printStackTrace();
                        if ( Logger.getDebugReferenceCountLevel()>2)
                            cx.printStackTrace(Logger.out);
                        throw cx;
                    }
                    DatabaseWithReferenceMap db = (DatabaseWithReferenceMap) mDB;
                    if ( Logger.getDebugReferenceCountLevel()>2) Logger.out.println(this.getOref()+": "+this.toString());
                    db.objectDiscarded(getOref());
                    sendEvent(100);
                }
            } else {
                if (mAssertNotClosed) {
                    if ( Logger.getDebugReferenceCountLevel()>2)
                        new CacheException(
                                "Object with oref " + mRef + " registered for assertion. " +
                                "Its reference count was decreased."
                        ).printStackTrace(Logger.out);
                }
            }
        }
    }

    /**
     * Assert for non closing during current transaction
     */
    public void assertNotClosed(boolean doAssert) throws CacheException {
        if (isClosed())
            throw new ObjectClosedException(this, mOrefBeforeClose);
        mAssertNotClosed = doAssert;
    }

    /**
     * Decrease the local reference count and close at once when it reaches zero
     */
    synchronized public void decreaseCountImmediately()  throws CacheException {
        // Unlike decreaseCount, reaching zero closes the object and drops it from the map at once,
        // with no discard step. The object's lock keeps it apart from increaseCount; a release calls
        // this with the Database already locked.
        synchronized (mDB) {
            if (mRef == CLOSED_OREF)
                throw new ObjectClosedException(this, mOrefBeforeClose);

            if (mCount <= 0) {
                throw new ReferenceCountingException("Attempt to decrease zero reference count for oref " + mRef);
            }
            mCount--;

            if ( Logger.getDebugReferenceCountLevel()>2) {
                Logger.out.println("Decrease local count for " + this.getOref() + ": " + mCount);
            }

            if (mCount == 0) {
                if ( Logger.getDebugReferenceCountLevel()>2) {
                    Logger.out.println(this.getOref()+": "+this.toString());
                }
                close();
                removeFromMap();
            }
        }
    }

    /**
     * Send the events
     */
    protected void sendEvent(int id) throws CacheException {
        if (mUserData instanceof CacheEventListener)
            ((CacheEventListener)mUserData).handleEvent(new CacheEvent(id, this));
    }

    /**
     * Get the id
     */
    public Id getId()  throws CacheException {
        return this.getOid().getId();
    }

    /**
     * Return true if the object is closed
     */
    public boolean isClosed() {
        return (mRef == CLOSED_OREF);
    }

    /**
     * lock
     */
    protected boolean lock() {
        synchronized (mLockedThreads) {
            // The lock is a per-thread set, not exclusive. It returns false when this thread
            // already holds it, and several threads can hold it together.
            return mLockedThreads.add(Thread.currentThread());
        }
    }

    /**
     * unlock
     */
    public boolean unlock() {
        synchronized (mLockedThreads) {
            return mLockedThreads.remove(Thread.currentThread());
        }
    }

    /**
     * Return true if locked
     */
    public boolean isLocked() {
        // True if any thread holds the lock, not only the caller.
        return !mLockedThreads.isEmpty();
    }

    /**
     * Return true if locked for current thread
     */
    public boolean isLockedByMe() {
        return mLockedThreads.contains(Thread.currentThread());
    }

    /**
     * Set user data
     */
    public void setUserData(Object ud) {
        mUserData = ud;
    }

    /**
     * Get user data
     */
    public Object getUserData() {
        return mUserData;
    }

    /**
     * Close the oref
     */
    protected abstract void close() throws CacheException;

    /**
     * Remove itself from map
     */
    protected void removeFromMap() throws CacheException {
        DatabaseWithReferenceMap db = (DatabaseWithReferenceMap) mDB;
        db.removeObjectFromMap(getOref());
        setOrefClosed();
    }

    void setOrefClosed() {
        // The old oref is kept for error messages, getOrefForced and reinstatement in
        // increaseCount.
        mOrefBeforeClose = mRef;
        mRef = CLOSED_OREF;
    }

    /**
     * Get the default string form followed by the oref in brackets
     */
    public String toString() {
        // Uses the raw field, so a closed object shows the sentinel -123.
        return super.toString() + '[' + String.valueOf(mRef) + ']';
    }

    /**
     * Get the Oref as a string
     */
    public String toOrefString () throws CacheException {
        return String.valueOf(mRef) + '@' + getCacheClass().getName();
    }

    /**
     * Mark the state as read and dirty
     */
    public void setStateReadDirty() {
        // OR keeps any bits already set; clearState puts back 0xff00, dropping only the low byte.
        mState |= 0xff01;
    }

    /**
     * Finalize
     */
    protected void finalize()  throws Throwable {
    }

    /**
     * Get the object state
     */
    public int getState() {
        return mState;
    }

    public void clearState() {
        mState = 0xff00;
    }

 }
