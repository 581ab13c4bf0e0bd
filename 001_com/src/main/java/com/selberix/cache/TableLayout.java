package com.selberix.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static com.selberix.cache.ClassGenerationConstants.*;

/**
 * One class definition as the dictionary tables hold it, and the one place that decides how a class
 * becomes tables and columns. A persistent class has table SCHEMA.TABLE with column 1 ID, column 2
 * the class chain ("~Root~Sub~") and one column per property that is not a list or array, inherited
 * ones first; a subclass table repeats the inherited columns and every ancestor table holds a row
 * with the same ID. Each list or array property has a child table TABLE_PROP (ID, PARENT id,
 * ELEMENT_KEY, value), followed by the serial class's columns when the elements are serial. IDs
 * come from the one sequence DICT.IDS, so a rolled back id is never used again. A reference is
 * held as its id text, an embedded serial object as its serialized list, a
 * stream as bytes or text. All names are upper case and quoted in SQL.
 */
public class TableLayout {

	/**
	 * Order matters: save inserts cls by position into DICT.CLASSES, whose columns
	 * ensureDictionary creates in this order, so a reorder misplaces values in an existing
	 * dictionary.
	 */
	public static final String[] CLASS_COLS = {"NAME", "KIND", "SUPER", "SQLSCHEMA", "SQLTABLE", "JAVACLASS", "JAVAPACKAGE", "FLAGS"};
	/**
	 * Code reads members by index: 0 KIND, 1 NAME, 2 TYPE, 3 JAVANAME, 4 JAVATYPE, 5 SQLNAME, 6
	 * FLAGS, 7 VAL, 8 INVERSE. The same order rule applies as for CLASS_COLS.
	 */
	public static final String[] MEMBER_COLS = {"KIND", "NAME", "TYPE", "JAVANAME", "JAVATYPE", "SQLNAME", "FLAGS", "VAL", "INVERSE"};
	/** Member kinds besides the property codes 2010 (datatype, serial, stream), 2020 array, 2030 list, 2050 relationship. */
	public static final int INDEX = 1, IDKEY = 2, CLASS_PARAM = 3, PROPERTY_PARAM = 4;
	/**
	 * A property whose column would take one of these names gets a trailing 1 (see column).
	 */
	public static final String ID = "ID", CHAIN = "X__CLASSNAME", PARENT = "PARENT", KEY = "ELEMENT_KEY";

	/** Class row, indexed as CLASS_COLS. */
	public final String[] cls = new String[CLASS_COLS.length];
	/** Member rows, each indexed as MEMBER_COLS. */
	public final List<String[]> members = new ArrayList<String[]>();

	public TableLayout(String name) {
		cls[0] = name;
	}

	public String getName() { return cls[0]; }
	/**
	 * cls[1] holds the kind code as text: "21" persistent, "22" serial.
	 */
	public boolean isPersistent() { return "21".equals(cls[1]); }
	public boolean isSerial() { return "22".equals(cls[1]); }

	/** The first class named by the extends list, null for a library class. */
	public String getSuperName() {
		// The extends list is comma separated and only its first entry counts: "A.Sub, %Populate"
		// gives "A.Sub", "%Persistent" gives null.
		String s = cls[2] == null ? "" : cls[2].split(",")[0].trim();
		return s.length() == 0 || s.startsWith("%") ? null : s;
	}

	public String getJavaClass() { return cls[5] != null ? cls[5] : getName(); }

	/**
	 * Without SQLSCHEMA the package becomes the schema: "my.pkg.Person" gives MY_PKG; a name
	 * without a package, or starting with a dot, gives SQLUSER.
	 */
	public String getSchema() {
		if (cls[3] != null) return up(cls[3]);
		int dot = getName().lastIndexOf('.');
		return dot > 0 ? up(getName().substring(0, dot).replace('.', '_')) : "SQLUSER";
	}

	public String getTable() {
		return up(cls[4] != null ? cls[4] : getName().substring(getName().lastIndexOf('.') + 1));
	}

	public String getFullTable() { return q(getSchema()) + "." + q(getTable()); }

	/** The class chain written into the chain column: "~Root~...~Name~". */
	public String getChain(Connection c) throws SQLException {
		StringBuilder sb = new StringBuilder("~");
		for (TableLayout t : hierarchy(c)) sb.append(t.getName()).append('~');
		return sb.toString();
	}

