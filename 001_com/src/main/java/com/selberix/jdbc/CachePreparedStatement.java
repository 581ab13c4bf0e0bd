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
	private final List<Object> params = new ArrayList<>();

	CachePreparedStatement(CacheConnection connection, String sql, int type) throws SQLException {
		super(connection, type);
		prepare(sql);
	}

	public ResultSet executeQuery() throws SQLException {
		execute();
		return getResultSet();
	}

	public int executeUpdate() throws SQLException {
		execute();
		return getUpdateCount();
	}

	public boolean execute() throws SQLException {
		return run(params.toArray());
	}

	public void setObject(int index, Object x) throws SQLException {
		while (params.size() < index) params.add(null);
		params.set(index - 1, x);
	}

	public void setNull(int index, int sqlType) throws SQLException {
		setObject(index, null);
	}

	public void setString(int index, String x) throws SQLException {
		setObject(index, x);
	}

	public void setInt(int index, int x) throws SQLException {
		setObject(index, x);
	}

	public void setLong(int index, long x) throws SQLException {
		setObject(index, x);
	}

	public void setDouble(int index, double x) throws SQLException {
		setObject(index, x);
	}

	public void setBytes(int index, byte[] x) throws SQLException {
		setObject(index, x);
	}

	public void clearParameters() throws SQLException {
		params.clear();
	}

	public void addBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setArray(int a0, Array a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setAsciiStream(int a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBigDecimal(int a0, BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBinaryStream(int a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBlob(int a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBlob(int a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBlob(int a0, Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBoolean(int a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setByte(int a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCharacterStream(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setClob(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setClob(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setClob(int a0, Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setDate(int a0, Date a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setDate(int a0, Date a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setFloat(int a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNCharacterStream(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNClob(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNClob(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNClob(int a0, NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNString(int a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNull(int a0, int a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setObject(int a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setRef(int a0, Ref a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setRowId(int a0, RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setSQLXML(int a0, SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setShort(int a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTime(int a0, Time a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTime(int a0, Time a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTimestamp(int a0, Timestamp a1, Calendar a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setTimestamp(int a0, Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setURL(int a0, URL a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setUnicodeStream(int a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
