package standin;

import com.selberix.cache.CacheClassBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The light object binding against the stand-in server (issue 5's jobs). */
class ObjectBindingTest {
	static String url;

	public static class Address { public String street, city; }
	public static class Company { public String name; }
	public static class Person {
		public String name;
		public Integer age;
		public java.sql.Date born;
		public Boolean active;
		public java.math.BigDecimal salary;
		public Address home;
		public Company employer;
		public List<String> nicknames = new ArrayList<>();
		public List<Company> clients = new ArrayList<>();
		public java.util.Map<String, String> phones = new java.util.HashMap<>();
		public java.util.Map<String, Company> offices = new java.util.HashMap<>();
		public byte[] photo;
		public String notes;
	}
	public static class Employee extends Person { public String title; }

	@BeforeAll
	static void start() throws Exception {
		url = "jdbc:Cache://127.0.0.1:" + StandInServer.start(0) + "/USER";
		Class.forName("com.selberix.jdbc.CacheDriver");
		try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
			define(CacheClassBuilder.create(c));
		}
	}

	/** The classes, through the calls the class generator makes. */
	static void define(CacheClassBuilder builder) throws Exception {
		CacheClassBuilder.InternalAPI b = (CacheClassBuilder.InternalAPI) builder;
		String t = "standin.ObjectBindingTest$";
		begin(b, "bank.Address", t + "Address", 22, "%Library.SerialObject");
		prop(b, 2010, "street", "%Library.String", null);
		prop(b, 2010, "city", "%Library.String", null);
		b.saveClass(null);
		begin(b, "bank.Company", t + "Company", 21, "%Library.Persistent");
		prop(b, 2010, "name", "%Library.String", null);
		b.createIndex(null, "NameIdx", "NameIdx", "name", false, true, null);
		b.saveClass(null);
		begin(b, "bank.Person", t + "Person", 21, "%Library.Persistent,%XML.Adaptor");
		prop(b, 2010, "name", "%Library.String", null);
		prop(b, 2010, "age", "%Library.Integer", null);
		prop(b, 2010, "born", "%Library.Date", null);
		prop(b, 2010, "active", "%Library.Boolean", null);
		prop(b, 2010, "salary", "%Library.Numeric", null);
		prop(b, 2010, "home", "bank.Address", null);
		prop(b, 2010, "employer", "bank.Company", null);
		prop(b, 2030, "nicknames", "%Library.String", null);
		prop(b, 2030, "clients", "bank.Company", "java.util.ArrayList");
		prop(b, 2020, "phones", "%Library.String", null);
		prop(b, 2020, "offices", "bank.Company", null);
		prop(b, 2010, "photo", "%Library.GlobalBinaryStream", null);
		prop(b, 2010, "notes", "%Library.GlobalCharacterStream", null);
		b.createIndex(null, "PersonName", "PersonName", "name", false, true, null);
		b.saveClass(null);
		begin(b, "bank.Employee", t + "Employee", 21, "bank.Person");
		prop(b, 2010, "title", "%Library.String", null);
		b.saveClass(null);
		b.close();
	}

	static void begin(CacheClassBuilder.InternalAPI b, String name, String javaName, int kind, String ext) throws Exception {
		b.createEmptyClass(name);
		b.define(11, javaName);
		b.define(kind);
		b.define(51, ext);
		b.define(101, "standin");
	}

	static void prop(CacheClassBuilder.InternalAPI b, int code, String name, String type, String javaType) throws Exception {
		b.define(code, name);
		b.define(2120, type);
		if (type.endsWith("String") && code == 2010) b.define(2220, "4096");
		if (javaType != null) b.define(2140, javaType);
		b.define(2900);
	}

	static List<String> columns(Connection c, String table) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery("select * from " + table + " where 1 = 0");
		List<String> l = new ArrayList<>();
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) l.add(rs.getMetaData().getColumnName(i));
		return l;
	}

	@Test
	void job1DefineClasses() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
			assertEquals(List.of("ID", "X__CLASSNAME", "NAME", "AGE", "BORN", "ACTIVE", "SALARY", "HOME", "EMPLOYER", "PHOTO", "NOTES"), columns(c, "BANK.PERSON"));
			assertEquals(List.of("ID", "X__CLASSNAME", "NAME", "AGE", "BORN", "ACTIVE", "SALARY", "HOME", "EMPLOYER", "PHOTO", "NOTES", "TITLE"), columns(c, "BANK.EMPLOYEE"));
			assertEquals(List.of("ID", "PARENT", "ELEMENT_KEY", "OFFICES"), columns(c, "BANK.PERSON_OFFICES"));
			assertEquals(List.of("ID", "X__CLASSNAME", "NAME"), columns(c, "BANK.COMPANY"));
			ResultSet rs = c.createStatement().executeQuery("select JAVACLASS from DICT.CLASSES where NAME = 'bank.Employee'");
			assertTrue(rs.next());
			assertEquals("standin.ObjectBindingTest$Employee", rs.getString(1));
		}
	}
}
