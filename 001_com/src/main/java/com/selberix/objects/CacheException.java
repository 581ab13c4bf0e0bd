package com.selberix.objects;

/** Checked exception of the object binding; the code tells the kind (5809: object not found). */
public class CacheException extends Exception {
    private final int mCode;

    public CacheException(String message) { this(message, 0); }

    public CacheException(String message, int code) {
        super(message);
        mCode = code;
    }

    /**
     * Takes the cause's message as its own; the cause must not be null.
     */
    public CacheException(Throwable cause) { this(cause, cause.getMessage()); }

    public CacheException(Throwable cause, String message) {
        super(message, cause);
        // A wrapped CacheException's code carries outward, so 5809 survives rewrapping; any other
        // cause gives 0.
        mCode = cause instanceof CacheException ? ((CacheException) cause).getCode() : 0;
    }

    public int getCode() { return mCode; }
}
