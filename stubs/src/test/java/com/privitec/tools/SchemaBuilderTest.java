package com.privitec.tools;

import static org.junit.jupiter.api.Assertions.*;

import bank.Account;
import bank.Address;
import bank.Branch;
import bank.Customer;
import com.privitec.runtime.CacheObjectManager;
import com.privitec.tools.objects.CacheClassGenerator;
import com.privitec.tools.objects.DefaultMappingProvider;
import com.privitec.tools.objects.GenericsProcessor;
import com.privitec.tools.objects.ant.AntScriptWriter;
import com.selberix.cache.CacheClassBuilder;
import com.selberix.cache.TableLayout;
import com.selberix.objects.reflect.CacheIndexInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The schema builder's jobs against the stand-in server, started in-process on a free port. */
class SchemaBuilderTest {
  private static final String P = "com.selberix.schemabuilder.";
  private static final String ANT = "org.apache.tools.ant.Main";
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

  /** Runs a main class in a JVM of its own, as the command line does; returns its exit status and output. */
  private static String[] java(String mainClass, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), mainClass));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    return new String[] {String.valueOf(p.waitFor()), out};
  }

  /** The object manager stores a customer with an account and an address in the namespace and reads it back. */
  private static void assertStoresACustomer(String namespace) throws Exception {
    Customer c = new Customer();
    c.name = "Ann";
    Account a = new Account();
    a.number = "A1";
    a.balance = 2.5;
    a.owner = c;
    c.accounts = new ArrayList<>(List.of(a));
    Address home = new Address();
    home.city = "Oslo";
    c.addresses = new HashMap<>();
    c.addresses.put("home", home);
    CacheObjectManager om = new CacheObjectManager(connect(namespace), null, true, null);
    Object id = om.save(c, true);
    om.close();
    om = new CacheObjectManager(connect(namespace), null, true, null);
    Customer back = (Customer) om.openById(Customer.class, id);
    assertEquals("Ann", back.name);
    assertEquals(2.5, back.accounts.get(0).balance);
    assertSame(back, back.accounts.get(0).owner);
    assertEquals("Oslo", back.addresses.get("home").city);
    om.close();
  }

  @Test
  void job1CommandLineBuildsTheClassesOfACustomer() throws Exception {
    SchemaBuilder.main(new String[] {"-f", write(props("JOB1", "bank.*", "classpath", Path.of("target/test-classes").toAbsolutePath().toString(),
        "exclude", "bank.Branch, bank.Teller"), dir.resolve("schema.properties")).toString()});
    assertNull(dictionary("JOB1", "bank.Branch"));
    assertHas(dump("JOB1", "bank.Customer"), "[2030, accounts, bank.Account, null, null, null, O, null, null]",
        "[2020, addresses, bank.Address, null, null, null, null, null, null]");
    assertHas(dump("JOB1", "bank.Account"), "[2010, owner, bank.Customer, null, bank.Customer,", "[2010, balance, %Library.Double,");
    assertStoresACustomer("JOB1");
  }

  @Test
  void job2ProjectionsAreWrittenAndCompile() throws Exception {
    Path out = dir.resolve("projections");
    SchemaBuilder.main(new String[] {"-f", write(props("JOB2", "bank.Customer", "generationtype", "1", "projectiondir", out.toString()),
        dir.resolve("job2.properties")).toString()});
    Path customer = out.resolve("bank/Customer.java");
    assertHas(Files.readString(customer), "class Customer extends com.selberix.classes.Persistent", "getAccounts()");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d",
        out.toString(), customer.toString(), out.resolve("bank/Account.java").toString(), out.resolve("bank/Address.java").toString()));
    Files.delete(customer);
    new SchemaBuilder(props("JOB2", "bank.Customer", "generationtype", "1", "projectiondir", out.toString())).run(new String[0]);
    assertTrue(Files.exists(customer));
  }

  @Test
  void job3AntTaskBuildsTheClassesAndNeedsConnectionAndClasses() throws Exception {
    String connection = "<connection host='127.0.0.1' port='" + port + "' namespace='JOB3' user='_SYSTEM' password='SYS'/>";
    String classes = "<classes><class name='bank.Customer'/><class name='bank.Branch'/></classes>";
    String task = "<project><typedef resource='com/privitec/tools/ant.properties'/><schemabuilder>%s"
        + "<introspectionoptions metadata='annotations'/><roundtripprojectionoptions generationtype='1' projectiondir='"
        + dir.resolve("job3") + "'/>%s</schemabuilder></project>";
    String second = "<schemabuilder>" + connection.replace("JOB3", "JOB3B") + "<classes><class name='bank.Teller'/></classes></schemabuilder>";
    String[] run = java(ANT, "-f", Files.writeString(dir.resolve("job3.xml"), String.format(task, connection, classes)
        .replace("</project>", second + "</project>")).toString());
    assertEquals("0", run[0], run[1]);
    assertHas(dump("JOB3", "bank.Branch"), "BRANCHES", "[2, codeKey,");
    assertNotNull(dictionary("JOB3B", "bank.Teller"));
    assertTrue(Files.exists(dir.resolve("job3/bank/Customer.java")));
    assertStoresACustomer("JOB3");
    for (String[] bad : new String[][] {{"", classes, "fatal error no connection element"}, {connection, "", "fatal error no classes element"},
        {connection, "<classes><class name='bank.Nothing'/></classes>", "BUILD FAILED"}}) {
      run = java(ANT, "-f", Files.writeString(dir.resolve("bad.xml"), String.format(task, bad[0], bad[1])).toString());
      assertEquals("1", run[0]);
      assertHas(run[1], bad[2]);
    }
    assertHas(run[1], "ClassNotFoundException: bank.Nothing");
  }

  @Test
  void job4AntScriptWriterTargetsRunInAnt() throws Exception {
    Path file = dir.resolve("build.xml");
    AntScriptWriter w = new AntScriptWriter(file.toString());
    w.writeProjectFileHeader("bank");
    w.writeCacheDBPath(new String[0]);
    w.writeProjectOutPath(Path.of("target/test-classes").toAbsolutePath().toString());
    w.writeSetupTarget();
    w.writeConnectionTarget("127.0.0.1", String.valueOf(port), "JOB4", "_SYSTEM", "SYS", null);
    w.writeClasses(List.of("bank.Branch"));
    w.writeBuildSchemaTarget(false, false, true, null, null, null);
    w.writeKillExtentTarget();
    w.writeDeleteSchemaTarget();
    w.writePopulateTarget(4, 2);
    w.closeProject();
    assertEquals("0", java(ANT, "-f", file.toString(), "buildschema", "populate")[0]);
    assertEquals(4, count("JOB4", "BRANCHES"));
    assertEquals("0", java(ANT, "-f", file.toString(), "killExtent")[0]);
    assertEquals(0, count("JOB4", "BRANCHES"));
    assertEquals("0", java(ANT, "-f", file.toString(), "deleteSchema")[0]);
    assertNull(dictionary("JOB4", "bank.Branch"));
  }

  @Test
  void job4AntScriptWriterWritesProjectOutUrlsAsPaths() throws Exception {
    Path out = Files.createDirectories(dir.resolve("out dir")), src = Files.writeString(dir.resolve("Kiosk.java"),
        "package kiosk; public class Kiosk { public String place; }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.toString()));
    Path file = dir.resolve("urls.xml");
    AntScriptWriter w = new AntScriptWriter(file.toString());
    w.writeProjectFileHeader("kiosk");
    w.writeCacheDBPath(new String[0]);
    w.writeProjectOutPath(new URL[] {out.toUri().toURL()});
    w.writeSetupTarget();
    w.writeConnectionTarget("127.0.0.1", String.valueOf(port), "URLS", "_SYSTEM", "SYS", null);
    w.writeClasses(List.of("kiosk.Kiosk"));
    w.writeBuildSchemaTarget(false, false, true, null, null, null);
    w.closeProject();
    String[] run = java(ANT, "-f", file.toString(), "buildschema");
    assertEquals("0", run[0], run[1]);
    assertNotNull(dictionary("URLS", "kiosk.Kiosk"));
  }

  /** A mapping whose primary key index names its columns, not its properties. */
  @Test
  void primaryKeyGivenByColumns() throws Exception {
    CacheClassGenerator generator = new CacheClassGenerator(CacheClassBuilder.create(connect("PKCOLS"))) {{
      mMappingTool = new DefaultMappingProvider("annotations") {
        @Override public CacheIndexInfo[] allIndicesFor(Class c) {
          return new CacheIndexInfo[] {new CacheIndexInfo("placeKey", "placeKey", null, new String[] {"TOWN", "phone"}, true, false, true, null)};
        }
      };
    }};
    generator.map(Branch.class);
    generator.close();
    assertHas(dump("PKCOLS", "bank.Branch"), "[1, placeKey, null, null, null, placeKey, PU, town,phone, null]",
        "[2010, town, %Library.String, null, java.lang.String, TOWN, R, 128,", "[2010, phone, %Library.String, null, java.lang.String, null, null, 128,");
  }

  private static int count(String namespace, String table) throws Exception {
    try (Connection c = connect(namespace)) {
      var rs = c.createStatement().executeQuery("select count(*) from BANK.\"" + table + "\"");
      rs.next();
      return rs.getInt(1);
    }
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
      String[] run = java(SchemaBuilder.class.getName(), args[0], "missing.properties");
      assertEquals("1", run[0]);
      assertHas(run[1], args[1]);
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
