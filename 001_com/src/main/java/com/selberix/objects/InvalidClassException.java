/*
 * Checked CacheException built from a message alone, so its code is 0.
 */
package com.selberix.objects;

public class InvalidClassException extends CacheException {
    public InvalidClassException(String message) { super(message); }
}
