package com.privitec.example;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

/**
 * The JPA provider, found by javax.persistence.Persistence, against a running server (README: the
 * stand-in): persists books in a transaction, queries them and finds one. Argument: the port (1972).
 */
public class JpaExample {

	public static void main(String[] args) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("javax.persistence.provider", "com.privitec.jpa.JalapenoEntityManagerFactory");
		// define builds the server class of Book in the JPAEXAMPLE namespace first, so the table
		// exists before anything is persisted.
		map.put("jdbc.connection.string", ObjectManagerExample.define(args.length > 0 ? args[0] : "1972", "JPAEXAMPLE"));
		map.put("jdbc.user", "_SYSTEM");
		map.put("jdbc.password", "SYS");
		// "books" is the persistence unit; the map sets its provider and connection.
		EntityManager em = Persistence.createEntityManagerFactory("books", map).createEntityManager();
		em.getTransaction().begin();
		em.persist(new Book("Emma", "Jane Austen", 474));
		em.persist(new Book("Middlemarch", "George Eliot", 880));
		em.getTransaction().commit();
		// Native SQL on the table of Book with ? bound to 400; Emma (474) and Middlemarch (880)
		// both match.
		for (Object book : em.createNativeQuery("select * from COM_PRIVITEC_EXAMPLE.BOOK where PAGES > ?").setParameter(1, 400).getResultList())
			System.out.println("found:  " + book);
		System.out.println("found by key: " + em.find(Book.class, "Emma"));
		em.close();
	}
}
