package standin;

import com.privitec.jpa.JalapenoEntityManager;
import com.selberix.cache.CacheClassBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import standin.ObjectManagerTest.Item;

import static org.junit.jupiter.api.Assertions.*;

/** The JPA provider, found by javax.persistence.Persistence, against the stand-in server (issue 6's job 6). */
class JpaTest {
	static Map<String, String> props = new HashMap<>();

	/** A ship holds no id: it is found by its name, its key. */
	public static class Ship {
		private String name;
		private Integer tonnage;
		private String flag;
		public Ship() { }
		Ship(String name, int tonnage, String flag) { this.name = name; this.tonnage = tonnage; this.flag = flag; }
		public String toString() { return name + " " + tonnage + " " + flag; }
	}

	@BeforeAll
	static void start() throws Exception {
		props.put("javax.persistence.provider", "com.privitec.jpa.JalapenoEntityManagerFactory");
		props.put("jdbc.connection.string", ObjectManagerTest.define("JPA"));
		props.put("jdbc.user", "_SYSTEM");
		props.put("jdbc.password", "SYS");
		try (Connection c = DriverManager.getConnection(props.get("jdbc.connection.string"), "_SYSTEM", "SYS")) {
			CacheClassBuilder.InternalAPI b = (CacheClassBuilder.InternalAPI) CacheClassBuilder.create(c);
			ObjectBindingTest.begin(b, "om.Ship", "standin.JpaTest$Ship", 21, "%Library.Persistent");
			ObjectBindingTest.prop(b, 2010, "name", "%Library.String", null);
			ObjectBindingTest.prop(b, 2010, "tonnage", "%Library.Integer", null);
			ObjectBindingTest.prop(b, 2010, "flag", "%Library.String", null);
			b.createIndex(null, "NameIdx", "NameIdx", "name", false, true, null);
			b.saveClass(null);
			b.close();
		}
	}

	/** The sessions open on the namespace's H2 database. */
	static int sessions(Connection c) throws Exception {
		ResultSet r = c.createStatement().executeQuery("select count(*) from INFORMATION_SCHEMA.SESSIONS");
		r.next();
		return r.getInt(1);
	}

	@Test
	void job6EntityManager() throws Exception {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("unit", props);
		EntityManager em = emf.createEntityManager();
		assertTrue(em instanceof JalapenoEntityManager);
		Item a = new Item("j1", 1, "t");
		em.persist(a);
		assertTrue(em.contains(a));
		assertThrows(PersistenceException.class, () -> em.persist(new Item("j1", 9)));
		assertEquals(a, em.find(Item.class, "j1"));
		Item b = em.merge(new Item("j2", 2));
		assertEquals(new Item("j2", 2), b);
		em.remove(a);
		assertEquals(a, em.find(Item.class, "j1"));
		em.flush();
		assertNull(em.find(Item.class, "j1"));
		Item c = new Item("j3", 3);
		em.persist(c);
		em.createNativeQuery("update OM.ITEM set QTY = ? where NAME = ?").setParameter(1, 30).setParameter(2, "j3").executeUpdate();
		em.refresh(c);
		assertEquals(30, c.getQty());
		EntityTransaction t = em.getTransaction();
		Connection probe = DriverManager.getConnection(props.get("jdbc.connection.string"), "_SYSTEM", "SYS");
		int open = sessions(probe);
		EntityManager other = emf.createEntityManager();
		EntityTransaction u = other.getTransaction();
		u.begin();
		other.persist(new Item("j4", 4)); // loads the class in the transaction
		other.createNativeQuery("update OM.ITEM set QTY = ? where NAME = ?").setParameter(1, 31).setParameter(2, "j3").executeUpdate();
		other.remove(other.find(Item.class, "j2"));
		other.flush();
		u.rollback();
		other.close();
		for (int i = 0; i < 100 && sessions(probe) > open; i++)
			Thread.sleep(50);
		assertEquals(open, sessions(probe)); // close releases the manager's connection
		probe.close();
		assertNull(em.find(Item.class, "j4"));
		em.refresh(c);
		assertEquals(List.of(30, b), List.of(c.getQty(), em.find(Item.class, "j2")));
		t.begin();
		Item j5 = new Item("j5", 5);
		j5.made = new java.util.Date(1700000000123L);
		em.persist(j5);
		t.commit();
		assertEquals(j5, em.find(Item.class, "j5"));
		List all = em.createNativeQuery("select * from OM.ITEM where NAME like ? order by NAME").setParameter(1, "j%")
				.setFirstResult(1).setMaxResults(1).getResultList();
		assertEquals(List.of(new Item("j3", 30)), all);
		assertEquals(List.of(), em.createNativeQuery("select * from OM.ITEM where NAME = 'j5'").setFirstResult(2).getResultList());
		assertEquals(j5, em.createNativeQuery("select * from OM.ITEM where NAME = 'j5'", Item.class).getSingleResult());
		assertEquals(b, em.createNamedQuery("select * from OM.ITEM where NAME = 'j2'").getSingleResult());
		t.begin();
		t.setRollbackOnly();
		assertThrows(IllegalStateException.class, t::commit);
		t.rollback();
		t.begin();
		t.commit();
		em.clear();
		assertFalse(em.contains(c));
		c.made = new java.util.Date(1700000000456L);
		assertEquals(c, em.merge(c)); // a detached stored entity is updated, not inserted again
		assertEquals(c, em.createNativeQuery("select * from OM.ITEM where NAME = 'j3'", Item.class).getSingleResult());
		assertThrows(PersistenceException.class, () -> em.merge(new Item("j5", 1)));
		em.close();
		assertFalse(em.isOpen());
		props.remove("jdbc.password");
		assertNull(emf.createEntityManager());
	}

