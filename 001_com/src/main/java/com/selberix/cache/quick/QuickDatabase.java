/*
 * Connects the object layer to a server over a CacheConnection and sends metadata lookups, class
 * creation, transaction checks and queries through a JDBCAdapter-based QuickDBAdapter.
 * onInitDatabase builds the adapter, loads server info into mInfo, registers this database with
 * the connection and reads the reflection version; onClose unregisters it again. Each metadata
 * call checks that reflection version to choose between QuickCacheClassNew and
 * QuickCacheClassFactory. Server version fields in mInfo control bulk id handling and the
 * collection format in result sets. Queries run either through the superclass or through an inner
 * iterator that pulls objects from the server in batches of ten.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.oldmetadata.QuickCacheClassFactory;
import com.selberix.cache.serial.CacheMetadataFactory;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheResultSet;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.Logger;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheField;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <b>QuickDatabase</b>
 * Database implementation backed by a CacheConnection.
 */
public class QuickDatabase extends LightDatabase {
    /**
     * Created on the first call to getReadOnlyDatabase and kept for later calls.
     */
    private com.selberix.cache.jbind.ReadOnlyDatabase mMetadataConnection = null;
    /**
     * Nothing shown sets this, so while it stays false openByQuery hands every query to the
     * superclass.
     */
    private boolean mNewQueryInterface = false;
    private static final boolean NEW_METADATA_ALLOWED = true;
    /**
     * Filled once in onInitDatabase; useNewMetadata compares it against 10 on every call.
     */
    private int mReflectionVersion;

    /**
     Database constructor.  Connection to server is established here.
     @param serverHost server URL specification
     @param aName user name
     @param pwd password
     */
    public QuickDatabase(String serverHost, String aName, String pwd) throws CacheException {
        // The host spec is turned into a URL first, and that URL is used to open the connection
        // with the given user name and password.
        mURL = ConnectionUtils.createURLString(serverHost);
        final CacheConnection connection = ConnectionUtils.staticInitConnection(mURL, aName, pwd);
        // Records that this database opened the connection itself instead of receiving it from a
        // caller.
        amIConnectionOwner = true;
        //! NB: the same connection is passed as both cache and client connection
        initClientDatabase(connection, connection);
    }

    protected QuickDatabase(CacheConnection aCon, Connection aCloneCon) throws CacheException {
        super(aCon, aCloneCon);
    }

    /**
     * Initialize Database using specified JDBC connection.
     * Database principal connection is created here.
     */
    protected final void onInitDatabase(final Connection aClientConnnection) throws CacheException {
        // Accepts a CacheConnection as it is; any other JDBC connection is unwrapped through
        // JDBCAdapter.
        final CacheConnection cacheCon;
        if (aClientConnnection instanceof CacheConnection)
            cacheCon = (CacheConnection) aClientConnnection;
        else
            cacheCon = JDBCAdapter.getCacheConnection(aClientConnnection);
        // The adapter must exist before the server info, process string and reflection version are
        // read, because all three come through it or through mInfo, which it fills.
        mAdapter = new QuickDBAdapter(cacheCon, mInfo);
        ((JDBCAdapter) myAdapter()).setupServerInfo(mInfo);
        mProcess = mInfo.processNumberString;
        // onClose removes this registration, so the two calls bracket the database's lifetime on
        // the connection.
        cacheCon.registerDatabase().register(this);
        mReflectionVersion = ((JDBCAdapter) myAdapter()).getReflectionVersion();
    }

    /**
     * The iterator reads rows through CacheResultSet.getWire, so rs must be a CacheResultSet or
     * the cast in getWire fails.
     */
    protected Iterator getResultSetIterator(ResultSet rs, TableBasedClass cacheClass, int idcol) {
        return new CacheResultSetIterator(rs, cacheClass, idcol);
    }

