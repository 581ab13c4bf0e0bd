/*
 * Serves a light database's JDBC needs over one connection: class kinds read from the dictionary
 * through TableLayout, row counts, ad hoc SQL, a job id with a fixed object version, and closing
 * the connection when this database owns it. Each SQLException is rethrown as a
 * CacheServerException with a message. The per-table metadata calls throw at once. Profiler flags
 * and counters are static, so every instance reads and resets the same 16 slots.
 */
package com.selberix.cache.jdbcutil;

import com.selberix.cache.TableLayout;
import com.selberix.jdbc.CacheConnection;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.ObjectServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The JDBC side of a light database's adapter: its connection, counts and queries, server
 * information, and the profiler counters that all adapters share. Class metadata comes from the
 * dictionary (TableLayout); the old per-table metadata calls are not served.
 */
public class JDBCAdapter {

    protected Connection mConnection;
    /**
     * Static arrays indexed by slot 0 to 15; a slot outside that range makes the profile methods
     * below throw ArrayIndexOutOfBoundsException.
     */
    protected static boolean[] mProfileFlag = new boolean[16];
    protected static int mNumCalls;
    protected static int[] mNumCallsArray = new int[16];
    protected static long mElapsedTime;
    protected static long[] mElapsedTimeArray = new long[16];

    public JDBCAdapter(Connection connection) {
        mConnection = connection;
    }

    /** The driver's connection behind c, or null when c is not one of this driver's. */
    public static CacheConnection getCacheConnection(Connection c) throws CacheServerException {
        try {
            // Tries a direct cast, then JDBC unwrapping, so a connection that wraps one of this
            // driver's connections still yields it; any other connection gives null.
            return c instanceof CacheConnection ? (CacheConnection) c : c.isWrapperFor(CacheConnection.class) ? c.unwrap(CacheConnection.class) : null;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Can not reach the connection behind " + c);
        }
    }

    /** The job id, and the object version 2007.1 (bulk operations, one statement for streams). */
    public void setupServerInfo(ObjectServerInfo info) throws CacheException {
        try {
            // Only a direct CacheConnection gives a job id; a wrapped one is not unwrapped here
            // and reports "0".
            info.processNumberString = mConnection instanceof CacheConnection ? ((CacheConnection) mConnection).getCacheJobID() : "0";
        } catch (SQLException e) {
            throw new CacheServerException(e, "Can not read the job id");
        }
        // The version is fixed at 2007.1 whatever the server runs.
        info.majorObjectVersion = 2007;
        info.minorObjectVersion = 1;
    }

    public int getReflectionVersion() { return 10; }

    /**
     * These six calls of the old per-table metadata path always throw, so a caller still on that
     * path fails at its first call.
     */
    public TableInfo getTableColumnNumbers(String classOrTable, boolean refreshCache) throws CacheServerException { throw new CacheServerException("Not served: table column numbers"); }
    public TableInfo getSerialStateInfo(String className) throws CacheServerException { throw new CacheServerException("Not served: serial state info"); }
    public String getInverseRelated(String tableName, String fieldName) throws CacheServerException { throw new CacheServerException("Not served: inverse related"); }
    public byte[] getClassMethods(String className) throws CacheException { throw new CacheServerException("Not served: class methods"); }
    public byte[] getQueryProcInfo(String className, String name) throws CacheException { throw new CacheServerException("Not served: query info"); }
    public String getJavaPackage(String className) throws CacheException { throw new CacheServerException("Not served: Java package"); }

    /** The kind code the dictionary holds for the class (21 persistent, 22 serial), null for a library class. */
    public String getClassType(String className) throws CacheServerException {
        try {
            // read gives null both when the class has no dictionary row and when the dictionary
            // does not exist yet; that null is passed on.
            TableLayout t = TableLayout.read(mConnection, className);
            return t == null ? null : t.cls[1];
        } catch (SQLException e) {
            throw new CacheServerException(e, "Can not read class " + className);
        }
    }

    public ResultSet getCacheResultSet(String sql) throws CacheException {
        try {
            // The SQL text runs as given, with no parameters.
            return mConnection.createStatement().executeQuery(sql);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to run " + sql);
        }
    }

    public ResultSet executeQuery(PreparedStatement ps) throws SQLException {
        return ps.executeQuery();
    }

    public int countElements(String table, String whereClause) throws CacheException {
        try {
            // The table and the where clause go into the SQL as written, and a null clause counts
            // every row. For example, table "S"."T" with clause PARENT = 5 runs select count(*)
            // from "S"."T" where PARENT = 5.
            ResultSet rs = TableLayout.query(mConnection, "select count(*) from " + table + (whereClause == null ? "" : " where " + whereClause));
            // An ungrouped count(*) always returns exactly one row, so the result of next() is not
            // checked.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to count rows of " + table);
        }
    }

    /** Closes the connection when this database owns it. */
    public void close(boolean connectionOwner) throws CacheServerException {
        try {
            // When this database does not own the connection, it is left open for whoever shares
            // it.
            if (connectionOwner) mConnection.close();
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to close the connection");
        }
    }

    public Connection getConnection() { return mConnection; }

    public void setProfileOn(int slot) { mProfileFlag[slot] = true; }
    public void setProfileOff(int slot) { mProfileFlag[slot] = false; }
    /**
     * Clears only the slot's counters; its on/off flag is kept.
     */
    public void resetProfile(int slot) { mNumCallsArray[slot] = 0; mElapsedTimeArray[slot] = 0; }
    public long getServerTime() { return mElapsedTime; }
    public long getServerTime(int slot) { return mElapsedTimeArray[slot]; }
    public int getNumberServerCalls() { return mNumCalls; }
    public int getNumberServerCalls(int slot) { return mNumCallsArray[slot]; }

    /** Column name to column information; the old metadata path only. */
    public static class TableInfo extends HashMap {
        public static TableInfo getEmpty() { return new TableInfo(); }
    }

    public static class TableColumnInfo {
        public int columnForSet;
    }
}