	@Test
	void mergeIntoTheManagerThatHoldsTheEntity() {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("unit", props);
		EntityManager em = emf.createEntityManager(), other = emf.createEntityManager();
		em.getTransaction().begin();
		em.persist(new Ship("Fram", 800, "NO"));
		em.getTransaction().commit();
		Ship copy = other.find(Ship.class, "Fram");
		other.close();
		copy.tonnage = 950;
		copy.flag = "SE";
		Ship merged = em.merge(copy);
		assertTrue(em.contains(merged));
		assertEquals("Fram 950 SE", merged.toString());
		em.getTransaction().begin();
		em.flush();
		em.getTransaction().commit();
		assertEquals("Fram 950 SE", emf.createEntityManager().find(Ship.class, "Fram").toString()); // the flush kept the merged row
		em.close();
	}

	@Test
	void jpaRules() {
		EntityManager em = Persistence.createEntityManagerFactory("unit", props).createEntityManager();
		assertThrows(UnsupportedOperationException.class, () -> em.createQuery("select i from Item i"));
		assertThrows(UnsupportedOperationException.class, () -> em.getReference(Item.class, "r1"));
		Item stranger = new Item("r0", 1);
		em.remove(stranger);
		// Refreshing an entity this manager does not hold throws IllegalStateException here, while
		// the JPA EntityManager contract names IllegalArgumentException for an entity that is not
		// managed.
		assertThrows(IllegalStateException.class, () -> em.refresh(stranger));
		assertThrows(IllegalStateException.class, em.getTransaction()::commit);
		em.persist(new Item("r1", 7));
		em.persist(new Item("r2", 7));
		Query q = em.createNativeQuery("select * from OM.ITEM where QTY = ?").setParameter(1, 7);
		assertThrows(NonUniqueResultException.class, q::getSingleResult);
		assertThrows(NoResultException.class, () -> em.createNativeQuery("select * from OM.ITEM where QTY = 99").getSingleResult());
		assertThrows(IllegalArgumentException.class, q::executeUpdate);
		assertThrows(IllegalArgumentException.class, () -> q.setParameter(0, 1));
		assertThrows(IllegalArgumentException.class, () -> em.createNativeQuery("delete from OM.ITEM").getResultList());
		assertThrows(PersistenceException.class, em.createNativeQuery("update OM.ITEM set NAME = 'r1' where NAME = 'r2'")::executeUpdate);
		assertThrows(PersistenceException.class, () -> em.createNativeQuery("delete from OM.NOSUCH"));
		assertEquals(PersistenceException.class, assertThrows(PersistenceException.class, em.createNativeQuery("select * from OM.NOSUCH")::getResultList).getClass());
		em.close();
		assertThrows(IllegalStateException.class, () -> em.persist(new Item("r3", 1)));
		Map<String, String> other = new HashMap<>(props);
		other.put("javax.persistence.provider", "some.other.Provider");
		// When the named provider is not this one, a factory still comes back and only its entity
		// manager is null, unlike the standard javax.persistence.Persistence, which throws
		// PersistenceException when no provider returns a factory.
		assertNull(Persistence.createEntityManagerFactory("unit", other).createEntityManager());
		other.remove("javax.persistence.provider");
		assertNull(Persistence.createEntityManagerFactory("unit", other).createEntityManager());
		assertNull(Persistence.createEntityManagerFactory("unit").createEntityManager());
	}
}
