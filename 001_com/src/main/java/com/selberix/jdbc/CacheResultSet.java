/*
 * Walks forward over rows that the owning statement fetches in blocks, keeping only a row counter,
 * an end flag and a column position while the row data stays on the statement's reply wire. next
 * drives the cursor: it moves the wire past the current row, calls the statement's fetch when the
 * wire runs out, and saves the wire position of the new row. The getters read columns of that row
 * straight from the wire, record whether the value was null and turn text into numbers where
 * needed; label lookups map names to positions through the statement's column list.
 */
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
	/**
	 * The owning statement; this class holds no row data and reaches the column list, the fetch
	 * flag, the fetch size and the reply wire through it, so a second result set over the same
	 * statement would read the same wire.
	 */
	CacheStatement statement;
	/** 0 = before the first row */
	int currentRow;
	/** 1-based position in the current row on the wire */
	int currentColumn = 1;
	/**
	 * Once next sets this, nothing here clears it, so every later next returns false at once.
	 */
	boolean isAfterLast;
	/**
	 * Records whether the latest read through value found null; a label getter that fails in
	 * findColumn leaves it unchanged.
	 */
	private boolean wasNull;

	/**
	 * Only stores the statement; nothing is read or fetched until the first call to next.
	 */
	CacheResultSet(CacheStatement statement) throws SQLException {
		this.statement = statement;
	}

	/** Steps over the current row; when the block is used up, fetches the next one. */
	public synchronized boolean next() throws SQLException {
		// Checked first so calls after the end neither advance the wire nor call fetch again.
		if (isAfterLast) return false;
		// advance is called only once a row is current, with the column position reached in that
		// row and the column count plus one; before the first row there is nothing to step over.
		if (currentRow > 0) statement.input.wire.advance(currentColumn, statement.columns.size() + 1);
		// A fetch is considered on the first call or when the wire reports its end, and fetch is
		// called for the next row number only if fetchDone is false; a zero result ends the
		// cursor. Example: after three rows with atEnd true, fetch(4) runs and a 0 reply sets
		// isAfterLast with currentRow still 3. While atEnd is false, neither fetchDone nor fetch
		// is consulted. On the first call, fetchDone already set ends the cursor without a fetch.
		if ((currentRow == 0 || statement.input.wire.atEnd()) && (statement.fetchDone || statement.fetch(currentRow + 1) == 0)) {
			isAfterLast = true;
			// currentRow is not incremented on this path, so after the end it keeps the last row's
			// number; getRow masks it through isAfterLast.
			return false;
		}
		// Reached only when a row is available: the column position restarts at 1 for the new row,
		// and the wire's row position is saved before true is returned.
		currentColumn = 1;
		statement.input.wire.saveCurrentRowPosition();
		// On the first row this goes from 0 to 1, the values isBeforeFirst and isFirst compare
		// against.
		currentRow++;
		return true;
	}

	/** The current row as a list, one item per column. */
	public SysList getWire() throws SQLException {
		// Reads as many items as the statement lists columns; wasNull and currentColumn are left
		// as they are.
		return statement.input.wire.row(statement.columns.size());
	}

	private Object value(int column) {
		// The column number goes straight to the wire with no range check here, so an index
		// outside the row gets whatever the wire does with it.
		Object v = statement.input.wire.column(column);
		// Set on every read, so wasNull answers for the most recent getter only, as JDBC expects.
		wasNull = v == null;
		return v;
	}

	private Number number(int column) {
		Object v = value(column);
		// A null column yields an Integer 0, so the numeric getters return 0 and callers must
		// check wasNull; a Number is used as is; anything else is trimmed and parsed as a
		// BigDecimal, whose unchecked NumberFormatException escapes for non-numeric text. Example:
		// " 4.7 " parses to 4.7, so getInt gives 4 and getDouble 4.7; "3000000000" gives getInt
		// -1294967296 because intValue keeps the low 32 bits.
		return v == null ? 0 : v instanceof Number n ? n : new BigDecimal(v.toString().trim());
	}

	public boolean wasNull() throws SQLException {
		// Meaningful only after a getter has read a column of the current row.
		return wasNull;
	}

	public Object getObject(int column) throws SQLException {
		// The wire's object comes back unconverted, so its type is whatever the wire produced.
		return value(column);
	}

	public String getString(int column) throws SQLException {
		Object v = value(column);
		// Any non-null value becomes text through toString, so numbers come back in their Java
		// form; null stays null rather than turning into text.
		return v == null ? null : v.toString();
	}

	public int getInt(int column) throws SQLException {
		// Narrows through Number.intValue: a Long or BigDecimal beyond int range wraps instead of
		// failing, and fractions are dropped toward zero.
		return number(column).intValue();
	}

	public long getLong(int column) throws SQLException {
		// Same conversion as getInt through longValue; a null column gives 0.
		return number(column).longValue();
	}

	public double getDouble(int column) throws SQLException {
		// doubleValue may round long or very precise decimal values; a null column gives 0.0.
		return number(column).doubleValue();
	}

	public Object getObject(String label) throws SQLException {
		// Each label getter resolves the name on every call through findColumn, so an unknown
		// label throws SQLException before any read and leaves wasNull as it was.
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
		// Scans the statement's column list in order, taking element 0 of each entry as the label
		// and casting it to String; matching ignores case and the first match wins, so with
		// columns named ID and id both labels give the first one's position. The result is
		// 1-based: the entry at list index 0 gives 1.
		for (int i = 0; i < statement.columns.size(); i++) {
			if (label.equalsIgnoreCase((String) statement.columns.get(i)[0])) return i + 1;
		}
		// A label that matches nothing throws instead of returning 0 or -1; a null label throws
		// NullPointerException from equalsIgnoreCase whenever at least one column exists.
		throw new SQLException("No column " + label);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// A new metadata object is built on every call and is handed the statement's column list
		// itself.
		return new CacheResultSetMetaData(statement.columns);
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	/** The server cursor stays with the statement. */
	public void close() throws SQLException {
	}

	public int getRow() throws SQLException {
		// Before the first row this is 0 through currentRow, and after the end it is 0 through the
		// flag even though currentRow still holds the last row's number.
		return isAfterLast ? 0 : currentRow;
	}

	public boolean isBeforeFirst() throws SQLException {
		// Compares only the counter, so for an empty result, where next ends with currentRow still
		// 0, this stays true while isAfterLast is true as well.
		return currentRow == 0;
	}

	public boolean isAfterLast() throws SQLException {
		return isAfterLast;
	}

	public boolean isFirst() throws SQLException {
		// Also compares only the counter: with a single row, after next returns false the counter
		// is still 1, so this stays true after the end.
		return currentRow == 1;
	}

	public int getType() throws SQLException {
		// Fixed answers matching next, which only moves forward; setFetchDirection further down
		// throws rather than accept a direction.
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	public void setFetchSize(int rows) throws SQLException {
		// Writes straight into the statement's field, so the statement and any later fetch for
		// this cursor see the new value; it is not checked, so 0 or a negative number passes
		// through unchanged.
		statement.fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		// Reads the statement's field, so a size set on the statement shows up here as well.
		return statement.fetchSize;
	}

	/**
	 * From here to the end every method throws SQLFeatureNotSupportedException: no scrolling, no
	 * getters beyond object, string, int, long and double, and no row changes.
	 */
	public boolean absolute(int row) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Array getArray(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Array getArray(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getBinaryStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Blob getBlob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Blob getBlob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean getBoolean(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean getBoolean(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte getByte(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte getByte(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte[] getBytes(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public byte[] getBytes(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Clob getClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Clob getClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Date getDate(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public float getFloat(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public float getFloat(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public NClob getNClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public NClob getNClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getNString(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getNString(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Ref getRef(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Ref getRef(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public RowId getRowId(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public RowId getRowId(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public short getShort(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public short getShort(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Time getTime(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Timestamp getTimestamp(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public URL getURL(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public URL getURL(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Status calls throw too: getWarnings, clearWarnings, isClosed, isLast, unwrap and
	 * isWrapperFor return no default value.
	 */
	public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isClosed() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean relative(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setFetchDirection(int direction) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * Every update method throws, so rows can only be read; getConcurrency also throws rather than
	 * report a read-only mode.
	 */
	public void updateArray(String columnLabel, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateByte(String columnLabel, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateByte(int columnIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDate(String columnLabel, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDate(int columnIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDouble(String columnLabel, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateDouble(int columnIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateFloat(String columnLabel, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateFloat(int columnIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateInt(String columnLabel, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateInt(int columnIndex, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateLong(String columnLabel, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateLong(int columnIndex, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNString(String columnLabel, String nString) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNString(int columnIndex, String nString) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNull(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateNull(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(String columnLabel, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateObject(int columnIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateShort(String columnLabel, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateShort(int columnIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTime(String columnLabel, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTime(int columnIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
