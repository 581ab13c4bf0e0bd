package com.privitec.runtime;

import com.selberix.cache.LazyList;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.POJOIterator;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.privitec.ObjectManager;
import com.privitec.ObjectManagerFactory;
import com.privitec.Settings;
import com.privitec.Utilities;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * ObjectManager for Cache data base.
 */
public class CacheObjectManager extends ProxyManager implements ObjectManager {
	/** should we return Proxy Object or not. */
	private boolean mAllowProxy = true;

	/** special connection to close when the manager is closed. */
	private Connection mConnectionToClose;
	/** special utility to populate */
	private PopulateUtils mPopulateUtils;

	/** Parent settings */
	private Settings mSettings;
	/** Helping utility */
	private CachePOJOUtilities mUtilities;

	/** used to figure out if we should commit or rollback */
	private boolean mInImplicitTransaction = false;
	/** should we optimize transactions when committing. */
	private boolean mOptimizeTransactions = true;
	/** What is an approach to asserting the transaction level. */
	private boolean mQueryServerTMode = false;

	/** save policy **/
	private int mSavePolicy = -1;

	/**
	 * Constructs a new <code>CacheObjectManager</code> using the URL
	 * parameter given, over a light connection.
	 * 
	 * @param settings
	 *            the configuration to use for this manager.
	 * @throws CacheException
	 *             on error, when JVM can not load Cache drivers or when Cache
	 *             URL is incorrect or inaccessible.
	 */
	public CacheObjectManager(String url, String user, String password, Settings settings) throws CacheException {
		// The database is opened before setUp runs, because setUp passes this manager to
		// InstanceSettings.
		super();
		mDB = CacheDatabase.getLightDatabase(url, user, password);
		setUp(settings);
	}

	/**
	 * Constructs a new <code>CacheObjectManager</code>.
	 * 
	 * @param mode
	 *            <code>String</code> Connection mode: "light" or "full".
	 *            Default : <code>"light"</code>.
	 * @throws CacheException
	 *             on error, when JVM can not load Cache drivers or when Cache
	 *             URL is incorrect or inaccessible.
	 */
	public CacheObjectManager(String url, String user, String password, String mode) throws CacheException {
		super();

		// The mode is compared without regard to case. A null mode means "light", and any other
		// unknown mode throws before a database is opened.
		if ("full".equalsIgnoreCase(mode))
			// full connection
			mDB = CacheDatabase.getDatabase(url, user, password);
		else if (mode == null || "light".equalsIgnoreCase(mode))
			// light connection by default
			mDB = CacheDatabase.getLightDatabase(url, user, password);
		else
			throw new IllegalArgumentException("Unknown connection mode: " + mode);

		// This constructor takes no Settings, so it falls back to the defaults from
		// InstanceSettings.
		setUp(null);
	}

	/**
	 * Constructs a new <code>CacheObjectManager</code> using a
	 * <code>Connection</code> given. The <code>Connection</code> must be a
	 * Cache Database connection.
	 * 
	 * @param connection
	 *            <code>Connection</code> an open Cache Database connection.
	 * @exception CacheException
	 *                on error.
	 */
	public CacheObjectManager(Connection connection, Settings settings) throws CacheException {
		this(connection, null, false, settings);
	}

	/**
	 * Constructs a new <code>CacheObjectManager</code> using a
	 * <code>Connection</code> given. The <code>Connection</code> must be a
	 * Cache Database connection.
	 * 
	 * @param connection
	 *            <code>Connection</code> an open Cache Database connection.
	 * @param mode
	 *            <code>String</code> Connection mode: "light" or "full".
	 *            Default : <code>"light"</code>.
	 * @param closeOnClose
	 *            <code>boolean</code> set to true to close the underlying
	 *            jdbc connection when object manager is closed
	 * @exception CacheException
	 *                on error.
	 */
	public CacheObjectManager(Connection connection, String mode, boolean closeOnClose, Settings settings) throws CacheException {
		if ("full".equalsIgnoreCase(mode))
			// full connection
			mDB = CacheDatabase.getDatabase(connection);
		else if (mode == null || "light".equalsIgnoreCase(mode))
			// light connection by default
			mDB = CacheDatabase.getLightDatabase(connection);
		else
			throw new IllegalArgumentException("Unknown connection mode: " + mode);

		// The manager closes the caller's connection only when closeOnClose is requested.
		// Otherwise the caller still owns it.
		if (closeOnClose)
			closeConnectionOnClose(connection);

		setUp(settings);
	}

