package com.selberix.cache.quick;

import com.selberix.classes.BinaryStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** A binary stream property: its stored content to read, and a buffer for new content. */
public class QuickStreamObject extends QuickCacheObject {
    private final InputStream mIn;
    private final ByteArrayOutputStream mOut;

    public QuickStreamObject(TableBasedClass cls, InputStream in, ByteArrayOutputStream out) {
        super(cls);
        mIn = in == null ? new ByteArrayInputStream(new byte[0]) : in;
        mOut = out;
    }

    public CacheInputStream getIn() { return new CacheInputStream(mIn); }
    public CacheOutputStream getOut() { return new CacheOutputStream(mOut); }
    public Object newJavaInstance() throws CacheException { return new BinaryStream(this); }
    Object written() { return mOut.size() == 0 ? null : mOut.toByteArray(); }
}
