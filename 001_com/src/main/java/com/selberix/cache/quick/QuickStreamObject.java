/*
 * Holds a binary stream property. The stored bytes are read in full when the object is built, and
 * each getIn starts over from them. Writes go to the buffer the caller supplies, and written hands
 * them to valueToSave as new content.
 */
package com.selberix.cache.quick;

import com.selberix.cache.StreamAccessHelper;
import com.selberix.classes.BinaryStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** A binary stream property: its stored content, which each stream reads from its start, and a buffer for new content. */
public class QuickStreamObject extends QuickCacheObject {
    private final byte[] mData;
    private final ByteArrayOutputStream mOut;

    public QuickStreamObject(TableBasedClass cls, InputStream in, ByteArrayOutputStream out) throws CacheException {
        super(cls);
        // A null stream gives zero bytes, as for the empty stream of a new object.
        mData = in == null ? new byte[0] : StreamAccessHelper.readStreamToByteArray(in);
        mOut = out;
    }

    public CacheInputStream getIn() { return new CacheInputStream(new ByteArrayInputStream(mData)); }
    public CacheOutputStream getOut() { return new CacheOutputStream(mOut); }
    public Object newJavaInstance() throws CacheException { return new BinaryStream(this); }
    /**
     * An empty buffer yields null, so valueToSave leaves the column unchanged. Otherwise a copy of
     * the bytes becomes a ByteArrayInputStream for wrapBinaryStream.
     */
    Object written() { return mOut.size() == 0 ? null : mOut.toByteArray(); }
}