	/**
	 * Constructs new <code>CacheObjectManager</code> using configured
	 * database.
	 * 
	 * @param database
	 *            Cache database to use.
	 */
	public CacheObjectManager(Database database) {
		mDB = database;
		setUp(null);
	}

	/**
	 * Starts profiler tool
	 */
	public void setProfileOn(int setting) throws CacheException {
		mDB.setProfileOn(setting);
	}

	/**
	 * Stops profiler tool
	 */
	public void setProfileOff(int setting) throws CacheException {
		mDB.setProfileOff(setting);
	}

	/**
	 * Resets profiler tool
	 */
	public void resetProfile(int setting) throws CacheException {
		mDB.resetProfile(setting);
	}

	/**
	 * Forwards to the Database.
	 */
	public int getNumberOfServerCalls(int setting) throws CacheException {
		return mDB.getNumberOfServerCalls(setting);
	}

	/**
	 * Forwards to the Database.
	 */
	public long getServerTime(int setting) throws CacheException {
		return mDB.getServerTime(setting);
	}

	/**
	 * This method performs all initial setup after construction.
	 */
	private final void setUp(Settings settings) {
		// The system property is read once per manager, so a later change to it does not affect
		// managers that already exist.
		determineTransactionOptimization();

		if (settings == null) {
			mSettings = new InstanceSettings(this);
		} else {
			mSettings = new InstanceSettings(this, settings);
		}
	}

