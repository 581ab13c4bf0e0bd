package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward cursor over a server cursor: rows come in blocks of the statement's fetch size, and
 * the getters read the current row from the statement's reply wire.
 */
public class CacheResultSet implements ResultSet {
	CacheStatement statement;
	/** 0 = before the first row */
	int currentRow;
	/** 1-based position in the current row on the wire */
	int currentColumn = 1;
	boolean isAfterLast;
	private boolean wasNull;

	CacheResultSet(CacheStatement statement) throws SQLException {
		this.statement = statement;
	}

	/** Steps over the current row; when the block is used up, fetches the next one. */
	public synchronized boolean next() throws SQLException {
		if (isAfterLast) return false;
		if (currentRow > 0) statement.input.wire.advance(currentColumn, statement.columns.size() + 1);
		if ((currentRow == 0 || statement.input.wire.atEnd()) && (statement.fetchDone || statement.fetch(currentRow + 1) == 0)) {
			isAfterLast = true;
			return false;
		}
		currentColumn = 1;
		statement.input.wire.saveCurrentRowPosition();
		currentRow++;
		return true;
	}

	/** The current row as a list, one item per column. */
	public SysList getWire() throws SQLException {
		return statement.input.wire.row(statement.columns.size());
	}

	private Object value(int column) {
		Object v = statement.input.wire.column(column);
		wasNull = v == null;
		return v;
	}

	private Number number(int column) {
		Object v = value(column);
		return v == null ? 0 : v instanceof Number n ? n : new BigDecimal(v.toString().trim());
	}

	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	public Object getObject(int column) throws SQLException {
		return value(column);
	}

	public String getString(int column) throws SQLException {
		Object v = value(column);
		return v == null ? null : v.toString();
	}

	public int getInt(int column) throws SQLException {
		return number(column).intValue();
	}

	public long getLong(int column) throws SQLException {
		return number(column).longValue();
	}

	public double getDouble(int column) throws SQLException {
		return number(column).doubleValue();
	}

	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}

	public String getString(String label) throws SQLException {
		return getString(findColumn(label));
	}

	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}

	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}

	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}

	public int findColumn(String label) throws SQLException {
		for (int i = 0; i < statement.columns.size(); i++) {
			if (label.equalsIgnoreCase((String) statement.columns.get(i)[0])) return i + 1;
		}
		throw new SQLException("No column " + label);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return new CacheResultSetMetaData(statement.columns);
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	/** The server cursor stays with the statement. */
	public void close() throws SQLException {
	}

	public int getRow() throws SQLException {
		return isAfterLast ? 0 : currentRow;
	}

	public boolean isBeforeFirst() throws SQLException {
		return currentRow == 0;
	}

	public boolean isAfterLast() throws SQLException {
		return isAfterLast;
	}

	public boolean isFirst() throws SQLException {
		return currentRow == 1;
	}

	public int getType() throws SQLException {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	public void setFetchSize(int rows) throws SQLException {
		statement.fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		return statement.fetchSize;
	}

	public boolean absolute(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Array getArray(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Array getArray(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getAsciiStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getAsciiStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getBinaryStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getBinaryStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Blob getBlob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Blob getBlob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean getBoolean(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean getBoolean(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte getByte(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte getByte(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte[] getBytes(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte[] getBytes(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getCharacterStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Clob getClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Clob getClob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(int a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public float getFloat(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public float getFloat(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getNCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getNCharacterStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public NClob getNClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public NClob getNClob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getNString(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getNString(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Ref getRef(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Ref getRef(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public RowId getRowId(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public RowId getRowId(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLXML getSQLXML(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLXML getSQLXML(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public short getShort(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public short getShort(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(int a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public URL getURL(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public URL getURL(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getUnicodeStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getUnicodeStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isClosed() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isWrapperFor(Class<?> a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean relative(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setFetchDirection(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T unwrap(Class<T> a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateArray(String a0, Array a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateArray(int a0, Array a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(int a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(int a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(String a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(String a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(String a0, Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(int a0, InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(int a0, InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(int a0, Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBoolean(String a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBoolean(int a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateByte(String a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateByte(int a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBytes(String a0, byte[] a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBytes(int a0, byte[] a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(String a0, Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(int a0, Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDate(String a0, Date a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDate(int a0, Date a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDouble(String a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDouble(int a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateFloat(String a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateFloat(int a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateInt(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateInt(int a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateLong(String a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateLong(int a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(String a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(String a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(String a0, NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(int a0, Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(int a0, Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(int a0, NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNString(int a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNull(String a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNull(int a0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(String a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(String a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(int a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(int a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRef(String a0, Ref a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRef(int a0, Ref a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRowId(String a0, RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRowId(int a0, RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateSQLXML(String a0, SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateSQLXML(int a0, SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateShort(String a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateShort(int a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateString(int a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTime(String a0, Time a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTime(int a0, Time a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTimestamp(String a0, Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTimestamp(int a0, Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
