/*
 * Declares what a connection to the object store offers: class lookup, object queries, releasing
 * and closing objects, transactions, JDBC statements, status parsing and per-slot profiling. Most
 * calls can fail with the checked CacheException; the flag, setter and profiling-counter calls
 * cannot.
 */
package com.selberix.objects;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.reflect.CacheClass;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

/** A connection to the object store: classes, objects, queries and transactions. */
public interface Database {
    CacheClass getCacheClass(String name) throws CacheException;
    /**
     * Two query forms, a class name plus where clause or a whole query text, each with a parameter
     * array and returning a raw Iterator.
     */
    Iterator openByQuery(String className, String whereClause, Object[] params) throws CacheException;
    Iterator openByQuery(String query, Object[] params) throws CacheException;
    void saveAllObjects() throws CacheException;
    void releaseObject(Object oref) throws CacheException;
    /**
     * Objects are released by reference but closed by their integer oref.
     */
    void closeObject(int oref) throws CacheException;
    void closeAllObjects() throws CacheException;
    Map close() throws CacheException;
    boolean isOpen();
    void transactionStart() throws CacheException;
    void transactionCommit() throws CacheException;
    void transactionRollback() throws CacheException;
    int transactionLevel(boolean sync) throws CacheException;
    void flush() throws CacheException;
    Statement createStatement() throws CacheException;
    PreparedStatement prepareStatement(String sql) throws CacheException;
    boolean isLightConnection();
    SysDatabase getLightDatabase() throws CacheException;
    DatabaseUtilities utilities();
    int parseStatus(Dataholder status) throws CacheException;
    void setClassLoader(ClassLoader loader);
    /**
     * Every profiling call names the slot it acts on.
     */
    void setProfileOn(int slot);
    void setProfileOff(int slot);
    void resetProfile(int slot) throws CacheException;
    long getServerTime(int slot);
    int getNumberOfServerCalls(int slot);
}