	/**
	 * figures out how transactions are optimized, you can set it to "enable"
	 * the optimized mode, "disable" optimization or "assert" -- in which case
	 * the transaction level is queried on the server
	 */
	private void determineTransactionOptimization() {
		// If the property is unset, the defaults stay in effect: optimization on and no server
		// query. Any value other than ENABLE, DISABLE or ASSERT (ignoring case) throws from the
		// constructor.
		String key = "com.privitec.transaction.optimization"; //$NON-NLS-1$
		String val = System.getProperty(key);
		if (val == null) {
			return;
		} else if ("ENABLE".equalsIgnoreCase(val)) { //$NON-NLS-1$
			mQueryServerTMode = false;
			mOptimizeTransactions = true;

		} else if ("DISABLE".equalsIgnoreCase(val)) { //$NON-NLS-1$
			mQueryServerTMode = false;
			mOptimizeTransactions = false;

		} else if ("ASSERT".equalsIgnoreCase(val)) { //$NON-NLS-1$
			// ASSERT turns optimization off, so every commit is a real commit. It also makes each
			// transaction-level check ask the server.
			mQueryServerTMode = true;
			mOptimizeTransactions = false;

		} else {
			throw new IllegalArgumentException("Invalid value for System Property " + key + ": " + val); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * returns a String with the transaction optimization
	 */
	public String getTransactionOptimization() {
		String s = mOptimizeTransactions ? "OPTIMIZE" : "DISABLE OPTIMIZATION"; //$NON-NLS-1$ //$NON-NLS-2$

		if (mQueryServerTMode)
			s += " | QUERY SERVER"; //$NON-NLS-1$
		else
			s += " | DO NOT QUERY SERVER"; //$NON-NLS-1$

		return s;
	}

	/**
	 * Tells whether the given JDBC connection is a Cache connection.
	 * 
	 * @param connection
	 *            connection to check
	 * @return true if a Cache connection can be obtained from it.
	 */
	public static boolean accepts(Connection connection) {
		// A connection that cannot give a Cache connection through a CacheServerException counts
		// as not accepted and does not raise an error.
		try {
			return JDBCAdapter.getCacheConnection(connection) != null;
		} catch (CacheServerException e) {
			return false;
		}
	}

	/**
	 * Starts a transaction. If a transaction is already running, light
	 * connections ignore the call while full connections throw.
	 * 
	 * @exception CacheException
	 */
	public synchronized void startTransaction() throws CacheException {
		// start transaction
		mInImplicitTransaction = false;
		// Clearing the implicit flag first means an explicit start replaces a transaction that a
		// save or flush opened implicitly.
		if (isDbInTransaction()) {
			// Light connections assume, that you do know what you are doing.
			if (mDB.isLightConnection())
				return;
			throw new CacheException("Already in transaction.");
		}

		// On a light connection with ASSERT, a dummy stored procedure call follows the start so
		// that the server state can be checked.
		mDB.transactionStart();

		// if this is a light connection and verification is requested then we
		// need to run a dummy sp when making this start call in order to assert the
		// transaction level.
		if (mQueryServerTMode && mDB.isLightConnection()) {
			((LightDatabase) mDB).runDummySP();
		}
	}

	/**
	 * Commits the current transaction.
	 * 
	 * @exception Exception
	 *                if anything happens.
	 */
	public synchronized void commit() throws Exception {

		// Only an explicit transaction flushes pending objects here. The save, insert, update and
		// flush methods have already written their objects before they commit an implicit one.
		if (isDbInTransaction()) {
			int sacrificiedObjects = 0;
			// in an explicit transaction the objects are saved here
			if (!mInImplicitTransaction) {
				flushWithoutRefresh();
				sacrificiedObjects = 1;
			}

			// over a light connection commit and restart the transaction
			if (mDB.isLightConnection() && mOptimizeTransactions) {
				((LightDatabase) mDB).transactionCommitAndRestart();
				mInImplicitTransaction = true;
			} else {
				// The flag is cleared only once the commit succeeded, so a failed commit of an
				// implicit transaction is still rolled back by the save, insert, update or flush.
				mDB.transactionCommit();
				mInImplicitTransaction = false;
			}

		} else {
			// Calling commit outside a transaction clears the implicit flag and then throws.
			mInImplicitTransaction = false;
			throw new CacheException("Not in transaction.");
		}

	}

	/**
	 * This method ensures consistency of data between java side and database.
	 * 
	 * @exception Exception
	 *                simply forwards an Exception when something wrong happens
	 *                to let user take necessary action.
	 */
	public synchronized void rollback() throws Exception {
		// Rollback always ends any implicit state, even when it then throws because no transaction
		// is open.
		mInImplicitTransaction = false;
		if (isDbInTransaction()) {
			mDB.transactionRollback();

			// We use refresh instead of reload here! Since we might have some
			// uncommited changes in memory. They need to get rolled back
			// we can't just reload them from disk!
			refreshAll(mAllowProxy);
		} else {
			throw new CacheException("Not in transaction.");
		}

	}

	/**
	 * the database could be in an implicit transaction. According to JDBC this
	 * means it is NOT a transaction. if we want to commit, roll back etc
	 * though, we treat it as one.
	 * 
	 * @exception CacheException
	 */
	public boolean isInTransaction() throws CacheException {
		// A transaction restarted after an optimized commit is hidden from callers. Only a
		// transaction that startTransaction opened explicitly counts here.
		if (mInImplicitTransaction) {
			return false;
		}
		return isDbInTransaction();
	}

	/**
	 * returns the transaction state
	 */
	private boolean isDbInTransaction() throws CacheException {
		// With mQueryServerTMode set, the level comes from the server rather than from the
		// client's own count.
		return mDB.transactionLevel(mQueryServerTMode) > 0;
	}

	/**
	 * start a transaction if we are not already in one. When we are in an
	 * implicit transaction we still need to call commit or rollback for the
	 * objects to be saved or rolled back.
	 * 
	 * @exception CacheException
	 */
	private void startImplicitTransaction() throws CacheException {
		// The manager never nests transactions. When one is already open, the caller's commit or
		// rollback governs the objects.
		if (mInImplicitTransaction || isDbInTransaction()) {
			return;
		}
		// startTransaction clears the implicit flag, so the flag must be set only after it
		// returns.
		startTransaction();
		mInImplicitTransaction = true;
	}

	/**
	 * Creates Java object mapped to Cache object with id <code>id</code>.
	 * 
	 * @param clazz
	 *            required Pojo type to create
	 * @param id
	 *            id of the object
	 * @return Java Representation of Cache Object referenced by <code>id</code>.
	 * @exception Exception
	 *                if it can not create requested object.
	 */
	public Object openById(Class clazz, Object id) throws Exception {
		// After close sets mDB to null, every entry point that checks it throws
		// IllegalStateException.
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		CacheClass cacheClass = findImplementation(clazz);

		CacheRootObject obj = (CacheRootObject) cacheClass.openObject(PojoOperations.toId(id));

		// A requested interface or ObjectHandle type gets the live database object. Any other
		// class gets a detached POJO, which is a proxy when proxying is allowed.
		if (clazz.isInterface() || ObjectHandle.class.isAssignableFrom(clazz))
			return obj;
		return obj.detach(mAllowProxy);
	}

	/**
	 * Opens an object by its primary key. The key can be given as a
	 * CandidateKey, as an array of key values in key order, or as a String.
	 * 
	 * @param cls
	 *            <code>Class</code> clazz to instantiate.
	 * @param id
	 *            <code>Object</code> array or String containing data to
	 *            use as a key, or CandidateKey.
	 * @return <code>POJO</code> instance that represents a database object
	 *         referenced by <code>id</code>.
	 * @exception CacheException
	 *                on error, such as an incorrect Pojo class.
	 */
	public Object openByPrimaryKey(Class cls, Object id) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		CacheClass cacheClass = findImplementation(cls);
		CandidateKey bfKey = null;

		// A CandidateKey is used as given. An array fills key slot i from element i's toString, so
		// the elements must follow the key's field order.
		if (id instanceof CandidateKey)
			bfKey = (CandidateKey) id;
		else if (id.getClass().isArray()) {
			bfKey = cacheClass.createBestCandidateKey();
			for (int i = 0, size = Array.getLength(id); i < size; i++)
				bfKey.set(i, Array.get(id, i).toString());

		} else {
			// createFromString
			bfKey = parseKeyString(cacheClass, id.toString());
		}

		CacheRootObject obj = (CacheRootObject) cacheClass.openByKey(bfKey);
		if (cls.isInterface() || ObjectHandle.class.isAssignableFrom(cls))
			return obj;
		return obj.detach(mAllowProxy);
	}

	/**
	 * Performs search by query(SQL Query). It allows you to use place holders ?
	 * in query set. Items you provided in <code>queryValues</code> will
	 * replace these ? in order provided.
	 * 
	 * @param clazz
	 *            class to deserialize result of search into.
	 * @param query
	 *            SQL + ? query
	 * @param queryValues
	 *            values the will replace place holders in query.
	 * @exception Exception
	 *                on error
	 * @return java.util.Iterator of POJO instances.
	 */
	public Iterator openByQuery(Class clazz, String query, Object[] queryValues) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		CacheClass cacheClass = findImplementation(clazz);
		Iterator i = mDB.openByQuery(cacheClass.getName(), query, queryValues);
		// The same rule as openById applies: interface or ObjectHandle types get the raw iterator,
		// and other types get POJOs.
		if (clazz.isInterface() || ObjectHandle.class.isAssignableFrom(clazz))
			return i;
		else
			return new POJOIterator(i, mAllowProxy);
	}

