package com.privitec.runtime;

import com.selberix.cache.DatabaseWithReferenceMap;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.ExtentManager;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps POJOs to Persistent proxies through the DetachedObjectsManager of mDB.
 */
public class ProxyManager {

  /**
   * Pushed to the manager on every manager() call, so a change takes effect on the next call.
   */
  static boolean ENABLE_CACHE_ASSERTIONS = false ;

  /**
   *  Returns normal or light(JDBCConnection) Cache database depend on how open.
   */
  protected Database mDB;

  /**
   *  Contains full cache connection to database if mDB is JDBCConnection
   */
  protected Database mFullDB;

  /**
   * This method returns object based on Persistent interface. Basically,
   * it just check if given object is already Persistent and returns it.
   * Otherwise it calls DetachedObejctMananger to search Cache instances wrapped for
   * given POJO.
   *
   * @param pojo the original POJO instance to map to Cache
   * @param isNotNewInstance indicate if operation is not on the new instance to save time
   * @return the proxy, or null if none is found
   * @throws CacheException
   */
  protected Persistent findProxy( Object pojo, boolean isNotNewInstance ) throws CacheException {
    // A Persistent object is its own proxy and skips the manager lookup.
    if( pojo instanceof Persistent ) {
      return (Persistent) pojo;
    }
    else {
      return manager().findProxy( pojo, isNotNewInstance );
    }
  }

  public Collection attachAll() throws Exception {
    return attachAll( manager().currentCache() );
  }

  /**
   * One map is shared across all attachInternal calls. A POJO already present as a key was reached
   * through another POJO's references and is skipped. Keys compare with equals/hashCode, so equal
   * POJOs count as one.
   */
  protected Collection attachAll( Collection cc ) throws Exception {
    Map proxies = new HashMap();
    for( Object pojo : cc ) {
      if( !proxies.containsKey( pojo ) ) {
        attachInternal( pojo, true, proxies, true );
      }
    }

    return proxies.values();
  }

  protected void refreshAll( boolean suppressFetch ) throws Exception {
    Collection cc = manager().currentCache();

    Map proxies = new HashMap();

    // An explicit Iterator is needed so deleted objects can be dropped from the collection during
    // traversal.
    Iterator iterator = cc.iterator();
    while( iterator.hasNext() ) {
      Object pojo = iterator.next();
      if( !proxies.containsKey( pojo ) ) {
        try {
          Persistent proxy = findProxy( pojo, true );  
          if( proxy == null ) {
            // This is possible if the instance was not Cached 
            // (transient object) or if it was already deleted from it. 
            // In either case, it makes no 
            // sence to call _reload() and copyTo()
            continue;
          }
          // Reload from the database first so copyTo writes current data into the POJO.
          proxy._reload();
          proxy.copyTo( pojo, proxies, suppressFetch );
        } catch( CacheException ex ) { 
          // Check here for exception code <OBJECT DELETED>
          if( ex.getCode() == 5809 ) {
            // The object no longer exists, so drop it from the collection and from the manager.
            iterator.remove();
            manager().purge( pojo );
          }
          else {
            // Any other error stops the refresh, and the remaining objects are left untouched.
            throw ex;
          }
        }
      }
    }
  }

  protected Persistent attachInternal( Object originalObject, boolean refreshProxy, boolean attachMode )
    throws Exception {
    return attachInternal(  originalObject, refreshProxy, null, attachMode );
  }

