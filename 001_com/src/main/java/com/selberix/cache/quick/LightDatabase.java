package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.ExternalObjectProvider;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.jdbcutil.RDBMSAdapter;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.SerialObject;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ObjectFactory;
import com.selberix.jdbc.QuickStatement;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.DatabaseExistsException;
import com.selberix.objects.DatabaseUtilities;
import com.selberix.objects.Id;
import com.selberix.objects.InvalidClassException;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.Oid;
import com.selberix.objects.StatusCode;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.runtime.DetachedObjectsManager;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

abstract public class LightDatabase extends ExternalObjectProvider
    implements SysDatabase, Mappings, ObjectFactory {


    //  Map of all live Database objects used by a JVM indexed by Connection object that was used
    //  to create them.
    private static final Map databases = Collections.synchronizedMap(new HashMap());


    //  Optional cache to ensure referential integrity. Null if cache mode ==0.
    //  maps SQLRow to QuickPersistentObject
    private Map mCache;

    //  Oids of the objects created in the current transaction; a rollback closes their cached objects.
    private List mCreatedInTransaction = new ArrayList();

    //  True if this database owns its connection.
    protected boolean amIConnectionOwner;

    //  Link to low-level database adaptor object.
    protected DBAdapter mAdapter;

    //  persistent classes registered in the database. maps cache class name to TableBasedClass
    protected Map mClassMap;

    //  persistent classes registered in the database. maps table name to TableBasedClass
    protected Map mTableToClassMap;

    // maps java class name to cache class name.
    private Map mReverseClassMap;

    protected Map mElementKeyMap;

    //  URL used to create the Database object.
    protected String mURL;


    private ClassLoader mClassLoader = null;

    //  Object providing access to currently used server
    protected ObjectServerInfo mInfo;

    protected String mProcess;
    private int mRefCount = 0;
    private boolean isConnectionOpen = false;
    private com.privitec.runtime.DetachedObjectsManager mDetachedbjectsManager;

    private Boolean mLazyCollections = null;


    //========================================================================
    //          Initialization and closing
    //========================================================================

    //  This is not to be used outside of Light Database initialization.
    protected LightDatabase() { }

    /**
     * Initialize current database from connection object.
     * @param c connection object.
     * @param mapKey key to be used for static map to cache Database objects
     * @throws CacheException error
     */
    protected LightDatabase(Connection c, Connection mapKey)
            throws CacheException {
        amIConnectionOwner = false;
        try {
            mURL = c.getMetaData().getURL();
        } catch(SQLException e) {
            throw new CacheServerException(e, "Can not determine Connection URL");
        }
        initClientDatabase(c, mapKey);
    }

    /**
     * Initialize connection to a database.
     * Throws DatabaseExistsException if another Database already wraps
     * the connection identified by the map key. The connection is switched
     * to autocommit mode.
     */
    protected void initClientDatabase(Connection c, Connection mapKey) throws CacheException {
        //  Synchronize asgainst list of created databases to ensure uniqueness.
        synchronized (databases) {
            if (databases.containsKey(mapKey)) {
                try {
                    String job = "0";
                    if (c instanceof CacheConnection)
                        job = ((CacheConnection)c).getCacheJobID();
                    throw new DatabaseExistsException(job);
                } catch (SQLException e) {
                    throw new DatabaseExistsException("0");
                }
            }
            // Must come before the autocommit call. myConnection() goes through myAdapter(), which
            // throws unless this flag is already set.
            isConnectionOpen = true;
            mClassMap = new HashMap();
            mTableToClassMap = new HashMap();
            mReverseClassMap = new HashMap();
            mElementKeyMap = new HashMap();

            //  initialize utility packages
            mInfo = new ObjectServerInfo();
            onInitDatabase(c);

            try {
                this.myConnection().setAutoCommit(true);
            }
            catch(SQLException e) {
                throw new SystemError(e, "Failed to set autocommit to true.");
            }
            // The object cache exists only when determineCacheType() is non-zero. Without it,
            // every open creates a fresh object.
            if (ConnectionUtils.determineCacheType() != 0) {
                mCache = new HashMap();
            }
            databases.put(mapKey, this);
            // A new database starts with one reference, matched by one close().
            mRefCount++;
        }
    }


    protected abstract void onInitDatabase(Connection c) throws CacheException ;


    /**
     * Finds the Database object for specified Connection
     * object. If no Database object wraps it, it creates a new
     * one.
     * @param c connection
     * @throws CacheException error
     * @return Database object (created only if needed)
     */
    public static LightDatabase getDatabase(Connection c) throws CacheException {
        // Calls for the same connection are serialized by locking the connection object. A found
        // database gains a reference and needs one more close(). When its job id no longer matches
        // the connection, creation is attempted instead.
        synchronized(c) {
            if (!databases.containsKey(c)) {
                return createDatabase(c);
            }
            LightDatabase db = (LightDatabase) databases.get(c);
            if (! onTheSameConnection(db, c))
                return createDatabase(c);
            db.mRefCount++;
            if (Logger.debugOn())
                Logger.out.println("Increased ref count for Database " + db.mProcess + " it is now " + db.mRefCount);

            return db;
        }
    }

    /**
     * A connection that is not a CacheConnection, even after trying JDBCAdapter.getCacheConnection
     * for product "Cache", cannot be compared and counts as the same. An SQLException is reported
     * as use of a closed connection.
     */
    private static boolean onTheSameConnection(LightDatabase db, Connection connection) throws CacheException {
        try {
            Connection c = connection;
            if ( !(c instanceof CacheConnection)) {
                if ( "Cache".equalsIgnoreCase(c.getMetaData().getDatabaseProductName()) ) {
                    c =  JDBCAdapter.getCacheConnection(c);
                }
            }
            // if process is not CacheConnection return anyway, no way to check
            if ( !(c instanceof CacheConnection) )
                return true;
            if ( !((CacheConnection)c).getCacheJobID().equals(db.mProcess) )
                return false;
            else
                return true;
        }
        catch(SQLException e) {
            throw new CacheException(e, "Attempt to use closed connection to construct Database");
        }
    }


    /**
     * A CacheConnection is used directly. Another connection whose product is "Cache" yields a
     * CacheConnection through JDBCAdapter, and the original is passed as the second argument.
     * Anything else gets ThirdPartyDatabase.
     */
    private static LightDatabase createDatabase(Connection c) throws CacheException {
        if ( c instanceof CacheConnection ) {
            return new QuickDatabase((CacheConnection)c, c);
        }

        String product = null;
        try {
            product = c.getMetaData().getDatabaseProductName();
        } catch(SQLException e) {
            throw new CacheException("Can not determine Database Product.");
        }
        if ( "Cache".equalsIgnoreCase(product) ) {
            CacheConnection cacheCon =  JDBCAdapter.getCacheConnection(c);
            return new QuickDatabase(cacheCon, c);
        } else {
            return new ThirdPartyDatabase(c);
        }
    }


    //========================================================================
    //          Public database interface methods
    //          used by QuickDatabase and QuickList classes
    //========================================================================

    public CacheObject openByKey(String className, CandidateKey key, int concurrency) throws CacheException {
        TableBasedClass tbc = (TableBasedClass) getCacheClass(className);
        String schema = tbc.getSchemaName();
        String table = tbc.getSQLTableName();
        // ready is 0 for a positive concurrency and 1 otherwise, so the default -1 gives 1. Every
        // load, delete and bulk call in this class uses the same mapping.
        int ready = (concurrency > 0? 0: 1);

        if(Logger.debugOn()) Logger.out.println("Opening by key: " + key);

        //  Load list of column values for the object from the database.
        Object data = myAdapter().loadByKey(schema, table, key, ready, tbc);

        if (data == null)
            throw new CacheException("Failed to open object of class " + tbc.getName() + " with primary key " + key.toString(), 5809);

        //  extract id value from result list and create object

        int rowIdColumnNumber = tbc.getSQLTableMetadata().getRowIdColumnNumber();

        Object protect = null;
        String id;
        try {
            SysListProxy.rewind(data);
            // The row id column number is 1-based while getString takes a 0-based position, so
            // column 1 is read at position 0.
            id = SysListProxy.getString(data, rowIdColumnNumber - 1);
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to determine id of opened object");
        }
        SQLRow row = new SQLRow(id, tbc);
        QuickPersistentObject result = null;
        // Data is loaded even when the cache already holds the object. The cached instance is
        // kept, so each row keeps one Java object.
        if (mCache != null)
            result = (QuickPersistentObject) mCache.get(row);
        if (result == null)
            result = createCacheObject(data, tbc, null, tbc.getName(), id, ready, 7502);
        return result;
    }

    private Object existsByKey(TableBasedClass tbc, CandidateKey key) throws CacheException {
        String schema = tbc.getSchemaName();
        String table = tbc.getSQLTableName();

        if(Logger.debugOn()) Logger.out.println("Exists for key: " + key);

        //  Check the database for a row with this key.
        return myAdapter().existsForKey(schema, table, key);
    }

    /**
     * Slot 0 says whether a row was found; slot 1 holds the value existsForKey returned, null when
     * none.
     */
    private Dataholder[] existsByKey(String className, String methodName, Dataholder[] arguments) throws CacheException {
        TableBasedClass tbc = (TableBasedClass) getCacheClass(className);
        Object o = existsByKey(tbc, keyFromMethod(methodName, "Exists", tbc, arguments));
        Dataholder[] rv = new Dataholder[2];
        rv[0] = new Dataholder(o != null);
        rv[1] = Dataholder.create(o);
        return rv;
    }

    private Dataholder[] openByKey(String className, String methodName, Dataholder[] arguments) throws CacheException {
        TableBasedClass tbc = (TableBasedClass) getCacheClass(className);
        CacheObject o = openByKey(className, keyFromMethod(methodName, "Open", tbc, arguments), -1);
        return new Dataholder[] {new Dataholder(o) };
    }

    private Dataholder[] deleteByKey(String className, String methodName, Dataholder[] arguments) throws CacheException {
        TableBasedClass tbc = (TableBasedClass) getCacheClass(className);
        CandidateKey key = keyFromMethod(methodName, "Delete", tbc, arguments);
        String schema = tbc.getSchemaName();
        String table = tbc.getSQLTableName();

        if(Logger.debugOn()) Logger.out.println("Delete for key: " + key);

        //  Delete the row with this key from the database.
        myAdapter().deleteByKey(schema, table, key, 1, tbc);
        Dataholder[] rv = new Dataholder[1];
        rv[0] = new Dataholder(1);
        return rv;
    }

    /**
     * The key name is the method name before the last occurrence of suffix, so "NameIdxExists"
     * with "Exists" gives "NameIdx". runClassMethod only passes names ending in suffix. Arguments
     * beyond the key's length are ignored, and missing ones leave key fields unset.
     */
    private static CandidateKey keyFromMethod(String methodName, String suffix, TableBasedClass tbc, Dataholder[] arguments) throws CacheException {
        CandidateKey key = tbc.createKey(methodName.substring(0, methodName.lastIndexOf(suffix)));
        int fieldsInKey = key.getLength();
        for (int i = 0; i < arguments.length; i++)
            if (i < fieldsInKey)
                key.set(i, arguments[i].getString());
        return key;
    }


    public boolean deleteObject(String className, CandidateKey key) throws CacheException {
        // Concurrency is fixed at 0, so ready is always 1 here.
        int concurrency = 0;
        TableBasedClass tbc = (TableBasedClass) getCacheClass(className);
        String schema = tbc.getSchemaName();
        String table = tbc.getSQLTableName();
        int ready = (concurrency > 0? 0: 1);
        return myAdapter().deleteByKey(schema, table, key, ready, tbc);
    }

    public DetachedObjectsManager getDetachedObjectsManager() {
        // Created on first request; getDetachedObjectsManagerIfExists returns null until then.
        if (mDetachedbjectsManager == null)
            mDetachedbjectsManager = com.privitec.runtime.DetachedObjectsManager.createDetachedObjectsManager(this);
        return mDetachedbjectsManager;
    }
    protected DetachedObjectsManager getDetachedObjectsManagerIfExists() {
        return mDetachedbjectsManager;
    }

    /**
     * Opens the object at speciffied OREF. A positive timeout is not supported
     * and causes an exception.
     * @param OREF class name
     * @param oref serialized oid
     * @param concurrency
     * @param timeOut
     * @throws CacheException
     * @return created CacheObject object
     */
    public CacheObject openCacheObject(String OREF, byte[] oref, int concurrency, int timeOut) throws CacheException {
        // A timeout of 0 or less is ignored.
        if (timeOut <= 0)
            return openCacheObject(OREF, oref, concurrency);
		throw new CacheException("Timeout is not supported in this implementation of Database interface.");
    }

    /**
     * Opens the object at speciffied OREF.
     */
    public CacheObject openCacheObject(String OREF, byte[] oref) throws CacheException {
        return openCacheObject(OREF, oref, -1);
    }

    /**
     * Opens the object with the given oid. A positive timeout is not supported
     * and causes an exception.
     */
    public CacheObject openCacheObject(Oid oid,  int ConcurrencyMode, int timeOutMode) throws CacheException {
		if(timeOutMode>0) throw new CacheException("Timeout is not supported in this implementation of Database interface.");
		return openObjectByRow(new SQLRow(this, oid), ConcurrencyMode, null);
	}

	/**
     * Opens the object of the given class with the given id.
     */
    public CacheObject openCacheObject(String className, String id) throws CacheException {
        return openCacheObject(className, id, -1);
    }


	public CacheObject openCacheObject(String cacheClass, String id, int concurrency) throws CacheException {
		return openObjectByRow(new SQLRow(this, id, cacheClass), concurrency, cacheClass);
	}

	public CacheObject openCacheObject(String cacheClass, String id, int concurrency, int timeOut) throws CacheException {
        SQLRow row = new SQLRow(this, id, cacheClass);
		if(timeOut>0) throw new CacheException("Timeout is not supported in this implementation of Database interface.");
		return openObjectByRow(row, concurrency, cacheClass);
	}

    /**
     * Opens the object at speciffied OREF. Serial objects are deserialized.
     */
    public CacheObject openCacheObject(String OREF, byte[] oref, int concurrency) throws CacheException {

        //  Optimizations (sacrificed proper casing for it):
        //    1. serial objects are opened by Database.
        //    2. oid parsing takes a separate branch depending on parameter OREF

        if( OREF != null && ((TableBasedClass) getCacheClass(OREF)).isSerial() ) {
            return deserializeObject(OREF, oref);
        }
        else {
            SQLRow row;
            if (OREF != null) {
                CacheClass cClass = getCacheClass(OREF); //  Load object metadata
                if (cClass == null)
                    throw new InvalidClassException("Cacahe class " + OREF + " does not exist");

                row = new SQLRow(oref, cClass, this);
            }
            else
                row = new SQLRow(oref, null, this);
            return openObjectByRow(row, concurrency, OREF);
        }
    }


	private CacheObject openObjectByRow(SQLRow row, int concurrency, String className) throws CacheException {

        // A cache hit returns before any load, so opening a cached row costs no round trip.
        QuickPersistentObject result = null;
        if (mCache != null)
            result = (QuickPersistentObject) mCache.get(row);
        if (result != null) return result;

        // A null name always takes the class the row names. A name starting with "%" is also
        // replaced by it when the row has one.
        if (className == null || (className.startsWith("%") && row.getClassName() != null))
            className = row.getClassName();

        int ready = (concurrency > 0? 0: 1);

        //  Load object metadata
        TableBasedClass cClass = (TableBasedClass) getCacheClass(className);

        //  Load list of column values for the object from the database.
        Object data = loadObject(row, ready, cClass);
        return createCacheObject(data, cClass, row, className, null, ready, 7502);
    }


    /**
     * the class name here may not reflect the class name in which the object was opened.
     * the reason is that actual object may be a subclass of the class specified in this call.
     * @param cname class name for method - may be subclass of actual class name.
     */
    private synchronized QuickPersistentObject createCacheObject(Object data, TableBasedClass tbc, SQLRow row, String cname, String id, int ready, int objectFlags) throws CacheException {
        if (Logger.getDebugCache()) {
            Logger.out.println("Recieved data for object: " + data);
        }

        // find actual class to be created
        String actualClassName =  parseClassName(tbc, data);
        // if more specific class name found try to check cache for it
        QuickPersistentObject actual = null;
        // When the x-class column names a subclass, the cache is checked again under that class.
        // On a miss, the row is reloaded through the subclass's table so only its columns are
        // used. The row built here replaces the caller's row as the cache key.
        if ( actualClassName != null &&  !actualClassName.equals(cname)) {
            // get id from either row or id
            String actualOID = id == null? row.getId(): id;
            // check cache for
            row = new SQLRow(this, actualOID, actualClassName);
            if (mCache != null)  actual = (QuickPersistentObject) mCache.get(row);
            if (actual != null) return  actual;
            // if not found cache create object with real class name
            tbc = (TableBasedClass) getCacheClass(actualClassName);
            // reload data to skip any columns that are not in related table
            data = loadObject(row, ready, tbc);
        }

        QuickPersistentObject result = new QuickPersistentObject(tbc, data, objectFlags);
        addToMap(result, row, cname, id);
        return result;
    }

    /**
     * Create the java-representation of the object using provided official class name.
     */
    protected QuickPersistentObject processOpenedObject(String officialClassName, Object data) throws CacheException {
        if (Logger.getDebugCache()) {
            Logger.out.println("Recieved data for object: [" + officialClassName + "] " + data);
        }

        // get table-based class as specified in the arguments.
        // unlike createCacheObject() we will not try to find any 'actual class' or subclass.
        TableBasedClass tbc = (TableBasedClass) getCacheClass(officialClassName);

        // get id column number
        int rowIdColumnNumber = tbc.getSQLTableMetadata().getRowIdColumnNumber();
        // get id
        Object protect = null;
        String id;
        try {
            id = SysListProxy.getString(data, rowIdColumnNumber - 1);
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to determine id of opened object");
        }
        // name for id
        SQLRow row = new SQLRow(id, tbc);

        // check if this object was already opened
        QuickPersistentObject result = null;
        if (mCache != null)
            result = (QuickPersistentObject) mCache.get(row);

        if (result != null) // yes it was. return existing.
            return  result;

        result = new QuickPersistentObject(tbc, data, 7502);  // wrap data to the java object
        addToMap(result, row, officialClassName, id);
        return result;
    }

    /**
     * A row maps to one object while the cache exists. Re-adding the same instance is allowed; a
     * different one throws IllegalStateException. Without a cache nothing is recorded. When the
     * caller has no row, it is built from id and class name.
     */
    protected void addToMap(QuickPersistentObject object, SQLRow row, String officialClassName, String id) throws CacheException {
        if (mCache == null)
            return;

        if (row == null)
            row = new SQLRow(this, id, officialClassName);
        Object old = mCache.put(row, object);
        if (old != null && old != object)
            throw new IllegalStateException("Replacing an object in Cache!");
    }

    protected void removeFromMap(String className, String id) throws CacheException {
        if (mCache == null)
            return;

        SQLRow row = new SQLRow(this, id, className);
        mCache.remove(row);
    }


    //  returns list of column names in the correct order to match result set
    protected String getColumnSQL(TableBasedClass tbc) throws CacheException {
        return tbc.getColumnsSQL();
    }
    

    /**
     * The where clause is appended to the SQL text as given, and a null or blank clause selects
     * every row. Only the overload taking parameters binds values.
     */
    public Iterator openByQuery(String ClassName, String whereClause) throws CacheException {
        TableBasedClass tbc = (TableBasedClass) getCacheClass(ClassName);
        String tableName = tbc.getFullSQLTableNameQuoted();
        String stmt = "select " + getColumnSQL(tbc)
                + " from " + tableName;
        if (whereClause != null && whereClause.trim().length()>0)
            stmt += " where " + whereClause;
        return openByQuery(stmt, tbc, null);
    }

    public Iterator openByQuery(String ClassName, String whereClause, Object[] parameters) throws CacheException {
        TableBasedClass tbc = (TableBasedClass) getCacheClass(ClassName);
        String tableName = tbc.getFullSQLTableNameQuoted();
        String stmt = "select " + getColumnSQL(tbc)
                + " from " + tableName;
        if (whereClause != null && whereClause.trim().length()>0)
            stmt += " where " + whereClause;
        return openByQuery(stmt, tbc, parameters);
    }

    protected int countObjects(String classname, String whereClause) throws CacheException {
        TableBasedClass tbc = (TableBasedClass) getCacheClass(classname);
        String tableName = tbc.getFullSQLTableNameQuoted();
        return myAdapter().countElements(tableName, whereClause);
    }

    public Iterator openByQuery(String query) throws CacheException {
        StringBuffer selectStatement = new StringBuffer(query);
        // What runs is the buffer's content after forBulkLoad, not the original query text.
        TableBasedClass mClass = (TableBasedClass) SQLParser.forBulkLoad(selectStatement, this, null);
        //
        //  Execute selection query and iterate thru the results.
        //
        return openByQuery(selectStatement.toString(), mClass, null);
    }

    public Iterator openByQuery(String query, Object[] params) throws CacheException {
        StringBuffer selectStatement = new StringBuffer(query);
        TableBasedClass mClass = (TableBasedClass) SQLParser.forBulkLoad(selectStatement, this, null);
        //
        //  Execute selection query and iterate thru the results.
        //
        return openByQuery(selectStatement.toString(), mClass, params);
    }

    /**
     * Parameters bind to placeholders 1..n in array order, and a null element is bound as a
     * VARCHAR null. idcol becomes a 0-based position for the iterator.
     */
    private Iterator openByQuery(String query, TableBasedClass mClass, Object[] params) throws CacheException {
        String select = adjustSQL(mClass, query);
        int idcol = mClass.getIdField().getColumnIndexForGet() - 1;

        if (Logger.getDebugCache()) {
            Logger.out.println("Opening by query: " + select);
        }

        PreparedStatement ps = null;
        try {
            ResultSet rs;
            ps =  getStatementForOpen(select);
            if ( params != null ) {
                // bind query parameters; nulls are bound as VARCHAR
                for (int i = 0; i < params.length; i++) {
                    if ( params[i] == null)
                        ps.setNull(i+1, Types.VARCHAR);
                    else
                        ps.setObject(i+1, params[i]);
                }
            }

            rs = myAdapter().executeQuery(ps);


            return getResultSetIterator(rs, mClass, idcol);
        } catch(SQLException e) {
            try {
                if (ps != null) ps.close();
            } catch (SQLException ignored) { }
            throw new CacheServerException(e, "Failed to open objects of class " + mClass.getName() + " by query: " + select);
        }
    }

    protected String adjustSQL(TableBasedClass tbc, String query) throws CacheException {
        return query;
    }

    abstract protected Iterator getResultSetIterator(ResultSet rs, TableBasedClass mClass, int idcol) throws CacheException;

    private PreparedStatement getStatementForOpen(String select) throws SQLException {
        return myConnection().prepareStatement(select);
    }


    public Collection openObjects(String schemaName, Collection oids, int concurrency) throws CacheException {
        ArrayList results = new ArrayList(oids.size());
        Object IDs = SysListProxy.createSysList(getConnectionInfo());

        try {
            if (! prepareForBulkLoad(results, IDs, schemaName, oids) )
                return results;

            int ready = (concurrency > 0? 0: 1);
            Object data = bulkLoad(schemaName, IDs, ready);
            postBulkLoad(results, IDs, data, schemaName, ready);
            return results;
        } catch(SQLException e) {
            throw new CacheException(e, "Error opening a set of object of class " + schemaName);
        }
    }

    /** @return true if there are still objects to be loaded */
    private boolean prepareForBulkLoad(List results, Object IDs, String schemaName, Collection oids) throws CacheException, SQLException {
        //  bulk load list of objects and open all of them now
        int left = 0;

        if (mCache != null) {
            //  We need to process cache first
            Iterator iter = oids.iterator();
            Object id;
            while (iter.hasNext()) {
                id = iter.next();
                // Non-string ids are looked up and sent in their toString form.
                if (! (id instanceof String))
                    id = id.toString();

                SQLRow row = new SQLRow(this, (String)id, schemaName);
                Object cached = mCache.get(row);
                if (cached != null)
                    results.add(((CacheObject)cached).newJavaInstance() );
                else {
                    //  Put id into head manually
                    SysListProxy.setString(IDs, (String) id);
                    left++;
                }
            }
            if (left == 0)
                return false;
            // The count is only known after the loop. So the ids are written first, and the count
            // is put in front by concatenating them onto a fresh list that holds just the count,
            // which then replaces the caller's list contents.
            Object listCopy = SysListProxy.createSysList(getConnectionInfo());
            SysListProxy.setInteger(listCopy, left);
            SysListProxy.concatenate(listCopy, IDs);
            SysListProxy.clearList(IDs);
            SysListProxy.concatenate(IDs, listCopy);
        } else {
            //  We can proceed directly
            SysListProxy.setInteger(IDs, oids.size());

            Iterator iter = oids.iterator();
            while (iter.hasNext()) {
                SysListProxy.setObject(IDs, iter.next());
            }
        }
        return true;
    }


    /**
     * Reads the count from the head of IDs, then pairs each element of data with the next id in
     * IDs. Data must come back in the order the ids were sent. A count mismatch throws only after
     * the matched objects are already in results.
     */
    private void postBulkLoad(List results, Object IDs, Object data, String schemaName, int ready) throws CacheException, SQLException {
        SysListProxy.rewind(IDs);
        int expected, done = 0;
        expected = SysListProxy.getInteger(IDs);

        while(!SysListProxy.atEnd(data)) {
            Object o = SysListProxy.getSubList(data, 18);  //  Take one element from list
            Object protect = null;

            QuickPersistentObject qpo = createCacheObject(o, (TableBasedClass) getCacheClass(schemaName), null, schemaName, SysListProxy.getString(IDs), ready, 7502);
            Object po = qpo.newJavaInstance();
            results.add( po );
            done++;
        }
        if (done != expected) {
            throw new SystemError("Only " + done + " out of " + expected + " objects were opened.");
        }
    }


    /**
     * Takes the concrete class name from the row's x-class column. The value is cut at its last
     * '~', and the text after the '~' before that is returned, so "~A~B~" yields "B". A null
     * column means there is no more specific class and returns null. A value with no '~' makes
     * substring throw.
     */
    private static String parseClassName(TableBasedClass tbc, Object data) throws CacheException {
        int xcolumn = tbc.getXClassNameColumn();
        String xclass;
        try {
            SysListProxy.rewind(data);
            xclass = SysListProxy.getString(data, xcolumn - 1);
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to determine real class of opened object");
        }
        if (xclass == null)
            return null;
        int to = xclass.lastIndexOf('~');
        xclass = xclass.substring(0, to);
        int from = xclass.lastIndexOf('~');
        // After the cut, the string's length equals to, so this substring runs to its end.
        return xclass.substring(from + 1, to);
    }


    protected Object loadObject(String id, TableBasedClass tbc) throws CacheException {
        SQLRow row = new SQLRow(id, tbc);
        return loadObject(row, 1, tbc);
    }

    /**
     * Null data raises CacheException with code 5809, as openByKey does.
     */
    private Object loadObject(SQLRow row, int ready, TableBasedClass tbc) throws CacheException {
        Object data = myAdapter().load(row.schema, row.table, row.getId(), ready, tbc);

        if (data == null)
            throw new CacheException("Failed to open object of class " + row.getClassName() + " with id " + row.getId(), 5809);
        return data;
    }


    private Object bulkLoad(String schemaName, Object IDs, int ready) throws CacheException {
        CacheClass cClass = getCacheClass(schemaName);
        if (cClass == null)
            throw new CacheException("Cache class " + schemaName + " does not exist");
        SQLRow row = new SQLRow(cClass);

        Object data = myAdapter().bulkLoad(row.schema, row.table, IDs, ready);

        if (data == null)
            throw new CacheException("Failed to open set of objects of class " + row.getClassName(), 5809);
        return data;
    }


    public CacheObject newCacheObject(String ClassName) throws CacheException {
        // Class verification happens once, under the class's own lock. Persistent classes get a
        // QuickPersistentObject; others get an embedded object, with serial storage when the class
        // has it.
        TableBasedClass tbc = (TableBasedClass) getCacheClass(ClassName);
        synchronized(tbc) {
            if (!tbc.isVerified())
                tbc.verifyClass();
        }
        // this mode has no restrictions to instantiated classes
        if (tbc.isPersistent()) {
            return new QuickPersistentObject(tbc);
        } else if (tbc.hasSerialStorage()) {
            SerialStorage storage = new SerialStorage(tbc, null);
            return new QuickEmbeddedObject(storage);
        } else {
            return new QuickEmbeddedObject(tbc);
        }
    }

    public CacheObject deserializeObject(String ClassName, byte[] serial) throws CacheException {
        Object sysList = SysListProxy.createSysList(serial, this.getConnectionInfo() );
        return deserializeObject(ClassName, sysList);
    }

    public CacheObject deserializeObject(String ClassName, Object data)
            throws CacheException {
        SerialStorage storage = new SerialStorage(this, ClassName, data);
        return new QuickEmbeddedObject(storage);
    }

    /**
     * A null or empty list gives null. A CacheException is rethrown as SQLException carrying only
     * its message.
     */
    public Object deserialize(Object sysList) throws SQLException {
        try {
            if (sysList == null || SysListProxy.atEnd(sysList))
                return null;
            return deserializeObject(null, sysList).newJavaInstance();
        }
        catch(CacheException e) {
            throw new SQLException(e.getMessage());
        }
    }


    //  Implements construction for Cache mode

    public CacheObject newClientObject(String ClassName) throws CacheException {
        return newCacheObject(ClassName);
    }


    public CacheObject newCacheObject(String ClassName, String native_object) throws CacheException {
        if (native_object == null || native_object.length() == 0) {
            return newCacheObject(ClassName);
        }
        throw new CacheException("Constructor with argument is not "
                                 + " supported in Light mode.");
    }


    //========================================================================
    //          Methods to support client referential collections
    //========================================================================

    protected ArrayList getListOfReferencesAsChildTable(String table, Object list, int level, int keyType, int maxlength) throws CacheException {
        SQLRow row = new SQLRow(table);
        return myAdapter().getListAsChildTable(row.schema, row.table, list, level, keyType, 0, maxlength);
    }


    protected HashMap getArrayOfReferencesAsChildTable(String table, Object array, int level, int keyType, int maxlength) throws CacheException {
        SQLRow row = new SQLRow(table);
        return myAdapter().getArrayAsChildTable(row.schema, row.table, array, level, keyType, 0, maxlength);
    }



    //========================================================================
    //          Methods to create and save objects and their collection.
    //========================================================================



    //  Creates list of objects at the server and sets Ids of newly created objects
    public void createObjects(String schema, Collection list) throws CacheException{
        // The server returns one id per created object, in list order, and the second loop hands
        // them out in that order. The id is set without marking the object changed. Invalidation
        // waits until objects that returned 2 have been saved a second time.
        if ( !serverSupportsBulk() ) {
            throw new CacheServerException("Server does not support operation. Upgrade to a later version");
        }
        int size = list.size();

        if (Logger.getDebugCache()) {
            Logger.out.println("Creating " + size + " objects of type " + schema);
        }

        Object listOfList = this.createSysList();
        //  Put size to the head of list
        try {
            SysListProxy.setInteger(listOfList, size);
        } catch(SQLException e) {
            throw new SystemError(e, "Weird error: empty list is corrupted.");
        }
        int i=0, k;
        List scheduled = new ArrayList();
        Object singleObject = SysListProxy.createSysList(getConnectionInfo());
        //
        //  Create list of lists of values
        //
        Persistent obj;
        QuickPersistentObject qpo;
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            obj = (Persistent) iter.next();
            qpo = (QuickPersistentObject) obj.getProxy();

            if (i>0)
                SysListProxy.clearList(singleObject);

            //  Fills list with values to be saved
            switch(qpo.save(singleObject, true, false)) {
                // Codes 0 and 1 need no further work, 2 queues the object for a second individual
                // save, and any other code is an error.
                case 1 :
                case 0 :
                    break;
                case 2 :
                    scheduled.add(obj);
                    break;
                default:
                    throw new SystemError("Unknown code from save.");
            }

            //  stuff returned list into list of lists
            try {
                SysListProxy.concatenate(listOfList, singleObject);
            } catch(SQLException e) {
                throw new SystemError(e, "Data is corrupted.");
            }

            if (Logger.getDebugCache()) {
                Logger.out.println((i) + ": " + "values: " + singleObject.toString() );
            }
            i++;
        }

        //
        //  Bulk create objects at the server
        //
        TableBasedClass cClass = (TableBasedClass) getCacheClass(schema);
        SQLRow row = new SQLRow(cClass);

        Object ids = myAdapter().bulkCreate(row.schema, row.table, Types.INTEGER, listOfList, 0);
        //
        //    Dispatch Ids of objects to the objects themselves
        //
        Persistent noid;
        k = 0;
        Object id;
        ColumnBasedField idField = cClass.getIdField();

        for (Iterator iter = list.iterator(); iter.hasNext(); k++) {
            try {
                // A failure reading the next id reports k, the number of objects that already
                // received one.
                id = SysListProxy.getObject(ids);
            } catch(SQLException e) {
                throw new CacheException (e, "Only " + k + " objects were created successfully.");
            }
            noid = (Persistent) iter.next();
            qpo = (QuickPersistentObject) noid.getProxy();
            //  creation setting affects local state to be unchanged; setId also caches the object
            qpo.setId(Dataholder.create(id));
            //  Invalidate only after nested children are created
        }

        //
        //    Save objects that have nested one-two-many children
        //
        if (Logger.getDebugCache()) {
            Logger.out.println("Scheduling for second save: " + scheduled.size() + " objects");
        }
        if (!scheduled.isEmpty())
            saveObjects(schema, scheduled);

        for (Iterator iter = list.iterator(); iter.hasNext();)
            ((QuickPersistentObject)((Persistent)iter.next()).getProxy()).invalidate(null, true);

    }




    /**
     * Each entry sent is the object's id followed by its column values, behind a leading count of
     * entries. Objects that returned 2 are saved once more, one by one, after the bulk store.
     */
    public void saveObjects(String schema, Collection list) throws CacheException {
        if ( !serverSupportsBulk() ) {
            throw new CacheServerException("Server does not support operation. Upgrade to a later version");
        }
        int size = list.size();

        if (Logger.getDebugCache()) {
            Logger.out.println("Saving " + size + " objects of type " + schema);
        }

        Object listOfList = this.createSysList();
        //  Put size to the head of list
        try {
            SysListProxy.setInteger(listOfList, size);
        } catch(SQLException e) {
            throw new SystemError(e, "Weird error: empty list is corrupted.");
        }
        int i=0;
        List scheduled = new ArrayList();
        Object singleObject = SysListProxy.createSysList(getConnectionInfo());
        //
        //  Create list of lists of values
        //
        Persistent obj;
        QuickPersistentObject qpo;
        boolean[] done = new boolean[size];
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            obj = (Persistent) iter.next();
            qpo = (QuickPersistentObject) obj.getProxy();

            // singleObject is reused for every object, so it is cleared from the second one on.
            if (i>0)
                SysListProxy.clearList(singleObject);
            //  Put object' id to its list
            try {
                SysListProxy.setString(singleObject, qpo.getId().toString());
            } catch(SQLException e) {
                throw new SystemError(e, "List is corrupted.");
            }
            //  Fills list with values to be saved
            switch(qpo.save(singleObject, true, false)) {
                // Falls through on purpose. Code 2 queues the object and also marks it done, code
                // 1 only marks it done, and code 0 does neither. Only done objects are invalidated
                // at the end.
                case 2 : scheduled.add(obj);
                case 1 : done[i] = true;
                case 0 : break;
                default: throw new SystemError("Unknown code from save.");
            }
            //  stuff returned list into list of lists
            try {
                SysListProxy.concatenate(listOfList, singleObject);
            } catch(SQLException e) {
                throw new SystemError(e, "List is corrupted.");
            }

            if (Logger.getDebugCache()) {
                Logger.out.println((i) + ": " + "values: " + singleObject.toString() );
            }
            i++;
        }

        //
        //  Bulk store list of objects
        //
        CacheClass cClass = getCacheClass(schema);
        if (cClass == null)
            throw new CacheException("Cache class " + schema + " does not exist");
        SQLRow row = new SQLRow(cClass);

        myAdapter().bulkStore(row.schema, row.table, listOfList, 0);

        //
        //    Save objects that have nested one-two-many children
        //
        if (Logger.getDebugCache()) {
            Logger.out.println("Scheduling for second save: " + scheduled.size() + " objects");
        }
        for (Iterator iter = scheduled.iterator(); iter.hasNext();) {
            obj = (Persistent) iter.next();
            obj.getProxy().save(false);
        }

        //
        //  Invalidate objects
        //
        i=0;
        // i advances with the iterator, so done[i] refers to the same object as when it was set.
        // The collection must iterate in the same order in both loops.
        for (Iterator iter = list.iterator(); iter.hasNext(); i++) {
            obj = (Persistent) iter.next();
            if (done[i])
                ((QuickPersistentObject)obj.getProxy()).invalidate(null, true);
        }
    }



    public synchronized void saveAllObjects() throws CacheException {
        if (mCache == null)
            return;
        if (Logger.getDebugCache()) {
            Logger.out.println(">>> Saving all modified objects.");
        }
        for (Iterator iter = mCache.values().iterator(); iter.hasNext(); ) {
            //  Save only modified objects
            QuickPersistentObject o = ((QuickPersistentObject)iter.next());
            // Every bit of 0xff10 must be set in the state, not just one. The live cache is
            // iterated under the database lock.
            if ( (o.getState() & 0xff10) == 0xff10 )
                o.save(true);
        }
        if (Logger.getDebugCache()) {
            Logger.out.println("<<< Finished saving all modified objects.");
        }
    }

    protected Object create(TableBasedClass tbc, Object data) throws CacheException {
        SQLRow row = new SQLRow(tbc);

        if (Logger.getDebugCache()) {
            Logger.out.println("Creating object of type " + tbc.getName());
            Logger.out.println("Values: " + data.toString());
        }

        // The id's JDBC type comes from the class's id field, and the adapter returns the new id.
        int type = tbc.getIdField().getJDBCType();
        Object id = myAdapter().create(row.schema, row.table, type, data, 1, tbc);
        if (transactionLevel(false) > 0)
            mCreatedInTransaction.add(new Oid(String.valueOf(id), tbc.getName()));
        return id;
    }




    protected String createChild(CacheClass cc, Object parentRef, Object value) throws CacheException {
        SQLRow row = new SQLRow(cc);
        value = saveChildRow(row, parentRef, Types.VARCHAR, value);
        return (String)value;
    }

    protected void save(Oid oid, Object data) throws CacheException {
        SQLRow row = new SQLRow(this, oid);

        if (Logger.getDebugCache()) {
            Logger.out.print("Updating object of type " + row.getClassName());
            Logger.out.println("; id: " + row.getId());
            Logger.out.println("Values: " + data.toString());
        }
        myAdapter().store(row.schema, row.table, row.getId(), data, 0, (TableBasedClass) getCacheClass(row.getClassName()));
    }

    /**
     * All child rows of the parent are removed before the new ones go in, so the table ends up
     * mirroring the list. Keys are 1-based positions sent as INTEGER, so a list of three gets keys
     * 1, 2 and 3.
     */
    protected void saveChildList(String tableName, String parentId, List list, boolean modifiedOnly) throws CacheException {
        SQLRow row;
        row = new SQLRow(tableName);
        //  First delete all the old rows
        myAdapter().childTableRowRemove(row.schema, row.table, parentId, 0);

        // Save list of objects as the child table of their own.
        int colNumber = getKeyColumn(tableName);
        int count = 0;
        Object elem;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            elem = iter.next();
            saveValueAsChild(row, parentId, Types.INTEGER, colNumber, new Integer(++count), elem, modifiedOnly, true);
        }
    }

    public boolean isLightConnection() {
        return true;
    }


    /**
     * Same remove-then-insert scheme, keyed by the map's own keys sent as VARCHAR. Rows are
     * inserted in the map's iteration order.
     */
    protected void saveChildArray(String tableName, String parentId, Map map, boolean modifiedOnly) throws CacheException {
        SQLRow row;
        row = new SQLRow(tableName);
        //  Delete old rows
        myAdapter().childTableRowRemove(row.schema, row.table, parentId, 0);

        // Save array of objects as the child table of their own.
        int colNumber = getKeyColumn(tableName);
        Map.Entry entry;
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            saveValueAsChild(row, parentId, Types.VARCHAR, colNumber, entry.getKey(), entry.getValue(), modifiedOnly, false);
        }
    }

    /**
     * Returns -1 when no class is registered under this name, and callers then put the key in the
     * second column.
     */
    protected int getKeyColumn(String tableName) throws CacheException {
        TableBasedClass tbc = (TableBasedClass) mClassMap.get(tableName);
        if ( tbc == null ) {
            return -1;
        } else {
            return tbc.getKeyColumn();
        }
    }

    private void saveValueAsChild(SQLRow row, String parentId, int keyType, int keyColumn, Object key,
            Object value, boolean modifiedOnly, boolean savingList) throws CacheException {
        try {
            if (value instanceof Persistent) {
                savePersistentAsChild(row, parentId, keyType, keyColumn, key, (Persistent) value, modifiedOnly);
            } else if (value instanceof RegisteredObject) {
                saveSerialAsChild(row, parentId, keyType, keyColumn, key, (RegisteredObject) value, modifiedOnly, savingList);
            } else {
                saveDatatypeAsChild(row, parentId, keyType, keyColumn, key, value);
            }
        } catch(SQLException e) {
            throw new SystemError(e, "Failed to stuff values to SysList");
        }
    }

    /**
     * Builds one child row of n columns, n being the class's cached element count minus two; 6
     * cached elements give 4 columns. Every column starts as UNCHANGED and is sent as undefined
     * unless a property supplies a value.
     */
    private void saveSerialAsChild(SQLRow row, String parentId, int keyType, int keyColumn, Object key, RegisteredObject o, boolean modifiedOnly, boolean saveList) throws CacheException, SQLException {
        TableBasedClass tbc = getCacheClass(o.getCacheClass().getName(), row.toString());

        //  Create list for child's columns. Initialize values with UNCHANGED marks
        int n = tbc.getNumberOfCachedElements() - 2; //  subtract copy column and subclass column
        Vector cols = new Vector(n);
        cols.setSize(n);
        for (int i=1; i < n; i++)
            cols.set(i, QuickStatement.UNCHANGED_OBJECT);

        try {
            //  Fill list with column values
            if (keyColumn == 0) {
                cols.set(0, key);
                cols.set(1, QuickStatement.UNCHANGED_OBJECT);
            } else {
                cols.set(0, QuickStatement.UNCHANGED_OBJECT);
                cols.set(1, key);
            }
        } catch (Exception e) {
            throw new SystemError(e, "Failed to save child object of class " + tbc.getName() + " with key " + key + " row " + row.toString() + " (key type: " + keyType + " key column: " + keyColumn + " n = " + n + ")" );
        }


        QuickCacheObject qo = (QuickCacheObject)o.getProxy();
        Iterator cacheValues;
        if (qo instanceof QuickEmbeddedObject) {
            cacheValues = (((QuickEmbeddedObject)qo).getAllProperties());
        } else if (qo instanceof QuickPersistentObject) {
            cacheValues = (((QuickPersistentObject)qo).getAllProperties());
        } else {
            throw new CacheException("Unsupported type for serial object in child table " + row.schema + "." + row.table + ": " + qo.getClass().getName());
        }

        Map.Entry entry;
        ColumnBasedField mField;
        int colNumber;
        Object value;

        while(cacheValues.hasNext()) {
            entry = (Map.Entry) cacheValues.next();
            mField =  (ColumnBasedField) tbc.getField((String)entry.getKey());
            //  Skip values from superclasses
            if (mField == null)
                continue;

            //  When saving a list, the first two columns are not taken from properties
            colNumber = mField.getColumnIndexForSet() - 2;
            if (saveList && colNumber < 2)     continue;

            value = qo.valueToSave(mField, entry.getValue(), modifiedOnly);
            // A Dataholder holding null counts as no value and leaves the column UNCHANGED.
            if (value instanceof Dataholder && ((Dataholder) value).getObject() == null) {
                value = null;
            }
            if (value != null)
                cols.set(colNumber, value);
        }

        //  Marshall list to send to server
        Object colList = SysListProxy.createSysList(getConnectionInfo());
        // Sent as n followed by n values, with undefined standing for UNCHANGED.
        SysListProxy.setInteger(colList, n);
        for (int i = 0; i < n; i++) {
            if (cols.get(i).equals(QuickStatement.UNCHANGED_OBJECT))
                SysListProxy.setUndefined(colList);
            else
                SysListProxy.setObject(colList, cols.get(i));
        }

        //
        //  Send list to server
        //
        saveChildRow(row, parentId, keyType, colList);
    }


    protected TableBasedClass getCacheClass(String className, String table) throws CacheException {
        // Lookup is by table; className only appears in the error message.
        TableBasedClass cc = (TableBasedClass) mClassMap.get(table);
        if (cc == null)
            throw new SystemError("Metadata for class " + className + " and child table " + table + " was not registered.");
        return cc;
    }

    protected boolean isClassRegistered(String className) {
        return mClassMap.get(className) != null;
    }


    /**
     * A new object is saved first to obtain an id; an existing one is saved only when modifiedOnly
     * is set. The row sent holds two values, key and id. The key comes first when keyColumn is 0
     * and second otherwise, including the -1 returned for an unregistered name.
     */
    private void savePersistentAsChild(SQLRow row, String parentId, int keyType, int keyColumn, Object key, Persistent o, boolean modifiedOnly) throws CacheException, SQLException {

        //  Save object to get its id
        Id id = o.getId();
        if (id == null) {
            o.save(modifiedOnly);
            id = o.getId();
        } else if (modifiedOnly) {
                o.save(modifiedOnly);
        }

        //
        //  Marshall list of values into SysList
        //
        Object listOfValues = SysListProxy.createSysList(getConnectionInfo());
        SysListProxy.setInteger(listOfValues, 2);
        if (keyColumn == 0) {
            SysListProxy.setObject(listOfValues, key);
            SysListProxy.setString(listOfValues, id.toString());
        } else {
            SysListProxy.setString(listOfValues, id.toString());
            SysListProxy.setObject(listOfValues, key);
        }

        saveChildRow(row, parentId, keyType, listOfValues);
    }



    //  Inserts row into child table and returns id of the newly created child.
    private Object saveChildRow(SQLRow row, Object parentRef, int keyType, Object listOfValues) throws CacheException {
        if (Logger.getDebugCache()) {
            Logger.out.print("Updating child object of type " + row.getClassName());
            Logger.out.println("; parent id: " + parentRef);
            Logger.out.println("values: " + listOfValues.toString() );
        }
        return myAdapter().childTableRowInsert(row.schema, row.table, keyType, parentRef, listOfValues, 1);
    }



    /**
     * Same two-value layout as savePersistentAsChild, with the value itself in place of an id.
     */
    private void saveDatatypeAsChild(SQLRow row, String parentId, int keyType, int keyColumn, Object key, Object value) throws CacheException, SQLException {

        //  Marshall list of values into SysList
        Object listOfValues = SysListProxy.createSysList(getConnectionInfo());
        SysListProxy.setInteger(listOfValues, 2);
        if (keyColumn == 0) {
            SysListProxy.setObject(listOfValues, key);
            SysListProxy.setObject(listOfValues, value);
        } else {
            SysListProxy.setObject(listOfValues, value);
            SysListProxy.setObject(listOfValues, key);
        }

        saveChildRow(row, parentId, keyType, listOfValues);
    }



    protected Object wrapRefList(List list, boolean modifiedOnly) throws CacheException {
        ArrayList oids = new ArrayList(list.size());
        Persistent o;
        Id id;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            o = (Persistent) iter.next();
            if (o == null)
                oids.add(null);
            else {

                // Objects of another database are rejected. New objects, or every object when
                // modifiedOnly is set, are saved first to get an id. A null element stays null in
                // the list.
                if( !this.equals( o.getDatabase()) )
                    throw new CacheException("Attempt to save persistent " + o +
                        " object from another database: " + o.getDatabase() +
                        " in " + this.toString());
                id = o.getId();
                //  If the object is new or we are insisting to save modifications to old ones
                if (modifiedOnly || id == null) {
                    o.save();
                    id = o.getId();
                }
                oids.add(id.toString());
            }
        }
        try {
            return SysListProxy.wrapListOfReferences(oids, getConnectionInfo());
        } catch(SQLException e) {
            throw new CacheException(e, "Failed to wrap list of references");
        }
    }

    protected Object wrapSerialList(List list) throws CacheException {
        ArrayList oids = new ArrayList(list.size());
        RegisteredObject o;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            o = (RegisteredObject) iter.next();
            oids.add(((SerialObject)o).serialize());
        }
        try {
            return SysListProxy.wrapListOfDatatypes(oids, getConnectionInfo());
        } catch(SQLException e) {
            throw new CacheException(e, "Failed to wrap list of serial objects");
        }
    }

    protected Object wrapPrimList(List list) throws CacheException {
        try {
            return SysListProxy.wrapListOfDatatypes(list, getConnectionInfo());
        } catch(SQLException e) {
            throw new CacheException(e, "Failed to wrap list of references");
        }
    }

    protected Object wrapRefArray(Map map, boolean modifiedOnly) throws CacheException {
        HashMap oids = new HashMap(map.size());
        Map.Entry entry;
        Persistent o;
        Id id;
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            o = (Persistent) entry.getValue();
            if( !this.equals( o.getDatabase()) )
                throw new CacheException("Attempt to save persistent " + o +
                    " object from another database: " + o.getDatabase() +
                    " in " + this.toString());
            id = o.getId();
            if (modifiedOnly || id == null) {
                o.save();
                id = o.getId();
            }
            oids.put(entry.getKey(), id.toString());
        }
        try {
            return SysListProxy.wrapMapOfReferences(oids, getConnectionInfo());
        } catch(SQLException e) {
            throw new CacheException(e, "Failed to wrap array of references");
        }
    }

    protected Object wrapPrimArray(Map map) throws CacheException {
        try {
            return SysListProxy.wrapMapOfDatatypes(map, getConnectionInfo());
        } catch(SQLException e) {
            throw new CacheException(e, "Failed to wrap list of references");
        }
    }

    protected Object wrapSerialArray(Map map) throws CacheException {
        HashMap oids = new HashMap(map.size());
        Map.Entry entry;
        SerialObject o;
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            entry = (Map.Entry) iter.next();
            o = (SerialObject) entry.getValue();
            oids.put(entry.getKey(), o.serialize());
        }
        try {
            return SysListProxy.wrapMapOfDatatypes(oids, getConnectionInfo());
        } catch(SQLException e) {
            throw new CacheException(e, "Failed to wrap list of references");
        }
    }

    protected Object wrapBinaryStream(InputStream in, QuickCacheObject streamObject) throws CacheException {
        return myAdapter().wrapBinaryStream(in, streamObject);
    }

    protected Object wrapCharacterStream(Reader in, QuickCacheObject streamObject) throws CacheException {
        return myAdapter().wrapCharacterStream(in, streamObject);
    }

    protected InputStream getJDBCBinaryStream(Object data) throws SQLException {
        return myAdapter().getBinaryStream(data);
    }

    protected Reader getJDBCCharacterStream(Object data) throws SQLException {
        return myAdapter().getReader(data);
    }

    //========================================================================
    //              Methods to dele objects from database end Cache
    //========================================================================


    /**
     * Deletes object.
     * If the object is Persistent then it becomes invalid and cannot be accessed.
     * @param oref OREF of an object
     * @throws CacheException received from cache
     */
    public void deleteObject(Oid oref) throws CacheException {
        deleteObject(oref, -1);
    }



    /**
     * Deletes object.
     * If the object is Persistent then it becomes invalid and cannot be accessed.
     * @param oref OREF of an object
     * @param concurrency opening mode
     * @throws CacheException received from cache
     */
    public void deleteObject(Oid oref, int concurrency) throws CacheException {
        SQLRow row = new SQLRow(this, oref);
        deleteObject(row, concurrency);
    }

    public void deleteObject(String oclasname, Id oid) throws CacheException {
        deleteObject(oclasname, oid, -1);
    }

    public void deleteObject(String oclasname, Id oid, int concurrency) throws CacheException {
        SQLRow row = new SQLRow(this, oid.toString(), oclasname);
        deleteObject(row, concurrency);
    }

    /**
     * A cached object is told it was deleted before the row is removed, and it stays in the cache.
     */
    private synchronized void deleteObject(SQLRow row, int concurrency) throws CacheException {
        //  Notify object if it is in cache that it was deleted
        QuickPersistentObject qpo = null;
        if (mCache != null)
            qpo = (QuickPersistentObject) mCache.get(row);
        if (qpo != null) qpo.objectDeleted();
        int ready = (concurrency > 0? 0: 1);
        myAdapter().remove(row.schema, row.table, row.getId(), ready);
    }



    /**
     * Not supported in this implementation.
     */

    public CacheObject getCacheObjectUnsafe(String ocls, int consurrency) throws CacheException {
        throw new SystemError("This method never should have been called " +
                        " in this implementation of Database");
    }


    public boolean ensureInMap(int id, String className) throws CacheException {
        throw new SystemError("This method never should have been called " +
                        " in this implementation of Database");
    }


    public void releaseFromMap(int id) throws CacheException {
        throw new SystemError("This method never should have been called " +
                        " in this implementation of Database");
    }


    /**
     * returns 0 if there is no object cache, 1 otherwise.
     * @throws CacheException received from cache
     */
    public int getCacheType() throws CacheException {
        return mCache == null? 0: 1;
    }


    /**
     *
     * Supports only the Exists, Open and Delete by key class methods.
     *
     * @throws CacheException received from cache
     */
    public Dataholder[] runClassMethod(String clsName, String methodName, int [] args_Bydef, Dataholder[] args, int flags) throws CacheException {
        // Dispatch is by method-name suffix, and the part before it names the candidate key. Open
        // by key uses concurrency -1.
        if (methodName.endsWith("Exists")) {
            return existsByKey(clsName, methodName, args);
        } else if ((methodName.endsWith("Open"))) {
            return openByKey(clsName, methodName, args);
        } else if (methodName.endsWith("Delete")) {
            return deleteByKey(clsName, methodName, args);
        } else {
            throw new CacheException("Not supported feature. Use full Database implementation.");
        }
    }


    public Dataholder runClassMethod(String clsName, String methodName, Dataholder[] args, int flags) throws CacheException {
        if (methodName.endsWith("Exists")) {
            return existsByKey(clsName, methodName, args)[0];
        } else if ((methodName.endsWith("Open"))) {
            return openByKey(clsName, methodName, args)[0];
        } else if (methodName.endsWith("Delete")) {
            return deleteByKey(clsName, methodName, args)[0];
        } else {
            throw new CacheException("Not supported feature. Use full Database implementation.");
        }
    }


    /**
     * Does nothing in this implementation.
     * @param oid id of the object to be closed
     * @throws CacheException received from cache
     */
    public void closeObject(int oid) throws CacheException {
    }

    /**
     * Invalidates the cached object for this reference, if it is open.
     * @param OREF reference of the object
     * @throws CacheException received from cache.
     */
    public void releaseObject(Object OREF) throws CacheException {
        SQLRow row = rowByZRef(OREF);
        // rowByZRef returns null whenever there is no cache, which guards the mCache accesses
        // below.
        if (row == null)  return;

        QuickPersistentObject qpo = (QuickPersistentObject) mCache.get(row);
        if (qpo != null && !qpo.isClosed())
            qpo.invalidate(null, true);
    }

    /**
     * Removes the object for this reference from the cache and cleans it up.
     * @param OREF reference of the object to be closed
     * @throws CacheException received from cache.
     */
    public void closeObject(Object OREF) throws CacheException {
        SQLRow row = rowByZRef(OREF);
        if (row == null)  return;

        Object qpo = mCache.remove(row);

        if (qpo != null && qpo instanceof QuickPersistentObject)
            ((QuickPersistentObject)qpo).cleanup();
    }

    /**
     * Cleans up the given object and removes it from the cache.
     * @throws CacheException received from cache.
     */
    protected void closeObject(Object OREF, QuickCacheObject object) throws CacheException {
        // The given object is cleaned up before the identity check. If it is not the one cached
        // under this row, the exception leaves the cached entry in place.
        SQLRow row = rowByZRef(OREF);
        if (row == null)  return;

        Object realObject = mCache.get(row);
        if (realObject == null) return;

        object.cleanup();
        if (object != realObject)
            throw new IllegalStateException("Object was replaced");

        mCache.remove(row);
    }


    //  Returns the cached object for this reference, or the reference itself when there is no cache.
    protected Object isInCache(Object OREF) throws CacheException {
        // With no cache, or a ZRef that has no id yet, the reference itself comes back; otherwise
        // the cached object or null.
        SQLRow row = rowByZRef(OREF);
        if (row == null)  return OREF;

        return mCache.get(row);
    }


    private SQLRow rowByZRef(Object OREF) throws CacheException {
        // Returns null when there is no cache or the ZRef has no id. Types other than Oid and ZRef
        // are rejected.
        if (mCache == null)
            return null;

        SQLRow row;
        if (OREF instanceof Oid) {
            row = new SQLRow(this, (Oid)OREF);
        } else if (OREF instanceof QuickCacheObject.ZRef) {
            String id = ((QuickCacheObject.ZRef)OREF).getIdString();
            if (id == null)  return null;
            row = new SQLRow(this, id, ((QuickCacheObject.ZRef)OREF).getClassName());
        } else {
            throw new CacheException("Unknown type of Internal Object reference: " + OREF.getClass().getName());
        }
        return row;
    }


	//========================================================================
    //              Streaming support
    //========================================================================


    public CacheInputStream getInputStream(int handle) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public CacheReader getReader(int handle) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public CacheOutputStream getOutputStream(int handle) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public CacheWriter getWriter(int handle) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public CacheInputStream getInputStream(CacheObject object) throws CacheException {
        return ((QuickStreamObject) object).getIn();
    }

    public CacheReader getReader(CacheObject object) throws CacheException {
        return ((QuickReaderObject) object).getIn();
    }

    public CacheOutputStream getOutputStream(CacheObject object) throws CacheException {
        return ((QuickStreamObject) object).getOut();
    }

    public CacheWriter getWriter(CacheObject object) throws CacheException {
        return ((QuickReaderObject) object).getOut();
    }

    //========================================================================
    //          Cache library function callbacks
    //========================================================================

    public ResultSet getCacheResultSet(String sql) throws CacheException {
        if (myAdapter() instanceof JDBCAdapter)
            return ((JDBCAdapter) myAdapter()).getCacheResultSet(sql);
        else
            throw new CacheException("Getting ResultSet by oref is not supported in this mode.");
    }

    //========================================================================
    //          Methods useful for developer
    //========================================================================

    /**
     * Checks whether the specified object exists in the database.
     * @param oref oref of the object.
     * @return true if object exists, false - otherwise
     */
    public boolean existsObject(Oid oref) throws CacheException {
        return existsObject(new SQLRow(this, oref));
    }

    public boolean existsObject(String oclasname, Id oid) throws CacheException {
        return existsObject(new SQLRow(this, oid.toString(), oclasname));
    }

    /**
     * Single quotes in the id are doubled so it stays one SQL literal: a'b becomes 'a''b'. A count
     * of 1 means the object exists and 0 means it does not; any other count raises SystemError. A
     * null id is sent as the literal 'null'.
     */
    private boolean existsObject(SQLRow row) throws CacheException {
        try {
            String tableName = row.schema + '.' + row.table;
            String id = row.getId();
            //  escape quotes so the id stays a single literal
            String quotedId = id == null ? null : id.replace("'", "''");
            int count = myAdapter().countElements(tableName, "ID='" + quotedId + '\'');
            if (count == 1)
                return true;
            else if (count == 0)
                return false;
            else
                throw new SystemError("Unknown error checking object existence");
        } catch (CacheServerException e) {
            throw new CacheException(e, "Failed to check for object existence: table: " + row.schema + '.' + row.table + "; id: " + row.getId());
        }

    }


	//========================================================================
    //          Methods to support JDBC connections at the client
    //========================================================================


    /**
     * Creates Statements that can be used with this Database.
     */
    public Statement createStatement() throws CacheException {
        try {
           return this.myConnection().createStatement();
        } catch(SQLException e) {
            throw new CacheServerException(e, "Failed to create SQL statement.");
        }
    }

    /**
     * Creates precompiled statements.
     */
    public PreparedStatement prepareStatement(String query) throws CacheException {
        try {
           return this.myConnection().prepareStatement(query);
        } catch(SQLException e) {
            throw new CacheServerException(e, "Failed to prepare SQL statement: " + query);
        }
    }

    /**
     * Creates callable statements.
     */
    public CallableStatement prepareCall(String query) throws CacheException {
        return RDBMSAdapter.prepareCall(this.myConnection(), query);
    }


    /**
     * Checks the state of the underlying JDBC connection.
     */
    public boolean isLowLevelConnectionClosed() throws CacheException {
        try {
            return mAdapter == null || mAdapter.getConnection() == null || mAdapter.getConnection().isClosed();
        } catch(SQLException e) {
            throw new CacheException(e, "Failed to check whether connection is closed.");
        }
    }


    /**
     *
     * Checks the state of this Database and its underlying connection.
     */

    public boolean isOpen() {
        // Any error while checking the connection counts as closed.
        try {
            return isConnectionOpen && !this.isLowLevelConnectionClosed();
        }
        catch(CacheException e) {
            return false;
        }
    }


    /**
     * Not supported in light mode.
     */

    public Object getListBuffer (int id, int BINARY_TYPE1, int level) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    /**
     * Not supported in light mode.
     */

    public Object getArrayBuffer (int id, String clsName, int BINARY_TYPE2, int level) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public Object getObjectListBuffer (int id, int BINARY_TYPE1, int level) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public Object getObjectArrayBuffer (int id, String clsName, int BINARY_TYPE2, int level) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    /**
     * Not supported in light mode.
     */
    public void registerSensitiveObject(CacheServerSensitive o) {
        throw new UnsupportedOperationException("Not supported feature. Use full Database implementation.");
    }

    /**
     * Not supported in light mode.
     */
    public void registerSensitiveObject(CacheServerSensitive sen, Set changes) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }


    public void registerSensitiveObject(CacheServerSensitive sen, ObjectHandle obj) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    public void registerSensitiveObject(CacheServerSensitive sen, int id) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }



    /**
     * Not supported in light mode.
     */
    public boolean unRegisterSensitiveObject(CacheServerSensitive sen) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }



    /**
     * Not supported in light mode.
     */
    public void processObjectBuffer(Object sysList, Object names, CacheServerSensitive absent) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    /**
     * Not supported in light mode.
     */
    public void decreaseServerReferenceCount(int id, int no) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }



    //========================================================================
    //          Methods to support Database interface
    //========================================================================

    /**
     * Sends notification to the database that current connection has closed.
     * Closes and removes correct Database object.
     */
    public void onConnectionClosed() {
        // Zeroing the count discards references from earlier getDatabase calls before close()
        // decrements it, which leaves -1. Errors are passed to ConnectionUtils rather than thrown.
        if (Logger.debugOn()) {
            Logger.out.println(mProcess + ": " + this.toString() + ": Connection closed event received.");
        }
        try {
            //  Reset reference count and discard Database object
            mRefCount = 0;
            this.close();
        } catch(Exception e) {
          ConnectionUtils.processErrorOnConnectionClose(e, this, mProcess);
        }
    }

    /**
     * Returns currently opened objects. (If in quick mode)
     */

    public Map getCache() {
        // A sorted copy, ordered by SQLRow.compareTo; changing it does not touch the cache. Null
        // when there is no object cache.
        return mCache == null ? null : new TreeMap(mCache);
    }

    /**
     * indicates that given connection is owned by this database object
     */

    public void setConnectionOwner(boolean amIConnectionOwner) {
        this.amIConnectionOwner = amIConnectionOwner;
    }


    /**
     * Closes the current database. Closes all the objects and
     * frees resources.
     * @throws CacheException unexpected errors
     */
    public Map close() throws CacheException {
        --mRefCount;
        if (!ConnectionUtils.processCloseDatabase(this, mRefCount, mProcess)) {
            return getCache();
        }
        if(!isConnectionOpen) {
            throw new CacheException("Attempt to close already closed Database " + this.toString());
        }
        if(mDetachedbjectsManager != null) {
            mDetachedbjectsManager.close();
        }
        closeAllObjects(false);
        onClose();
        // A borrowed connection goes back to its owner in autocommit mode. Under JDBC, turning
        // autocommit on commits any transaction still open.
        if (!this.amIConnectionOwner) {
            try {
                this.myConnection().setAutoCommit(true);
            }
            catch(SQLException e) {
                throw new CacheException(e, "Could not reset autocommit");
            }
        }


        // From here on myAdapter() throws, so the adapter is reached through the field.
        isConnectionOpen = false;

        mAdapter.close(this.amIConnectionOwner);

        // The entry is removed only if the adapter's connection is the same object used as the map
        // key at registration.
        databases.remove(mAdapter.getConnection());

        return mCache;
    }

    abstract protected void onClose();

    /**
     * Notify the resources of this database object that they must delete allocated resources
     * @param explicit unused
     */
    public synchronized void closeAllObjects(boolean explicit) {
        if ( mDetachedbjectsManager != null) {
            mDetachedbjectsManager.clear();
        }

        if (mCache == null)
            return;
        //  Atomically grab hold of current cache and reset them
        Map currentCache = mCache;
        mCache = null;
        Object obj;
        for(Iterator iter = currentCache.values().iterator(); iter.hasNext();) {
            obj = iter.next();
            if (obj != null && obj instanceof QuickPersistentObject) {
                ((QuickPersistentObject)obj).cleanup();
            }
        }
        currentCache.clear();
        //  put cleared cache back
        mCache = currentCache;
    }


    public void closeAllObjects() throws CacheException {
        closeAllObjects(false);
    }


    /** not implementede */
    public void flush() {
    }

    public void setProfileOn(int type) {
        myAdapter().setProfileOn(type);
    }

    public void resetProfile(int key) throws CacheException{
        myAdapter().resetProfile(key);
    }

    public void setProfileOff(int slot) {
        myAdapter().setProfileOff(slot);
    }


    /**
     * Returns total number of objects currently opened in the cache.
     */

    public int getNumberOfOpenObjects() {
        return mCache!=null? mCache.size() : 0;
    }

    /**
     * Returns the server time as reported by the adapter.
     */

    public long getServerTime() {
        return myAdapter().getServerTime();
    }

    /**
     * Returns the number of server calls as reported by the adapter.
     */

    public int getNumberOfServerCalls() {
        return myAdapter().getNumberServerCalls();
    }

    public long getServerTime(int slot) {
        return myAdapter().getServerTime(slot);
    }

    public int getNumberOfServerCalls(int slot) {
        return myAdapter().getNumberServerCalls(slot);
    }


    /**
     * Not yet implemented; prints a notice to standard output.
     */

    public void printStatistics (PrintStream out) {
        System.out.println("Not yet implemented feature.");
    }

    /**
     * Prints statistics to standard output.
     */

    public void printStatistics () {
        printStatistics(System.out);
    }


    /**
     * Returns additional information about database
     */
    public ObjectServerInfo getServerInfo() {
        // Hands out a clone so callers cannot change mInfo, or null if cloning is refused.
        ObjectServerInfo rez;
        try {
            rez = (ObjectServerInfo) mInfo.clone();
        }
        catch(CloneNotSupportedException e) {
            rez = null;
        }
        return rez;
    }

    /**
     * Returns the code of a status that is not an error, 0 otherwise.
     * @param sc status to parse
     * @return the code of the status or 0
     * @throws CacheException error
     */
    public int parseStatus(StatusCode sc) throws CacheException {
        // A non-error status yields its code; an error yields 0 without throwing.
        if (!sc.isError())
            return sc.getCode();
        else
            return 0;
    }

    /**
     * Returns the status code held by the Dataholder, throwing an
     * exception if it is an error.
     */
    public int parseStatus(Dataholder status) throws CacheException {
        StatusCode sc = status.getStatusCode();
        if (sc.isError())
            throw new CacheException("Code: " + sc.getCode() + "; Text: " + sc.getText(), sc.getCode());
        else
            return sc.getCode();
    }

    /**
     * Returns object representing additional utility methods
     * to be run in Database context.
     */
    public DatabaseUtilities utilities() {
        return new DatabaseUtilities(this);
    }


    /**
     * Marks the beginning of the transaction by turning autocommit off.
     * @throws CacheException Recieved error from the server
     *
     */
    public void transactionStart() throws CacheException {
        // Autocommit stays off until transactionCommit or transactionRollback, or until close()
        // resets it on a borrowed connection.
        try {
            this.myConnection().setAutoCommit(false);
        }
        catch(SQLException e) {
            throw new SystemError(e, "Failed to set autocommit to false.");
        }
    }


    /**
     * Persistent data modified in current transation are written to permanent storage.
     * @throws CacheException Recieved error from the server
     */
    public void transactionCommit() throws CacheException {
        try {
            this.myConnection().commit();
            this.myConnection().setAutoCommit(true);
            endTransaction(false);
        }
        catch(SQLException e) {
            throw new CacheException(e, "Failed to commit transaction.");
        }
    }



    /**
     * Persistent data modified in current transation are discarded and persistent storage is not modified.
     * @throws CacheException Recieved error from the server
     */
    public void transactionRollback() throws CacheException {
        try {
            this.myConnection().rollback();
            this.myConnection().setAutoCommit(true);
            endTransaction(true);
        }
        catch(SQLException e) {
            throw new CacheException(e, "Failed to commit transaction.");
        }
    }

    /**
     * Forgets the objects created in the transaction that ended. After a rollback their rows are
     * gone, so their cached objects are closed: a later open or save does not find them by id.
     */
    private synchronized void endTransaction(boolean rolledBack) throws CacheException {
        if (rolledBack)
            for (Iterator i = mCreatedInTransaction.iterator(); i.hasNext();)
                closeObject(i.next());
        mCreatedInTransaction.clear();
    }

    /**
     * Commits but leaves autocommit off, so the following statements form the next transaction.
     * transactionCommit instead returns to autocommit.
     */
    public void transactionCommitAndRestart() throws CacheException {
        try {
            this.myConnection().commit();
            endTransaction(false);
        }
        catch(SQLException e) {
            throw new CacheException(e, "Failed to commit transaction.");
        }
    }


    /**
     * Persistent data modified in current transation are discarded and persistent storage is not modified.
     * @throws CacheException Recieved error from the server
     */
    public void transactionRollbackAndRestart() throws CacheException {
        // Rolls back but leaves autocommit off, so the following statements form the next
        // transaction.
        try {
            this.myConnection().rollback();
            endTransaction(true);
        }
        catch(SQLException e) {
            throw new CacheException(e, "Failed to commit transaction.");
        }
    }




    //========================================================================
    //          Methods to support Mappings interface
    //========================================================================


    /*
     * Loads information about persistent class and adds it to a database.
     * This method is synchronized, so no concurrency issues for the database.
     *
     * @param cls Cache class name as it used in ObjectScript
     * @return class metadata
     * @throws CacheException error loading information
     */
    public synchronized CacheClass getCacheClass(String cls) throws CacheException {
        // Loads metadata on first use. The lock serializes concurrent first loads.
        TableBasedClass mClass = (TableBasedClass) getCacheClassIfLoaded(cls);
        if (mClass == null)
            mClass = createQuickCacheClass(cls, true);
        return mClass;
    }

    public synchronized CacheClass getCacheClassByTableName(String table) throws CacheException {
        TableBasedClass mClass = (TableBasedClass)getCacheClassIfLoadedByTable(table);
        if (mClass == null)
            mClass = createQuickCacheClassByTable(table, true);
        return mClass;
    }

    abstract protected TableBasedClass createQuickCacheClass(String className, boolean verify) throws CacheException;

    /**
     * Returns already loaded metadata.
     * @param cls Cache class name.
     * @return metadata already loaded into database
     * @throws CacheException error loading information
     *
     */
    public CacheClass getCacheClassIfLoaded(String cls) throws CacheException {
        return (CacheClass) mClassMap.get(cls);
    }


    public CacheClass getCacheClassIfLoadedByTable(String table) throws CacheException {
        return (CacheClass) mTableToClassMap.get(table);
    }

    /**
     * Associates a java class name with the cache class.
     *
     * @throws CacheException error
     */
    public void addClass(CacheClass cc, String javaClass) throws CacheException {
        String className = cc.getName();
        // A null Java name registers nothing.
        if(javaClass != null) {
            mReverseClassMap.put(javaClass, className);
        }
    }



    public void registerClass(CacheClass cc) {
        mClassMap.put(cc.getName(), cc);
    }


    /**
     * Removes a class from the list of known classes.
     *
     * @param cc reference to installed class metadata.
     */
    public void removeClass(CacheClass cc) {
        mClassMap.remove(cc.getName());
    }

    public void removeClass(String cc) {
        mClassMap.remove(cc);
    }

    public String getCacheClassName(String javaClass) throws CacheException {
        return (String) mReverseClassMap.get(javaClass);
    }


    /** @return ClassLoader specified for this database or its own */
    public ClassLoader getClassLoader() {
        if (mClassLoader != null)
            return mClassLoader;
        else return this.getClass().getClassLoader();
    }

    public void setClassLoader(ClassLoader classloader) {
        mClassLoader = classloader;
    }

    public String getProcessNumber() {
        return mProcess;
    }

    protected final Object createSysList() {
        return  SysListProxy.createSysList(getConnectionInfo());
    }

    /**
     * Databases are equal when their adapters are; wrapRefList and wrapRefArray use this to reject
     * objects of another database. Throws when either database is closed.
     */
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if( !(obj instanceof LightDatabase) ) return false;
        LightDatabase db = (LightDatabase)obj;
        return myAdapter().equals(db.myAdapter());
    }

    public String getConnectionString() { return mURL; }

	public void setConsoleOutput(PrintStream out) {		
	}	
	public boolean addListener(EventListener listener) {
		return false;
	}


	public boolean removeListener(EventListener listener) {
		return false;
	}


	public SysDatabase getLightDatabase() throws CacheException {
		return this;
	}

    //========================================================================
    //      Utility methods to access components
    //========================================================================

    protected final Connection myConnection() {
        return myAdapter().getConnection();
    }

    /**
     * Most calls reach the adapter through here, so after close() they raise RuntimeException.
     * close() and isLowLevelConnectionClosed() read the field directly.
     */
    protected final DBAdapter myAdapter() {
        if (isConnectionOpen)
            return mAdapter;
        else
            throw new RuntimeException("Database connection is not open.");
    }


    private static class SQLRow implements Comparable {
        public String schema, table;
        private String mClassName;
        private String id;
        private int iId = 0;

        public SQLRow(LightDatabase database, Oid oid) throws CacheException {
            this(database.getCacheClass(oid.getClassName()));
            setupId(oid.getId().toString());
        }

        /**
         * Element 0 of the serialized oid is the id and element 1 the class word. The class word
         * replaces the given class when it differs from it. If the bytes do not parse, the
         * SQLException is swallowed, the id may stay unset, and the given class is used as is.
         */
        public SQLRow(byte[] oid, CacheClass cClass, LightDatabase database) throws CacheException {
            try {
                Object list = SysListProxy.createSysList(oid, false, database.getConnectionInfo());
                setupId(SysListProxy.getString(list, 0));  //  Get object id

                //  get code word or class of the object
                String cWord = SysListProxy.getString(list, 1);
                //  and lookup class if necessary
                if (cWord != null && (cClass == null || !cWord.equals(cClass.getName())) )
                    cClass = database.getCacheClass(cWord);
            }
            catch(SQLException e) {
                //  This is plain small OREF
            }

            mClassName = cClass.getName();
            setupTable(cClass.getFullSQLTableName());
        }

        public SQLRow(String table) {
            setupTable(table);
        }

        public SQLRow(CacheClass cClass) {
            mClassName = cClass.getName();
            setupTable(cClass.getFullSQLTableName());
        }

        public SQLRow(LightDatabase database, String id, String className) throws CacheException {
            CacheClass cClass = database.getCacheClass(className);
            if (cClass == null)
                throw new InvalidClassException("Cache class " + className + " does not exist");
            setupTable(cClass.getFullSQLTableName());
            setupId(id);
        }

        public SQLRow(String id, CacheClass cClass) {
            setupTable(cClass.getFullSQLTableName());
            setupId(id);
        }

        public String getId() {
            return id;
        }

        /**
         * Rows built from a table name, or from an id plus class, never set mClassName. They
         * report schema.table instead, which is what load error messages then show.
         */
        public String getClassName() {
            return mClassName != null
                ? mClassName
                : (schema + '.' + table);
        }

        /**
         * Keeps the numeric form of the id for equals and hashCode. "42" gives 42; a non-numeric
         * or null id gives -1.
         */
        private final void setupId(String id) {
            this.id = id;
            try {
                iId = Integer.parseInt(this.id);
            }
            catch(Exception e) {
                iId = -1;
            }
        }

        /**
         * Splits at the last dot, so "A.B.Person" gives schema "A.B" and table "Person". A name
         * without a dot gets schema "".
         */
        private final void setupTable(String tablename) {
            int q = tablename.lastIndexOf('.');

            if (q < 0) {
                table = tablename;
                schema = "";
            }
            else {
                table = tablename.substring(q + 1);
                schema = tablename.substring(0, q);
            }
        }


        public String toString() {
            String s = schema + '.' + table;
            if (id != null)
                s += '[' + id.toString() + ']';
            return s;
        }


        /**
         * Class name plays no part in equality. Rows match on id, table and schema only, so an
         * object's cache key is its table plus id. The iId test is only a quick reject for numeric
         * ids. The string comparison still decides, so "07" and "7" differ even though both parse
         * to 7.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof SQLRow))
                return false;
            SQLRow row = (SQLRow) obj;
            if (id == null && row.id != null)
                return false;
            if (iId >= 0 && iId != row.iId)
                return false;
            if (id != null && ! id.equals(row.id))
                return false;
            if (table == null && row.table != null) {
                return false;
            }
            if (table != null && ! table.equals(row.table)) {
                return false;
            }
            if (schema == null && row.schema != null) {
                return false;
            }
            if (schema != null && ! schema.equals(row.schema)) {
                return false;
            }
            return true;
        }



        /**
         * Equal rows always carry the same id string and the same null-ness of table and schema,
         * so they get the same hash. A positive numeric id adds its value; any other id adds its
         * string hash.
         */
        public int hashCode() {
            String name = table == null? table: "";
            name += schema == null? schema: "";
            int hc = name.hashCode();
            if (iId > 0)
                hc += iId;
            else if(id != null)
                hc += id.hashCode();
            return hc;
        }



        /**
         * Orders by class name, or by schema.table when no class name is set, then by id. A row
         * with a null id sorts after one with an id. This order shapes the TreeMap copies returned
         * by getCache and close.
         */
        public int compareTo(Object obj) {
            if (obj instanceof SQLRow) {
                SQLRow row = (SQLRow) obj;
                int ric = getClassName().compareTo(row.getClassName());
                if (ric != 0) {
                    return ric;
                }
                if (id == null) {
                    if (row.id == null) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
                else if (row.id == null) {
                    return -1;
                }
                else {
                    return id.compareTo(row.id);
                }
            }
            return toString().compareTo(obj.toString());
        }
    }

    /**
     * Returns true if this fetch policy is lazy, and false if it is eager
     *
     * The mode is determined by the com.selberix.fetch_policy system property,
     * falling back to com.privitec.fetch_policy. By default mode is lazy.
     */
    protected boolean allowLazyCollections() throws CacheException {
        // The result is computed once and kept. com.selberix.fetch_policy wins over
        // com.privitec.fetch_policy. Matching is case-sensitive, so "lazy" is rejected. An unknown
        // value throws and stores nothing, so the next call reads the properties again.
        if (mLazyCollections == null) {
            String policy = System.getProperty("com.selberix.fetch_policy");
            if (policy == null) {
                policy = System.getProperty("com.privitec.fetch_policy");
            }
            if (policy == null) {
                mLazyCollections = Boolean.TRUE;
            }
            else if ("EAGER".equals(policy)) {
                mLazyCollections = Boolean.FALSE;
            }
            else if ("LAZY".equals(policy)) {
                mLazyCollections = Boolean.TRUE;
            }
            else {
                throw new CacheException("Unknown Fetch Policy: " + policy);
            }
        }
        return mLazyCollections.booleanValue();
    }

    /**
     * Iterator over the objects returned by a query.
     * When the result set is exhausted, it and its statement are closed.
     *
     * @see #hasNext()
     */
   protected abstract class ResultSetIterator implements Iterator {
        protected ResultSet mRS;
        private TableBasedClass mClass;
        private int mIdcol;
        private Object mCur;
        boolean atEnd = false;

        public ResultSetIterator(ResultSet rs, TableBasedClass mClass, int idcol) {
            mRS = rs;
            this.mClass = mClass;
            mIdcol = idcol;
            mCur = null;
        }

        /**
         * {@inheritDoc}
         * new implementation is in {@link #nextObject()}
         */
        public boolean hasNext() {
            if (mCur != null)
                return true;

            try {
                return nextObject();
            } catch(Exception e) { throw new RuntimeException("Fatal Error: " + e.getMessage()); }
        }

        /** {@inheritDoc} */
        public Object next() {
            if (mCur == null)
                try {
                    if (!nextObject())  throw new NoSuchElementException();
                } catch(SQLException e) { throw new RuntimeException("Fatal Error: " + e.getMessage()); }
                catch(CacheException e) { throw new RuntimeException("Fatal Error: " + e.getMessage()); }
            Object mRet = mCur;
            mCur = null;
            return mRet;
        }

        /** @throws UnsupportedOperationException as it is {@link  Iterator} */
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Creates object, if it is not created yet.
         * If necessary argument {@link #mCur} is filled.
         * @returns true if next object was created
         *          false if there is no next object
         */
        private boolean nextObject() throws SQLException, CacheException {
            // atEnd keeps later calls away from the closed result set.
            if (atEnd)
                return false;
            if (!mRS.next()) {
                atEnd = true;
                // close resource only if actual return false
                Statement stmnt = mRS.getStatement();
                mRS.close();
                stmnt.close();
                return false;
            }

            Object data = getWire();
            // mIdcol is already 0-based.
            String id = SysListProxy.getString(data, mIdcol);

            SQLRow row = new SQLRow(id, mClass);
            QuickPersistentObject qpo = null;
            if (mCache != null)
                qpo = (QuickPersistentObject) mCache.get(row);
            // Rows already cached reuse their object, so a query never replaces an object the
            // application holds.
            if (qpo == null)
                qpo = createCacheObject(data, mClass, row, mClass.getName(), id, 1, 7506);
            else if (Logger.getDebugCache())
                Logger.out.println("Skipping object " + row.id);
            mCur = qpo.newJavaInstance(true);
            return true;
        }

        protected abstract Object getWire() throws SQLException;
    }




    public void runDummySP() throws CacheServerException, SystemError {
        ((JDBCAdapter)myAdapter()).getClassType("%Library.Persistent");
    }


    protected abstract boolean serverSupportsBulk();


    public void removeClassFromMap(String className) {
        mClassMap.remove(className);
    }


    abstract protected TableBasedClass createQuickCacheClass(ColumnBasedField column) throws CacheException ;


    abstract protected boolean commaSeparatedCollectionsInRS();

    public abstract TableBasedClass createQuickCacheClassByTable(String table, boolean b) throws CacheException;
}
