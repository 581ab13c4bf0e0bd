package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The list format of messages and rows: ordered typed items (null, Integer, Long, Double, String,
 * byte[], nested SysList, or UNDEFINED), appended at the end and read through a cursor.
 * On the wire each item is a tag byte and its value; any other object travels as its text.
 */
public class SysList {
	/** An item that was not sent, as opposed to a null value. */
	public static final Object UNDEFINED = new Object() {
		// Compared by identity (==). The text appears only in toString and the log.
		public String toString() { return "<undefined>"; }
	};

	/**
	 * Package-private so that SysListProxy can reach the items directly.
	 */
	final List<Object> items;
	/** read cursor, and the first item of the current row */
	int pos, rowStart;
	/** the connection's settings; strings travel as UTF-8 (the server is a Unicode one) */
	ConnectionInfo info;

	public SysList() {
		items = new ArrayList<>();
	}

	private SysList(List<Object> items) {
		this.items = items;
	}

	/** Parses the bytes written by {@link #dumpData}. */
	public SysList(byte[] data) throws IOException {
		this();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		while (in.available() > 0) {
			// Tags: 0 undefined, 1 null, 2 int, 3 long, 4 double, 5 UTF-8 text, 6 bytes. Any other
			// tag is read as a nested list; toBytes writes 7 for one.
			items.add(switch (in.read()) {
				case 0 -> UNDEFINED;
				case 1 -> null;
				case 2 -> in.readInt();
				case 3 -> in.readLong();
				case 4 -> in.readDouble();
				case 5 -> new String(bytes(in), StandardCharsets.UTF_8);
				case 6 -> bytes(in);
				default -> new SysList(bytes(in));
			});
		}
	}

	private static byte[] bytes(DataInputStream in) throws IOException {
		// Lengths are 4-byte big-endian prefixes.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		for (Object o : items) {
			// UNDEFINED and null write only their tag.
			if (o == UNDEFINED || o == null) {
				out.write(o == null ? 1 : 0);
			} else if (o instanceof Integer i) {
				out.write(2);
				out.writeInt(i);
			} else if (o instanceof Long l) {
				out.write(3);
				out.writeLong(l);
			} else if (o instanceof Double d) {
				out.write(4);
				out.writeDouble(d);
			} else {
				// Other objects, such as BigDecimal or Timestamp, travel as tag-5 text and come
				// back as Strings.
				byte[] b = o instanceof byte[] a ? a : o instanceof SysList l ? l.toBytes() : o.toString().getBytes(StandardCharsets.UTF_8);
				out.write(o instanceof byte[] ? 6 : o instanceof SysList ? 7 : 5);
				out.writeInt(b.length);
				out.write(b);
			}
		}
		return bos.toByteArray();
	}

	public void setConnectionInfo(ConnectionInfo info) {
		this.info = info;
	}

	/** Writes one message: the message count, the length, the items; and traces it to the log. */
	public void dumpData(OutputStream os, int messageCount, LogFileStream log) throws IOException {
		byte[] b = toBytes();
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(messageCount);
		out.writeInt(b.length);
		out.write(b);
		if (log != null) log.log("sent", messageCount, this);
	}

	/** Starts a request: the list holds the cursor number and the message type, then the arguments. */
	public void writeHeader(int serverCursorNumber, int messageType) {
		// Both cursors are reset with the items, so a request never carries items from the
		// previous one.
		items.clear();
		pos = rowStart = 0;
		set(serverCursorNumber);
		set(messageType);
	}

	/** Appends an item. */
	public void set(Object o) {
		items.add(o);
	}

	/** The next item. */
	public Object get() throws SQLException {
		// pos++ runs before get. A read past the end throws IndexOutOfBoundsException yet still
		// moves the cursor.
		return items.get(pos++);
	}

	public int getInt() throws SQLException {
		// A null item throws NullPointerException; a non-number throws ClassCastException.
		return ((Number) get()).intValue();
	}

	public String getString() throws SQLException {
		Object o = get();
		return o == null ? null : o.toString();
	}

	public boolean atEnd() {
		return pos >= items.size();
	}

	public void saveCurrentRowPosition() {
		rowStart = pos;
	}

	/** Steps from column from toward column to of the current row; returns the column reached. */
	public int advance(int fromColumn, int toColumn) {
		// Never steps past the last item. From column 2 toward 5 with two items left, it reaches
		// 4.
		int n = Math.min(toColumn - fromColumn, items.size() - pos);
		pos += n;
		return fromColumn + n;
	}

	/** Column column (1-based) of the current row. */
	Object column(int column) {
		// Reads from rowStart without moving the cursor; column 1 is the item at rowStart.
		return items.get(rowStart + column - 1);
	}

	/** The current row's columns as a list of their own. */
	SysList row(int columns) {
		// The slice is copied, so clearing this list later does not change the row.
		return new SysList(new ArrayList<>(items.subList(rowStart, rowStart + columns)));
	}

	public String toString() {
		return items.toString();
	}
}
