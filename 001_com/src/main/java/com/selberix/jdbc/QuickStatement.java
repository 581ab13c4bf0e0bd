package com.selberix.jdbc;

import com.selberix.cache.TableLayout;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.selberix.cache.TableLayout.q;

/**
 * The row operations of the object layer, as SQL on one connection with the values bound as
 * parameters. Tables and columns are those TableLayout gives a class; rows travel as SysLists with
 * one item per column of the class table (ID first, then the class chain, then the columns).
 * Value lists to create or store are [ncols, v1 ... vn] over the columns after the chain; an
 * undefined item leaves its column alone.
 */
public class QuickStatement {

	/** A column that is not written. */
	public static final Object UNCHANGED_OBJECT = SysList.UNDEFINED;

	/** A child-table element. */
	public static class ChildTableRow {
		public Object data;
	}

	private final Connection mConnection;
	/**
	 * Layouts are cached per schema.table for the life of this object, so a later change to the
	 * dictionary is not seen.
	 */
	private final Map<String, TableLayout> mLayouts = new HashMap<String, TableLayout>();

	public QuickStatement(Connection connection) {
		mConnection = connection;
	}

	private TableLayout layout(String schema, String table) throws SQLException {
		// The key keeps the case it was given, while table() upper-cases the names. "a.b" and
		// "A.B" are therefore cached separately.
		String key = schema + "." + table;
		TableLayout t = mLayouts.get(key);
		if (t == null) {
			t = TableLayout.readByTable(mConnection, schema, table);
			// A table that no class maps to is an error here, not a null result.
			if (t == null) throw new SQLException("No class has table " + key);
			mLayouts.put(key, t);
		}
		return t;
	}

	private static String table(String schema, String table) {
		// Names are upper-cased and then quoted, so they only match tables whose SQL names are
		// upper case.
		return q(schema.toUpperCase()) + "." + q(table.toUpperCase());
	}

	private ResultSet select(String schema, String table, String where, Object... params) throws SQLException {
		// The where text is appended straight after the table name, so it must start with a space.
		// Params are bound in order.
		return TableLayout.query(mConnection, "select * from " + table(schema, table) + where, params);
	}

