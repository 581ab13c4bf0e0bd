package standin;

import com.selberix.VersionInfo;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheResultSet;
import com.selberix.jdbc.SysList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;

import static org.junit.jupiter.api.Assertions.*;

/** The driver against the stand-in server, started in-process on a free port. */
class DriverTest {
	private static String url;

	@BeforeAll
	static void startStandIn() throws Exception {
		url = "jdbc:Cache://127.0.0.1:" + StandInServer.start(0) + "/USER";
		Class.forName("com.selberix.jdbc.CacheDriver");
	}

	private static Connection connect(String url) throws SQLException {
		return DriverManager.getConnection(url, "_SYSTEM", "SYS");
	}

	private static int count(Statement s, String table) throws SQLException {
		ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void ddlDmlAndQuery() throws SQLException {
		try (Connection c = connect(url); Statement s = c.createStatement()) {
			assertEquals(0, s.executeUpdate("CREATE TABLE person (id INT, name VARCHAR(20), age INT)"));
			assertEquals(1, s.executeUpdate("INSERT INTO person VALUES (1, 'Ann', 30)"));
			PreparedStatement p = c.prepareStatement("INSERT INTO person VALUES (?, ?, ?)");
			p.setInt(1, 2);
			p.setString(2, "Bob");
			p.setNull(3, Types.INTEGER);
			assertEquals(1, p.executeUpdate());
			assertEquals(2, s.executeUpdate("UPDATE person SET age = age + 1 WHERE id > 0"));
			ResultSet rs = s.executeQuery("SELECT id, name, age FROM person ORDER BY id");
			ResultSetMetaData md = rs.getMetaData();
			assertEquals("ID NAME AGE", md.getColumnName(1) + " " + md.getColumnName(2) + " " + md.getColumnLabel(3));
			assertTrue(rs.next());
			assertEquals(1, rs.getObject(1));
			assertEquals("Ann", rs.getString("name"));
			assertEquals(31, rs.getInt(3));
			assertFalse(rs.wasNull());
			assertTrue(rs.next());
			assertEquals("Bob", rs.getString(2));
			assertEquals(0, rs.getInt("AGE"));
			assertTrue(rs.wasNull());
			assertFalse(rs.next());
		}
	}

	private static void at(ResultSet rs, int row) throws SQLException {
		assertEquals(row, rs.getRow());
		assertEquals(row, rs.getInt(1));
	}

	/** next() lands on rows 1 to rows, whose only column holds the row number, then reports the end. */
	private static void nextThrough(ResultSet rs, int rows) throws SQLException {
		for (int i = 1; i <= rows; i++) {
			assertTrue(rs.next());
			at(rs, i);
		}
		assertFalse(rs.next());
	}

	@Test
	void scrollInsensitiveCursor() throws SQLException {
		try (Connection c = connect(url);
			 Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			s.executeUpdate("CREATE TABLE seven AS SELECT X AS n FROM SYSTEM_RANGE(1, 7)");
			s.setFetchSize(3);
			ResultSet rs = s.executeQuery("SELECT n FROM seven ORDER BY n");
			nextThrough(rs, 7);
			assertFalse(rs.isLast());
			assertTrue(rs.last());
			at(rs, 7);
			assertTrue(rs.isLast());
			assertTrue(rs.absolute(3));
			at(rs, 3);
			assertFalse(rs.isLast());
			assertTrue(rs.absolute(-2));
			at(rs, 6);
			assertTrue(rs.relative(-4));
			at(rs, 2);
			assertTrue(rs.previous());
			at(rs, 1);
			assertTrue(rs.isFirst());
			assertTrue(rs.relative(3));
			at(rs, 4);
			assertTrue(rs.first());
			at(rs, 1);
			rs.beforeFirst();
			assertEquals(0, rs.getRow());
			assertTrue(rs.next());
			at(rs, 1);
			rs.afterLast();
			assertTrue(rs.isAfterLast());
			assertEquals(0, rs.getRow());
			assertTrue(rs.previous());
			at(rs, 7);
			ResultSet empty = s.executeQuery("SELECT n FROM seven WHERE n > 7");
			assertFalse(empty.next());
			assertEquals(0, empty.getRow());
			assertFalse(empty.isFirst());
		}
	}

	@Test
	void transactions() throws SQLException {
		try (Connection c = connect(url); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE tx (n INT)");
			c.setAutoCommit(false);
			s.executeUpdate("INSERT INTO tx VALUES (1)");
			assertTrue(((CacheConnection) c).inTransaction());
			c.rollback();
			assertEquals(0, count(s, "tx"));
			s.executeUpdate("INSERT INTO tx VALUES (2)");
			c.commit();
			assertFalse(((CacheConnection) c).inTransaction());
		}
		try (Connection c = connect(url); Statement s = c.createStatement()) {
			assertEquals(1, count(s, "tx"));
		}
	}

	@Test
	void logFileReceivesTheTraffic(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("trace.log");
		try (Connection c = connect(url + "/" + log); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE logged (n INT)");
		}
		String text = Files.readString(log);
		assertTrue(text.startsWith("sent #1 [0, " + CacheConnection.LOGIN + ", USER, _SYSTEM"), text);
		assertTrue(text.contains("CREATE TABLE logged ( n INT )"), text);
		assertTrue(text.contains("received #2 [0, "), text);
	}

	@Test
	void errorsBecomeSQLExceptions() throws Exception {
		try (Connection c = connect(url); Statement s = c.createStatement()) {
			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM no_such_table"));
			assertTrue(e.getMessage().startsWith("Table \"NO_SUCH_TABLE\" not found"), e.getMessage());
			assertEquals("42S02", e.getSQLState());
			assertEquals(1, count(s, "(VALUES 1)"));
		}
		int port;
		try (ServerSocket nobody = new ServerSocket(0)) {
			port = nobody.getLocalPort();
		}
		assertThrows(SQLException.class, () -> connect("jdbc:Cache://127.0.0.1:" + port + "/USER"));
	}

	@Test
	void preparserValuesAndUserParametersBindInOrder() throws SQLException {
		try (Connection c = connect(url); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE mixed (a INT, b VARCHAR(5), c DOUBLE)");
			PreparedStatement insert = c.prepareStatement("INSERT INTO mixed VALUES (?, 'x', ?)");
			for (int i = 1; i <= 3; i++) {
				insert.setInt(1, i);
				insert.setDouble(2, i / 2.0);
				assertEquals(1, insert.executeUpdate());
			}
			PreparedStatement q = c.prepareStatement("SELECT a, c FROM mixed WHERE b = 'x' AND a >= ? AND c < 1.25");
			q.setLong(1, 2);
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals("[2, 1.0]", ((CacheResultSet) rs).getWire().toString());
			assertFalse(rs.next());
		}
	}

	@Test
	void forwardCursorFetchesBlocks() throws SQLException {
		try (Connection c = connect(url); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE five AS SELECT X AS n FROM SYSTEM_RANGE(1, 5)");
			for (int size : new int[] {0, 2, 5}) {
				s.setFetchSize(size);
				ResultSet rs = s.executeQuery("SELECT n FROM five ORDER BY n");
				nextThrough(rs, 5);
				assertFalse(rs.next());
				assertEquals(0, rs.getRow());
			}
		}
	}

	@Test
	void serverSettingsAndVersions() throws SQLException {
		try (Connection c = connect(url); Connection d = connect(url)) {
			CacheConnection cc = (CacheConnection) c;
			assertEquals(44, cc.getProtocolVersion());
			assertTrue(cc.getConnectionInfo().isIEEEDoubleSupported());
			assertNotEquals(cc.getCacheJobID(), ((CacheConnection) d).getCacheJobID());
			DatabaseMetaData md = c.getMetaData();
			assertEquals(url, md.getURL());
			assertEquals("Cache", md.getDatabaseProductName());
			assertEquals(VersionInfo.getClientVersion(), md.getDriverVersion());
			assertEquals(3, md.getJDBCMajorVersion());
			assertEquals(VersionInfo.getMajorVersion(), DriverManager.getDriver(url).getMajorVersion());
			assertThrows(SQLFeatureNotSupportedException.class, () -> md.getTables(null, null, null, null));
		}
	}

	@Test
	void sysListBytesKeepEveryKindOfItem() throws Exception {
		SysList inner = new SysList();
		inner.set("é");
		SysList list = new SysList();
		for (Object o : new Object[] {null, SysList.UNDEFINED, 7, 8L, 1.5, inner, new byte[] {1, 2}, new BigDecimal("2.50")}) {
			list.set(o);
		}
		SysList back = new SysList(list.toBytes());
		assertNull(back.get());
		assertSame(SysList.UNDEFINED, back.get());
		assertEquals(7, back.get());
		assertEquals(8L, back.get());
		assertEquals(1.5, back.get());
		assertEquals("[é]", back.get().toString());
		assertArrayEquals(new byte[] {1, 2}, (byte[]) back.get());
		assertEquals("2.50", back.get());
		assertTrue(back.atEnd());
	}
}