    /**
     * Returns the position of the element_key column of a child table; old metadata results are cached per table.
     */
    protected int getKeyColumn(String aChildTableName) throws CacheException {
        // With reflection version 10 or higher the superclass lookup is used, and the per-table
        // cache below is skipped.
        if (useNewMetadata())
            return super.getKeyColumn(aChildTableName);
        Integer value = (Integer) mElementKeyMap.get(aChildTableName);
        if (value != null) {
            return value.intValue();
        }
        final JDBCAdapter.TableColumnInfo tci;
        tci = (JDBCAdapter.TableColumnInfo) getTableColumnNumbers(aChildTableName, false).get("element_key");
        if (tci != null) {
            int pos = tci.columnForSet;
            // The stored column position is shifted down by two; for example, a columnForSet of 5
            // is cached and returned as 3.
            pos -= 2;
            // Caching the shifted value means later calls for the same child table return early at
            // the map check.
            mElementKeyMap.put(aChildTableName, new Integer(pos));
            return pos;
        } else {
            throw new CacheException("Failed to determine column number for element_key in table " + aChildTableName);
        }
    }

    public JDBCAdapter.TableInfo getTableColumnNumbers(String className, boolean refreshCache)
            throws CacheServerException, SystemError {
        return ((JDBCAdapter) myAdapter()).getTableColumnNumbers(className, refreshCache);
    }

    public JDBCAdapter.TableInfo getSerialState(String className)
            throws CacheServerException {
        return ((JDBCAdapter) myAdapter()).getSerialStateInfo(className);
    }

    public static JDBCAdapter.TableInfo getEmptyTableInfo() {
        return JDBCAdapter.TableInfo.getEmpty();
    }

    public String getInverseRelated(String tableName, String fieldName) throws CacheServerException {
        return ((JDBCAdapter) myAdapter()).getInverseRelated(tableName, fieldName);
    }

    protected static boolean isSysOrefSupported() {
        return true;
    }

    /**
     * Empty implementation.
     */
    protected void removeFromCache(int key) {
    }

    protected byte[] getClassMethods(String className)
            throws CacheException {
        return ((JDBCAdapter) myAdapter()).getClassMethods(className);
    }

    protected byte[] getQueryProcInfo(String className, String name)
            throws CacheException {
        return ((JDBCAdapter) myAdapter()).getQueryProcInfo(className, name);
    }

    protected String getJavaPackage(String className) throws CacheException {
        return ((JDBCAdapter) myAdapter()).getJavaPackage(className);
    }

    public String getClassType(String className)
            throws CacheException {
        return ((JDBCAdapter) myAdapter()).getClassType(className);

    }