	/** The current row of rs as a SysList, one item per column. */
	public static SysList row(ResultSet rs) throws SQLException {
		SysList l = new SysList();
		// Items are appended in column order, starting from column 1.
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) l.set(rs.getObject(i));
		return l;
	}

	public Object query(String queryName, String tableOrType, int batch, Object params) throws SQLException { throw new SQLFeatureNotSupportedException(); }

	public Object load(String schema, String table, Object id, int ready) throws SQLException {
		ResultSet rs = select(schema, table, " where " + q(TableLayout.ID) + " = ?", id);
		// Only the first matching row is returned. An id with no row gives null.
		return rs.next() ? row(rs) : null;
	}

	public Object loadByPk(String schema, String table, Object keyList, int ready) throws SQLException {
		// The id is asked for as VARCHAR, so load receives it as a String.
		Object id = findRowIdByPrimaryKey(schema, table, keyList, Types.VARCHAR);
		return id == null ? null : load(schema, table, id, ready);
	}

	public Object findRowIdByPrimaryKey(String schema, String table, Object keyList, int idJdbcType) throws SQLException {
		return findRowIdByConstraint(schema, table, null, keyList, idJdbcType);
	}

	/** The id of the row whose index (by SQL name; null = the primary key) has the key values, or null. */
	public Object findRowIdByConstraint(String schema, String table, String constraint, Object keyList, int idJdbcType) throws SQLException {
		TableLayout t = layout(schema, table);
		for (String[] m : t.members) {
			// Members of a kind above IDKEY are skipped. With no constraint, only a member flagged
			// 'P' counts. Otherwise a member counts when m[5] or m[1] equals the constraint,
			// ignoring case. The first member that counts decides the result.
			if (TableLayout.kind(m) > TableLayout.IDKEY || (constraint == null ? !TableLayout.hasFlag(m, 'P') : !constraint.equalsIgnoreCase(m[5]) && !constraint.equalsIgnoreCase(m[1]))) continue;
			StringBuilder where = new StringBuilder();
			// keyList gives the values in the order of the index's properties. Extra items are
			// ignored; too few throw IndexOutOfBoundsException at subList.
			List<Object> values = SysListProxy.items(keyList);
			// m[7] lists the property names split by spaces or commas; "A, B" gives [A, B].
			String[] props = m[7].split("[ ,]+");
			// Two properties give the clause ` where "C1" = ? and "C2" = ?`.
			for (String p : props) where.append(where.length() == 0 ? " where " : " and ").append(q(TableLayout.column(t.property(mConnection, p)))).append(" = ?");
			ResultSet rs = TableLayout.query(mConnection, "select " + q(TableLayout.ID) + " from " + t.getFullTable() + where, values.subList(0, props.length).toArray());
			return rs.next() ? id(rs.getObject(1), idJdbcType) : null;
		}
		// Reached only when no member matches.
		throw new SQLException("Table " + schema + "." + table + " has no key " + constraint);
	}

	private static Object id(Object id, int idJdbcType) {
		// For VARCHAR the id becomes its text, so 42L gives "42". Any other type returns the id
		// unchanged.
		return idJdbcType == Types.VARCHAR && id != null ? id.toString() : id;
	}

	public Object removeByPk(String schema, String table, Object keyList, int ready) throws SQLException {
		Object id = findRowIdByPrimaryKey(schema, table, keyList, Types.VARCHAR);
		return id == null ? null : remove(schema, table, id, ready);
	}

	/** Deletes the object's rows: in every table of its class's hierarchy and of its subclasses, and in their child tables. */
	public Object remove(String schema, String table, Object id, int ready) throws SQLException {
		TableLayout t = layout(schema, table);
		int n = 0;
		ResultSet rs = TableLayout.query(mConnection, "select NAME from DICT.CLASSES where KIND = '21'");
		List<String> names = new ArrayList<String>();
		while (rs.next()) names.add(rs.getString(1));
		for (String name : names) {
			TableLayout o = TableLayout.read(mConnection, name);
			String chain = o.getChain(mConnection);
			// Names are matched with their ~ delimiters, so a class A does not match AB. A class
			// counts if t is in its chain, or if it is in t's chain.
			if (!chain.contains("~" + t.getName() + "~") && !t.getChain(mConnection).contains("~" + name + "~")) continue;
			for (String[] m : o.properties(mConnection))
				if (TableLayout.isChildTable(m)) removeChildTable(o.getSchema(), o.childTable(m), id, 0);
			n += TableLayout.update(mConnection, "delete from " + o.getFullTable() + " where " + q(TableLayout.ID) + " = ?", id);
		}
		// Only rows deleted from class tables are counted, not child rows.
		return n;
	}

	/** idList is [count, id1, id2 ...]; the reply holds one row sub-list (or null) per id. */
	public Object bulkLoad(String schema, String table, Object idList, int ready) throws SQLException {
		SysList reply = new SysList();
		List<Object> ids = SysListProxy.items(idList);
		// Item 0 (the count) is skipped, and the list's real length drives the loop. A missing id
		// adds null, so the reply stays aligned with the ids.
		for (Object id : ids.subList(1, ids.size())) reply.set(load(schema, table, id, ready));
		return reply;
	}

	public ArrayList getListOfDatatypesAsChildTable(String schema, String table, Object parentId, int itemcol, int dim, int bits) throws SQLException {
		// The result holds values only. They stay in key order because childRows returns a
		// LinkedHashMap.
		return new ArrayList(getArrayOfDatatypesAsChildTable(schema, table, parentId, itemcol, 12, dim, bits).values());
	}

	public ArrayList getListOfReferencesAsChildTable(String schema, String table, Object parentId, int itemcol, int dim, int bits) throws SQLException {
		return getListOfDatatypesAsChildTable(schema, table, parentId, itemcol, dim, bits);
	}

	/** The child rows of a parent in key order, each as a whole row (its serial element's columns follow the value). */
	public ArrayList getListOfSerialsAsChildTable(String schema, String table, Object parentId, int itemcol, int bits) throws SQLException {
		return new ArrayList(childRows(schema, table, parentId, true).values());
	}

	public HashMap getArrayOfReferencesAsChildTable(String schema, String table, Object parentId, int itemcol, int keyType, int dim, int bits) throws SQLException {
		return getArrayOfDatatypesAsChildTable(schema, table, parentId, itemcol, keyType, dim, bits);
	}

	public HashMap getArrayOfSerialsAsChildTable(String schema, String table, Object parentId, int itemcol, int keyType, int bits) throws SQLException {
		return childRows(schema, table, parentId, true);
	}

	public HashMap getArrayOfDatatypesAsChildTable(String schema, String table, Object parentId, int itemcol, int keyType, int dim, int bits) throws SQLException {
		return childRows(schema, table, parentId, false);
	}

	/** The child rows of a parent, key to value (or to the whole row) in key order (a list's keys are 1..n). */
	private HashMap childRows(String schema, String table, Object parentId, boolean wholeRows) throws SQLException {
		// A LinkedHashMap keeps the KEY order the query returned.
		HashMap map = new java.util.LinkedHashMap();
		// Column 3 is the key and column 4 the value. This is the layout childTableRowInsert
		// writes: id, parent, key, value.
		ResultSet rs = select(schema, table, " where " + q(TableLayout.PARENT) + " = ? order by " + q(TableLayout.KEY), parentId);
		while (rs.next()) map.put(rs.getObject(3), wholeRows ? row(rs) : rs.getObject(4));
		return map;
	}

	/** listOfLists is [count] followed by each object's [ncols, v ...]; the reply holds the new ids. */
	public Object bulkCreate(String schema, String table, int idJdbcType, Object listOfLists, int bits) throws SQLException {
		SysList reply = new SysList();
		List<Object> items = SysListProxy.items(listOfLists);
		// Each object spans 1 + ncols items. [2, 2, a, b, 1, c] gives [2, a, b] and then [1, c].
		for (int i = 1; i < items.size(); i += 1 + ((Number) items.get(i)).intValue())
			reply.set(create(schema, table, idJdbcType, items.subList(i, i + 1 + ((Number) items.get(i)).intValue()), bits));
		return reply;
	}

	/** listOfLists is [count] followed by each object's id, ncols, v ...; the reply holds a status (1) per object. */
	public Object bulkStore(String schema, String table, Object listOfLists, int bits) throws SQLException {
		SysList reply = new SysList();
		List<Object> items = SysListProxy.items(listOfLists);
		// Each object spans 2 + ncols items: id, ncols, values. [1, 7, 2, a, b] stores [2, a, b]
		// under id 7.
		for (int i = 1; i < items.size(); i += 2 + ((Number) items.get(i + 1)).intValue()) {
			store(schema, table, items.get(i), items.subList(i + 1, i + 2 + ((Number) items.get(i + 1)).intValue()), bits);
			// The status is always 1, because a failed store throws instead.
			reply.set(1);
		}
		return reply;
	}

	/** Inserts the object's row into each table of its class's hierarchy under one new id; returns the id. */
	public Object create(String schema, String table, int idJdbcType, Object values, int bits) throws SQLException {
		TableLayout t = layout(schema, table);
		List<TableLayout> tables = t.hierarchy(mConnection);
		// One id is shared by the rows in every table of the hierarchy.
		Object id = nextId();
		write(t, tables, id, SysListProxy.items(values), true);
		// The rows are written with the Long id; only the returned id is converted.
		return id(id, idJdbcType);
	}

	public Object store(String schema, String table, Object id, Object values, int bits) throws SQLException {
		TableLayout t = layout(schema, table);
		write(t, t.hierarchy(mConnection), id, SysListProxy.items(values), false);
		return null;
	}

	/** Writes the defined values (items after the count) into each table, whose columns are a prefix of t's. */
	private void write(TableLayout t, List<TableLayout> tables, Object id, List<Object> values, boolean insert) throws SQLException {
		// Column names always come from t. Position i in any hierarchy table is position i in t.
		List<String[]> cols = t.columns(mConnection);
		// Every table stores the chain of t, the class actually written.
		String chain = t.getChain(mConnection);
		for (TableLayout o : tables) {
			List<String> names = new ArrayList<String>();
			List<Object> params = new ArrayList<Object>();
			if (insert) {
				names.add(TableLayout.ID);
				params.add(id);
				names.add(TableLayout.CHAIN);
				params.add(chain);
			}
			int n = o.columns(mConnection).size();
			// Item 0 is the count, so item i + 1 goes to column i. A short list leaves the
			// remaining columns out.
			for (int i = 0; i < n && i + 1 < values.size(); i++) {
				Object v = values.get(i + 1);
				// On insert, an undefined item leaves the column to its default. On update, the
				// column keeps its value.
				if (v == SysList.UNDEFINED) continue;
				names.add(TableLayout.column(cols.get(i)));
				params.add(SysListProxy.value(v));
			}
			if (insert) {
				StringBuilder sb = new StringBuilder();
				for (String c : names) sb.append(sb.length() == 0 ? "" : ", ").append(q(c));
				// The insert always runs, even with only ID and the chain.
				TableLayout.update(mConnection, "insert into " + o.getFullTable() + " (" + sb + ") values (" + TableLayout.marks(names.size()) + ")", params.toArray());
			} else if (!names.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String c : names) sb.append(sb.length() == 0 ? "" : ", ").append(q(c)).append(" = ?");
				// The id is bound last, for the where clause after the set values.
				params.add(id);
				TableLayout.update(mConnection, "update " + o.getFullTable() + " set " + sb + " where " + q(TableLayout.ID) + " = ?", params.toArray());
			}
		}
	}

	private Object nextId() throws SQLException {
		ResultSet rs = TableLayout.query(mConnection, "select next value for DICT.IDS");
		rs.next();
		// Returned as a Long; create converts it for VARCHAR.
		return rs.getLong(1);
	}

	public Object removeChildTable(String schema, String table, Object parentId, int bits) throws SQLException {
		// Deletes every child row of the parent and returns the count.
		return TableLayout.update(mConnection, "delete from " + table(schema, table) + " where " + q(TableLayout.PARENT) + " = ?", parentId);
	}

	/** values is [n, key, value, ...] (a serial element's columns follow the value); returns the new child row's id. */
	public Object childTableRowInsert(String schema, String table, int keyJdbcType, Object parentId, Object values, int bits) throws SQLException {
		List<Object> v = SysListProxy.items(values);
		// Values are positional: new id, parent, then key, value and any serial columns. The item
		// order must match the child table's column order.
		List<Object> params = new ArrayList<Object>(List.of(nextId(), parentId));
		for (Object item : v.subList(1, v.size())) params.add(SysListProxy.value(item));
		TableLayout.update(mConnection, "insert into " + table(schema, table) + " values (" + TableLayout.marks(params.size()) + ")", params.toArray());
		// The new id is returned as text.
		return params.get(0).toString();
	}

	/** A stream's column value: its bytes. */
	public Object wrapBinaryStream(InputStream in) throws SQLException {
		try {
			// A null stream gives null; otherwise the whole stream is held in memory.
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public Object setStream(Object value) throws SQLException {
		return value;
	}

	/** A character stream's column value: its text. */
	public Object wrapReader(Reader in) throws SQLException {
		CharArrayWriter out = new CharArrayWriter();
		try {
			// A null reader gives null; otherwise the whole text is held in memory.
			return in == null || in.transferTo(out) < 0 ? null : out.toString();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	public Object setReader(Object value) throws SQLException {
		return value;
	}

	public CacheInputStream getBinaryStream(Object value) throws SQLException {
		// Anything that is not a byte array, null included, reads as an empty stream.
		return new CacheInputStream(value instanceof byte[] ? (byte[]) value : new byte[0]);
	}

	public CacheReader getReader(Object value) throws SQLException {
		// Null reads as empty text; any other value as its toString.
		return new CacheReader(value == null ? "" : value.toString());
	}

	public void close() throws SQLException {}
}
