/*
 * Counts the lookups made through the detached-objects manager by wrapping findPOJO and findProxy,
 * tallying total, non-null and null results for each kind before passing the superclass result
 * back unchanged. The counters are updated and printed under the instance lock, so dumpReport sees
 * one consistent set of counts.
 */
package com.privitec.runtime;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

import java.io.PrintStream;

public class ProfilingDetachedObjectManager extends DetachedObjectsManager {
  private int mNumPojoRequests;
  private int mNumPojoSuccRequests;
  private int mNumPojoFailedRequests;

  private int mNumProxyRequests;
  private int mNumProxySuccRequests;
  private int mNumProxyFailedRequests;

  public int getNumPojoFailedRequests() {
    return mNumPojoFailedRequests;
  }

  public int getNumPojoRequests() {
    return mNumPojoRequests;
  }

  public int getNumPojoSuccRequests() {
    return mNumPojoSuccRequests;
  }

  public int getNumProxyFailedRequests() {
    return mNumProxyFailedRequests;
  }

  public int getNumProxyRequests() {
    return mNumProxyRequests;
  }

  public int getNumProxySuccRequests() {
    return mNumProxySuccRequests;
  }

  public ProfilingDetachedObjectManager( Database database ) {
    super( database );
  }

  /**
   * A null result from the superclass counts as a failure and any other result as a success, so
   * under the lock requests always equal successes plus failures.
   */
  public synchronized Object findPOJO( CacheRootObject proxy, boolean isDataNeeded ) throws CacheException {
    mNumPojoRequests++;
    Object inst = super.findPOJO( proxy, isDataNeeded );
    if( inst == null ) {
      mNumPojoFailedRequests++;
    }
    else {
      mNumPojoSuccRequests++;
    }
    return inst;
  }

  public synchronized Persistent findProxy( Object instance, boolean isNotNewInstance ) throws CacheException {
    mNumProxyRequests++;
    Persistent proxy = super.findProxy( instance, isNotNewInstance );
    if( proxy == null ) {
      mNumProxyFailedRequests++;
    }
    else {
      mNumProxySuccRequests++;
    }
    return proxy;
  }

  public synchronized void dumpReport( PrintStream out ) {
    // Each line prints the total, then successes/failures; for example, 10 requests with 3 nulls
    // print "Pojo Requests:  10: 7/3".
    out.println( "Pojo Requests:  " + mNumPojoRequests + ": " + mNumPojoSuccRequests + "/" + mNumPojoFailedRequests );
    out.println( "Proxy Requests: " + mNumProxyRequests + ": " + mNumProxySuccRequests + "/" + mNumProxyFailedRequests );
    reportWeakStatistics( out );
  }

  protected boolean isProfileOn() {
    return true;
  }

  /**
   * The thread is returned unstarted, so the report shows the counts at whatever moment the caller
   * runs it.
   */
  public Thread createHook( final PrintStream out ) {
    return new Thread( new Runnable() {
      public void run() {
        dumpReport( out );
      }
    } );

  }
}
