/*
 * Checked CacheException built from a message alone; getCode returns 0.
 */
package com.selberix.objects;

public class ReferenceCountingException extends CacheException {
    public ReferenceCountingException(String message) { super(message); }
}
