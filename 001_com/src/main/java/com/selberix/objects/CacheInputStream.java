package com.selberix.objects;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.BinaryStream;

import java.io.FilterInputStream;
import java.io.InputStream;

/** Reads a binary stream property; available() gives what is left. */
public class CacheInputStream extends FilterInputStream {
    public CacheInputStream(InputStream in) { super(in); }

    public CacheInputStream(BinaryStream stream) throws CacheException {
        // The stream's database must be a SysDatabase, or the cast throws ClassCastException.
        this(((SysDatabase) stream.getDatabase()).getInputStream(stream.getProxy()));
    }
}
