/*
 * Checked CacheException whose message names the source class first, then the target.
 */
package com.selberix.objects;

import com.selberix.objects.reflect.CacheClass;

public class CacheClassCastException extends CacheException {
    public CacheClassCastException(CacheClass from, CacheClass to) {
        super("Can not cast " + from.getName() + " to " + to.getName());
    }
}
