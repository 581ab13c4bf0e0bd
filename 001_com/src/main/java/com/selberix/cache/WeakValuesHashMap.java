/*
 * Keeps each value behind a WeakReference, so the map never keeps a value alive. get and remove
 * give null for a collected value, entrySet drops the collected entries it finds, and two sentinel
 * keys turn put into control commands.
 */
package com.selberix.cache;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A map whose values are held weakly; an entry goes when its value is collected. */
public class WeakValuesHashMap extends AbstractMap {
    /** put(TERMINATE, null) empties the map; put(REPORT, stream) prints its size. */
    public static final Object TERMINATE = new Object(), REPORT = new Object();

    private final Map mMap = new HashMap();

    /**
     * The profile flag has no effect; every call returns a plain map.
     */
    public static Map create(boolean profile) { return new WeakValuesHashMap(); }

    /**
     * TERMINATE and REPORT are compared by identity and never stored, and both return null.
     * REPORT's size() comes from AbstractMap through entrySet, so dead entries are purged first
     * and only live values are counted.
     */
    public Object put(Object key, Object value) {
        if (key == TERMINATE) mMap.clear();
        else if (key == REPORT) ((PrintStream) value).println("Weak POJO cache: " + size() + " entries");
        else return unwrap(mMap.put(key, new WeakReference(value)));
        return null;
    }

    public Object get(Object key) { return unwrap(mMap.get(key)); }

    public Object remove(Object key) { return unwrap(mMap.remove(key)); }

    public Set entrySet() {
        Map live = new HashMap();
        // Walks an array copy so that removing dead entries from mMap cannot throw
        // ConcurrentModificationException.
        for (Object o : mMap.entrySet().toArray()) {
            Map.Entry e = (Map.Entry) o;
            Object v = unwrap(e.getValue());
            if (v == null) mMap.remove(e.getKey());
            else live.put(e.getKey(), v);
        }
        // Returns a snapshot, so changes to the returned set do not reach the map.
        return new HashSet(live.entrySet());
    }

    private static Object unwrap(Object ref) { return ref == null ? null : ((WeakReference) ref).get(); }
}