	/** This class and its persistent ancestors, root first. */
	public List<TableLayout> hierarchy(Connection c) throws SQLException {
		List<TableLayout> l = new ArrayList<TableLayout>();
		// The walk stops at a library superclass or one missing from the dictionary; inserting at
		// 0 puts the root first. Each step reads the dictionary again.
		for (TableLayout t = this; t != null; t = t.getSuperName() == null ? null : read(c, t.getSuperName())) l.add(0, t);
		return l;
	}

	/** Every property of the class, inherited ones first. */
	public List<String[]> properties(Connection c) throws SQLException {
		List<String[]> l = new ArrayList<String[]>();
		for (TableLayout t : hierarchy(c))
			for (String[] m : t.members) if (kind(m) >= PROPERTY_DATATYPE && kind(m) < PROPERTY_END) l.add(m);
		return l;
	}

	/** The properties that have a column in the class table, in column order from column 3. */
	public List<String[]> columns(Connection c) throws SQLException {
		List<String[]> l = new ArrayList<String[]>();
		// Lists, arrays and one-to-many relationships get no column. Inherited properties come
		// first, so a subclass table starts with its ancestors' columns in the same order.
		for (String[] m : properties(c)) if (!isChildTable(m) && !isOneToMany(m)) l.add(m);
		return l;
	}

	public static int kind(String[] m) { return Integer.parseInt(m[0]); }
	public static boolean isChildTable(String[] m) { return kind(m) == PROPERTY_ARRAY || kind(m) == PROPERTY_LIST; }
	/**
	 * For a relationship, VAL holds its cardinality.
	 */
	public static boolean isOneToMany(String[] m) { return kind(m) == PROPERTY_RELATIONSHIP && ("many".equals(m[7]) || "children".equals(m[7])); }
	public static boolean hasFlag(String[] m, char f) { return m[6] != null && m[6].indexOf(f) >= 0; }
	/** A property's column: its SQL name or name, upper case; a name the layout uses itself gets a 1. */
	public static String column(String[] m) {
		String c = up(m[5] != null ? m[5] : m[1]);
		// A property named Parent gets column PARENT1, so it cannot clash with the layout's own
		// columns.
		return java.util.List.of(ID, CHAIN, PARENT, KEY).contains(c) ? c + "1" : c;
	}
	/**
	 * Table PERSON with property Phones gives child table PERSON_PHONES.
	 */
	public String childTable(String[] m) { return getTable() + "_" + column(m); }

	/** Server datatypes (last word of the name, upper case): SQL type and Java class; the last row is the default. */
	private static final String[][] TYPES = {{"INTEGER", "BIGINT", "java.lang.Integer"}, {"SMALLINT", "BIGINT", "java.lang.Integer"},
			{"TINYINT", "BIGINT", "java.lang.Integer"}, {"BIGINT", "BIGINT", "java.lang.Long"}, {"DATE", "DATE", "java.sql.Date"},
			{"TIME", "TIME", "java.sql.Time"}, {"TIMESTAMP", "TIMESTAMP", "java.sql.Timestamp"}, {"BOOLEAN", "BOOLEAN", "java.lang.Boolean"},
			{"NUMERIC", "NUMERIC(38,10)", "java.math.BigDecimal"}, {"CURRENCY", "NUMERIC(38,10)", "java.math.BigDecimal"},
			{"DOUBLE", "DOUBLE", "java.lang.Double"}, {"FLOAT", "DOUBLE", "java.lang.Double"}, {"BINARY", "VARBINARY", "[B"},
			{"GLOBALBINARYSTREAM", "VARBINARY", "[B"}, {"STRING", "VARCHAR(1000000)", "java.lang.String"}};

	/** The row of TYPES for a server datatype name such as %Library.Integer or %Integer. */
	public static String[] datatype(String type) {
		// Both "%Library.Integer" and "%Integer" give INTEGER; an unknown name falls to the STRING
		// row.
		String t = type.substring(type.lastIndexOf('.') + 1).replace("%", "").toUpperCase();
		for (String[] row : TYPES) if (row[0].equals(t)) return row;
		return TYPES[TYPES.length - 1];
	}

