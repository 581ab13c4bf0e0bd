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
import java.util.Arrays;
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

  /** The class's table and its member rows, one a line. */
  private static String dump(String namespace, String className) throws Exception {
    StringBuilder sb = new StringBuilder(dictionary(namespace, className).getTable());
    for (String[] m : dictionary(namespace, className).members) sb.append('\n').append(Arrays.toString(m));
    return sb.toString();
  }

  private static void assertHas(String text, String... parts) {
    for (String part : parts) assertTrue(text.contains(part), part + " in " + text);
  }

  @Test
  void job1CommandLineBuildsTheClassesOfACustomer() throws Exception {
    SchemaBuilder.main(new String[] {"-f", write(props("JOB1", "bank.*", "classpath", Path.of("target/test-classes").toAbsolutePath().toString(),
        "exclude", "bank.Branch, bank.Teller"), dir.resolve("schema.properties")).toString()});
    assertNull(dictionary("JOB1", "bank.Branch"));
    assertHas(dump("JOB1", "bank.Customer"), "[2030, accounts, bank.Account, null, null, null, O, null, null]",
        "[2020, addresses, bank.Address, null, null, null, null, null, null]");
    assertHas(dump("JOB1", "bank.Account"), "[2010, owner, bank.Customer, null, bank.Customer,", "[2010, balance, %Library.Double,");
  }

  @Test
  void metadataModesAndEntryPoints() throws Exception {
    Path fd = Path.of(SchemaBuilder.CONFIG_FILE_NAME);
    write(props("RULES", "bank.Branch", "metadata", "annotations"), fd);
    try {
      SchemaBuilder.main(new String[] {"-fd"});
    } finally {
      Files.delete(fd);
    }
    Properties sys = props("RULES", "bank.Teller", "metadata", "hibernate");
    System.getProperties().putAll(sys);
    try {
      SchemaBuilder.main(new String[0]);
    } finally {
      System.getProperties().keySet().removeAll(sys.keySet());
    }
    String branch = dump("RULES", "bank.Branch"), teller = dump("RULES", "bank.Teller");
    assertHas(branch, "BRANCHES", "[2, codeKey, null, null, null, codeKey, U, code, null]", "[2010, code,",
        "[2010, town, %Library.String, null, java.lang.String, TOWN, R,", "[1, phoneIndex, null, null, null, phoneIndex, U, phone,",
        "[5, byTown, bank.Branch, null, null, null, null, SELECT b FROM Branch b WHERE b.town = :town,");
    assertHas(teller, "TELLERS", "[2010, name, %Library.String, null, java.lang.String, FULLNAME, R,", "[3, IDPLACEHOLDER, null, null, null, null, null, id,");
    assertFalse(branch.contains("note") || teller.contains("desk") || teller.contains("[2010, id"));
  }

  @Test
  void mergeKeepsTheLoadedPropertiesAndReplacesTheRedefinedOnes() throws Exception {
    SchemaBuilder.main(new String[] {"-f", write(props("MERGE", "bank.Branch"), dir.resolve("m1.properties")).toString()});
    SchemaBuilder.main(new String[] {"-f", write(props("MERGE", "bank.Branch", "metadata", "annotations", "merge", "true"),
        dir.resolve("m2.properties")).toString()});
    String branch = dump("MERGE", "bank.Branch");
    assertHas(branch, "[2010, note,", "[2010, town, %Library.String, null, java.lang.String, TOWN,");
    assertEquals(1, branch.split("2010, town").length - 1);
  }

  @Test
  void unknownOptionOrMissingFileExitsWithStatus1() throws Exception {
    for (String[] args : new String[][] {{"-x", "Unknown option: -x"}, {"-f", "File does not exist: missing.properties"}}) {
      Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
          System.getProperty("java.class.path"), SchemaBuilder.class.getName(), args[0], "missing.properties").redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      assertEquals(1, p.waitFor());
      assertHas(out, args[1]);
    }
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