	/**
	 * Performs search by query(SQL Query). It allows you to use place holders ?
	 * in query set. Items you provided in <code>queryValues</code> will
	 * replace these ? in order provided.
	 * 
	 * @param query
	 *            Cache SQL or some pre-defined Query
	 * @param queryValues
	 *            values the will replace place holders in query.
	 * @exception Exception
	 *                on error
	 * @return java.util.Iterator of POJO instances
	 */
	public Iterator openByQuery(String query, Object[] queryValues) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		Iterator i = mDB.openByQuery(query, queryValues);
		// This form has no class, so its results are always wrapped as POJOs.
		return new POJOIterator(i, mAllowProxy);
	}

	/**
	 * Performs search by query(SQL Query). It allows you to use place holders ?
	 * in query set. Items you provided in <code>queryValues</code> will
	 * replace these ? in order provided.
	 * 
	 * @param query
	 *            Cache SQL or some pre-defined Query
	 * @param queryValues
	 *            values the will replace place holders in query.
	 * @param rawIterator
	 *            true to return the database iterator without POJO wrapping
	 * @exception Exception
	 *                on error
	 * @return java.util.Iterator of POJO instances
	 */
	public Iterator openByQuery(String query, Object[] queryValues, boolean rawIterator) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		Iterator result = mDB.openByQuery(query, queryValues);
		return (rawIterator ? result : new POJOIterator(result, mAllowProxy));
	}

	/**
	 * This method will close Connection(Connection) along with Object Manager
	 * 
	 */
	protected void closeConnectionOnClose(Connection connection) {
		mConnectionToClose = connection;
	}

	/**
	 * This method will close Database and all open Objects.
	 * 
	 * @exception Exception
	 *                simply forwards an Exception when something wrong happens
	 *                to let user take necessary action.
	 */
	public void close() throws Exception {
		// A second close throws rather than doing nothing.
		if (mDB == null)
			throw new IllegalStateException("Object Manager is already closed.");

		// A separate full database opened for this manager closes first. The check keeps a shared
		// instance from being closed twice.
		if (mFullDB != null && mFullDB != mDB) {
			mFullDB.close();
			mFullDB = null;
		}

		// Open objects are closed before their database. The caller's JDBC connection is closed
		// last, and only if closeOnClose asked for it.
		mDB.closeAllObjects();
		mDB.close();
		mDB = null;

		if (mConnectionToClose != null)
			mConnectionToClose.close();
	}

	/**
	 * This method will check if this is open or not.
	 * 
	 * @exception Exception
	 *                simply forwards an Exception when something wrong happens
	 *                to let user take necessary action.
	 * @return false if ObjectManager is closed, true otherwise
	 */
	public boolean isOpen() throws Exception {
		// A closed manager reports false without touching the database.
		return mDB == null ? false : mDB.isOpen();
	}

	/**
	 * Utility methods
	 */
	public Utilities utilities() {
		// The utilities object is created lazily and then reused. Creation is not synchronized.
		if (mUtilities == null)
			mUtilities = new CachePOJOUtilities(this);

		return mUtilities;
	}

	/**
	 * Removes object referenced by <code>oid</code> from database. You need
	 * to know Java class to use it.
	 * 
	 * @param clazz
	 *            class to which generated java class is equivalent.
	 * @param oid
	 *            <code>Serializable</code> Object identificator that
	 *            identify object in database.
	 * @exception Exception
	 *                on error.
	 */
	public void removeFromDatabase(Class clazz, Serializable oid) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		findImplementation(clazz).deleteObject(PojoOperations.toId(oid));
		commitImplicit();
	}

	/**
	 * After an optimized commit the connection stays in a transaction, which must commit a delete;
	 * a caller's explicit transaction is left open.
	 */
	synchronized void commitImplicit() throws Exception {
		if (mInImplicitTransaction)
			commit();
	}

	/**
	 * recovers the primary key (CandidateKey) of an object
	 * 
	 * @param object
	 *            an object (pojo or proxy or swizzled pojo)
	 * @return CandidateKey if primary key exists, null otherwise.
	 */
	public Object getPrimaryKey(Object object) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		// A database object carries its own key. A plain ObjectHandle has no primary key here, so
		// the method returns null for it.
		if (object instanceof Persistent)
			return ((Persistent) object).getBestCandidateKey();

		if (object instanceof ObjectHandle)
			return null;

		Persistent proxy = findProxy(object, true);

		if (proxy != null)
			return proxy.getBestCandidateKey();

		// A POJO that has no proxy has its key worked out from its own field values.
		return manager().findPojoPrimaryKey(object, null);
	}

	/**
	 * inserts or updates the object
	 */

	public synchronized Serializable save(Object object, boolean recurse) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		// Objects that already persist are saved directly, outside the implicit transaction logic.
		if (object instanceof Persistent) {
			Persistent p = (Persistent) object;
			p.save();
			return p.getId();
		}

		startImplicitTransaction();
		try {
			Persistent proxy = attachInternal(object, recurse, true);
			// An unswizzled shadow is attached but not saved, yet its id is still returned.
			if (ObjectFactory.isUnswizzledShadow(object) == false) {
				proxy.save(recurse);

				// After the save, the POJO is either refilled from the proxy or purged from the
				// manager's mapping, depending on the save policy.
				if (refetchAfterSave()) {
					// We don't want to blow away a proxy that is already set.
					if (!ObjectFactory.isProxy(object))
						proxy.copyTo(object, newMap(), allowProxy());
				} else {
					manager().purge(object, proxy);
				}
			}

			Id id = proxy.getId();
			// Only a transaction this call started itself is committed or rolled back here. A
			// caller's explicit transaction is left open.
			if (mInImplicitTransaction) {
				// this will save it to the database
				commit();
			}
			return id;

		} catch (Exception ex) {
			// On failure, the implicit transaction is rolled back and the original exception is
			// rethrown unchanged.
			if (mInImplicitTransaction) {
				rollback();
			}
			throw ex;
		}
	}

	/*
	 * start a transaction, attach the object to a new proxy, save it and
	 * commit.
	 */
	public synchronized Serializable insert(Object object, boolean recurse) throws Exception {
		// A database object cannot be inserted again. This test is the only duplicate check; a
		// POJO that already exists in the database is not detected here.
		if (object instanceof Persistent) {
			throw new IllegalArgumentException("Object " + object + " already exists in the database.");
		}
		// A new database instance is created before the transaction starts, so a failure at this
		// point leaves no transaction open.
		Persistent cacheObject = (Persistent) findImplementation(object.getClass()).newInstance((String) null);

		startImplicitTransaction();
		try {
			cacheObject.attach(object, recurse);
			cacheObject.save(recurse);

			Id id = cacheObject.getId();

			if (refetchAfterSave()) {
				cacheObject.copyTo(object, newMap(), allowProxy());
			} else {
				manager().purge(object, cacheObject);
			}

			if (mInImplicitTransaction) {
				commit();
			}
			return id;
		} catch (Exception ex) {
			if (mInImplicitTransaction) {
				rollback();
			}
			throw ex;
		}
	}

	/*
	 * updates an object that already exists in the database
	 */
	public synchronized void update(Object object, boolean recurse) throws Exception {
		if (object instanceof Persistent) {
			Persistent p = (Persistent) object;
			p.save();
			return;
		}

		startImplicitTransaction();
		try {
			// Passing false means no new proxy is created, so an object that is not in the
			// database yields null and the call throws.
			Persistent cacheObject = attachInternal(object, recurse, false);
			if (cacheObject == null) {
				throw new IllegalArgumentException("Object " + object + " is not found in the database.");
			}

			if (ObjectFactory.isUnswizzledShadow(object) == false) {
				cacheObject.save(recurse);
				if (refetchAfterSave()) {
					if (!ObjectFactory.isProxy(object)) {
						cacheObject.copyTo(object, newMap(), allowProxy());
					}
				} else {
					manager().purge(object, cacheObject);
				}
			}

			if (mInImplicitTransaction) {
				commit();
			}
		} catch (Exception ex) {
			if (mInImplicitTransaction) {
				rollback();
			}
			throw ex;
		}
	}

	/**
	 * Attaches the object with all referenced objects.
	 */
	public void attach(Object object) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		// attach ALWAYS implies a full recurse so that all referenced objects are also attached
		this.attach(object, true);
	}

	/**
	 * Creates a Cache proxy if needed
	 * 
	 * @param object
	 *            <code>Object</code> with POJO class to attach to database.
	 * @exception Exception
	 *                Propagated to caller.
	 * @return <code>Serializable</code> persistence ID of newly attached
	 *         object.
	 */
	public Serializable attach(Object object, boolean recurse) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		Persistent proxy = attachInternal(object, recurse, true);
		return proxy.getId();
	}

	/**
	 * Reloads object from data base without going through referenced
	 * proxies.
	 * 
	 * @param object
	 *            <code>POJO</code> to refresh.
	 * @exception Exception
	 *                Propagated to caller.
	 */
	public void refresh(Object object) throws Exception {
		refresh(object, false);
	}

	public void refresh(Object object, boolean recurse) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		Persistent proxy;
		Map context = null;

		// A recursive refresh collects every proxy reached while attaching into a context map and
		// reloads each one. A non-recursive refresh reloads only the object's own proxy.
		if (recurse) {
			context = new HashMap();
			proxy = attachInternal(object, true, context, true);
		} else {
			proxy = findProxy(object, false);

		}

		if (recurse) {
			// first refresh in memory
			Set entries = context.entrySet();
			Iterator entry_it = entries.iterator();
			Map.Entry entry;
			while (entry_it.hasNext()) {
				entry = (Map.Entry) entry_it.next();
				if (entry.getValue() instanceof Persistent) {
					((Persistent) entry.getValue())._reload();
				}
			}
		} else {
			// refresh in memory
			proxy._reload();
		}
		// then repopulate pojo values
		proxy.copyTo(object, newMap(), mAllowProxy);
	}

	/**
	 * Swizzle one (out OID -> POJO) level down
	 * 
	 * @param object
	 *            <code>POJO</code> to swizzle.
	 * @exception Exception
	 *                Propagated to caller.
	 */
	public void swizzle(Object object) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		// for non-proxies only the lazy lists get fetched
		if (ObjectFactory.isProxy(object) == false) {
			swizzleLists(object);
			return;
		}

		Persistent cacheObject = attachInternal(object, false, true);
		cacheObject.swizzleOneLevel(object);
	}

	/**
	 * detach
	 */
	public Object detach(Object object) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		// detach always recurses too
		Persistent cacheObject = attachInternal(object, true, true);
		// The detach always recurses, and the false passed here turns off proxying in the returned
		// tree whatever mAllowProxy says.
		return cacheObject.detach(false);
	}

	/**
	 * flush all transient objects to the database
	 * 
	 * @exception Exception
	 *                Propagated to caller.
	 */
	public synchronized void flush() throws Exception {
		startImplicitTransaction();

		try {
			flushWithoutRefresh();
			// With refetch, every object is refreshed from the database after the save. Otherwise
			// every saved object is purged from the manager.
			if (refetchAfterSave()) {
				refreshAll(mAllowProxy);
			} else {
				// Any object that has been saved now needs to get detached.
				purgeEverything();
			}

			if (mInImplicitTransaction) {
				commit();
			}
		} catch (Exception ex) {
			if (mInImplicitTransaction) {
				rollback();
			}
			throw ex;
		}
	}

	/**
	 * flush all transient objects to the database, but don't worry about
	 * refreshing links.
	 * 
	 * @exception Exception
	 *                Propagated to caller.
	 */
	public synchronized void flushWithoutRefresh() throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		// All POJOs are attached before saving, so their changes reach the proxies that
		// saveAllObjects writes.
		Collection allProxies = attachAll();
		mDB.saveAllObjects();
		allProxies.clear();
	}

	/**
	 * Removes object <code>object</code> from database.
	 * 
	 * @param object
	 *            POJO to remove from database.
	 * @exception IllegalArgumentException
	 *                When object <code>object</code> is not mapped to the
	 *                database
	 * 
	 */
	public void removeFromDatabase(Object object) throws Exception {
		if (this.mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		// The database row is deleted first, then the POJO is dropped from memory. An unmapped
		// object throws before anything is deleted.
		Serializable id = getId(object);

		if (id == null)
			throw new IllegalArgumentException("Object: " + object + " is not mapped to the database");

		removeFromDatabase(object.getClass(), id);
		purgeFromMemory(object);
	}

	/**
	 * Deletes Java object from database, using its primary key (CandidateKey).
	 * You can get the primary key of Java object using getPrimaryKey() method
	 * of ObjectManager.
	 * 
	 * @param clazz
	 *            is a generated java class representing corresponding cache
	 *            object
	 * @see #getPrimaryKey(Object)
	 * @see com.selberix.objects.CandidateKey
	 * @param o
	 *            is primary key of object in database
	 * @exception Exception
	 *                if necessary to let application know what happened.
	 */
	public void removeFromDatabaseByPrimaryKey(Class clazz, Object o) throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		CacheClass cacheClass = findImplementation(clazz);

		CandidateKey key;
		if (o instanceof CandidateKey)
			key = (CandidateKey) o;
		else
			key = parseKeyString(cacheClass, o.toString());

		cacheClass.deleteObjectByKey(key);
		commitImplicit();
	}

	public CacheRootObject open(String className, Id id) throws CacheException {
		return (CacheRootObject) mDB.getCacheClass(className).openObject(id);
	}

	public PopulateUtils populateUtils() throws Exception {
		if (mDB == null)
			throw new IllegalStateException("Object Manager is Closed.");

		if (mPopulateUtils == null)
			mPopulateUtils = new PopulateUtils(getFullDatabase());

		return mPopulateUtils;
	}

	/**
	 * Returns settings of this manager.
	 */
	public Settings settings() {
		return mSettings;
	}

	/**
	 * tells if proxying is enabled or not
	 */
	protected boolean allowProxy() {
		return mAllowProxy;
	}

	protected boolean amIUseLightConnection() {
		return mDB.isLightConnection();
	}

	protected ClassLoader getClassLoader() {
		return ((SysDatabase) mDB).getClassLoader();
	}

	protected void setClassLoader(ClassLoader loader) {
		mDB.setClassLoader(loader);

		// The loader is set on both databases when they differ, so classes resolve the same way on
		// either.
		if (mFullDB != null && mFullDB != mDB)
			mFullDB.setClassLoader(loader);
	}

	protected int getClientCacheType() {
		return manager().getCacheType();
	}

	protected int setClientCacheType(int clientCacheType) {
		int lastType = manager().getCacheType();
		manager().setCacheType(clientCacheType);

		return lastType;
	}

	// the low four bits hold the fetch policy, the next four the save policy
	protected int getFetchPolicy() {
		// A save policy of -1 means it was never set and adds 0. For example, a save policy of
		// 0x10 and a fetch policy of 2 give 0x12.
		int policy = (mSavePolicy >= 0) ? mSavePolicy : 0;
		policy |= manager().getFetchPolicy();
		return policy;
	}

	protected int setFetchPolicy(int fetchPolicy) {
		int lastPolicy = getFetchPolicy();

		// A zero nibble leaves that part unchanged. For example, setFetchPolicy(0x20) keeps the
		// fetch policy and sets the save policy to 0x20, which turns off refetch after save.
		if ((fetchPolicy & 0xf) != 0)
			manager().setFetchPolicy(fetchPolicy & 0xf);
		if ((fetchPolicy & 0xf0) != 0)
			mSavePolicy = fetchPolicy & 0xf0;

		return lastPolicy;
	}

	/**
	 * allow users to inject a factory
	 */
	public void setObjectManagerFactory(ObjectManagerFactory factory) {
		manager().setObjectManagerFactory(factory);
	}

	/**
	 * makes a map to lookup any swizzled objects. With cache assertions
	 * enabled the map checks that proxies are mapped consistently
	 */
	private Map newMap() {
		// An IsoMorphicMap checks every mapping it receives. That costs a scan of all values on
		// each put.
		if (ENABLE_CACHE_ASSERTIONS) {
			return new IsoMorphicMap();
		}

		return new HashMap();
	}

	private boolean refetchAfterSave() {
		// Refetch happens when no save policy was set (-1) or when it is exactly 0x10. Any other
		// save nibble purges instead.
		return mSavePolicy == 16 || mSavePolicy < 0;
	}

	/*
	 *  when using IsoMorphicMap, indicates with error message whenever 
	 *  a proxy is mapped inconsistently by your program
	 */
	private class IsoMorphicMap extends HashMap {
		/**
		 * The map enforces one-to-one mapping, both inside itself and against the manager's own
		 * proxy and POJO registry.
		 */
		public Object put(Object key, Object value) {
			// this means we are trying to insert the same value to ONE key. This is not 1-1 mapping.
			if (values().contains(value)) {
				throw new IllegalArgumentException("Object " + value + " is already mapped.");
			}

			try {
				Object pojo = manager().findPOJO((CacheRootObject) key, true);
				if (pojo != null && pojo.equals(value) == false) {
					throw new IllegalArgumentException("Object " + key + " is already mapped in engine.");
				}

				Persistent proxy = manager().findProxy(value, true);
				if (proxy != null && proxy.equals(key) == false) {
					throw new IllegalArgumentException("Object " + value + " is already mapped in engine.");
				}
			} catch (Exception ex) {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				}

				// Checked lookup failures become unchecked exceptions so that put keeps the
				// HashMap signature. RuntimeExceptions pass through unchanged.
				throw new IllegalStateException("Failed to locally map Proxy to Pojo: " + ex);
			}

			// this could mean we are trying to insert the same key to different value. This must be an error as well.
			Object old = super.put(key, value);
			// The put has already taken effect when this throws, so the map holds the new value.
			if (old != null) {
				throw new IllegalArgumentException("Object " + key + " is already mapped.");
			}

			// return the previous value (safest to disallow the return)
			return old;
		}
	}

	/**
	 * fetches all elements of the lazy collection fields of the object
	 */
	private void swizzleLists(Object object) throws CacheException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {
		// Only collection fields are looked at. Values that are not LazyList are already in memory
		// and are skipped.
		CacheField[] fields = findImplementation(object.getClass()).getFields();

		for (int i = 0; i < fields.length; i++) {
			CacheField field = fields[i];
			if (!field.isCollection())
				continue;

			Object iterable = PojoOperations.getValue(object, field.getJavaName(), manager());
			if (iterable instanceof LazyList) {
				((LazyList) iterable).fetchAll();
			}
		}

	}

}