	/** The SQL type of a property's value (of its elements for a list or array). */
	public static String sqlType(Connection c, String[] m) throws SQLException {
		// With no type, a property is a string. A non-% type is a class: a serial one is stored
		// serialized, anything else (unknown too) as the referenced id text.
		String t = m[2] == null ? "%String" : m[2];
		if (!t.startsWith("%")) {
			TableLayout e = read(c, t);
			return e != null && e.isSerial() ? "VARBINARY" : "VARCHAR(64)";
		}
		String[] d = datatype(t);
		// Only a plain string datatype property uses VAL as its length: VAL "50" gives
		// VARCHAR(50). List elements keep the default.
		return d[0].equals("STRING") && kind(m) == PROPERTY_DATATYPE && m[7] != null ? "VARCHAR(" + m[7] + ")" : d[1];
	}

	/** The class's definition from the dictionary, or null when there is none. */
	public static TableLayout read(Connection c, String name) throws SQLException {
		TableLayout t = new TableLayout(name);
		ResultSet rs = queryDictionary(c, "select * from DICT.CLASSES where NAME = ?", name);
		// Null both when the namespace has no dictionary yet and when the class has no row.
		if (rs == null || !rs.next()) return null;
		for (int i = 0; i < CLASS_COLS.length; i++) t.cls[i] = rs.getString(CLASS_COLS[i]);
		// SEQ is the position save wrote, so the member order survives the round trip.
		rs = query(c, "select * from DICT.MEMBERS where CLASSNAME = ? order by SEQ", name);
		while (rs.next()) {
			String[] m = new String[MEMBER_COLS.length];
			for (int i = 0; i < m.length; i++) m[i] = rs.getString(MEMBER_COLS[i]);
			t.members.add(m);
		}
		return t;
	}

	/** The definition of the class whose table (or child table, then the owner's) is schema.table; null if none. */
	public static TableLayout readByTable(Connection c, String schema, String table) throws SQLException {
		// Every persistent class is read in turn, so the cost grows with the dictionary. Names are
		// gathered first so that read's queries do not run while this result set is walked.
		ResultSet rs = queryDictionary(c, "select NAME from DICT.CLASSES where KIND = '21'");
		List<String> names = new ArrayList<String>();
		while (rs != null && rs.next()) names.add(rs.getString(1));
		for (String n : names) {
			TableLayout t = read(c, n);
			if (t.getSchema().equalsIgnoreCase(schema) && t.getTable().equalsIgnoreCase(table)) return t;
		}
		return null;
	}

	/** Writes the definition into the dictionary and (re)creates the class's own tables. */
	public void save(Connection c) throws SQLException {
		// This runs DDL, which commits any open transaction.
		ensureDictionary(c);
		if (isPersistent()) update(c, "create schema if not exists " + q(getSchema()));
		// Removing first makes save a full rebuild: the class's table rows are lost. delete works
		// from this object's members, so the child tables it drops are those of the definition
		// being saved.
		delete(c);
		update(c, "insert into DICT.CLASSES values (" + marks(CLASS_COLS.length) + ")", (Object[]) cls);
		for (int i = 0; i < members.size(); i++) {
			Object[] v = new Object[MEMBER_COLS.length + 2];
			v[0] = getName();
			// SEQ is the member's index, which read orders by.
			v[1] = i;
			System.arraycopy(members.get(i), 0, v, 2, MEMBER_COLS.length);
			update(c, "insert into DICT.MEMBERS values (" + marks(v.length) + ")", v);
		}
		// Serial and other classes get only their dictionary rows.
		if (!isPersistent()) return;
		for (String[] m : properties(c)) {
			if (!isChildTable(m)) continue;
			// Serial element columns are appended only when the serial class is already in the
			// dictionary; otherwise only the value column is made.
			TableLayout e = m[2] == null || m[2].startsWith("%") ? null : read(c, m[2]);
			// A list's key is its position (INTEGER); an array's is a text key.
			update(c, "create table " + q(getSchema()) + "." + q(childTable(m)) + " (" + q(ID) + " BIGINT primary key, "
					+ q(PARENT) + " BIGINT, " + q(KEY) + (kind(m) == PROPERTY_LIST ? " INTEGER, " : " VARCHAR(255), ")
					+ q(column(m)) + " " + sqlType(c, m) + (e != null && e.isSerial() ? e.columnDefinitions(c) : "") + ")");
		}
		update(c, "create table " + getFullTable() + " (" + q(ID) + " BIGINT primary key, " + q(CHAIN) + " VARCHAR(4000)" + columnDefinitions(c) + ")");
		for (String[] m : members) {
			// Only INDEX and IDKEY members flagged 'U' get a unique index. VAL lists property
			// names split by spaces or commas, "Name, Dob" giving "NAME", "DOB". SQLNAME must be
			// set, as it names the index.
			if (kind(m) > IDKEY || !hasFlag(m, 'U')) continue;
			StringBuilder cols = new StringBuilder();
			for (String p : m[7].split("[ ,]+")) cols.append(cols.length() == 0 ? "" : ", ").append(q(column(property(c, p))));
			update(c, "create unique index " + q(getSchema()) + "." + q(getTable() + "_" + up(m[5])) + " on " + getFullTable() + " (" + cols + ")");
		}
	}

