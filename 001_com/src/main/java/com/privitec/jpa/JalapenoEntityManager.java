package com.privitec.jpa;

import com.selberix.cache.DetachedCacheManager;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.runtime.ProxyManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

  /** Manage instances of Entities that are stored in Cache */
  public class JalapenoEntityManager extends ProxyManager 
  implements EntityManager {
    /** Has this EntityManager has been closed? */
    private boolean	closed = false;
    /** Transaction object for this EntityManager */
    private EntityTransaction	transaction;
    /** Flush mode for this EntityManager */
    private FlushModeType	flushMode;
    /** ArrayList of objects explicitly removed */
    private ArrayList	removedObjects = new ArrayList();
    /** ArrayList of objects explicitly detached */
    private ArrayList	detachedObjects = new ArrayList();
    /** CacheManager where the objects live */
    private DetachedCacheManager	cacheManager;
    
    /**	Construct a new JalapenoEntityManager
	@param	connectionString	The JDBC connection string to the Cache instance.
        @param  user            username
	@param	password		password
    */
    public JalapenoEntityManager(String connectionString, String user, String password) {
    	// Defaults to AUTO so queries created from this manager flush pending changes before they
    	// run, unless setFlushMode changes it.
    	flushMode = FlushModeType.AUTO;
    	transaction = null;
    	try {
    	    // mDB is inherited from ProxyManager; every later database call here depends on this
    	    // connection.
    	    mDB = CacheDatabase.getLightDatabase(connectionString, user, password);
    	} 
    	catch(Exception e) {
    	    // Cleared so a failed connect leaves no half-open database handle before the exception
    	    // propagates out of the constructor.
    	    mDB = null;
    	    throw new PersistenceException("Unable to connect to Cache: " + e.getMessage());
   	}
    	// Must run after mDB is set, because the cache manager is obtained from the connected
    	// proxy manager.
    	cacheManager = manager();
    }
    /**
     * Make an instance managed and persistent.
     * 
     * @param entity entity instance
     * @throws IllegalStateException if the entity manager is closed or the entity is detached
     *
     */
    public void persist(Object entity) { 
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	// Check if this object have been detached
	if(detachedObjects.contains(entity)) 
	    throw new IllegalStateException("Entity is detached");
	// If the object has been previously flagged for deletion, unflag
	if(removedObjects.contains(entity)) {
	    // Persisting a removed entity only cancels the pending delete; the object is still
	    // managed, so nothing is inserted.
	    removedObjects.remove(entity);
	    return;
        }
	// see if entity is already managed
	if(cacheManager.currentCache().contains(entity)) return;
	// Insert a copy in the database    
	try {
            // An insert failure is raised, so persist never returns for an entity not stored.
            insert(entity, true);
	} catch(Exception e) {
	    throw new PersistenceException("persist failed: " + e.getMessage());
	}   
    }
    /**
     * Merge the state of the given entity into the current persistence 
     * context.
     * 
     * @param entity entity instance
     * @return the instance that the state was merged to
     * @throws IllegalStateException if the entity manager is closed or the entity is removed
     * @throws PersistenceException if the merge fails
     * 
     */
    public <T> T merge(T entity) {
    // Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
    // if the object is managed return it
	if(cacheManager.currentCache().contains(entity))
	    return entity;
    // if the object has been removed throw an IllegalStateException
	if(removedObjects.contains(entity))
	    throw new IllegalStateException("Entity is removed");
    // detached objects get no special treatment
	if(detachedObjects.contains(entity)) {
        }
	// Get the managed representation of the object, and refresh, 
	// then copy the fields from the entity into the managed instance
	try {
	    // An entity already stored (found by its id or key) is updated; otherwise a fresh proxy
	    // for the entity's class saves a new copy of the entity state.
	    Persistent m = findProxy(entity, false);
	    if(m == null)
	        m = (Persistent)findImplementation(entity.getClass()).newInstance(null);
	    m.attach(entity, true);
	    m.save(true);
	    // The manager's instance (a new one if it holds none) is filled while the merged state
	    // still counts as changed; then database-assigned values such as the id are copied back
	    // into the caller's object. The returned instance is not the argument, so callers must
	    // use the return value.
	    T managed = (T)m.detach(true);
	    m.copyTo(entity, new HashMap(), true);
	    return managed;
	} catch(Exception e) {
	    throw new PersistenceException("merge failed: " + e.getMessage());
	}
    }
    /**
     * Remove the entity instance.
     * 
     * @param entity entity instance
     * @throws IllegalStateException if the entity manager is closed or the entity is detached
     *
     */
    public void remove(Object entity) { 
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	// If the object has been previously flagged for deletion, we are done
	if(removedObjects.contains(entity))
	        return;
	// If the object has been detached, throw an IllegalStateException
	if(detachedObjects.contains(entity)) 
	    throw new IllegalStateException("Entity is detached");
    // See if entity is managed through Cache.
	if(cacheManager.currentCache().contains(entity)) {
	    // Removal is deferred: the entity is only queued here and deleted from the database on the
	    // next flush. Unmanaged entities are silently ignored.
	    removedObjects.add(entity);
	}
    }
    /**
     * Find by primary key.
     * 
     * @param entityClass entity class
     * @param key primary key
     * @return the found entity instance or null if the entity doesn't exists
     *
     */
    public <T> T find(Class<T> entityClass, Object key) {
    // Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
    // Try to open the object with the given primary key
	try {
            // Entity classes that are Cache object handles or interfaces get the live proxy; plain
            // POJO classes get a detached copy.
            Object result;
            CacheClass cacheClass = findImplementation(entityClass);
	    CacheRootObject cacheObject = 
			(CacheRootObject)cacheClass.openByKey(findPrimaryKey(key, cacheClass));
	    if(ObjectHandle.class.isAssignableFrom(entityClass) ||
               entityClass.isInterface())
                result = cacheObject;
            else
                cacheManager.register((Persistent) cacheObject, result = cacheObject.detach(true));
	    return (T)result;
	} catch(Exception e) {
	    // Only a missing key (code 5809) returns null, as find requires; other failures are raised.
	    if(e instanceof CacheException && ((CacheException)e).getCode() == 5809)
	        return null;
	    throw new PersistenceException("find failed: " + e.getMessage());
	}
    }
    /**
     * Not supported.
     */
    public <T> T getReference(Class<T> entityClass, Object key) {
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	// The closed check runs first, so a closed manager reports IllegalStateException rather than
	// UnsupportedOperationException.
	throw new UnsupportedOperationException("Not yet implemented");
    }
    
    /**
     * Synchronize the persistence context to the
     * underlying database.
     * 
     * @throws PersistenceException if the flush fails
     */
    public void flush() { 
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	// Order matters: objects are attached and saved before queued removals are purged, then
	// everything still managed is refreshed from the database.
	try {
	    // Save all the objects in the cache to the database.
            attachAll();
            mDB.saveAllObjects();
	    // purge all the objects that have been removed since last flush
	    for(int i=0; i<removedObjects.size(); i++)
	    	removeFromDatabase(removedObjects.get(i));
	    // Cleared only after every removal succeeded; if one fails, the exception skips this and
	    // the whole list is retried on the next flush.
	    removedObjects.clear();
            refreshAll(true);
	} catch(Exception e) {
	    e.printStackTrace();
	    // Flush failures are rethrown so a transaction commit can see them.
	    throw new PersistenceException("flush failed: " + e.getMessage());
	}
    }
    /**
     * Set the flush mode that applies to all objects contained
     * in the persistence context.
     * @param flushMode
     */
    public void setFlushMode(FlushModeType flushMode) {
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
        // Only affects queries created afterwards, since each query copies the mode when it is
        // built.
        this.flushMode = flushMode;
    }
    /**
     * Get the current flush mode for the persistence context.
     * @return flush mode
     */
    public FlushModeType getFlushMode() { 
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	return flushMode; 
    }
    /**
     * Not supported.
     */
    public void lock(Object entity, LockModeType lockMode) { 
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
     * Refresh the state of the instance from the database, 
     * overwriting changes made to  the entity, if any.
     * 
     * @param o entity instance
     * @throws IllegalStateException if the entity is not managed
     * @throws PersistenceException if the refresh fails
     * 
     */
    public void refresh(Object o) {
    // Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
    // If arguement isn't in the AutoDetach object cache, throw exception
	if(!cacheManager.currentCache().contains(o)) throw 
		        new IllegalStateException("Entity not managed");
    // Find the CacheStructure object
	try {
	    // Looks up the existing proxy without creating one; the contains check above ensures it is
	    // managed.
	    Persistent m = findProxy(o, false);
	    m._reload();
	    // Reloaded database values overwrite the caller's object in place.
	    m.copyTo(o, new HashMap(), true);
	} catch(Exception e) {
	    throw new PersistenceException("refresh failed: " + e.getMessage());
	}
    }
    /**
     * Clear the persistence context, causing all managed entities to become detached.
     * 
     * Changes made to entities that have not been flushed to the database will not be persisted
     */
    public void clear() { 
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	try {
            // Errors during purge are printed and ignored, so clear never throws after the closed
            // check.
            purgeEverything();
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }
    /**
     * Check if the instance is a managed entity instance belonging 
     * to the current persistence context.
     * @param o entity instance
     * @return boolean indicating if entity is in persistence context
     *
     */
    public boolean contains(Object o) {
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	// The cache contains check decides managed state; removed entities still count until flushed.
	return cacheManager.currentCache().contains(o);
    }
    
    /**
     * JPA query not supported
     */
    public Query createQuery(String qlString) {
	// No closed check here, so a closed manager still reports this as unsupported.
	throw new UnsupportedOperationException("Java Persistence query language queries not supported");
    }
    /**
     * Create a named query.
     * @param name query name
     * @return the new query instance
     *
     */
    public Query createNamedQuery(String name) {
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	// true marks the string as a named query, which is always treated as a SELECT.
	return new JalapenoQuery(this, mDB, name, true);
    }
    /**
     * Create an instance of Query for executing a native SQL statement
     * @param sqlString a native SQL query string
     * @return the new query instance
     * 
     */
    public Query createNativeQuery(String sqlString) { 
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	// false marks a native SQL string whose kind is taken from its leading keyword.
	return new JalapenoQuery(this, mDB, sqlString, false);
    }
    
    /** 
     * Create an instance of Query for executing a native SQL query 
     * where resultClass is a POJO class to be returned. 
     * @param sqlString a native SQL query string
     * @param resultClass entity class for persistent result
     * @return the new query instance
     * 
     */
    public Query createNativeQuery(String sqlString, Class resultClass) { 
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	// Passing a class makes the query return instances of that class.
	return new JalapenoQuery(this, mDB, sqlString, resultClass);
    }
    /**
     * Method not supported.
     * 
     * Create an instance of Query for executing a native SQL statement
     * @param sqlString a native SQL query string
     * @param resultSetMapping the name of a result set mapping
     * @return the new query instance
     *
     */
    public Query createNativeQuery(String sqlString, String resultSetMapping) {
	// No closed check here, so this throws UnsupportedOperationException even when closed.
	throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
     * Not supported.
     */
    public void joinTransaction() {
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    /**
     * Get the underlying delegate.
     * @return this entity manager
     */
    public Object getDelegate() {
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
	// This manager is its own delegate.
	return this; 
    }
    /**
     * Close the entity manager. Calling it again has no effect.
     */
    public void close() {
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    return;
	closed = true;
	// The database, and the connection it opened in the constructor, are released.
	try {
	    mDB.close();
	} catch(CacheException e) {
	    throw new PersistenceException("close failed: " + e.getMessage());
	}
    }
    /**
     * Determine if the entity manager is open
     * 
     * @return boolean indicating if the entity manager is open
     * 
     */
    public boolean isOpen() { return !closed; }
    /**
     * Get the entity transaction, creating it on first use.
     * @return transaction instance
     * @throws IllegalStateException if the entity manager is closed
     */
    public EntityTransaction getTransaction() {
	// Check if JalapenoEntityManager has been closed
	if(closed)
	    throw new IllegalStateException("Entity manager is closed");
    // Make a new entity transaction if one doesn't already exist
	if(transaction==null)
	    transaction = new JalapenoEntityTransaction(this, mDB);
	// The same transaction object is reused for the life of this manager.
	return transaction;
    }
    /** This method is called when first accessed by query executions */
    void flushBeforeQuery() throws Exception {
	// Synchronize database
	if(mDB.transactionLevel(false) > 0) {
            // Flushes only inside an open Cache transaction; outside one, queries see only saved
            // data.
            attachAll();
            mDB.flush();
	}
    }
    /** Purge the object from the database and memory */
    public void removeFromDatabase(Object o)  throws Exception {
    	// retrieve the primary key of the object
    	Serializable k = getId(o); 
    	// An entity without an id was never stored, so there is nothing to delete.
    	if(k==null) 
            throw new IllegalArgumentException("Object: " + 
                                               o + " is not mapped to the database");
	    // delete the object from the database
	    removeFromDatabase(o.getClass(), k);
	    // remove Persistent representative from structure
	    purgeFromMemory(o);
    }
    /** Perform a database insert on the given object */
    public void insert(Object o, boolean propagate) throws Exception {
    	// Builds a new proxy for the entity's class; propagate is passed to both attach and save
    	// so related objects are treated alike.
    	Persistent m = 
                (Persistent)findImplementation(o.getClass()).newInstance(null);
    	m.attach(o, propagate);
    	m.save(propagate);
        // Copies generated values such as the id back into the caller's entity.
        m.copyTo(o, new HashMap(), true);
        cacheManager.register(m, o);
    }
}
