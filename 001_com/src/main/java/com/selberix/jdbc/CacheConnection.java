/*
 * Implements a JDBC connection over one socket to the server. The constructor parses the URL,
 * opens buffered streams and an optional log file, and sends LOGIN through a control statement.
 * From the reply it keeps the protocol version, the job id and the Unicode flag. Connection-level
 * requests reuse that control statement, and most of them are synchronized on the connection.
 * Light databases registered here are told before the socket closes. Metadata is a reflective
 * proxy, and most of the remaining Connection methods throw.
 */
package com.selberix.jdbc;

import com.selberix.VersionInfo;
import com.selberix.cache.quick.LightDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection to the database server, jdbc:Cache://host:port/NAMESPACE[/logfile].
 * Each request is one SysList [cursor number, message type, arguments...]; each reply one SysList
 * [result code, results...], or [-1, message, SQLState] for an error.
 */
public class CacheConnection implements Connection {
	/** [namespace, user, password] gives [protocol version, job id, 1 if a Unicode server] */
	public static final int LOGIN = 1;
	/** [preparsed SQL, its parameter values] gives [server cursor number] */
	public static final int PREPARE = 2;
	/** [values of the user's ? parameters] gives [update count or -1, columns, (label, JDBC type, type name)...] */
	public static final int EXECUTE = 3;
	/** [row (0 = the last row), count] gives [first row, rows, their columns...]; code 100 = no rows beyond */
	public static final int FETCH_STATIC_CURSOR = 4;
	public static final int CLOSE = 5;
	/** [1 or 0] */
	public static final int AUTO_COMMIT = 6;
	/**
	 * COMMIT and ROLLBACK are sent with no arguments.
	 */
	public static final int COMMIT = 7;
	public static final int ROLLBACK = 8;
	/** gives [1 if the transaction holds uncommitted work, else 0] */
	public static final int IN_TRANSACTION = 9;

	OutputStream outputStream;
	InputStream inputStream;
	/**
	 * Only the value before login; the constructor replaces it with the version the server
	 * returns.
	 */
	int protocolVersion = 44;
	LogFileStream logFile;
	ConnectionInfo connectionInfo;
	final MessageCount messageCount = new MessageCount();

	private final String url;
	private final String user;
	private final Socket socket;
	private final String jobID;
	/**
	 * The last value sent; getAutoCommit answers from it without asking the server.
	 */
	private boolean autoCommit = true;
	/** sends the connection's own requests, on cursor 0 */
	private final CacheStatement control;

	CacheConnection(String url, Properties info) throws SQLException {
		this.url = url;
		user = info.getProperty("user");
		// host:port, namespace, and the log file, which may hold slashes of its own
		String[] parts = url.substring(CacheDriver.PREFIX.length()).split("/", 3);
		// Splits at the last colon, so everything before it is the host. With no colon the index
		// is -1 and substring throws; a non-numeric port throws NumberFormatException, which the
		// IOException handler does not catch.
		int colon = parts[0].lastIndexOf(':');
		try {
			socket = new Socket(parts[0].substring(0, colon), Integer.parseInt(parts[0].substring(colon + 1)));
			outputStream = new BufferedOutputStream(socket.getOutputStream());
			inputStream = new BufferedInputStream(socket.getInputStream());
			// A log file is opened only when the URL has a third part.
			if (parts.length > 2) logFile = new LogFileStream(parts[2]);
		} catch (IOException e) {
			// Socket and stream failures become the driver's link-failure exception.
			throw InStream.linkFailure(e);
		}
		// The control statement must exist before LOGIN and is forward-only; every
		// connection-level request below reuses it.
		control = new CacheStatement(this, ResultSet.TYPE_FORWARD_ONLY);
		control.request(LOGIN, parts[1], user, info.getProperty("password"));
		// The reply fields are read in order, version, job id, then the Unicode flag; reordering
		// these calls would misread them.
		SysList reply = control.input.wire;
		protocolVersion = reply.getInt();
		jobID = reply.getString();
		// Only 1 counts as a Unicode server; any other value is taken as not.
		connectionInfo = new ConnectionInfo(protocolVersion, null, reply.getInt() == 1);
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public String getCacheJobID() throws SQLException {
		return jobID;
	}

	/**
	 * Synchronized so that this request and the read of its reply do not interleave with the other
	 * synchronized control requests on this connection.
	 */
	public synchronized boolean inTransaction() throws SQLException {
		control.request(IN_TRANSACTION);
		// The server is asked every time; unlike autoCommit, nothing is cached.
		return control.input.wire.getInt() == 1;
	}

	public Statement createStatement() throws SQLException {
		return new CacheStatement(this, ResultSet.TYPE_FORWARD_ONLY);
	}

	/**
	 * Concurrency is ignored; only the result set type reaches the statement.
	 */
	public Statement createStatement(int type, int concurrency) throws SQLException {
		return new CacheStatement(this, type);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return new CachePreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY);
	}