  /**
   * @param originalObject the POJO instance to attach
   * @param refreshProxy whether the proxy is refreshed from the POJO
   * @param proxiesToRefresh - null requests update of proxy only for originalObject.
   * Non-null values keep list of all proxies updated during this step. Needed for
   * recursive traversals.
   * @param attachMode whether a new proxy is created when none exists
   * @return the proxy, or null if none exists and attachMode is false
   * @throws Exception
   */
  protected Persistent attachInternal( Object originalObject, boolean refreshProxy,
    Map proxiesToRefresh, boolean attachMode )
    throws Exception {

    // Attaches on one database are serialized. The attach-mode flag is set here and cleared in the
    // finally block, so an exception cannot leave it on.
    synchronized( mDB ) {
      if( mDB instanceof DatabaseWithReferenceMap ) {
        ( (DatabaseWithReferenceMap) mDB ).setInAttachMode( true );
      }

      try {
        Persistent proxy;

        proxy = findProxy( originalObject, false );

        if( proxy == null ) {
          if( !attachMode ) {
            return null;
          }

          // No proxy exists yet, so a new instance of the mapped Cache class is created with a
          // null id string.
          proxy = (Persistent) findImplementation( originalObject.getClass() ).newInstance( (String) null );
        }

        // A newly created proxy for an unswizzled shadow is also returned without copying.
        if( ObjectFactory.isUnswizzledShadow( originalObject ) ) {
          // An unswizzled shadow has nothing to copy.
          return proxy;
        }

        try {
          Map proxies = proxy.attach( originalObject, refreshProxy );

          // If proxiesToRefresh is not null, then add all new
          // proxies to it.
          if( proxiesToRefresh != null ) {
            proxiesToRefresh.putAll( proxies );
          }

          return proxy;

        } catch( CacheException ex ) {
          // If this is CacheException - just throw it further.
          // Otherwise, form client point of view it is not 
          // so relevant that error occurred in Copier Class, 
          // as it is just error in copying...
          throw ex;

        } catch( Exception e ) {
          // Non-Cache errors are wrapped with the class name and proxy id. The stack trace is
          // printed only in debug mode.
          if( Logger.debugOn() ) {
            e.printStackTrace( Logger.out );
          }
          throw new CacheException( e,
            "Failed to copy from instance of "
              + originalObject.getClass().getName()
              + " with id " + proxy.getId() );
        }

      } finally {
        if( mDB instanceof DatabaseWithReferenceMap ) {
          ( (DatabaseWithReferenceMap) mDB ).setInAttachMode( false );
        }
      }
    }
  }

  public CacheClass findImplementation( Class objectClass )
    throws ClassNotFoundException, CacheException {

    // Lookup uses the class returned by getOriginalClass, not necessarily the instance's runtime
    // class.
    objectClass = ObjectFactory.getOriginalClass( objectClass );

    return manager().findImplementation( objectClass );
  }

  protected String findImplementationName( Class objectClass ) throws ClassNotFoundException, CacheException, SQLException {
    String name = ObjectFactory.getOriginalClass( objectClass ).getName();
    return findImplementationName( name );
  }
  protected String findImplementationName( String origClassName ) throws ClassNotFoundException, CacheException, SQLException {
    return manager().findCacheClassNameForPOJO( origClassName );
  }


  /**
   * Parsing class format string of keys in format: className:keyName{...}[values]
   *
   * @param cc cache class
   * @param keys String with values
   */
  protected static CandidateKey parseKeyString( CacheClass cc, String keys ) throws CacheException {
    // If string does not have a ':' character, a left brace '{' or a
    // right brace '}' in it, then this is not the "className:keyName{...}[key values]" format.
    //
    int colonIndex = keys.indexOf( ':' );
    // Without ':' or either brace, the whole string is the value for the best candidate key.
    if( colonIndex < 0 ) { //may have no class name in key!
      return createCandidateKey( cc, keys );
    }
    int leftIndex = keys.indexOf( '{' );
    if( leftIndex < 0 ) {  //may be no left brace
      return createCandidateKey( cc, keys );
    }
    int rightIndex = keys.indexOf( '}' );
    if( rightIndex < 0 ) {  //may be no right brace 
      return createCandidateKey( cc, keys );
    }

    // With "Person:NameIdx{...}[Smith,John]", the class part is "Person" and must equal
    // cc.getName(). The key is "NameIdx" and the values are "Smith,John".
    String key = keys.substring( 0, colonIndex ).trim();
    if( !cc.getName().equals( key ) ) {
      throw new CacheException( "Given key value is for class " + key +
        ". Must be for class " + cc.getName() );
    }
    key = keys.substring( colonIndex + 1, leftIndex ).trim();

    // The first '[' and last ']' delimit the values, so a value may itself hold a ']'.
    int firstSquareBracketPos = keys.indexOf( '[' );
    int lastSquareBracketPos = keys.lastIndexOf( ']' );

    if( firstSquareBracketPos < 0 || lastSquareBracketPos < 0 ) {
      throw new CacheException( "Key string: " + keys + " contains no value" );
    }

    String values = keys.substring( firstSquareBracketPos + 1, lastSquareBracketPos );

    return cc.createKey( key, values );
  }

