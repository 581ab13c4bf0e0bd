/*
 * Maps cache object operations (query load, load by id or key, existence checks, deletes, creates,
 * stores, bulk operations, child-table collections and stream handling) onto a QuickStatement held
 * over a JDBC connection. Each public operation notes the start time, delegates to the statement,
 * then calls afterMessage, which bumps the static profiler counters inherited from the superclass
 * and may log the transaction state. An SQLException is rethrown as a CacheServerException or
 * CacheException carrying the schema, table, query or id involved. Stream wrapping may give each
 * holder object its own QuickStatement, depending on the server version; that statement stays
 * cached in a map until clearStreamHandler closes it.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheInputStream;
import com.selberix.jdbc.CacheReader;
import com.selberix.jdbc.QuickStatement;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter whose per-operation state is one shared QuickStatement plus an optional per-holder
 * statement map for streams; the profiler counters it updates are static and so are shared with
 * every other instance.
 */
class QuickDBAdapter extends JDBCAdapter implements DBAdapter {

    /**
     * Statement used for every non-stream call, and for streams too when separate stream
     * statements are off; equals compares adapters by it.
     */
    private QuickStatement mQS;
    private ObjectServerInfo mServerInfo;
    /**
     * Null until useSeparateStreamQS first runs, then holds the cached answer so the server
     * version is read only once per adapter.
     */
    private Boolean mUseSeparateStreamQS = null;
    /**
     * Raw map from a QuickCacheObject stream holder to the QuickStatement created for it; lookups
     * use the holder's own equals and hashCode.
     */
    private Map mStreamHandlers;

    public QuickDBAdapter(Connection connection, ObjectServerInfo serverInfo)
                throws CacheException {
        super(connection);
        mServerInfo = serverInfo;
        try {
            // A CacheConnection creates the statement itself; any other Connection is wrapped
            // directly. A failure here aborts construction, so a built adapter always has mQS set.
            mQS = connection instanceof CacheConnection ? ((CacheConnection) connection).createQuickStatement() : new QuickStatement(connection);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to initialize QuickStatement");
        }
        mStreamHandlers = new HashMap();
    }


