package com.selberix.jdbc;

/**
 * Numbers the requests of one connection. Also the lock under which a request is written, sent
 * and its reply read, so that requests on one connection do not interleave.
 */
final class MessageCount {
	private int count;

	synchronized int getCount() {
		// The counter is pre-incremented, so the first request gets 1. Synchronized, so two
		// threads never get the same number.
		return ++count;
	}
}
