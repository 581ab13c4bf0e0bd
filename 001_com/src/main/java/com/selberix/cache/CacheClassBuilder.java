package com.selberix.cache;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.classes.Compiler.LG.JavaBlock;
import com.selberix.objects.CacheException;
import com.selberix.objects.ObjectServerInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import static com.selberix.cache.ClassGenerationConstants.*;

/**
 * Builds one class definition at a time (created empty or loaded from the dictionary) and saves it:
 * the definition goes into the dictionary tables and the class gets its tables (see TableLayout).
 * define codes apply to the current class, or to the current property between its opening code
 * (2010 datatype, 2020 array, 2030 list, 2050 relationship) and 2900.
 */
public class CacheClassBuilder {

	/** The calls the class generator makes; the class argument is null for the current class. */
	public interface InternalAPI {
		void createEmptyClass(String className);
		void loadExistingClass(String className) throws SQLException;
		void define(int code, Set param);
		void define(int code, String param);
		void define(int code);
		void createParameter(String cls, String name, Object value);
		void createClassParameter(String cls, String name, String value, String type);
		void addPropertyParameter(String prop, String name, Object value);
		void defineRelationship(String cls, String cardinality, String inverseField);
		void createForeignKey(String cls, String fkName, String property, String refClass, String refKeyName);
		void createIndex(String cls, String name, String sqlName, String properties, boolean primaryKey, boolean unique, Object type);
		void createIDKey(String cls, String name, String sqlName, String properties);
		void createNamedQuery(String name, String resultClassName, String queryText);
		void setSchemaName(String classPackage, String sqlSchema);
		void saveClass(String cls) throws SQLException;
		void close();
		ObjectServerInfo getServerVersion() throws CacheException;
		Object getClientProjectionSettings(String cls);
	}

	/**
	 * Pairs of a define code and the column it fills: class codes fill cls (CLASS_SQL_TABLE fills
	 * column 4), and member codes fill the open property (PROPERTY_MAXLEN fills column 7).
	 */
	private static final int[] CLASS_CODES = {CLASS_JAVA_NAME, 5, CLASS_SQL_TABLE, 4, CLASS_SUPER, 2, CLASS_JAVA_PACKAGE, 6}, MEMBER_CODES = {PROPERTY_TYPE, 2, PROPERTY_JAVA_NAME, 3, PROPERTY_SQL_NAME, 5, PROPERTY_JAVA_TYPE, 4, PROPERTY_MAXLEN, 7};

	private final Connection mConnection;
	/**
	 * The class being built; createEmptyClass and loadExistingClass replace it.
	 */
	private TableLayout mClass;
	/**
	 * The open property, or null between properties; it decides whether define writes class
	 * columns or member columns.
	 */
	private String[] mMember;
	private JavaBlock mJavaBlock;

	protected CacheClassBuilder(Connection connection) {
		mConnection = connection;
	}

	/** A builder on the connection; it is also the InternalAPI the class generator casts it to. */
	public static CacheClassBuilder create(Connection connection) {
		// Every instance made here implements InternalAPI.
		return new Internal(connection);
	}

	private static class Internal extends CacheClassBuilder implements InternalAPI {
		Internal(Connection connection) { super(connection); }
	}

	public void createEmptyClass(String className) {
		mClass = new TableLayout(className);
		// Starting a class closes any open property and discards the earlier class's projection
		// settings.
		mMember = null;
		mJavaBlock = new JavaBlock();
	}

	public void loadExistingClass(String className) throws SQLException {
		// If the dictionary has no such class, the empty layout is kept.
		createEmptyClass(className);
		TableLayout t = TableLayout.read(mConnection, className);
		if (t != null) mClass = t;
	}

	public void define(int code, Set param) {}

	public void define(int code, String param) {
		// Codes 2010, 2020, 2030 and 2050 each open a new property.
		if (code >= PROPERTY_DATATYPE && code <= PROPERTY_RELATIONSHIP) {
			// a loaded class's property of that name is defined anew
			mClass.members.removeIf(m -> TableLayout.kind(m) >= PROPERTY_DATATYPE && TableLayout.kind(m) <= PROPERTY_RELATIONSHIP && m[1].equals(param));
			// The new row starts with only its kind and name; later codes fill its columns until
			// PROPERTY_END.
			mMember = member(code, param, null, null);
			return;
		}
		// Codes not listed in the table are ignored.
		int[] codes = mMember == null ? CLASS_CODES : MEMBER_CODES;
		// While a property is open, class codes are ignored; while none is open, member codes are
		// ignored.
		for (int i = 0; i < codes.length; i += 2) if (codes[i] == code) (mMember == null ? mClass.cls : mMember)[codes[i + 1]] = param;
	}

