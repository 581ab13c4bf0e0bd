/*
 * Collects text in one static StringBuilder shared by every caller; a pass clears it, appends
 * chars, strings or token text, then reads the result with getString.
 */
package com.selberix.jdbc.preparser2;

/**
 * The one output buffer of PreparserA; callers hold the PreparserS lock.
 */
public class StaticStringBuffer {
    /**
     * Shared by every thread, so only one clear-append-read pass may use it at a time.
     */
    private static final StringBuilder sb = new StringBuilder();

    public static void clear() {
        sb.setLength(0);
    }

    public static boolean isEmpty() {
        return sb.length() == 0;
    }

    public static void append(char c) {
        sb.append(c);
    }

    public static void append(String s) {
        sb.append(s);
    }

    public static void append(Token t) {
        sb.append(t.toString());
    }

    public static String getString() {
        return sb.toString();
    }
}