	/** ", COLUMN TYPE" for each of the class's columns. */
	private String columnDefinitions(Connection c) throws SQLException {
		StringBuilder sb = new StringBuilder();
		// Each definition starts with ", " so it follows the fixed leading columns.
		for (String[] m : columns(c)) sb.append(", ").append(q(column(m))).append(' ').append(sqlType(c, m));
		return sb.toString();
	}

	/** Drops the class's own tables and deletes its definition from the dictionary. */
	public void delete(Connection c) throws SQLException {
		if (isPersistent()) {
			for (String[] m : properties(c))
				if (isChildTable(m)) update(c, "drop table if exists " + q(getSchema()) + "." + q(childTable(m)));
			update(c, "drop table if exists " + getFullTable());
		}
		update(c, "delete from DICT.CLASSES where NAME = ?", getName());
		update(c, "delete from DICT.MEMBERS where CLASSNAME = ?", getName());
	}

	/** The property of this class (or an ancestor) by name. */
	public String[] property(Connection c, String name) throws SQLException {
		// The name match is case sensitive; an unknown name throws rather than returning null.
		for (String[] m : properties(c)) if (m[1].equals(name)) return m;
		throw new SQLException("Class " + getName() + " has no property " + name);
	}

	/**
	 * A query of the dictionary, null when the namespace has none yet. Reading runs no DDL, which would commit an open
	 * transaction: the dictionary is made where a class is written.
	 */
	private static ResultSet queryDictionary(Connection c, String sql, Object... params) throws SQLException {
		try {
			return query(c, sql, params);
		} catch (SQLException e) {
			// A failed query is rethrown when the dictionary table exists; only an absent
			// dictionary turns into null.
			ResultSet rs = query(c, "select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? and TABLE_NAME = ?", "DICT", "CLASSES");
			if (rs.next() && rs.getInt(1) > 0) throw e;
			return null;
		}
	}

	private static void ensureDictionary(Connection c) throws SQLException {
		update(c, "create schema if not exists DICT");
		update(c, "create sequence if not exists DICT.IDS");
		update(c, "create table if not exists DICT.CLASSES (" + String.join(" VARCHAR(4000), ", CLASS_COLS) + " VARCHAR(4000))");
		// CLASSNAME and SEQ come first, matching the two values save puts before the member row.
		update(c, "create table if not exists DICT.MEMBERS (CLASSNAME VARCHAR(4000), SEQ INTEGER, " + String.join(" VARCHAR(4000), ", MEMBER_COLS) + " VARCHAR(4000))");
	}

	public static String up(String s) { return s.toUpperCase(); }
	/**
	 * Quoted names are case sensitive, which is why every name goes through up before it is used.
	 */
	public static String q(String s) { return '"' + s + '"'; }

	public static String marks(int n) {
		return String.join(", ", java.util.Collections.nCopies(n, "?"));
	}

	public static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
		return ps;
	}

	public static ResultSet query(Connection c, String sql, Object... params) throws SQLException {
		return prepare(c, sql, params).executeQuery();
	}

	public static int update(Connection c, String sql, Object... params) throws SQLException {
		// The statement is closed once the update has run.
		try (PreparedStatement ps = prepare(c, sql, params)) {
			return ps.executeUpdate();
		}
	}
}
