/*
 * Builds bean accessor names from a property name: "is" or "get" for getters and "set" for
 * setters, with the first letter upper-cased, so "balance" gives getBalance and setBalance.
 */
package com.selberix.cache;

/** Java bean accessor names of a property. */
public class ClassAnalizer {
    public static String propertyName2GetterName(String property, boolean isBoolean) {
        return (isBoolean ? "is" : "get") + capitalize(property);
    }

    public static String propertyName2SetterName(String property) {
        return "set" + capitalize(property);
    }

    private static String capitalize(String s) {
        // An empty name stays empty, so the result is a bare "get", "is" or "set".
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
