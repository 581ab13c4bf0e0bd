package com.selberix.cache;

/** An event on an object: 100 = discarded, 200 = forced close. */
public class CacheEvent extends java.util.EventObject {
    /**
     * 100 means a discarded object and 200 a forced close; other values are not checked.
     */
    private final int mId;

    public CacheEvent(int id, CacheObject source) {
        super(source);
        mId = id;
    }

    public int getId() { return mId; }
}
