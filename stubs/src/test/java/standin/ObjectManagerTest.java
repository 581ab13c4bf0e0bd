package standin;

import com.privitec.ObjectManager;
import com.privitec.ObjectManagerFactory;
import com.privitec.Utilities;
import com.privitec.runtime.ApplicationSettings;
import com.privitec.runtime.CacheObjectManager;
import com.privitec.runtime.ObjectFactory;
import com.privitec.runtime.ProfilingDetachedObjectManager;
import com.privitec.runtime.dynamic.Shadow;
import com.selberix.cache.CacheClassBuilder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.*;

/** The POJO object manager against the stand-in server (issue 6's jobs 1 to 5). */
class ObjectManagerTest {
	static String url;

	public static class Maker {
		private String rowId;
		private String name;
		public Maker() { }
		Maker(String name) { this.name = name; }
		public String getName() { return name; }
	}

	public static class Item {
		private String rowId;
		private String name;
		private Integer qty;
		private List<String> tags = new ArrayList<>();
		private Maker maker;
		java.util.Date made;
		public Item() { }
		Item(String name, int qty, String... tags) { this.name = name; this.qty = qty; this.tags.addAll(Arrays.asList(tags)); }
		public String getName() { return name; }
		public Integer getQty() { return qty; }
		public boolean equals(Object o) {
			Item i = (Item) o;
			return name.equals(i.name) && qty.equals(i.qty) && tags.equals(i.tags)
					&& Objects.equals(maker == null ? null : maker.name, i.maker == null ? null : i.maker.name)
					&& Objects.equals(made == null ? null : made.getTime(), i.made == null ? null : i.made.getTime());
		}
		public int hashCode() { return Objects.hashCode(name); }
	}

	/** A crew's hands are found by their primary key, as they hold no id. */
	public static class Hand {
		private String name;
		public Hand() { }
		Hand(String name) { this.name = name; }
		public boolean equals(Object o) { return name.equals(((Hand) o).name); }
		public int hashCode() { return name.hashCode(); }
	}

	public static class Crew {
		private String rowId;
		private List<Hand> hands = new ArrayList<>();
	}

	@BeforeAll
	static void start() throws Exception {
		url = define("OM");
	}