    /**
     * Runs the query on the server and returns its result object unchanged, with the type name,
     * bit flags and parameters passed straight through.
     */
    public Object queryLoad(String sql, String typename, int bits, Object parms)
            throws CacheServerException {

        long start = System.currentTimeMillis();
        try {
            Object oidlist = mQS.query(sql, typename, bits, parms);
            afterMessage("QUERY_LOAD", start, System.currentTimeMillis());
            return oidlist;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to load objects of class " + typename + " by query \"" + sql + "\"");
        }
    }

    @Override
    public Object load(String schemaname, String tablename, Object id, int bits, TableBasedClass tbc) throws CacheServerException {

        long start = System.currentTimeMillis();
        try {
            // A single server round trip; the returned row object is handed back as is.
            Object row = mQS.load(schemaname, tablename, id, bits);
            // update profiler
            afterMessage("LOAD", start, System.currentTimeMillis());
            return row;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to fetch row in table " + schemaname + "." + tablename + " with id " + id);
        }
    }

    @Override
    public Object loadByKey(String schemaname, String tablename, CandidateKey candKey, int bits, TableBasedClass tbc) throws CacheException {

        // Id keys skip the key logic and reuse load, which does its own profiling and logging, so
        // this branch adds no extra count.
        if (candKey.isIdKey()) {
            return load(schemaname, tablename, candKey.toIdValue(), bits, tbc);
        }
        else {
            Object row = null;
            // profiler
            int profilerLen = (mProfileFlag == null) ? 0: mProfileFlag.length;
            int i = 0;

            long start = System.currentTimeMillis();
            try {
                if (candKey.isPrimaryKey()) {
                    // A primary key loads the row in one call.
                    row = mQS.loadByPk(schemaname, tablename, candKey.toSysList(), bits);
                }
                else {
                    // Other constraints first resolve a row id by constraint name, passing
                    // Types.VARCHAR as the type argument; a null id means no row matches, and the
                    // method returns null without profiling or logging.
                    Object rid = mQS.findRowIdByConstraint(schemaname, tablename, candKey.getSQLName(), candKey.toSysList(), Types.VARCHAR);
                    if (rid == null) {
                        return null;
                    }
                    row = mQS.load(schemaname, tablename, rid, bits);
                    // update profiler
                    ++mNumCalls;
                    for (; i < profilerLen; ++i) {
                        if (mProfileFlag[i])
                            ++mNumCallsArray[i];
                    }
                }
                // Reached for both primary-key and constraint lookups that found a row.
                afterMessage("LOAD_BY_KEY", start, System.currentTimeMillis());
                return row;
            } catch (SQLException e) {
                throw new CacheServerException(e, "Failed to fetch row in table " + schemaname + "." + tablename + " with primary key " +  candKey.toString());
            }
        }
    }

    @Override
    public boolean deleteByKey(String schemaname, String tablename, CandidateKey candKey, int bits, TableBasedClass tbc) throws CacheException {
        // profiler
        int profilerLen = (mProfileFlag == null) ? 0: mProfileFlag.length;
        int i = 0;
        long start = System.currentTimeMillis();
        try {
            // A primary key is removed in one call. Any other constraint first resolves the row
            // id, then removes by that id. A key that matches no row returns false.
            if (candKey.isPrimaryKey()) {
                // A null result from removeByPk is taken to mean no row had that key; the method
                // returns false before afterMessage, so that miss is not profiled.
                if (mQS.removeByPk(schemaname, tablename, candKey.toSysList(), bits) == null) {
                    return false;
                }
            }
            else {
                // Non-primary constraints resolve the row id first; a null id returns false
                // without removing or profiling anything.
                Object rid = mQS.findRowIdByConstraint(schemaname, tablename, candKey.getSQLName(), candKey.toSysList(), Types.VARCHAR);
                if (rid == null) {
                    return false;
                }
                mQS.remove(schemaname, tablename, rid, bits);
                // update profiler
                ++mNumCalls;
                for (; i < profilerLen; ++i) {
                    if (mProfileFlag[i])
                        ++mNumCallsArray[i];
                }
            }
            afterMessage("DELETE_BY_KEY", start, System.currentTimeMillis());
            // Any other failure comes back as an exception instead.
            return true;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to delete row in table " + schemaname + "." + tablename + " with primary key " +  candKey.toString());
        }
    }

    /**
     * Returns the matching row id, or null when none matches. Unlike the load and delete paths,
     * afterMessage runs even on a miss.
     */
    @Override
    public Object existsForKey(String schemaname, String tablename, CandidateKey candKey) throws CacheException {
        Object rid = null;
        long start = System.currentTimeMillis();
        try {
            if (candKey.isPrimaryKey()) {
                rid = mQS.findRowIdByPrimaryKey(schemaname, tablename, candKey.toSysList(), Types.VARCHAR);
            }
            else {
                rid = mQS.findRowIdByConstraint(schemaname, tablename, candKey.getSQLName(), candKey.toSysList(), Types.VARCHAR);
            }
            // update profiler
            afterMessage("EXISTS_FOR_KEY", start, System.currentTimeMillis());
            return rid;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to find row in table " + schemaname + "." + tablename + " with primary key " +  candKey.toString());
        }
    }

    @Override
    public Object bulkLoad(String schemaname, String tablename, Object idList, int bits)
            throws CacheServerException {

        long start = System.currentTimeMillis();
        try {
            // The id list and the returned list are both passed through without inspection here.
            Object oidlist = mQS.bulkLoad(schemaname, tablename, idList, bits);
            // update profiler
            afterMessage("BULK_LOAD", start, System.currentTimeMillis());
            return oidlist;
        }catch (SQLException e) {
            throw new CacheServerException(e, "Failed to fetch rows in table " + schemaname + "." + tablename);
        }
    }

    @Override
    public ArrayList getListAsChildTable(String parent_schemaname, String child_tablename, Object id, int itemcol, int dim, int bits, int type) throws CacheException {

        long start = System.currentTimeMillis();
        ArrayList row = null;

        try {
            switch (type) {
                case 256:
                    row = mQS.getListOfDatatypesAsChildTable(parent_schemaname, child_tablename, id, itemcol, dim, bits);
                    break;
                case 4608:
                    row = mQS.getListOfReferencesAsChildTable(parent_schemaname, child_tablename, id, itemcol, dim, bits);
                    break;
                case 8704:
                    row = mQS.getListOfSerialsAsChildTable(parent_schemaname, child_tablename, id, itemcol, bits);
                    break;
                default:
                    throw new CacheException("Type not supported: "+type);
            }

            // update profiler
            afterMessage("GET_CHILD_TABLE", start, System.currentTimeMillis());
            return row;

        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to load child table " + child_tablename);
        }
    }

    @Override
    public HashMap getArrayAsChildTable(String parent_schemaname, String child_tablename, Object id, int itemcol, int dim, int bits, int type) throws CacheException {

        long start = System.currentTimeMillis();
        HashMap row = null;

        try {
            switch (type) {
                case 256:
                    row = mQS.getArrayOfDatatypesAsChildTable(parent_schemaname, child_tablename, id, itemcol, Types.VARCHAR, dim, bits);
                    break;
                case 4608:
                    row = mQS.getArrayOfReferencesAsChildTable(parent_schemaname, child_tablename, id, itemcol, Types.VARCHAR, dim, bits);
                    break;
                case 8704:
                    row = mQS.getArrayOfSerialsAsChildTable(parent_schemaname, child_tablename, id, itemcol, Types.VARCHAR, bits);
                    break;
                default:
                    throw new CacheException("Type not supported: "+type);
            }

            // update profiler
            afterMessage("GET_CHILD_TABLE", start, System.currentTimeMillis());
            return row;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to load child table " + child_tablename);
        }
    }

    @Override
    public Object bulkCreate(String schemaname, String tablename, int idJdbcType, Object listOfLists, int bits) throws CacheServerException {

        long start = System.currentTimeMillis();
        Object values = null;

        try{
            // Profiling runs after the try block, so it happens only when the create succeeds.
            values = mQS.bulkCreate(schemaname, tablename, idJdbcType, listOfLists, bits);
        }
        catch(SQLException e) {
            throw new CacheServerException(e, "Creating of objects failed.");
        }
        // update profiler
        afterMessage("BULK_CREATE", start, System.currentTimeMillis());
        return values;
    }

    @Override
    public void bulkStore(String schemaname, String tablename, Object storelist, int bits) throws CacheServerException {

        long start = System.currentTimeMillis();
        Object retlist = null;
        try {
            // The server answers with a status list that has one entry per stored object, checked
            // below after profiling.
            retlist = mQS.bulkStore(schemaname, tablename, storelist, bits);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Creating of objects failed");
        }
        // update profiler
        afterMessage("BULK_STORE", start, System.currentTimeMillis());
        // One-based position used only in the error text; for example, a negative status as the
        // third entry reports object # 3.
        int count = 1;
        // The loop ends only when atEnd reports true, so it depends on getInteger consuming one
        // entry per call.
        while (!SysListProxy.atEnd(retlist)) {
            int s;
            // retrieve server status code from "retlist"
            try {
                s = SysListProxy.getInteger(retlist);
            } catch (SQLException e) {
                throw new CacheServerException(e, "Invalid response from BULK STORE request.");
            }
            // A negative status aborts with an exception; zero and positive values pass. Profiling
            // has already run, so a failed bulk store is still counted.
            if (s < 0)
                throw new CacheServerException("Unidentified error occured storing object # " + count+  " in store list");
            ++count;
        }
    }

    @Override
    public Object create(String schemaname, String tablename, int idJdbcType, Object values, int bits, TableBasedClass tbc) throws CacheServerException {

        long start = System.currentTimeMillis();

        try {
            // Returns the new object's id as produced by the server, typed by idJdbcType.
            Object oid = mQS.create(schemaname, tablename, idJdbcType, values, bits);
            // update profiler
            afterMessage("CREATE", start, System.currentTimeMillis());
            return oid;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to create an object in table " + schemaname + "." + tablename);
        }
    }

    @Override
    public void childTableRowRemove(String schemaname, String tablename, Object id, int bits) throws CacheServerException {
        long start = System.currentTimeMillis();

        try {
            // Removes the child-table rows belonging to parent id; profiling follows only on
            // success.
            mQS.removeChildTable(schemaname, tablename, id, bits);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to remove objects from table " + schemaname + "." + tablename + " where parent id = " + id);
        }
        // update profiler
        afterMessage("REMOVE_FROM_CHILD_TABLE", start, System.currentTimeMillis());
    }

    @Override
    public Object childTableRowInsert(String schemaname, String tablename, int keyJdbcType, Object id, Object values, int bits) throws CacheServerException {

        long start = System.currentTimeMillis();
        try {
            // Inserts one row under the parent id and returns the id the server gives the new row.
            Object oid = mQS.childTableRowInsert(schemaname, tablename, keyJdbcType, id, values, bits);
            // update profiler
            afterMessage("INSERT_INTO_CHILD_TABLE", start, System.currentTimeMillis());
            return oid;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to create an object in table " + schemaname + "." + tablename);
        }
    }

    @Override
    public void store(String schemaname, String tablename, Object values, Object id, int bits, TableBasedClass tbc) throws CacheServerException {

        long start = System.currentTimeMillis();
        try {
            // Writes values over the existing row with the given id; nothing is returned, so any
            // failure arrives only as an exception.
            mQS.store(schemaname, tablename, values, id, bits);

            // update profiler
            afterMessage("STORE", start, System.currentTimeMillis());
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to update an object in table " + schemaname + "." + tablename);
        }
    }


    @Override
    public Object wrapBinaryStream(InputStream bs, QuickCacheObject streamHolder) throws CacheException {
        // A null stream short-circuits to null, with no statement created and nothing profiled.
        if (bs == null)
            return null;

        long start = System.currentTimeMillis();
        Object wrapped;
        try {
            QuickStatement qs = getStreamHandler(streamHolder);

            // The stream is wrapped and registered on the statement chosen for this holder;
            // setStream's return value is what the caller stores.
            wrapped = qs.setStream(qs.wrapBinaryStream(bs));
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to wrap binary stream");
        }
        // update profiler
        afterMessage("SET_BINARY_STREAM", start, System.currentTimeMillis());
        return wrapped;
    }

    @Override
    public Object wrapCharacterStream(Reader reader, QuickCacheObject streamHolder) throws CacheException {

        long start = System.currentTimeMillis();
        Object wrapped;
        try {
            // Same statement choice as for binary streams, so binary data and reader data of one
            // holder share one statement.
            QuickStatement qs = getStreamHandler(streamHolder);
            wrapped = qs.setReader(qs.wrapReader(reader));
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to wrap reader");
        }
        // update profiler
        afterMessage("SET_READER", start, System.currentTimeMillis());
        return wrapped;
    }

    /**
     * When separate statements are off, every holder shares mQS. Otherwise the holder's statement
     * is created on first use, cached in mStreamHandlers and reused on later calls.
     */
    private QuickStatement getStreamHandler(QuickCacheObject streamHolder) throws SQLException {
        QuickStatement qs;
        if (!useSeparateStreamQS()) {
            return mQS;
        }
        else {
            qs = (QuickStatement) mStreamHandlers.get(streamHolder);
            if (qs == null) {
                qs = ((CacheConnection) mConnection).createQuickStatement();
                mStreamHandlers.put(streamHolder, qs);
            }
            return qs;
        }
    }

    @Override
    public void clearStreamHandler(QuickCacheObject streamHolder) throws CacheException {
        // Holders with no cached statement return at once; when separate statements are off the
        // map stays empty, so mQS is never closed here.
        QuickStatement qs = (QuickStatement)mStreamHandlers.get(streamHolder);
        if (qs == null)
            return;
        try {
            qs.close();
        } catch (SQLException e) {
            throw new CacheException(e);
        }
        // Runs only after a successful close; if close throws, the entry stays in the map.
        mStreamHandlers.remove(streamHolder);
    }

    @Override
    public InputStream getBinaryStream(Object obj) throws SQLException {
        long start = System.currentTimeMillis();
        // Reads always go through mQS, whatever statement wrapped the stream, and an SQLException
        // reaches the caller unwrapped.
        CacheInputStream stream = mQS.getBinaryStream(obj);
        afterMessage("GET_BINARY_STREAM", start, System.currentTimeMillis());
        return stream;
    }

    @Override
    public Reader getReader(Object obj) throws SQLException {
        long start = System.currentTimeMillis();
        // Same as getBinaryStream, but returns character data through a CacheReader.
        CacheReader reader = mQS.getReader(obj);
        afterMessage("GET_READER", start, System.currentTimeMillis());
        return reader;
    }

    @Override
    public void remove(String schemaname, String tablename, Object rid, int bits) throws CacheServerException {
        long start = System.currentTimeMillis();

        try {
            // Deletes by row id directly, with no existence check and no boolean result.
            mQS.remove(schemaname, tablename, rid, bits);
            afterMessage("REMOVE", start, System.currentTimeMillis());
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to delete object from table " + schemaname +'.'+tablename+ " with id: " + rid);
        }
    }

    @Override
    public Connection getConnection() {
        return mConnection;
    }

    @Override
    public boolean equals(Object anObject) {
        if (anObject == null)
            return false;
        if (!(anObject instanceof QuickDBAdapter))
            return false;
        QuickDBAdapter other = (QuickDBAdapter) anObject;
        // Two adapters are equal exactly when their main statements are equal; server info and
        // stream handlers are ignored.
        return mQS.equals(other.mQS);
    }

    private boolean useSeparateStreamQS() {
        // Separate stream statements are used for major version above 2007, or for 2007 with minor
        // above 1, or for 2007 minor 0 or 1 with build above 306. For example, 2007.1 build 307
        // gives true, 2007.1 build 306 gives false, 2007.2 gives true and 2006 gives false.
        if (mUseSeparateStreamQS == null) {
            if (mServerInfo.getMajorObjectVersion() < 2007)
                mUseSeparateStreamQS = new Boolean(false);
            else if (mServerInfo.getMajorObjectVersion() > 2007)
                mUseSeparateStreamQS = new Boolean(true);
            else if (mServerInfo.getMinorObjectVersion() > 1)
                mUseSeparateStreamQS = new Boolean(true);
            else if (mServerInfo.getMinorObjectBuildNumber() > 306)
                mUseSeparateStreamQS = new Boolean(true);
            else
                mUseSeparateStreamQS = new Boolean(false);
        }
        return mUseSeparateStreamQS.booleanValue();
    }

    private void afterMessage(String method_name, long start, long end) {
        // The profiler is updated before logging, so a logging failure cannot skip the count.
        updateProfiler(start, end);
        log(method_name);
    }

    private void log(String method_name) {
        // Logs only when transaction logging is on and the connection's protocol version is at
        // least 41. A failing inTransaction query is swallowed, printing the stack trace only when
        // debugging is on.
        if (Logger.logTransactionState()) {
            CacheConnection proxy = (CacheConnection) mConnection;
            if (!(proxy.getProtocolVersion() >= 41))
                return;
            int inTransaction = 0;
            try {
                inTransaction = proxy.inTransaction() ? 1 : 0;
            } catch (SQLException e) {
                if (Logger.debugOn())
                    e.printStackTrace(Logger.out);
                return;
            }
            Logger.out.println("After Message " + method_name + " $tlevel = " + inTransaction);
        }
    }


    /**
     * Static, so it can only touch the static counters shared by every adapter. For example, start
     * 1000 and end 1250 with flags true and false add 1 call and 250 ms to the totals and to slot
     * 0, and leave slot 1 unchanged.
     */
    private static void updateProfiler(long start_time, long end_time){

        int profilerLen = (mProfileFlag == null) ? 0: mProfileFlag.length;
        int i = 0;
        ++mNumCalls;
        mElapsedTime += (end_time - start_time);
        for (; i < profilerLen; ++i) {
            if (mProfileFlag[i]) {
                ++mNumCallsArray[i];
                mElapsedTimeArray[i] += (end_time - start_time);
            }
        }

    }
}
