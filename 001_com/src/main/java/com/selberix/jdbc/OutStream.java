/*
 * Sends client messages to the server. Callers fill the SysList "wire" buffer, and send writes it
 * out with the message count and flushes the stream. The connection-based constructor takes the
 * stream, log file and protocol version from the connection. setConnection also gives the wire the
 * connection's ConnectionInfo. setWire swaps in another buffer and returns the old one so the
 * caller can put it back.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public final class OutStream {
	LogFileStream logFile;
	public SysList wire;
	private int protocolVersion;
	OutputStream outputStream;

	private CacheConnection connection;

	public OutStream(OutputStream outStream, LogFileStream lfs) {
		protocolVersion = 44;
		outputStream = outStream;
		logFile = lfs;
		wire = new SysList();
	}

	OutStream(CacheConnection connection) throws IOException {
		protocolVersion = 44;
		outputStream = connection.outputStream;
		wire = new SysList();
		this.connection = connection;
		// This overwrites the default 44 set above with the connection's negotiated version.
		protocolVersion = this.connection.protocolVersion;
		logFile = this.connection.logFile;
	}

	public void setConnection(CacheConnection connection) {
		this.connection = connection;
		wire.setConnectionInfo(this.connection.connectionInfo);
		protocolVersion = this.connection.protocolVersion;
	}

	public final synchronized void send(int messageCount) throws SQLException {
		try {

			wire.dumpData(outputStream, messageCount, logFile);

			outputStream.flush();
		} catch (IOException ioe) {
			// Any I/O failure becomes a communication-link SQLException with SQLState 08S01 and
			// vendor code 461.
			throw new SQLException("Communication link failure: " + ioe.getMessage(), "08S01", 461);
		}

	}

	final synchronized SysList setWire (SysList wire) {
		SysList oldWire = this.wire;
		this.wire = wire;
		return oldWire;
	}
}