  protected static CandidateKey createCandidateKey( CacheClass cc, String key_value ) throws CacheException {
    CandidateKey key = cc.createBestCandidateKey();
    key.set( key_value );
    return key;
  }

  protected DetachedObjectsManager manager() {
    DetachedObjectsManager obj_manager =
      ( (SysDatabase) mDB ).getDetachedObjectsManager();
    // The cast requires mDB to be a SysDatabase; any other Database throws ClassCastException.
    obj_manager.enableAsertions( ENABLE_CACHE_ASSERTIONS );
    return obj_manager;
  }

  protected CacheClass findCacheClassForPOJO( String pojoClassName ) throws Exception {
    return manager().findCacheClassForPOJO( pojoClassName );
  }

  protected static CandidateKey findPrimaryKey( Object keyObj, CacheClass cc )
    throws CacheException {
    if( keyObj instanceof CandidateKey ) {
      return (CandidateKey) keyObj;
    }

    // Arrays are joined into a comma-separated key string.
    if( keyObj.getClass().isArray() ) {
      // Elements are joined with commas, e.g. {"Smith", 42} gives "Smith,42". An empty array
      // throws ArrayIndexOutOfBoundsException, and a null element throws NullPointerException.
      int arrayLength = Array.getLength( keyObj );
      String result = Array.get( keyObj, 0 ).toString();
      for( int i = 1; i < arrayLength; i++ ) {
        result = result + "," + Array.get( keyObj, i ).toString();
      }
      return parseKeyString( cc, result );
    }
    else {
      return parseKeyString( cc, keyObj.toString() );
    }
  }

  public Database getFullDatabase() throws Exception {
    // Created once. If mDB is already a full connection it is reused; otherwise a full database is
    // opened from the light connection's JDBC connection.
    if( mFullDB == null ) {
      mFullDB = mDB;
      if( mFullDB.isLightConnection() ) {
        mFullDB = CacheDatabase.getDatabase( mFullDB.createStatement().getConnection() );
      }
    }
    return mFullDB;
  }

  public void deleteClassDefinition( String className ) throws Exception {
    // The manager forgets the class before its definition is deleted from the database.
    manager().removeClass( className );
    getFullDatabase().utilities().deleteClassDefintion( className );
  }

  private CachePOJOExtentManager mExtentManager;

  public ExtentManager extentManager() {
    if( mExtentManager == null ) {
      mExtentManager = new CachePOJOExtentManager( this );
    }
    return mExtentManager;
  }

  public void purgeEverything() throws Exception {
    // A null mDB means the manager has been closed.
    if( mDB == null ) {
      throw new IllegalStateException( "Object/Entity Manager is Closed." );
    }
    // Detached-object bookkeeping is cleared before the database objects are closed.
    manager().clear();
    mDB.closeAllObjects();
  }

  /**
   * Given the POJO instance of persistent object,
   * finds its Cache ID if it is stored in cache database.
   *
   * @param pojo - the POJO instance.
   *
   * @return the Id value if persistent.
   *
   * @throws Exception
   */
  public Serializable getId( Object pojo ) throws Exception {
    if( pojo == null ) {
      return null;
    }
    // A known proxy's id is preferred. Otherwise the id is read from the POJO by reflection, which
    // may give null.
    Persistent proxy = findProxy( pojo, true );
    if( proxy != null ) {
      return proxy.getId();
    }
    else {
      CacheClass cacheClass = findImplementation( pojo.getClass() );
      return PojoOperations.getPojoId( pojo, cacheClass );
    }
  }

  public void purgeFromMemory( Object pojo ) throws Exception {
    this.manager().purge( pojo );
  }

  public void removeFromDatabase( Class pojoClass, Object id ) throws Exception {
    if( mDB == null ) {
      throw new IllegalStateException( "Object Manager is Closed." );
    }
    CacheClass cc = findImplementation( pojoClass );
    // The id is converted by PojoOperations.toId, so a null id throws NullPointerException.
    cc.deleteObject( PojoOperations.toId( id ) );
  }


}
