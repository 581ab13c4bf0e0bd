package com.selberix.objects;

import java.io.PrintStream;

/** Debug switches of the binding, from system properties, and the stream debug output goes to. */
public class Logger {
    /**
     * Public and assignable, so debug output can be sent to another stream.
     */
    public static PrintStream out = System.err;

    /**
     * The properties are read on every call, so a change takes effect at once.
     */
    public static boolean debugOn() { return Boolean.getBoolean("com.selberix.debug"); }

    public static boolean getDebugCache() { return Boolean.getBoolean("com.selberix.debug.cache"); }

    public static boolean logTransactionState() { return Boolean.getBoolean("com.selberix.debug.transactions"); }

    /** 0 = none; above 0 count changes, above 2 every local count step. */
    public static int getDebugReferenceCountLevel() { return Integer.getInteger("com.selberix.debug.refcount", 0); }
}
