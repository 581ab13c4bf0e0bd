package com.selberix.objects;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.CharacterStream;

import java.io.FilterReader;
import java.io.Reader;

/** Reads a character stream property; ready() stays true until its end. */
public class CacheReader extends FilterReader {
    public CacheReader(Reader in) { super(in); }

    public CacheReader(CharacterStream stream) throws CacheException {
        // The stream's database must be a SysDatabase, or the cast throws ClassCastException.
        this(((SysDatabase) stream.getDatabase()).getReader(stream.getProxy()));
    }
}