    /**
     * Returns the read-only database, creating it on first use.
     */
    public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
        // On the first call the new ReadOnlyDatabase is returned directly; on later calls the
        // stored instance's own getReadOnlyDatabase result is returned.
        if (mMetadataConnection == null) {
            mMetadataConnection = new ReadOnlyDatabase(myConnection(), this, true);
            return mMetadataConnection;
        } else
            return mMetadataConnection.getReadOnlyDatabase();
    }

    public JDBCAdapter getAdapter() {
        return (JDBCAdapter) myAdapter();
    }

    /**
     * Bulk processing of groups of ids requires server version 5.1 or newer, or a 5.0 build newer than 1909.
     */
    protected boolean serverSupportsBulk() {
        // Traced: major 4 gives false, major 6 gives true, 5.1 gives true, and 5.0 gives true only
        // when the build number is above 1909, so build 2000 passes and build 1909 does not.
        if (mInfo.getMajorObjectVersion() < 5) return false;
        if (mInfo.getMajorObjectVersion() > 5) return true;
        if (mInfo.getMinorObjectVersion() >= 1) return true;
        if (mInfo.getMajorObjectBuildNumber() > 1909) return true;
        return false;
    }

    /**
     * Comma separated format ids in result set is only used by server versions earlier than 5.1.
     */
    protected boolean commaSeparatedCollectionsInRS() {
        // Traced: 6.x and 5.1 or later give false, while 5.0 and any 4.x give true.
        if (mInfo.getMajorObjectVersion() > 5) return false;
        if (mInfo.getMajorObjectVersion() == 5 && mInfo.getMinorObjectVersion() >= 1) return false;
        return true;
    }

    public final ConnectionInfo getConnectionInfo() {
        // The info is fetched from the connection once and then reused from the field.
        if (mConnectionInfo == null) {
            mConnectionInfo = ((CacheConnection) myConnection()).getConnectionInfo();
        }
        return mConnectionInfo;

    }

    private ConnectionInfo mConnectionInfo = null;

    public String getCacheClassForJavaClassSQL() {
        return CacheMetadataFactory.getCacheClassForJavaClassSQL();
    }

    /**
     * Notify connection about close
     */
    protected void onClose() {
        ((CacheConnection) mAdapter.getConnection()).registerDatabase().unregister(this);
    }

    private class CacheResultSetIterator extends ResultSetIterator {

        public CacheResultSetIterator(ResultSet aRS, TableBasedClass aCacheClass, int idcol) {
            super(aRS, aCacheClass, idcol);
        }

        protected Object getWire() throws SQLException {
            return ((CacheResultSet) mRS).getWire();
        }
    }

    public int getReflectionVersion() {
        return mReflectionVersion;
    }

    private boolean useNewMetadata() {
        // Reflection version 10 or above selects the new metadata classes; version 9, for example,
        // takes the QuickCacheClassFactory paths below.
        return getReflectionVersion() >= 10;
    }

    public TableBasedClass createQuickCacheClass(String aCacheClassName, boolean aAddiInfo)
            throws CacheException {
        if (useNewMetadata())
            return new QuickCacheClassNew(this, aCacheClassName, aAddiInfo, false);
        else
            return QuickCacheClassFactory.createQuickCacheClass(this, aCacheClassName);
    }

    public TableBasedClass createQuickCacheClassByTable(String aCacheTableName, boolean aAddiInfo)
            throws CacheException {
        if (useNewMetadata())
            return new QuickCacheClassNew(this, aCacheTableName, aAddiInfo, true);
        else
            return QuickCacheClassFactory.createQuickCacheClassByTable(this, aCacheTableName);
    }

    protected TableBasedClass createQuickCacheClass(ColumnBasedField aColField)
            throws CacheException {
        TableBasedClass value;
        // Under new metadata the element class is looked up with getCacheClass and cast to
        // QuickCacheClassNew, and the child table is described from the field's child table
        // metadata.
        if (useNewMetadata()) {
            QuickCacheClassNew elementType = (QuickCacheClassNew) getCacheClass(aColField.getElementTypeName());
            value = new ChidTableClass(this, elementType, aColField.getChildTableMetadata(), aColField.getCollectionType());
        } else
            value = createQuickCacheClass(aColField.getElementTypeName(), aColField.getChildTableName(), aColField.getCollectionType());
        // Both branches store the result under the child table name, so the class can be found by
        // table name afterwards.
        mClassMap.put(aColField.getChildTableName(), value);
        return value;
    }

    public TableBasedClass createQuickCacheClass(String elementsCacheClassName, String tableName, int collType)
            throws CacheException {
        // This path and createCacheField are only reachable with old metadata; with new metadata
        // they throw instead.
        if (useNewMetadata())
            throw new CacheException("Never should have been called.");
        else
            return QuickCacheClassFactory.createQuickCacheClass(this, elementsCacheClassName, tableName, collType);

    }

    public CacheField createCacheField(String aCacheClassName, String aCacheName, String aJavaName, String aCacheType, int aJavaTypeCode, int aEmbType, int aCollTypeCode) {
        if (useNewMetadata())
            throw new UnsupportedOperationException("Never should have been called.");
        else
            return QuickCacheClassFactory.createCacheField(this, aCacheClassName, aCacheName, aJavaName, aCacheType, aJavaTypeCode, aEmbType, aCollTypeCode);
    }

    /**
     * Checks if a transaction has been started by the user.
     * 1 - if transaction was started, 0 otherwise.
     *
     */
    public int transactionLevel(boolean sync) throws CacheException {
        CacheConnection con = (CacheConnection) myConnection();
        int level = 0;
        try {
            // Auto-commit off is reported as level 1 and auto-commit on as level 0.
            level = con.getAutoCommit() ? 0 : 1;
            // Only when sync is requested and the protocol version is at least 41 is the server
            // asked directly. If its answer differs, the server's answer replaces the local one;
            // for example, auto-commit off gives 1, but the server reporting no transaction
            // changes the result to 0.
            if (sync && con.getProtocolVersion() >= 41) {
                final int currLevel = con.inTransaction() ? 1 : 0;
                if (level != currLevel) {
                    if (Logger.debugOn())
                        Logger.out.println("WARN: Transaction level changed from: " + level + " to " + currLevel);
                    level = currLevel;
                }
            }
        } catch (SQLException ex) {
            // The SQLException is wrapped as the cause of the CacheException.
            throw new CacheException(ex, "Failed to determine transaction level.");
        }
        return level;
    }

    /**
     * Create iterator by supplied list of params.
     */
    public Iterator openByQuery(String aTableName, final String aQueryName, Object params[])
            throws CacheException {
        if (!mNewQueryInterface) return super.openByQuery(aTableName, aQueryName, params);
        // The wire list holds the parameter count first and then each parameter in order, so three
        // params produce four entries. A null params array fails at params.length.
        Object wireParams = SysListProxy.createSysList();
        try {
            SysListProxy.setInteger(wireParams, params.length);
            for (int i = 0; i < params.length; i++) {
                SysListProxy.setObject(wireParams, params[i]);
            }
        } catch (SQLException e) {
            throw new CacheException("Failed to set parameters to query");
        }
        // Each query gets its own QuickDBAdapter on the shared connection, and the iterator uses
        // that adapter for every batch it fetches.
        final QuickDBAdapter adapter = new QuickDBAdapter((CacheConnection) myConnection(), mInfo);
        return new QueryIterator(adapter, aTableName, aQueryName, wireParams);
    }

    private class QueryIterator implements Iterator {
        /**
         * Number of objects requested from the server on each queryLoad call.
         */
        private static final int OBJECT_COUNT = 10;
        private Object wire;
        private QuickDBAdapter mQuickDBAdapter;

        public QueryIterator(QuickDBAdapter adapter, String aTableName, String aQueryName, Object params)
                throws CacheException {
            mQuickDBAdapter = adapter;
            // The first load sends the query name, table and parameters; nextQuery's later loads
            // pass null for all three.
            wire = mQuickDBAdapter.queryLoad(aQueryName, aTableName, OBJECT_COUNT, params);
        }

        public boolean hasNext() {
            // When the current wire list is undefined, another batch is requested before
            // answering.
            if (SysListProxy.isUndefined(wire)) {
                nextQuery();
                return true;
            } else
                return true;
        }

        private void nextQuery() {
            try {
                // On a server error the per-query adapter is closed first; a failure while closing
                // is only logged, so the original error still reaches the caller as an
                // IllegalStateException.
                wire = mQuickDBAdapter.queryLoad(null, null, OBJECT_COUNT, null);
            } catch (CacheServerException e) {
                try {
                    mQuickDBAdapter.close(false);
                } catch (CacheServerException e1) {
                    if (Logger.debugOn())
                        e1.printFullTrace(Logger.out);
                }
                if (Logger.debugOn())
                    e.printFullTrace(Logger.out);
                throw new IllegalStateException("Failed to fetch more objects: " + e.getMessage());
            }
        }

        public Object next() {
            try {
                // Each object on the wire is laid out as its column count, then its class name,
                // then that many column values. The values are read into a sublist and turned into
                // a Java instance through processOpenedObject.
                int numCols = SysListProxy.getInteger(wire);
                final String aName = SysListProxy.getString(wire);
                Object slist = SysListProxy.getSubList(wire, numCols);
                return processOpenedObject(aName, slist).newJavaInstance();
            } catch (Exception e) {
                if (Logger.debugOn())
                    e.printStackTrace(Logger.out);
                // Any failure while decoding is reported as NoSuchElementException with only the
                // original message kept.
                throw new NoSuchElementException(e.getMessage());
            }
        }

        public void remove() {
            throw new java.lang.UnsupportedOperationException("Method remove() is not implemented in class com.selberix.cache.quick.QuickDatabase.QueryIterator");
        }
    }

}
