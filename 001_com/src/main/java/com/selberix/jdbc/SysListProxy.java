package com.selberix.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Static access to row and value lists, which the object layer holds as plain Objects. Each is a
 * SysList: items in order, a read cursor, and UNDEFINED for an item not sent. Random access
 * (getString(list, pos) and the like) is 0-based and leaves the cursor alone.
 */
public class SysListProxy {

	public static Object createSysList() {
		return new SysList();
	}

	public static Object createSysList(ConnectionInfo info) {
		SysList l = new SysList();
		l.setConnectionInfo(info);
		return l;
	}

	public static Object createSysList(byte[] data, ConnectionInfo info) {
		return getSysList(data);
	}

	public static Object createSysList(byte[] data, boolean b, ConnectionInfo info) {
		return getSysList(data);
	}

	/** The list an item holds: itself, or the list its bytes hold (IllegalArgumentException if they hold none). */
	public static Object getSysList(Object item) {
		// A SysList is returned itself, not a copy.
		if (item instanceof SysList) return item;
		try {
			// Any other item is cast to byte[], so a different type throws ClassCastException.
			return new SysList((byte[]) item);
		} catch (IOException e) {
			throw new IllegalArgumentException("Incorrect list", e);
		}
	}

	/** The items of a SysList, or a plain java.util.List as it is. */
	public static List<Object> items(Object list) {
		// No copy is made. A plain List, or a SysList's own items, is returned itself, so changes
		// write through.
		return list instanceof List ? (List<Object>) list : ((SysList) list).items;
	}

	/** A list item as a column value: a nested list as its bytes, undefined as null, a plain java.util.Date as a Timestamp. */
	public static Object value(Object item) throws SQLException {
		try {
			// Only an exact java.util.Date is converted. Subclasses such as java.sql.Timestamp
			// pass through unchanged.
			if (item != null && item.getClass() == java.util.Date.class) return new java.sql.Timestamp(((java.util.Date) item).getTime());
			// Nested lists go as their wire bytes, the same format SysList(byte[]) parses.
			return item instanceof SysList ? ((SysList) item).toBytes() : item == SysList.UNDEFINED ? null : item;
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Resets only the read cursor; rowStart is kept.
	 */
	public static void rewind(Object list) { ((SysList) list).pos = 0; }
	public static boolean atEnd(Object list) { return ((SysList) list).atEnd(); }
	public static boolean isUndefined(Object item) { return item == SysList.UNDEFINED; }
	public static int countItems(Object list) { return ((SysList) list).items.size(); }
	public static void clearList(Object list) { items(list).clear(); rewind(list); }

	public static String getString(Object list, int pos) throws SQLException {
		Object o = getWrappedItem(list, pos);
		return o == null ? null : o.toString();
	}

	/**
	 * 0-based, and the cursor is not moved.
	 */
	public static Object getWrappedItem(Object list, int pos) throws SQLException {
		return items(list).get(pos);
	}

	public static Object getByte(Object list, int pos) throws SQLException {
		return getWrappedItem(list, pos);
	}

	public static int getBinaryLength(Object item) {
		// For text this counts chars, not encoded bytes.
		return item instanceof byte[] ? ((byte[]) item).length : item == null ? 0 : item.toString().length();
	}

	public static String getString(Object list) throws SQLException { return ((SysList) list).getString(); }
	public static int getInteger(Object list) throws SQLException { return ((SysList) list).getInt(); }
	public static Object getObject(Object list) throws SQLException { return ((SysList) list).get(); }
	public static Object getSubList(Object list, int n) throws SQLException { return ((SysList) list).get(); }

	public static void setString(Object list, String s) throws SQLException { ((SysList) list).set(s); }
	public static void setInteger(Object list, int i) throws SQLException { ((SysList) list).set(i); }
	public static void setObject(Object list, Object o) { ((SysList) list).set(o); }
	public static void setUndefined(Object list) { ((SysList) list).set(SysList.UNDEFINED); }
	/**
	 * The src items are appended after dest's; src and both cursors are unchanged.
	 */
	public static void concatenate(Object dest, Object src) throws SQLException { items(dest).addAll(items(src)); }

	public static Object wrapListOfReferences(List ids, ConnectionInfo info) throws SQLException { return wrapListOfDatatypes(ids, info); }
	public static Object wrapMapOfReferences(Map ids, ConnectionInfo info) throws SQLException { return wrapMapOfDatatypes(ids, info); }

	/** A list packed into one column value. */
	public static Object wrapListOfDatatypes(List values, ConnectionInfo info) throws SQLException {
		Object l = createSysList(info);
		// Items are added in list order.
		items(l).addAll(values);
		return l;
	}

	/** A map packed into one column value: key, value, key, value ... */
	public static Object wrapMapOfDatatypes(Map values, ConnectionInfo info) throws SQLException {
		Object l = createSysList(info);
		// The map's iteration order decides the pair order. A LinkedHashMap {a=1, b=2} gives [a,
		// 1, b, 2].
		for (Object e : values.entrySet()) {
			setObject(l, ((Map.Entry) e).getKey());
			setObject(l, ((Map.Entry) e).getValue());
		}
		return l;
	}
}
