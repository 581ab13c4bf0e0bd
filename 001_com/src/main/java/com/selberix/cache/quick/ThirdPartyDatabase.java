/*
 * Adapts the light database to a JDBC connection that is not this driver's. Initialization builds
 * a QuickDBAdapter on that connection and hands it mInfo. Result set rows are read through
 * QuickStatement.row. Classes are built as QuickCacheClassNew from the connection's own dictionary
 * tables, and child-table classes are registered by table name. The transaction level is read
 * straight from the connection's auto-commit flag.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.serial.CacheMetadataFactory;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.QuickStatement;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * A light database on a JDBC connection that is not this driver's: the same row operations
 * (QuickStatement's SQL) on that connection, over classes defined in its own dictionary tables.
 */
public class ThirdPartyDatabase extends LightDatabase {
    /**
     * A ConnectionInfo made with the no-argument constructor and returned as is by
     * getConnectionInfo; nothing here fills it from the connection.
     */
    private final ConnectionInfo mConnectionInfo = new ConnectionInfo();

    public ThirdPartyDatabase(Connection c) throws CacheException {
        // The same connection is passed for both connection parameters of the superclass
        // constructor.
        super(c, c);
    }

    /**
     * mProcess is read from mInfo only after setupServerInfo has been given mInfo, so it sees
     * whatever that call left there.
     */
    protected void onInitDatabase(Connection c) throws CacheException {
        mAdapter = new QuickDBAdapter(c, mInfo);
        ((JDBCAdapter) mAdapter).setupServerInfo(mInfo);
        mProcess = mInfo.processNumberString;
    }

    protected Iterator getResultSetIterator(ResultSet rs, TableBasedClass cls, int idcol) {
        return new ResultSetIterator(rs, cls, idcol) {
            // Each row's wire value comes from QuickStatement.row applied to the iterator's
            // current result set.
            protected Object getWire() throws SQLException { return QuickStatement.row(mRS); }
        };
    }

    protected TableBasedClass createQuickCacheClass(ColumnBasedField field) throws CacheException {
        // The element type's class must be a QuickCacheClassNew or the cast throws; the field's
        // collection type is passed on to the child-table class.
        TableBasedClass c = new ChidTableClass(this, (QuickCacheClassNew) getCacheClass(field.getElementTypeName()), field, field.getCollectionType());
        // Keyed by child table name; a second field with the same child table replaces the earlier
        // entry.
        mClassMap.put(field.getChildTableName(), c);
        return c;
    }

    /**
     * Both factory methods build a QuickCacheClassNew; the last argument is false when starting
     * from a class name and true when starting from a table name.
     */
    protected TableBasedClass createQuickCacheClass(String name, boolean verify) throws CacheException { return new QuickCacheClassNew(this, name, verify, false); }
    public TableBasedClass createQuickCacheClassByTable(String table, boolean addInfo) throws CacheException { return new QuickCacheClassNew(this, table, addInfo, true); }
    protected void onClose() {}
    protected boolean serverSupportsBulk() { return true; }
    protected boolean commaSeparatedCollectionsInRS() { return false; }
    public ConnectionInfo getConnectionInfo() { return mConnectionInfo; }
    public String getCacheClassForJavaClassSQL() { return CacheMetadataFactory.getCacheClassForJavaClassSQL(); }

    public int transactionLevel(boolean sync) throws CacheException {
        try {
            // Auto-commit on gives level 0 and off gives 1, so no deeper level is ever reported;
            // the sync argument is not consulted.
            return myConnection().getAutoCommit() ? 0 : 1;
        } catch (SQLException e) {
            // A failure reading the auto-commit flag surfaces as a CacheServerException that
            // carries the SQLException.
            throw new CacheServerException(e, "Failed to read the transaction state");
        }
    }
}
