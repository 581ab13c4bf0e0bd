package com.selberix.objects;

import java.io.FilterWriter;
import java.io.Writer;

/** Writes a character stream property. */
public class CacheWriter extends FilterWriter {
    /**
     * Passes everything through unchanged to the wrapped writer.
     */
    public CacheWriter(Writer out) { super(out); }
}