	/** Starts a stand-in and defines the classes in the namespace; returns its URL. */
	static String define(String namespace) throws Exception {
		String url = "jdbc:Cache://127.0.0.1:" + StandInServer.start(0) + "/" + namespace;
		Class.forName("com.selberix.jdbc.CacheDriver");
		try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
			CacheClassBuilder.InternalAPI b = (CacheClassBuilder.InternalAPI) CacheClassBuilder.create(c);
			String t = "standin.ObjectManagerTest$";
			ObjectBindingTest.begin(b, "om.Maker", t + "Maker", 21, "%Library.Persistent");
			ObjectBindingTest.prop(b, 2010, "name", "%Library.String", null);
			b.saveClass(null);
			ObjectBindingTest.begin(b, "om.Item", t + "Item", 21, "%Library.Persistent");
			ObjectBindingTest.prop(b, 2010, "name", "%Library.String", null);
			ObjectBindingTest.prop(b, 2010, "qty", "%Library.Integer", null);
			ObjectBindingTest.prop(b, 2030, "tags", "%Library.String", null);
			ObjectBindingTest.prop(b, 2010, "maker", "om.Maker", null);
			ObjectBindingTest.prop(b, 2010, "made", "%Library.TimeStamp", null);
			b.createIndex(null, "NameIdx", "NameIdx", "name", false, true, null);
			b.saveClass(null);
			ObjectBindingTest.begin(b, "om.Hand", t + "Hand", 21, "%Library.Persistent");
			ObjectBindingTest.prop(b, 2010, "name", "%Library.String", null);
			b.createIndex(null, "NameIdx", "NameIdx", "name", false, true, null);
			b.saveClass(null);
			ObjectBindingTest.begin(b, "om.Crew", t + "Crew", 21, "%Library.Persistent");
			ObjectBindingTest.prop(b, 2030, "hands", "om.Hand", null);
			b.saveClass(null);
			b.close();
		}
		return url;
	}

	static CacheObjectManager open() throws CacheException {
		return new CacheObjectManager(url, "_SYSTEM", "SYS", (String) null);
	}

	static ApplicationSettings lazy() {
		ApplicationSettings lazy = new ApplicationSettings();
		lazy.setFetchPolicy(2);
		return lazy;
	}

	@Test
	void job1OpenManagers() throws Exception {
		ApplicationSettings app = new ApplicationSettings();
		app.setFetchPolicy(2);
		app.setClientCacheType(16);
		CacheObjectManager light = new CacheObjectManager(url, "_SYSTEM", "SYS", app);
		assertEquals(2, light.settings().getFetchPolicy() & 0xf);
		assertEquals(16, light.settings().getClientCacheType());
		assertEquals(2, light.settings().setFetchPolicy(0x11) & 0xf);
		assertEquals(0x11, light.settings().getFetchPolicy());
		ClassLoader loader = getClass().getClassLoader();
		light.settings().setClassLoader(loader);
		assertSame(loader, light.settings().getClassLoader());
		light.close();
		CacheObjectManager full = new CacheObjectManager(url, "_SYSTEM", "SYS", "full");
		assertTrue(full.isOpen());
		full.close();
		assertFalse(full.isOpen());
		try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
			assertTrue(CacheObjectManager.accepts(c));
			new CacheObjectManager(c, null).close();
			assertFalse(c.isClosed());
		}
		Database db = CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
		CacheObjectManager onDb = new CacheObjectManager(db);
		assertTrue(onDb.isOpen());
		onDb.close();
		ObjectManagerFactory factory = new ObjectManagerFactory(url, "_SYSTEM", "SYS", app);
		ObjectManager om = factory.createObjectManager();
		assertEquals(2, om.settings().getFetchPolicy() & 0xf);
		om.close();
	}

	@Test
	void job2StoreFindRemove() throws Exception {
		CacheObjectManager om = open();
		Item a = new Item("a1", 3, "x", "y");
		a.maker = new Maker("acme");
		a.made = new java.util.Date(1700000000123L);
		Serializable id = om.insert(a, true);
		assertEquals(id.toString(), a.rowId);
		assertEquals(id.toString(), om.getId(a).toString());
		Item b = (Item) om.openById(Item.class, id);
		assertEquals(a, b);
		b.qty = 4;
		om.update(b, true);
		Item c = (Item) om.openByPrimaryKey(Item.class, "a1");
		assertEquals(4, c.qty);
		assertNotNull(om.getPrimaryKey(c));
		Item d = new Item("a2", 5);
		d.made = a.made;
		om.save(d, true);
		d.qty = 6;
		om.save(d, true);
		assertEquals(List.of(d), list(om.openByQuery(Item.class, "QTY > ?", new Object[] { 5 })));
		assertEquals(List.of(c), list(om.openByQuery("select * from OM.ITEM where NAME = ?", new Object[] { "a1" })));
		d.tags.add("z");
		om.attach(d);
		om.flush();
		CacheObjectManager other = open();
		assertEquals(d, other.openById(Item.class, d.rowId));
		Item withMaker = (Item) other.openById(Item.class, id);
		Maker held = withMaker.maker;
		other.refresh(withMaker);
		assertSame(held, withMaker.maker);
		Item changed = (Item) other.openById(Item.class, d.rowId);
		changed.qty = 60;
		other.save(changed, false);
		om.refresh(d);
		assertEquals(60, d.qty);
		om.swizzle(d);
		assertEquals(d, om.detach(d));
		om.removeFromDatabase(d);
		assertThrows(CacheException.class, () -> om.openById(Item.class, d.rowId));
		assertThrows(CacheException.class, () -> open().openById(Item.class, d.rowId)); // committed for other connections too
		om.removeFromDatabaseByPrimaryKey(Item.class, "a1");
		assertThrows(CacheException.class, () -> om.openByPrimaryKey(Item.class, "a1"));
		assertThrows(CacheException.class, () -> open().openByPrimaryKey(Item.class, "a1"));
		other.close();
		om.close();
	}

	@Test
	void job2SavesWhileTheCollectorReleasesObjects() {
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			CacheObjectManager om = open();
			List<Hand> hands = List.of(new Hand("gc1"), new Hand("gc2"));
			for (Hand h : hands)
				om.insert(h, true);
			Crew crew = null;
			for (int i = 0; i < 4; i++) {
				crew = new Crew();
				crew.hands.addAll(hands);
				om.save(crew, true);
				System.gc();
				System.runFinalization();
			}
			assertEquals(hands, ((Crew) open().openById(Crew.class, crew.rowId)).hands);
			om.close();
		});
	}

	@Test
	void job2Transactions() throws Exception {
		CacheObjectManager om = open(), other = open();
		other.save(new Item("t3", 3), false);
		other.save(new Item("t4", 4), false);
		assertFalse(om.isInTransaction());
		om.startTransaction();
		assertTrue(om.isInTransaction());
		om.save(new Item("t1", 1), false); // loads the class in the transaction
		Item changed = (Item) om.openByQuery("select * from OM.ITEM where NAME = ?", new Object[] { "t3" }).next();
		changed.qty = 30;
		om.save(changed, false);
		om.removeFromDatabaseByPrimaryKey(Item.class, "t4");
		om.rollback();
		assertFalse(om.isInTransaction());
		CacheObjectManager fresh = open();
		assertThrows(CacheException.class, () -> fresh.openByPrimaryKey(Item.class, "t1"));
		assertEquals(List.of(new Item("t3", 3), new Item("t4", 4)), List.of(fresh.openByPrimaryKey(Item.class, "t3"), fresh.openByPrimaryKey(Item.class, "t4")));
		fresh.close();
		om.startTransaction();
		om.save(new Item("t2", 2), false);
		om.commit();
		assertEquals(new Item("t2", 2), other.openByPrimaryKey(Item.class, "t2"));
		Item back = new Item("t5", 5);
		back.maker = new Maker("t5m");
		om.startTransaction();
		om.save(back, true);
		om.save(back, true); // saved again by its id: now the manager keeps it
		om.rollback();
		om.save(back, true); // stored anew, not opened by the id that the rollback undid
		assertEquals(List.of(back), list(other.openByQuery(Item.class, "NAME = ?", new Object[] { "t5" })));
		assertEquals(1, list(other.openByQuery(Maker.class, "NAME = ?", new Object[] { "t5m" })).size());
		om.close();
		other.close();
	}

	@Test
	void job3LazyShadowsLoadAndReconnect() throws Exception {
		ObjectManagerFactory factory = new ObjectManagerFactory(url, "_SYSTEM", "SYS", lazy());
		CacheObjectManager om = (CacheObjectManager) factory.createObjectManager();
		Item kept = new Item("lz4", 6);
		kept.maker = new Maker("keeper");
		Serializable one = om.insert(new Item("lz1", 9), true), two = om.insert(new Item("lz2", 8), true);
		Item shadow = (Item) om.openById(Item.class, one), later = (Item) om.openById(Item.class, two);
		Item keeps = (Item) om.openById(Item.class, om.insert(kept, true));
		assertTrue(shadow instanceof Shadow);
		assertFalse(((Shadow) shadow).isLoaded());
		assertEquals(9, shadow.getQty());
		assertTrue(((Shadow) shadow).isLoaded());
		assertTrue(ObjectFactory.isLoaded(new Item("plain", 1)));
		Item made = new Item("lz3", 7);
		made.maker = new Maker("gone");
		Item broken = (Item) factory.createObjectManager().openById(Item.class, om.insert(made, true));
		om.removeFromDatabase(made.maker);
		assertThrows(CacheException.class, broken::getName);
		assertThrows(CacheException.class, broken::getName); // fetched again, not read from a half-filled object
		om.close();
		assertEquals("lz2", later.getName());
		assertEquals("lz4", keeps.getName()); // its maker is set: it reconnects as well
		((Shadow) keeps).unswizzle();
		assertEquals("lz4", keeps.getName()); // reloaded while its maker is an unloaded shadow of a closed manager
		assertEquals("keeper", keeps.maker.getName());
		factory.close();
	}

	@Test
	void job4Xml() throws Exception {
		CacheObjectManager om = open();
		Item a = new Item("x1", 1, "p", "q"), b = new Item("x2", 2);
		a.maker = new Maker("m");
		Utilities u = om.utilities();
		String xml = u.serializeToXML(a);
		assertTrue(xml.startsWith("<Item>"), xml);
		assertEquals(a, u.readFromXML(Item.class, xml));
		Object doc = u.startXMLDocument("items", null, null);
		u.addToXMLDocument(doc, a);
		u.addToXMLDocument(doc, b);
		assertEquals(List.of(a, b), u.readFromXML(Item.class, u.closeXMLDocument(doc)));
		Map status = u.schemaStatus(List.of(Item.class.getName(), "no.Such"));
		assertEquals(0, status.get(Item.class.getName()));
		assertNull(status.get("no.Such"));
		om.close();
	}

	@Test
	void job5Profiling() throws Exception {
		CacheObjectManager om = open();
		Serializable id = om.insert(new Item("p1", 1), true);
		om.setProfileOn(1);
		om.openByPrimaryKey(Item.class, "p1");
		assertTrue(om.getNumberOfServerCalls(1) > 0);
		assertTrue(om.getServerTime(1) >= 0);
		om.setProfileOff(1);
		om.close();
		System.setProperty("com.selberix.profile.pojoCache", "true");
		try {
			Database db = CacheDatabase.getLightDatabase(url, "_SYSTEM", "SYS");
			CacheObjectManager profiled = new CacheObjectManager(db);
			profiled.save(profiled.openById(Item.class, id), false);
			assertTrue(((ProfilingDetachedObjectManager) ((SysDatabase) db).getDetachedObjectsManager()).getNumProxyRequests() > 0);
			profiled.close();
		} finally {
			System.clearProperty("com.selberix.profile.pojoCache");
		}
	}

	@Test
	void settingsRejectValuesOutsideTheirSets() {
		ApplicationSettings s = new ApplicationSettings();
		for (int bad : new int[] { 3, 0x30, -1 })
			assertThrows(IllegalArgumentException.class, () -> s.setFetchPolicy(bad));
		for (int bad : new int[] { 0, 48 })
			assertThrows(IllegalArgumentException.class, () -> s.setClientCacheType(bad));
		assertEquals(0, s.setFetchPolicy(0x22));
		assertEquals(0x22, s.getFetchPolicy());
	}

	@Test
	void managerRulesOnModesKeysAndClosing() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new CacheObjectManager(url, "_SYSTEM", "SYS", "heavy"));
		CacheObjectManager om = open();
		assertThrows(IllegalArgumentException.class, () -> om.update(new Item("none", 1), false));
		Item r = new Item("r1", 1);
		om.insert(r, false);
		assertThrows(IllegalArgumentException.class, () -> om.insert(om.open("om.Item", new Id(r.rowId)), false));
		assertEquals(r, om.openByPrimaryKey(Item.class, "om.Item:NameIdx{NAME}[r1]"));
		assertThrows(CacheException.class, () -> om.openByPrimaryKey(Item.class, "om.Other:NameIdx{NAME}[r1]"));
		om.settings().setFetchPolicy(0x20);
		Item purged = new Item("r2", 1);
		assertNotNull(om.insert(purged, false));
		assertNull(purged.rowId);
		om.close();
		assertThrows(IllegalStateException.class, () -> om.openById(Item.class, "1"));
		assertThrows(IllegalStateException.class, om::close);
	}

	@Test
	void transactionRules() throws Exception {
		CacheObjectManager om = open(), other = open();
		assertThrows(CacheException.class, om::commit);
		assertThrows(CacheException.class, om::rollback);
		om.save(new Item("i1", 1), false);
		assertFalse(om.isInTransaction());
		assertEquals(new Item("i1", 1), other.openByPrimaryKey(Item.class, "i1"));
		Item e = new Item("e1", 1);
		om.save(e, false);
		om.save(e, false); // saved again by its id: now the manager keeps it
		om.startTransaction();
		e.qty = 2;
		om.commit();
		assertEquals(2, ((Item) other.openByPrimaryKey(Item.class, "e1")).qty);
		om.close();
		System.setProperty("com.privitec.transaction.optimization", "DISABLE");
		boolean[] fail = { true };
		CacheObjectManager failing;
		try {
			failing = new CacheObjectManager(new QuickDatabase(url, "_SYSTEM", "SYS") {
				// Unlike QuickDatabase, this override throws on the first commit without calling
				// super, so nothing from that transaction is committed; every later commit goes to
				// QuickDatabase.
				public void transactionCommit() throws CacheException {
					if (fail[0]) {
						fail[0] = false;
						throw new CacheException("commit failed on the server");
					}
					super.transactionCommit();
				}
			});
		} finally {
			System.clearProperty("com.privitec.transaction.optimization");
		}
		assertThrows(CacheException.class, () -> failing.save(new Item("c1", 1), false));
		assertFalse(failing.isInTransaction());
		failing.save(new Item("c2", 2), false); // committed; the failed save's row was rolled back
		assertEquals(new Item("c2", 2), other.openByPrimaryKey(Item.class, "c2"));
		assertThrows(CacheException.class, () -> other.openByPrimaryKey(Item.class, "c1"));
		failing.close();
		other.close();
	}

	@Test
	void shadowsWithoutAnOpenFactoryFailOnceClosed() throws Exception {
		CacheObjectManager om = new CacheObjectManager(url, "_SYSTEM", "SYS", lazy());
		Item s = (Item) om.openById(Item.class, om.insert(new Item("s1", 1), false));
		assertNotNull(s.toString());
		assertFalse(((Shadow) s).isLoaded());
		om.close();
		assertThrows(IllegalStateException.class, s::getName);
		ObjectManagerFactory factory = new ObjectManagerFactory(url, "_SYSTEM", "SYS", null);
		factory.close();
		assertThrows(IllegalStateException.class, factory::createObjectManager);
	}

	@Test
	void xmlRules() throws Exception {
		CacheObjectManager om = open();
		Item a = new Item("x3", 3, "n");
		String xml = om.utilities().serializeToXML(a, "ISO-8859-1", "urn:items");
		assertTrue(xml.contains("xmlns=\"urn:items\""), xml);
		assertEquals(a, om.utilities().readFromXML(Item.class, xml));
		assertNull(om.utilities().readFromXML(Item.class, "<Other/>"));
		assertThrows(IllegalArgumentException.class, () -> om.utilities().addToXMLDocument("no document", a));
		om.close();
	}

	@Test
	void populateAndDeleteAnExtent() throws Exception {
		String extent = define("EXTENT");
		CacheObjectManager om = new CacheObjectManager(extent, "_SYSTEM", "SYS", (String) null);
		om.populateUtils().populate(Item.class, 3, 1);
		om.save(new Item("d1", 1), false);
		assertEquals(4, list(om.openByQuery(Item.class, "1 = 1", null)).size());
		om.extentManager().deleteExtent(Item.class);
		assertEquals(0, list(om.openByQuery(Item.class, "1 = 1", null)).size());
		om.close();
		CacheObjectManager other = new CacheObjectManager(extent, "_SYSTEM", "SYS", (String) null);
		assertEquals(0, list(other.openByQuery(Item.class, "1 = 1", null)).size()); // the deletes were committed
		other.close();
	}

	static List list(Iterator i) {
		List l = new ArrayList();
		i.forEachRemaining(l::add);
		return l;
	}
}
