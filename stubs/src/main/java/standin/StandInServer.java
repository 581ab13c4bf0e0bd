// A stand-in for the database server: answers the driver's requests from in-memory H2 databases.
package standin;

import com.selberix.jdbc.InStream;
import com.selberix.jdbc.SysList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.selberix.jdbc.CacheConnection.*;

/**
 * Listens on 127.0.0.1. Each client connection gets an H2 connection to the in-memory database of
 * the namespace it logs in to, and each prepared statement a cursor number. All SQL goes to H2:
 * the preparsed text with its :%qpar(n) markers turned into ?, bound to the values that travel
 * with it, where a value "?" stands for the user's next ? value.
 */
public class StandInServer implements Runnable {
	private final Socket socket;
	private Connection h2;
	private final Map<Integer, PreparedStatement> cursors = new HashMap<>();
	private final Map<Integer, List<Object>> values = new HashMap<>();
	private int lastCursor;

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 1972);
		System.out.println("Stand-in database server listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	/** Listens on port (0 = a free one) and serves each client on a thread of its own; returns the port. */
	public static int start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) daemon(new StandInServer(server.accept()));
			} catch (IOException e) {
				// the server socket is gone
			}
		});
		return server.getLocalPort();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private StandInServer(Socket socket) {
		this.socket = socket;
	}

	/** Answers requests until the client goes away. */
	public void run() {
		try (socket) {
			InStream in = new InStream(socket.getInputStream(), null);
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			while (true) {
				int messageCount = in.read();
				SysList reply = new SysList();
				try {
					answer(in.wire, reply);
				} catch (SQLException e) {
					reply = new SysList();
					reply.set(-1);
					reply.set(e.getMessage());
					reply.set(e.getSQLState());
				}
				reply.dumpData(out, messageCount, null);
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			try {
				if (h2 != null) h2.close();
			} catch (SQLException e) {
				// nothing left to do
			}
		}
	}

	private void answer(SysList request, SysList reply) throws SQLException {
		int cursor = request.getInt();
		int type = request.getInt();
		if (type != FETCH_STATIC_CURSOR) reply.set(0);
		switch (type) {
			case LOGIN -> {
				h2 = DriverManager.getConnection("jdbc:h2:mem:" + request.getString() + ";DB_CLOSE_DELAY=-1",
						request.getString(), request.getString());
				reply.set(44);
				reply.set(value("SELECT SESSION_ID()").toString());
				reply.set(1);
			}
			case PREPARE -> {
				cursors.put(++lastCursor, h2.prepareStatement(request.getString().replaceAll(":%qpar\\(\\d+\\)", "?"),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
				values.put(lastCursor, rest(request));
				reply.set(lastCursor);
			}
			case EXECUTE -> execute(cursors.get(cursor), values.get(cursor), rest(request).iterator(), reply);
			case FETCH_STATIC_CURSOR -> fetch(cursors.get(cursor).getResultSet(), request.getInt(), request.getInt(), reply);
			case CLOSE -> {
				cursors.remove(cursor).close();
				values.remove(cursor);
			}
			case AUTO_COMMIT -> h2.setAutoCommit(request.getInt() == 1);
			case COMMIT -> h2.commit();
			case ROLLBACK -> h2.rollback();
			case IN_TRANSACTION -> reply.set(Boolean.TRUE.equals(value(
					"SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()")) ? 1 : 0);
			default -> throw new SQLException("Unknown message type " + type);
		}
	}

	private static List<Object> rest(SysList request) throws SQLException {
		List<Object> list = new ArrayList<>();
		while (!request.atEnd()) list.add(request.get());
		return list;
	}

	private Object value(String sql) throws SQLException {
		try (ResultSet rs = h2.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getObject(1);
		}
	}

	private static void execute(PreparedStatement ps, List<Object> values, Iterator<Object> user, SysList reply) throws SQLException {
		int i = 0;
		for (Object v : values) ps.setObject(++i, "?".equals(v) ? user.next() : v);
		ResultSetMetaData md = ps.execute() ? ps.getResultSet().getMetaData() : null;
		reply.set(ps.getUpdateCount());
		reply.set(md == null ? 0 : md.getColumnCount());
		for (int c = 1; md != null && c <= md.getColumnCount(); c++) {
			reply.set(md.getColumnLabel(c));
			reply.set(md.getColumnType(c));
			reply.set(md.getColumnTypeName(c));
		}
	}

	/** [code, first row, rows, their columns...]; row 0 asks for the last row, code 100 = no rows beyond. */
	private static void fetch(ResultSet rs, int row, int count, SysList reply) throws SQLException {
		int total = rs.last() ? rs.getRow() : 0;
		if (row == 0) row = Math.max(total, 1);
		int rows = Math.max(0, Math.min(count, total - row + 1));
		reply.set(row + rows > total ? 100 : 0);
		reply.set(row);
		reply.set(rows);
		int columns = rs.getMetaData().getColumnCount();
		for (int r = row; r < row + rows; r++) {
			rs.absolute(r);
			for (int c = 1; c <= columns; c++) reply.set(rs.getObject(c));
		}
	}
}
