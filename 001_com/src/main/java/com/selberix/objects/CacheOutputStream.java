/*
 * Wraps an output stream and forwards array writes without splitting them.
 */
package com.selberix.objects;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a binary stream property. */
public class CacheOutputStream extends FilterOutputStream {
    public CacheOutputStream(OutputStream out) { super(out); }

    /**
     * FilterOutputStream's own version writes byte by byte; this passes the whole slice to the
     * wrapped stream in one call.
     */
    public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
}
