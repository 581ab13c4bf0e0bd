package com.selberix.jdbc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * A readable trace of each message, appended to the log file named in the connection URL.
 */
public class LogFileStream {
	private final PrintStream out;

	LogFileStream(String fileName) throws IOException {
		// The file is opened for appending with autoflush on. Earlier traces are kept, and each
		// println reaches the file at once.
		out = new PrintStream(new FileOutputStream(fileName, true), true, StandardCharsets.UTF_8);
	}

	/** One line per message: direction, message count, items. */
	void log(String direction, int messageCount, SysList message) {
		out.println(direction + " #" + messageCount + " " + message);
	}

	void close() {
		out.close();
	}
}
