/*
 * Serves JDBC column metadata from a list of per-column arrays kept in memory. Each array holds
 * the name at index 0, an Integer JDBC type at index 1 and a type-name String at index 2. A
 * 1-based JDBC column number maps to list entry column - 1. Each of the other metadata queries,
 * and the wrapper checks, throws SQLFeatureNotSupportedException.
 */
package com.selberix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

/**
 * The columns of a result: label, JDBC type and type name, as the server sent them.
 */
class CacheResultSetMetaData implements ResultSetMetaData {
	/**
	 * The list is held by reference, so later changes the caller makes to it show through here;
	 * its size is the column count.
	 */
	private final List<Object[]> columns;

	CacheResultSetMetaData(List<Object[]> columns) {
		this.columns = columns;
	}

	public int getColumnCount() throws SQLException {
		return columns.size();
	}

	public String getColumnName(int column) throws SQLException {
		// Column 1 reads columns.get(0)[0]; a column of 0, or one above getColumnCount(), throws
		// IndexOutOfBoundsException from the list rather than an SQLException.
		return (String) columns.get(column - 1)[0];
	}

	public String getColumnLabel(int column) throws SQLException {
		// No separate alias is kept, so the label is always the name.
		return getColumnName(column);
	}

	public int getColumnType(int column) throws SQLException {
		// Entry 1 is unboxed here, so a null type in the array throws NullPointerException.
		return (Integer) columns.get(column - 1)[1];
	}

	public String getColumnTypeName(int column) throws SQLException {
		return (String) columns.get(column - 1)[2];
	}

	public String getCatalogName(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getColumnClassName(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getColumnDisplaySize(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getPrecision(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getScale(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getSchemaName(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getTableName(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isAutoIncrement(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isCaseSensitive(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isCurrency(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isDefinitelyWritable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int isNullable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isReadOnly(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isSearchable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isSigned(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Because isWrapperFor and unwrap also throw, callers cannot use the Wrapper interface to
	 * probe this class.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isWritable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
