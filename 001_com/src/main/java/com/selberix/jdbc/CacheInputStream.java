package com.selberix.jdbc;

import java.io.ByteArrayInputStream;

/** A binary stream property's bytes, as QuickStatement reads them. */
public class CacheInputStream extends ByteArrayInputStream {
	/**
	 * The array is kept as the buffer, so later changes to it show through.
	 */
	public CacheInputStream(byte[] data) {
		super(data);
	}
}
