package com.privitec.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.privitec.tools.objects.GenericsProcessor;
import com.selberix.cache.TableLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The schema builder's jobs against the stand-in server, started in-process on a free port. */
class SchemaBuilderTest {
  private static final String P = "com.selberix.schemabuilder.";
  private static int port;
  @TempDir static Path dir;

  @BeforeAll
  static void start() throws Exception {
    port = StandInServer.start(0);
    Class.forName("com.selberix.jdbc.CacheDriver");
  }

  private static Connection connect(String namespace) throws Exception {
    return DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + port + "/" + namespace, "_SYSTEM", "SYS");
  }

  private static Properties props(String namespace, String classes, String... more) {
    Properties p = new Properties();
    p.setProperty(P + "host", "127.0.0.1");
    p.setProperty(P + "port", String.valueOf(port));
    p.setProperty(P + "namespace", namespace);
    p.setProperty(P + "classes", classes);
    p.setProperty("user", "_SYSTEM");
    p.setProperty("password", "SYS");
    for (int i = 0; i < more.length; i += 2) p.setProperty(P + more[i], more[i + 1]);
    return p;
  }

  private static Path write(Properties p, Path file) throws Exception {
    try (var out = Files.newOutputStream(file)) {
      p.store(out, null);
    }
    return file;
  }

  /** The definition of a class as the dictionary holds it, null if there is none. */
  private static TableLayout dictionary(String namespace, String className) throws Exception {
    try (Connection c = connect(namespace)) {
      return TableLayout.read(c, className);
    }
  }

  private static String member(TableLayout t, String name) {
    for (String[] m : t.members) if (name.equals(m[1])) return String.join("|", java.util.Arrays.asList(m).toString());
    return null;
  }

  @Test
  void job1CommandLineBuildsTheClassesOfACustomer() throws Exception {
    SchemaBuilder.main(new String[] {"-f", write(props("JOB1", "bank.Customer"), dir.resolve("schema.properties")).toString()});
    assertNotNull(dictionary("JOB1", "bank.Account"));
    assertEquals("[2030, accounts, bank.Account, null, null, null, O, null, null]", member(dictionary("JOB1", "bank.Customer"), "accounts"));
  }

  @Test
  void job5GenericsProcessorPrintsTheElementTypesOfCustomer() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      GenericsProcessor.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    assertEquals("public java.lang.String bank.Customer.name: null\n"
        + "public java.util.List bank.Customer.accounts: class bank.Account\n"
        + "public java.util.Map bank.Customer.addresses: class bank.Address\n", out.toString().replace("\r", ""));
  }
}
