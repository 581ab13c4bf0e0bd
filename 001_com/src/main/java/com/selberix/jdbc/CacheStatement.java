package com.selberix.jdbc;

import java.sql.*;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement on a server cursor of its own. Its SQL goes through the preparser; the server gets
 * the preparsed text and the values taken out of it, and at execution the values of the user's ?.
 */
class CacheStatement implements Statement {
	CacheConnection connection;
	OutStream output;
	InStream input;
	int fetchSize;
	/** the server reported that no rows follow the last fetched block */
	boolean fetchDone;
	/** the result's columns: label, JDBC type, type name */
	List<Object[]> columns = new ArrayList<>();
	int serverCursorNumber;
	private final int type;
	private int updateCount = -1;
	private CacheResultSet resultSet;

	CacheStatement(CacheConnection connection, int type) {
		this.connection = connection;
		this.type = type;
		output = new OutStream(connection.outputStream, connection.logFile);
		output.setConnection(connection);
		input = new InStream(connection.inputStream, connection.logFile);
	}

	/** Sends one request on this statement's cursor and reads its reply; returns the result code. */
	int request(int messageType, Object... args) throws SQLException {
		synchronized (connection.messageCount) {
			output.wire.writeHeader(serverCursorNumber, messageType);
			for (Object arg : args) output.wire.set(arg);
			output.send(connection.messageCount.getCount());
			return input.readHeader(serverCursorNumber, 0, 100);
		}
	}

	/** Preparses sql and prepares it on a new server cursor. */
	void prepare(String sql) throws SQLException {
		close();
		PreparserInterface p = PreparserInterface.createPreparserS(sql, true, false);
		p.preparse();
		List<Object> args = new ArrayList<>();
		args.add(p.getPreparsedSQL());
		for (int i = 0; i < p.getParametersCount(); i++) args.add(p.getParameter(i).getValue());
		request(CacheConnection.PREPARE, args.toArray());
		serverCursorNumber = input.wire.getInt();
	}

	/** Executes the prepared statement with the values of the user's ?; a query gets a result set. */
	boolean run(Object... params) throws SQLException {
		request(CacheConnection.EXECUTE, params);
		SysList reply = input.wire;
		updateCount = reply.getInt();
		columns = new ArrayList<>();
		for (int n = reply.getInt(); n > 0; n--) columns.add(new Object[] {reply.getString(), reply.getInt(), reply.getString()});
		fetchDone = false;
		resultSet = updateCount >= 0 ? null
				: type == ResultSet.TYPE_SCROLL_INSENSITIVE ? new CacheStaticResultSet(this) : new CacheResultSet(this);
		return resultSet != null;
	}

	/** Fetches the block of rows from row on into input.wire; returns the number of rows in it. */
	int fetch(int row) throws SQLException {
		fetchDone = request(CacheConnection.FETCH_STATIC_CURSOR, row, fetchSize == 0 ? 10 : fetchSize) == 100;
		input.wire.getInt();
		return input.wire.getInt();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		execute(sql);
		return resultSet;
	}

	public int executeUpdate(String sql) throws SQLException {
		execute(sql);
		return updateCount;
	}

	public boolean execute(String sql) throws SQLException {
		prepare(sql);
		return run();
	}

	public ResultSet getResultSet() throws SQLException {
		return resultSet;
	}

	public int getUpdateCount() throws SQLException {
		return updateCount;
	}

	/** Closes the server cursor. */
	public void close() throws SQLException {
		if (serverCursorNumber != 0) request(CacheConnection.CLOSE);
		serverCursorNumber = 0;
	}

	public void setFetchSize(int rows) throws SQLException {
		fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public int getResultSetType() throws SQLException {
		return type;
	}

	public void addBatch(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void cancel() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void clearBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void closeOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean execute(String a0, int[] a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean execute(String a0, String[] a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean execute(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int[] executeBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int executeUpdate(String a0, int[] a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int executeUpdate(String a0, String[] a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int executeUpdate(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getMaxFieldSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getMaxRows() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean getMoreResults() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean getMoreResults(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getQueryTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getResultSetConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isCloseOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isClosed() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isPoolable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isWrapperFor(Class<?> a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCursorName(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setEscapeProcessing(boolean a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setFetchDirection(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setMaxFieldSize(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setMaxRows(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setPoolable(boolean a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setQueryTimeout(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T unwrap(Class<T> a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
