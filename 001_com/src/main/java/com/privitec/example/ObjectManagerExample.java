package com.privitec.example;

import com.privitec.ObjectManager;
import com.privitec.ObjectManagerFactory;
import com.privitec.tools.SchemaBuilder;

import java.util.Iterator;
import java.util.Properties;

/**
 * The object manager against a running server (README: the stand-in): the schema builder makes the
 * server class of Book, then books are saved, queried and read back. Argument: the port (1972).
 */
public class ObjectManagerExample {

	public static void main(String[] args) throws Exception {
		// define runs first because the server class of Book must exist before any book is saved.
		String url = define(args.length > 0 ? args[0] : "1972", "EXAMPLE");
		ObjectManager om = new ObjectManagerFactory(url, "_SYSTEM", "SYS", null).createObjectManager();
		om.save(new Book("Emma", "Jane Austen", 474), true);
		om.save(new Book("Persuasion", "Jane Austen", 249), true);
		om.save(new Book("Middlemarch", "George Eliot", 880), true);
		// Only the two books by that author match, Persuasion (249) before Emma (474) because of
		// the order by.
		for (Iterator i = om.openByQuery(Book.class, "AUTHOR = ? order by PAGES", new Object[] { "Jane Austen" }); i.hasNext();)
			System.out.println("found:     " + i.next());
		// Looked up by title, the @Id of Book.
		System.out.println("read back: " + om.openByPrimaryKey(Book.class, "Middlemarch"));
		om.close();
	}

	/** Builds the server class of Book in the namespace through the schema builder; returns the URL. */
	static String define(String port, String namespace) throws Exception {
		Properties p = new Properties();
		p.setProperty("com.selberix.schemabuilder.host", "127.0.0.1");
		p.setProperty("com.selberix.schemabuilder.port", port);
		p.setProperty("com.selberix.schemabuilder.namespace", namespace);
		p.setProperty("com.selberix.schemabuilder.classes", Book.class.getName());
		p.setProperty("com.selberix.schemabuilder.metadata", "annotations");
		p.setProperty("user", "_SYSTEM");
		p.setProperty("password", "SYS");
		SchemaBuilder builder = new SchemaBuilder(p);
		// The same properties also serve as the run-time switches of the persister.
		builder.getPersisterProperties().setRunTimeSwitches(p);
		builder.run(builder.getDB(), null, "0", System.out);
		// The URL names the same host, port and namespace the schema was built in.
		return "jdbc:Cache://127.0.0.1:" + port + "/" + namespace;
	}
}
