package com.selberix.objects;

import java.io.PrintStream;

/** A request the server (or the SQL run for it) failed. */
public class CacheServerException extends CacheException {
    public CacheServerException(String message) { super(message); }

    public CacheServerException(Throwable cause, String message) { super(cause, message); }

    /**
     * Prints the plain stack trace, causes included, to the given stream.
     */
    public void printFullTrace(PrintStream out) { printStackTrace(out); }
}
