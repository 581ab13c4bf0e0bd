package com.selberix.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The reply side of the wire: reads one message (message count, length, items) into wire.
 */
public final class InStream {
	/**
	 * A new list replaces this one on every read, so a reference taken from an earlier reply still
	 * holds that reply.
	 */
	public SysList wire = new SysList();
	private final DataInputStream in;
	private final LogFileStream logFile;

	public InStream(InputStream in, LogFileStream logFile) {
		this.in = new DataInputStream(in);
		this.logFile = logFile;
	}

	/** Reads the next message into wire; returns its message count. */
	public int read() throws IOException {
		// The count comes first, then the byte length, both big-endian as dumpData writes them. A
		// negative length throws NegativeArraySizeException.
		int messageCount = in.readInt();
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		wire = new SysList(b);
		if (logFile != null) logFile.log("received", messageCount, wire);
		return messageCount;
	}

	/**
	 * Reads a reply; its first item is the result code. A code other than okCode and okCode2 is
	 * an error, whose message and SQLState follow, and becomes an SQLException.
	 */
	int readHeader(int cursorNo, int okCode, int okCode2) throws SQLException {
		try {
			read();
		} catch (IOException e) {
			throw linkFailure(e);
		}
		// An error reply carries its message and then its SQLState, in that order, after the code.
		int code = wire.getInt();
		if (code != okCode && code != okCode2) throw new SQLException(wire.getString(), wire.getString(), code);
		return code;
	}

	/** The SQLException for a broken connection, as OutStream.send makes it. */
	static SQLException linkFailure(IOException e) {
		// 08S01 is the standard SQLState for a communication link failure.
		return new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
	}
}