	/**
	 * As with createStatement, concurrency is dropped and only the type is passed on.
	 */
	public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
		return new CachePreparedStatement(this, sql, type);
	}

	public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
		// The flag is recorded only after the request returns, so a request that throws leaves
		// getAutoCommit unchanged.
		control.request(AUTO_COMMIT, autoCommit ? 1 : 0);
		this.autoCommit = autoCommit;
	}

	public boolean getAutoCommit() throws SQLException {
		return autoCommit;
	}

	public synchronized void commit() throws SQLException {
		control.request(COMMIT);
	}

	public synchronized void rollback() throws SQLException {
		control.request(ROLLBACK);
	}

	/** The statement for the object layer's row operations on this connection. */
	public QuickStatement createQuickStatement() throws SQLException {
		return new QuickStatement(this);
	}

	/** The light databases on this connection, told when it closes. */
	public Databases registerDatabase() {
		// Returns the connection's one shared registry rather than registering anything; the
		// caller registers itself on it.
		return databases;
	}

	/**
	 * Synchronized so that registration and the close-time snapshot can come from different
	 * threads; all() returns a copy, so a database may unregister while being notified.
	 */
	public static class Databases {
		private final java.util.List<LightDatabase> list = new java.util.ArrayList<>();
		public synchronized void register(LightDatabase db) { list.add(db); }
		public synchronized void unregister(LightDatabase db) { list.remove(db); }
		synchronized LightDatabase[] all() { return list.toArray(new LightDatabase[0]); }
	}

	private final Databases databases = new Databases();

	public void close() throws SQLException {
		// Databases are notified from a snapshot, before the socket is closed.
		for (LightDatabase db : databases.all()) db.onConnectionClosed();
		try {
			socket.close();
		} catch (IOException e) {
			throw new SQLException(e);
		}
		// The log file is closed last, and only if one was opened.
		if (logFile != null) logFile.close();
	}

	public boolean isClosed() throws SQLException {
		// Socket.isClosed reports only a local close; a peer that disconnects does not show here.
		return socket.isClosed();
	}

	/** Answers the URL, the user, the product name "Cache" and the driver's versions; nothing else. */
	public DatabaseMetaData getMetaData() throws SQLException {
		// Calls are dispatched on the method name alone, so overloads share one answer. The
		// proxy's own toString, equals and hashCode also reach the default branch and throw.
		return (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "getURL" -> url;
					case "getUserName" -> user;
					// Inside the lambda, this is the connection, since a lambda has no this of its
					// own.
					case "getConnection" -> this;
					case "getDatabaseProductName" -> "Cache";
					case "getDriverName" -> CacheDriver.class.getName();
					case "getDriverVersion" -> VersionInfo.getClientVersion();
					case "getDriverMajorVersion" -> VersionInfo.getMajorVersion();
					case "getDriverMinorVersion" -> VersionInfo.getMinorVersion();
					// The text before the first dot of the JDBC version string is the major number
					// and the text after it the minor; a string with no dot makes the minor lookup
					// throw.
					case "getJDBCMajorVersion" -> Integer.valueOf(VersionInfo.getJDBCVersion().split("\\.")[0]);
					case "getJDBCMinorVersion" -> Integer.valueOf(VersionInfo.getJDBCVersion().split("\\.")[1]);
					default -> throw new SQLFeatureNotSupportedException(method.getName());
				});
	}

	/**
	 * This and the methods below throw SQLFeatureNotSupportedException, including the holdability
	 * forms of createStatement and prepareStatement.
	 */
	public void abort(Executor executor) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getCatalog() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Properties getClientInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getClientInfo(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getNetworkTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getSchema() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getTransactionIsolation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isReadOnly() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isValid(int timeout) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String nativeSQL(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public CallableStatement prepareCall(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void rollback(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCatalog(String catalog) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * The client-info setters throw SQLClientInfoException instead, since their signatures allow
	 * only that exception.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	public void setHoldability(int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setReadOnly(boolean readOnly) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Savepoint setSavepoint(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setSchema(String schema) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTransactionIsolation(int level) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
