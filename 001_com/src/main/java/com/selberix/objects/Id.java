package com.selberix.objects;

import java.io.Serializable;

/** The id of a stored object, kept as its text; equal to an Id, String or Number of the same text. */
public class Id implements Serializable {
    private final String mId;

    public Id(String id) { mId = id; }

    public Id(int id) { this(String.valueOf(id)); }

    public String toString() { return mId; }

    public boolean equals(Object o) {
        // Compares by text only: new Id(5) equals "5", Integer 5 and new Id("5").
        return (o instanceof Id || o instanceof String || o instanceof Number) && mId.equals(o.toString());
    }

    /**
     * Same hash as the text, matching equals.
     */
    public int hashCode() { return mId.hashCode(); }
}
