package com.selberix.objects;

/** An internal error of the binding, unchecked. */
public class SystemError extends RuntimeException {
    public SystemError(String message) { super(message); }

    /**
     * Wraps checked failures where no CacheException can be thrown, as in POJOIterator.next.
     */
    public SystemError(Throwable cause, String message) { super(message, cause); }
}
