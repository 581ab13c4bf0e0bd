package com.selberix.objects;

/**
 * The unchecked exception a mapped method throws when it declares none that can carry a
 * CacheException.
 */
public class CacheRunTimeException extends RuntimeException {
}
