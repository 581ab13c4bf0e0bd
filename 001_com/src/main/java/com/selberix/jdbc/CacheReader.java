package com.selberix.jdbc;

import java.io.StringReader;

/** A character stream property's text, as QuickStatement reads it. */
public class CacheReader extends StringReader {
	/**
	 * Reading starts at the first character, and null text throws NullPointerException.
	 */
	public CacheReader(String text) {
		super(text);
	}
}
