/*
 * Holds one statement whose SQL is prepared in the constructor, and collects parameter values in a
 * list addressed from index 1 until an execute call hands them as an array to the inherited run
 * method. executeQuery and executeUpdate both go through execute and then report the inherited
 * result set or update count. Each supported typed setter boxes its value and funnels into
 * setObject, and values stay set across executions until clearParameters. The rest of the
 * interface throws SQLFeatureNotSupportedException.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A prepared statement: prepared on the server once, executed with the values set for its ?.
 */
class CachePreparedStatement extends CacheStatement implements PreparedStatement {
	/**
	 * Element 0 holds parameter 1; the list grows as higher indexes are set, and it keeps its
	 * values from one execution to the next.
	 */
	private final List<Object> params = new ArrayList<>();

	/**
	 * The SQL is prepared inside the constructor, so a failure to prepare reaches the caller as an
	 * SQLException and no statement object is returned.
	 */
	CachePreparedStatement(CacheConnection connection, String sql, int type) throws SQLException {
		super(connection, type);
		prepare(sql);
	}

	/**
	 * The boolean from execute is not looked at; whatever getResultSet reports afterwards is
	 * returned.
	 */
	public ResultSet executeQuery() throws SQLException {
		execute();
		return getResultSet();
	}

	/**
	 * Runs the same way as executeQuery, then returns getUpdateCount instead.
	 */
	public int executeUpdate() throws SQLException {
		execute();
		return getUpdateCount();
	}

	/**
	 * toArray builds a new array, so run gets a snapshot whose length is the highest index set so
	 * far, with unset gaps as null. Example: after only setObject(2, x) the array is [null, x].
	 */
	public boolean execute() throws SQLException {
		return run(params.toArray());
	}

	/**
	 * Pads with nulls up to index, then overwrites slot index - 1. Example: on an empty list,
	 * setObject(3, x) adds three nulls and replaces the third, giving [null, null, x]; setting
	 * index 3 again just overwrites it. An index of 0 or below throws IndexOutOfBoundsException
	 * from set, not an SQLException.
	 */
	public void setObject(int index, Object x) throws SQLException {
		while (params.size() < index) params.add(null);
		params.set(index - 1, x);
	}

	/**
	 * The SQL type is dropped; the null is stored like any other value.
	 */
	public void setNull(int index, int sqlType) throws SQLException {
		setObject(index, null);
	}

	public void setString(int index, String x) throws SQLException {
		setObject(index, x);
	}

	/**
	 * int, long and double values are boxed to Integer, Long and Double before storage, so run
	 * receives the wrapper objects.
	 */
	public void setInt(int index, int x) throws SQLException {
		setObject(index, x);
	}

	public void setLong(int index, long x) throws SQLException {
		setObject(index, x);
	}

	public void setDouble(int index, double x) throws SQLException {
		setObject(index, x);
	}

	/**
	 * The array reference itself is stored, so changes made to it before execute change the bytes
	 * that are sent.
	 */
	public void setBytes(int index, byte[] x) throws SQLException {
		setObject(index, x);
	}

	/**
	 * After this, the next execute sends an empty array unless parameters are set again.
	 */
	public void clearParameters() throws SQLException {
		params.clear();
	}

	/**
	 * All methods from here on throw SQLFeatureNotSupportedException, covering batching, both
	 * metadata calls and setters for types such as boolean, float, dates and streams.
	 */
	public void addBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setArray(int parameterIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBlob(int parameterIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setByte(int parameterIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setClob(int parameterIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setDate(int parameterIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setFloat(int parameterIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNClob(int parameterIndex, NClob value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNString(int parameterIndex, String value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setRef(int parameterIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setShort(int parameterIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTime(int parameterIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setURL(int parameterIndex, URL x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
