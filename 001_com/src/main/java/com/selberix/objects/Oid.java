package com.selberix.objects;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** The reference of a stored object: its id and its class name; "undefined" before the first save. */
public class Oid {
    private final String mId, mClassName;

    public Oid(String id, String className) {
        mId = id;
        mClassName = className;
    }

    /** From the bytes of {@link #toString()}: "id@class". */
    public Oid(byte[] oid) {
        this(part(oid, 0), part(oid, 1));
    }

    /**
     * Decodes the whole array as UTF-8 again for each part.
     */
    private static String part(byte[] oid, int i) { return new String(oid, StandardCharsets.UTF_8).split("@", 2)[i]; }

    public Id getId() { return mId == null ? null : new Id(mId); }

    public String getClassName() { return mClassName; }

    public boolean undefined() { return mId == null; }

    public boolean equals(Object o) {
        return o instanceof Oid && Objects.equals(mId, ((Oid) o).mId) && Objects.equals(mClassName, ((Oid) o).mClassName);
    }

    public int hashCode() { return Objects.hash(mId, mClassName); }

    /**
     * An undefined Oid prints its id as "null".
     */
    public String toString() { return mId + '@' + mClassName; }
}
