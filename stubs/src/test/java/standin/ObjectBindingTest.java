package standin;

import com.selberix.cache.CacheClassBuilder;
import com.selberix.cache.StreamAccessHelper;
import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.cache.quick.ThirdPartyDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RelationshipObject;
import com.selberix.jdbc.SysList;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheClass;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

/** The light object binding against the stand-in server (issue 5's jobs). */
class ObjectBindingTest {
	static String url;

	public static class Address {
		public String street, city;
		public boolean equals(Object o) { return o instanceof Address a && street.equals(a.street) && city.equals(a.city); }
		public int hashCode() { return street.hashCode(); }
	}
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
		public java.util.Date seen;
		public List<Address> homes = new ArrayList<>();
		public java.util.Map<String, Address> places = new java.util.HashMap<>();
	}
	public static class Employee extends Person { public String title; }
	public static class Dept { public String name; public List<Worker> staff = new ArrayList<>(); }
	public static class Worker { public String name; public Dept dept; }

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
		prop(b, 2010, "seen", "%Library.TimeStamp", null);
		prop(b, 2030, "homes", "bank.Address", null);
		prop(b, 2020, "places", "bank.Address", null);
		b.createIndex(null, "PersonName", "PersonName", "name", false, true, null);
		b.saveClass(null);
		begin(b, "bank.Tag", t + "Company", 21, "%Library.Persistent");
		prop(b, 2010, "id", "%Library.String", null);
		b.saveClass(null);
		begin(b, "bank.Employee", t + "Employee", 21, "bank.Person");
		prop(b, 2010, "title", "%Library.String", null);
		b.saveClass(null);
		begin(b, "bank.Dept", t + "Dept", 21, "%Library.Persistent");
		prop(b, 2010, "name", "%Library.String", null);
		relationship(b, "staff", "bank.Worker", "children", "dept");
		b.saveClass(null);
		begin(b, "bank.Worker", t + "Worker", 21, "%Library.Persistent");
		prop(b, 2010, "name", "%Library.String", null);
		relationship(b, "dept", "bank.Dept", "parent", "staff");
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

	static void relationship(CacheClassBuilder.InternalAPI b, String name, String type, String cardinality, String inverse) throws Exception {
		b.define(2050, name);
		b.define(2120, type);
		b.defineRelationship(null, cardinality, inverse);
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
			assertEquals(List.of("ID", "X__CLASSNAME", "NAME", "AGE", "BORN", "ACTIVE", "SALARY", "HOME", "EMPLOYER", "PHOTO", "NOTES", "SEEN"), columns(c, "BANK.PERSON"));
			assertEquals(List.of("ID", "X__CLASSNAME", "NAME", "AGE", "BORN", "ACTIVE", "SALARY", "HOME", "EMPLOYER", "PHOTO", "NOTES", "SEEN", "TITLE"), columns(c, "BANK.EMPLOYEE"));
			assertEquals(List.of("ID", "PARENT", "ELEMENT_KEY", "HOMES", "STREET", "CITY"), columns(c, "BANK.PERSON_HOMES"));
			assertEquals(List.of("ID", "PARENT", "ELEMENT_KEY", "OFFICES"), columns(c, "BANK.PERSON_OFFICES"));
			assertEquals(List.of("ID", "X__CLASSNAME", "NAME"), columns(c, "BANK.COMPANY"));
			assertEquals(List.of("ID", "X__CLASSNAME", "ID1"), columns(c, "BANK.TAG"));
			ResultSet rs = c.createStatement().executeQuery("select JAVACLASS from DICT.CLASSES where NAME = 'bank.Employee'");
			assertTrue(rs.next());
			assertEquals("standin.ObjectBindingTest$Employee", rs.getString(1));
		}
	}

	static LightDatabase open() throws Exception {
		return (LightDatabase) CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
	}

	static Company company(String name) {
		Company c = new Company();
		c.name = name;
		return c;
	}

	static <T extends Person> T person(T p, String name) {
		p.name = name;
		p.age = 41;
		p.born = java.sql.Date.valueOf("1980-02-03");
		p.active = true;
		p.salary = new BigDecimal("1234.50");
		p.home = address("Main 1", "Oslo");
		p.homes.addAll(List.of(address("Main 2", "Oslo"), address("Dock 1", "Bodo")));
		p.places.put("cabin", address("Lake 1", "Geilo"));
		p.seen = new java.util.Date(1700000000123L);
		p.employer = company("Acme " + name);
		p.nicknames.addAll(List.of("Al", "Bert"));
		p.clients.add(company("Beta " + name));
		p.phones.put("home", "555");
		p.offices.put("hq", company("Gamma " + name));
		p.photo = new byte[] {1, 2, 3};
		p.notes = "some notes";
		return p;
	}

	static Address address(String street, String city) {
		Address a = new Address();
		a.street = street;
		a.city = city;
		return a;
	}

	/** A new object of the class holding the POJO's values, saved with what it references. */
	static Persistent save(LightDatabase db, String cls, Object pojo) throws Exception {
		Persistent o = (Persistent) db.getCacheClass(cls).newInstance((String) null);
		o.attach(pojo, true);
		o.save(true);
		return o;
	}

	/** The object with that id as a fresh POJO, read from the tables (the object cache is emptied first). */
	static Object load(LightDatabase db, String cls, Id id) throws Exception {
		db.closeAllObjects();
		return ((Persistent) db.getCacheClass(cls).openObject(id)).detach(false);
	}

	static void assertPerson(Person p, Person q) {
		assertEquals(List.of(p.name, p.age, p.born, p.active, p.home.street, p.home.city, p.employer.name, p.nicknames, p.clients.get(0).name, p.phones, p.offices.get("hq").name, p.notes, p.seen.getTime(), p.homes, p.places),
				List.of(q.name, q.age, q.born, q.active, q.home.street, q.home.city, q.employer.name, q.nicknames, q.clients.get(0).name, q.phones, q.offices.get("hq").name, q.notes, q.seen.getTime(), q.homes, q.places));
		assertEquals(0, p.salary.compareTo(q.salary));
		assertArrayEquals(p.photo, q.photo);
	}

	@Test
	void job2OpenDatabase() throws Exception {
		LightDatabase db = new QuickDatabase(url, "_SYSTEM", "SYS");
		CacheClass person = db.getCacheClass("bank.Person");
		assertEquals("bank.Person", person.getName());
		assertEquals(16, person.getFields().length);
		assertEquals("bank.Person", db.getCacheClass("bank.Employee").getSuperclass().getName());
		db.close();
		assertFalse(db.isOpen());
		for (Connection c : List.of(DriverManager.getConnection(url, "_SYSTEM", "SYS"), DriverManager.getConnection("jdbc:h2:mem:shared"))) {
			try (c) {
				LightDatabase shared = LightDatabase.getDatabase(c);
				assertSame(shared, CacheDatabase.getLightDatabase(c));
				shared.close();
				assertTrue(shared.isOpen());
				shared.close();
				assertFalse(shared.isOpen());
			}
		}
	}

	@Test
	void job3SaveAndOpen() throws Exception {
		LightDatabase db = open();
		Person p = person(new Person(), "Ann");
		Id id = save(db, "bank.Person", p).getId();
		assertPerson(p, (Person) load(db, "bank.Person", id));
		CandidateKey key = db.getCacheClass("bank.Person").createKey("PersonName", "Ann");
		assertEquals(id, ((Persistent) db.getCacheClass("bank.Person").openByKey(key)).getId());
		SysList oref = new SysList();
		oref.set(id.toString());
		oref.set("bank.Person");
		assertEquals(id, db.openCacheObject((String) null, oref.toBytes()).getId());
		Employee e = person(new Employee(), "Eve");
		e.title = "Boss";
		Object back = load(db, "bank.Person", save(db, "bank.Employee", e).getId());
		assertEquals("Boss", ((Employee) back).title);
		assertPerson(e, (Person) back);
		db.close();
	}

	@Test
	void streamsGiveTheirStoredContentOnEveryRead() throws Exception {
		LightDatabase db = open();
		Person p = person(new Person(), "Twice");
		Id id = save(db, "bank.Person", p).getId();
		db.closeAllObjects();
		Persistent o = (Persistent) db.getCacheClass("bank.Person").openObject(id);
		o.detach(false);
		Person again = (Person) o.detach(false);
		assertEquals(p.notes, again.notes);
		assertArrayEquals(p.photo, again.photo);
		o.attach(again, true);
		o.save(true);
		db.saveObjects("bank.Person", List.of(o));
		db.saveAllObjects();
		assertPerson(p, (Person) load(db, "bank.Person", id));
		// sources whose available() and ready() tell of their first part only are read to their end
		o = (Persistent) db.getCacheClass("bank.Person").openObject(id);
		StreamAccessHelper.setStreamValue((AbstractCacheField) o.getCacheClass().getField("notes"), new InputStreamReader(parts("", "later")), o.getProxy());
		StreamAccessHelper.setStreamValue((AbstractCacheField) o.getCacheClass().getField("photo"), parts("", "xyz"), o.getProxy());
		o.save(true);
		Person later = (Person) load(db, "bank.Person", id);
		assertEquals(List.of("later", "xyz"), List.of(later.notes, new String(later.photo)));
		assertArrayEquals("abcd".getBytes(), StreamAccessHelper.readStreamToByteArray(parts("ab", "cd")));
		assertEquals("abc", StreamAccessHelper.readStreamToCharArray(new InputStreamReader(parts("", "abc"))));
		db.close();
	}

	static InputStream parts(String first, String rest) {
		return new SequenceInputStream(new ByteArrayInputStream(first.getBytes()), new ByteArrayInputStream(rest.getBytes()));
	}

	@Test
	void job4ChangeAndSave() throws Exception {
		LightDatabase db = open();
		Id id = save(db, "bank.Person", person(new Person(), "Bob")).getId();
		Person p = (Person) load(db, "bank.Person", id);
		p.age = 42;
		p.home.city = "Bergen";
		p.nicknames.remove("Al");
		p.phones.put("work", "777");
		p.clients.add(company("Delta"));
		p.notes = "new notes";
		p.homes.get(1).city = "Tromso";
		p.places.get("cabin").street = "Lake 2";
		Persistent o = (Persistent) db.getCacheClass("bank.Person").openObject(id);
		o.attach(p, true);
		o.save(true);
		assertPerson(p, (Person) load(db, "bank.Person", id));
		assertEquals(2, ((Person) load(db, "bank.Person", id)).clients.size());
		db.close();
	}

	static String name(Object company) throws Exception {
		return ((Company) ((Persistent) company).detach(false)).name;
	}

	@Test
	void job5QueriesAndBulk() throws Exception {
		queriesAndBulk(open());
	}

	/** Job 5 on a database; closes it. */
	static void queriesAndBulk(LightDatabase db) throws Exception {
		List<Persistent> cs = new ArrayList<>();
		for (String n : List.of("Q1", "Q2", "Q3")) {
			cs.add((Persistent) db.getCacheClass("bank.Company").newInstance((String) null));
			cs.get(cs.size() - 1).attach(company(n), true);
		}
		db.createObjects("bank.Company", cs);
		List<String> ids = new ArrayList<>();
		for (Persistent o : cs) ids.add(o.getId().toString());
		Iterator it = db.openByQuery("bank.Company", "NAME like ?", new Object[] {"Q%"});
		int n = 0;
		for (; it.hasNext(); n++) assertTrue(name(it.next()).startsWith("Q"));
		assertEquals(3, n);
		it = db.openByQuery("select NAME from BANK.COMPANY where NAME = ?", new Object[] {"Q2"});
		assertEquals("Q2", name(it.next()));
		assertFalse(it.hasNext());
		assertTrue(db.existsObject("bank.Company", new Id(ids.get(1))));
		for (Persistent o : cs) o.attach(company(name(o) + "x"), true);
		db.saveObjects("bank.Company", cs);
		cs.get(0).attach(company("Z1"), true);
		db.saveAllObjects();
		db.closeAllObjects();
		List<String> names = new ArrayList<>();
		for (Object o : db.openObjects("bank.Company", List.of(ids.get(0), ids.get(2)), 0)) names.add(name(o));
		assertEquals(List.of("Z1", "Q3x"), names);
		db.close();
	}

	@Test
	void job6Delete() throws Exception {
		LightDatabase db = open();
		CacheClass person = db.getCacheClass("bank.Person");
		Id id = save(db, "bank.Person", person(new Person(), "Del")).getId();
		Id id2 = save(db, "bank.Person", person(new Person(), "Del2")).getId();
		assertThrows(CacheException.class, () -> save(db, "bank.Person", person(new Person(), "Del2")));
		person.deleteObject(id);
		person.deleteObjectByKey(person.createKey("PersonName", "Del2"));
		assertEquals(5809, assertThrows(CacheException.class, () -> person.openByKey(person.createKey("PersonName", "Del2"))).getCode());
		db.closeAllObjects();
		assertEquals(5809, assertThrows(CacheException.class, () -> person.openObject(id)).getCode());
		assertFalse(db.existsObject("bank.Person", id2));
		db.close();
	}

	@Test
	void job7Transactions() throws Exception {
		transactions(new QuickDatabase(url, "_SYSTEM", "SYS"));
	}

	/** Job 7 on a database whose classes are not loaded yet: the writes since transactionStart, with class loads,
	 * full-SQL queries and deletes among them, are gone after a rollback and kept after a commit; closes it. */
	static void transactions(LightDatabase db) throws Exception {
		for (String end : List.of("rollback", "commit")) {
			Id changed = save(db, "bank.Company", company("Old " + end)).getId(), deleted = save(db, "bank.Company", company("Gone " + end)).getId();
			db.transactionStart();
			Id added = save(db, "bank.Person", person(new Person(), "Tx " + end)).getId();
			assertEquals("Old " + end, name(db.openByQuery("select NAME from BANK.COMPANY where NAME = ?", new Object[] {"Old " + end}).next()));
			Persistent o = (Persistent) db.getCacheClass("bank.Company").openObject(changed);
			o.attach(company("New " + end), true);
			o.save(true);
			db.getCacheClass("bank.Company").deleteObject(deleted);
			List<Persistent> bulk = List.of((Persistent) db.getCacheClass("bank.Company").newInstance((String) null));
			bulk.get(0).attach(company("Bulk " + end), true);
			db.createObjects("bank.Company", bulk);
			boolean kept = end.equals("commit");
			if (kept) db.transactionCommit(); else db.transactionRollback();
			assertEquals(0, db.transactionLevel(true));
			assertEquals(List.of(kept, !kept, kept), List.of(db.existsObject("bank.Person", added), db.existsObject("bank.Company", deleted),
					db.existsObject("bank.Company", bulk.get(0).getId())));
			assertEquals((kept ? "New " : "Old ") + end, ((Company) load(db, "bank.Company", changed)).name);
		}
		db.close();
	}

	@Test
	void job8ThirdPartyConnection() throws Exception {
		try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:thirdparty")) {
			define(CacheClassBuilder.create(h2));
			LightDatabase db = LightDatabase.getDatabase(h2);
			assertInstanceOf(ThirdPartyDatabase.class, db);
			Person p = person(new Person(), "Tia");
			Id id = save(db, "bank.Person", p).getId();
			assertPerson(p, (Person) load(db, "bank.Person", id));
			queriesAndBulk(db);
			transactions(LightDatabase.getDatabase(h2));
		}
	}

	static List<String> rows(Connection c, String sql, Object id) throws SQLException {
		java.sql.PreparedStatement ps = c.prepareStatement(sql);
		ps.setObject(1, id);
		ResultSet rs = ps.executeQuery();
		List<String> l = new ArrayList<>();
		while (rs.next()) l.add(rs.getString(1));
		return l;
	}

	@Test
	void subclassAndChildTableRows() throws Exception {
		LightDatabase db = open();
		String id = save(db, "bank.Employee", person(new Employee(), "Rows")).getId().toString();
		try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
			assertEquals(List.of("~bank.Person~bank.Employee~"), rows(c, "select X__CLASSNAME from BANK.PERSON where ID = ?", id));
			assertEquals(List.of("Rows"), rows(c, "select NAME from BANK.EMPLOYEE where ID = ?", id));
			assertEquals(List.of("1Al", "2Bert"), rows(c, "select ELEMENT_KEY || NICKNAMES from BANK.EMPLOYEE_NICKNAMES where PARENT = ? order by 1", id));
			db.getCacheClass("bank.Person").deleteObject(new Id(id));
			assertEquals(List.of("0"), rows(c, "select count(*) from (select ID from BANK.EMPLOYEE union all select ID from BANK.PERSON union all select PARENT from BANK.EMPLOYEE_NICKNAMES) where ID = ?", id));
		}
		db.close();
	}

	@Test
	void unchangedColumnsAreNotWritten() throws Exception {
		LightDatabase db = open();
		Persistent o = save(db, "bank.Person", person(new Person(), "Key"));
		Id id = o.getId();
		Person p = (Person) o.detach(false);
		try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
			c.createStatement().executeUpdate("update BANK.PERSON set NAME = 'Elsewhere' where ID = " + id);
			p.age = 50;
			o.attach(p, true);
			o.save(true);
			assertEquals(List.of("50 Elsewhere"), rows(c, "select AGE || ' ' || NAME from BANK.PERSON where ID = ?", id.toString()));
		}
		db.close();
	}

	@Test
	void oneToManyRelationship() throws Exception {
		LightDatabase db = open();
		Dept d = new Dept();
		d.name = "R&D";
		for (String n : List.of("w1", "w2")) {
			Worker w = new Worker();
			w.name = n;
			w.dept = d;
			d.staff.add(w);
		}
		Dept back = (Dept) load(db, "bank.Dept", save(db, "bank.Dept", d).getId());
		List<String> names = new ArrayList<>();
		for (Worker w : back.staff) names.add(w.name + "@" + w.dept.name);
		assertEquals(List.of("w1@R&D", "w2@R&D"), names);
		// the relationship's lazy list, read afresh each time: of 12 workers the first read loads 10
		Dept lab = new Dept();
		for (int i = 1; i <= 12; i++) {
			Worker w = new Worker();
			w.name = "w" + i;
			w.dept = lab;
			lab.staff.add(w);
		}
		Id id = save(db, "bank.Dept", lab).getId();
		CacheClass dept = db.getCacheClass("bank.Dept");
		Callable<List> staff = () -> {
			db.closeAllObjects();
			return ((RelationshipObject) dept.getField("staff").get(dept.openObject(id))).asList();
		};
		assertEquals("w12", worker(staff.call().get(11)));
		ListIterator it = staff.call().listIterator();
		it.next();
		assertEquals(List.of(true, 0, "w1"), List.of(it.hasPrevious(), it.previousIndex(), worker(it.previous())));
		List removed = staff.call();
		for (Iterator i = removed.iterator(); i.hasNext(); i.remove()) i.next();
		assertTrue(removed.isEmpty());
		it = staff.call().listIterator();
		it.add(null);
		assertEquals("w1", worker(it.next()));
		List cleared = staff.call();
		cleared.get(0);
		cleared.clear();
		assertFalse(cleared.iterator().hasNext());
		db.close();
	}

	static String worker(Object o) throws Exception {
		return ((Worker) ((Persistent) o).detach(false)).name;
	}
}
