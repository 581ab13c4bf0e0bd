/*
 * Holds a character stream property. The stored text is read in full when the object is built, and
 * each getIn serves it from the start. New text goes to the buffer the caller supplies, and
 * written hands that text to valueToSave.
 */
package com.selberix.cache.quick;

import com.selberix.cache.StreamAccessHelper;
import com.selberix.classes.CharacterStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheWriter;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.io.StringReader;

/** A character stream property: its stored text, which each reader reads from its start, and a buffer for new text. */
public class QuickReaderObject extends QuickCacheObject {
    private final String mText;
    private final CharArrayWriter mOut;

    public QuickReaderObject(TableBasedClass cls, Reader in, CharArrayWriter out) throws CacheException {
        super(cls);
        // A null reader gives empty text, as for the empty stream of a new object.
        mText = in == null ? "" : StreamAccessHelper.readStreamToCharArray(in);
        mOut = out;
    }

    public CacheReader getIn() { return new CacheReader(new StringReader(mText)); }
    public CacheWriter getOut() { return new CacheWriter(mOut); }
    public Object newJavaInstance() throws CacheException { return new CharacterStream(this); }
    /**
     * An empty buffer means nothing was written, so it returns null and valueToSave leaves the
     * column as it is.
     */
    Object written() { return mOut.size() == 0 ? null : mOut.toString(); }
    /**
     * Overrides the parent's close, which would set the count to -1 through cleanup; here closing
     * does nothing.
     */
    public void close() {}
}