	public void define(int code) {
		// Persistent or serial is stored as the code's text in column 1, and the last one defined
		// wins. Required and ordered append R or O to column 6 of the open property, giving "RO"
		// when both are set, and they are ignored outside a property.
		if (code == CLASS_PERSISTENT || code == CLASS_SERIAL) mClass.cls[1] = String.valueOf(code);
		else if (code == PROPERTY_END) mMember = null;
		else if (code == CLASS_ABSTRACT) mClass.cls[7] = "A";
		else if (mMember != null && (code == PROPERTY_REQUIRED || code == PROPERTY_ORDERED)) mMember[6] = (mMember[6] == null ? "" : mMember[6]) + (code == PROPERTY_REQUIRED ? "R" : "O");
	}

	public void createParameter(String cls, String name, Object value) {
		// The value is stored as text, so null becomes "null".
		createClassParameter(cls, name, String.valueOf(value), null);
	}

	public void createClassParameter(String cls, String name, String value, String type) {
		// Stored as a member row with the type in column 2 and the value in column 7.
		member(TableLayout.CLASS_PARAM, name, type, value);
	}

	public void addPropertyParameter(String prop, String name, Object value) {
		// While a property is open, its name is used instead of prop and stored in column 2.
		member(TableLayout.PROPERTY_PARAM, name, mMember == null ? prop : mMember[1], value == null ? null : value.toString());
	}

	public void defineRelationship(String cls, String cardinality, String inverseField) {
		// Needs an open property; cardinality goes to column 7 and the inverse field to column 8.
		mMember[7] = cardinality;
		mMember[8] = inverseField;
	}

	public void createForeignKey(String cls, String fkName, String property, String refClass, String refKeyName) { throw new UnsupportedOperationException(); }

	public void createIndex(String cls, String name, String sqlName, String properties, boolean primaryKey, boolean unique, Object type) {
		// An index row holds the type in column 2, the properties in 7, the SQL name in 5 and the
		// flags in 6, for example "PU" for a unique primary key.
		String[] m = member(TableLayout.INDEX, name, type == null ? null : type.toString(), properties);
		m[5] = sqlName;
		m[6] = (primaryKey ? "P" : "") + (unique ? "U" : "");
	}

	public void createIDKey(String cls, String name, String sqlName, String properties) {
		createIndex(cls, name, sqlName, properties, false, true, null);
		// An id key is a unique index whose kind is changed to IDKEY; createIndex appends its row,
		// so the last row is the one just added.
		mClass.members.get(mClass.members.size() - 1)[0] = String.valueOf(TableLayout.IDKEY);
	}

	/**
	 * Stored with kind 5, the result class in column 2 and the query text in column 7.
	 */
	public void createNamedQuery(String name, String resultClassName, String queryText) { member(5, name, resultClassName, queryText); }

	public void setSchemaName(String classPackage, String sqlSchema) {
		// Only the SQL schema is stored, in column 3 of the class.
		mClass.cls[3] = sqlSchema;
	}

	public void saveClass(String cls) throws SQLException {
		save();
	}

	/** Writes the current class into the dictionary tables and creates its tables. */
	public void save() throws SQLException {
		// An id placeholder set through getClientProjectionSettings is added as a class parameter
		// before writing; if none is set, nothing is added.
		if (mJavaBlock.getIdPlaceholder() != null) createClassParameter(null, "IDPLACEHOLDER", mJavaBlock.getIdPlaceholder(), null);
		mClass.save(mConnection);
	}

	public void close() {}

	/** The version the light database reports for this connection. */
	public ObjectServerInfo getServerVersion() throws CacheException {
		ObjectServerInfo info = new ObjectServerInfo();
		new JDBCAdapter(mConnection).setupServerInfo(info);
		return info;
	}

	/** The current class's Java projection settings; its id placeholder is saved as class parameter IDPLACEHOLDER. */
	public Object getClientProjectionSettings(String cls) {
		// Returns the live settings, so changes made to them reach the next save.
		return mJavaBlock;
	}

	private String[] member(int kind, String name, String type, String value) {
		// The row has one entry per TableLayout.MEMBER_COLS, and columns that are not set stay
		// null.
		String[] m = new String[TableLayout.MEMBER_COLS.length];
		m[0] = String.valueOf(kind);
		m[1] = name;
		m[2] = type;
		m[7] = value;
		// Rows are appended in call order.
		mClass.members.add(m);
		return m;
	}
}
