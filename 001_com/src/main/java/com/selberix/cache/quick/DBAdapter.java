/*
 * Declares the calls the light database makes on its store: loading, creating, storing and
 * removing rows by id or by candidate key, bulk versions of these, a child table's rows for one
 * parent, streams bound to the object that holds them, the connection's lifetime, and server-call
 * profiling by slot. Row and key methods report failure as CacheException, while the stream
 * readers and executeQuery pass SQLException through.
 */
package com.selberix.cache.quick;

import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/** The row operations a light database sends to its tables (list layouts as QuickStatement's). */
public interface DBAdapter {
    Object load(String schema, String table, Object id, int ready, TableBasedClass tbc) throws CacheException;
    Object loadByKey(String schema, String table, CandidateKey key, int ready, TableBasedClass tbc) throws CacheException;
    boolean deleteByKey(String schema, String table, CandidateKey key, int ready, TableBasedClass tbc) throws CacheException;
    Object existsForKey(String schema, String table, CandidateKey key) throws CacheException;
    Object bulkLoad(String schema, String table, Object idList, int ready) throws CacheException;
    /**
     * A child table's rows for one parent come back as an ArrayList for a list property and as a
     * HashMap for an array property, matching the List or Map a collection object holds.
     */
    ArrayList getListAsChildTable(String schema, String childTable, Object parentId, int itemcol, int dim, int bits, int elemKind) throws CacheException;
    HashMap getArrayAsChildTable(String schema, String childTable, Object parentId, int itemcol, int dim, int bits, int elemKind) throws CacheException;
    /**
     * idJdbcType is the JDBC type code of the id column, as keyJdbcType is for
     * childTableRowInsert.
     */
    Object bulkCreate(String schema, String table, int idJdbcType, Object listOfLists, int bits) throws CacheException;
    void bulkStore(String schema, String table, Object listOfLists, int bits) throws CacheException;
    Object create(String schema, String table, int idJdbcType, Object values, int bits, TableBasedClass tbc) throws CacheException;
    void store(String schema, String table, Object values, Object id, int bits, TableBasedClass tbc) throws CacheException;
    void childTableRowRemove(String schema, String table, Object parentId, int bits) throws CacheException;
    Object childTableRowInsert(String schema, String table, int keyJdbcType, Object parentId, Object values, int bits) throws CacheException;
    void remove(String schema, String table, Object id, int bits) throws CacheException;
    /**
     * Each wrapped stream is tied to a holder object, and clearStreamHandler takes that same
     * holder.
     */
    Object wrapBinaryStream(InputStream in, QuickCacheObject holder) throws CacheException;
    Object wrapCharacterStream(Reader in, QuickCacheObject holder) throws CacheException;
    void clearStreamHandler(QuickCacheObject holder) throws CacheException;
    /**
     * Turns a stored column value back into a stream; like executeQuery, these throw SQLException
     * rather than CacheException.
     */
    InputStream getBinaryStream(Object value) throws SQLException;
    Reader getReader(Object value) throws SQLException;
    Connection getConnection();
    void close(boolean connectionOwner) throws CacheException;
    int countElements(String table, String whereClause) throws CacheException;
    ResultSet executeQuery(PreparedStatement ps) throws SQLException;
    /**
     * Figures are kept per slot; the getServerTime and getNumberServerCalls overloads without a
     * slot read a figure not tied to any one slot.
     */
    void setProfileOn(int slot);
    void setProfileOff(int slot);
    void resetProfile(int slot);
    long getServerTime();
    long getServerTime(int slot);
    int getNumberServerCalls();
    int getNumberServerCalls(int slot);
}
