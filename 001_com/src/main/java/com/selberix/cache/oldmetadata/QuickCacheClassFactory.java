/*
 * Routes the old metadata factory calls to QuickCacheClassNew. Only whole-class lookups, by class
 * name or by table, are served; child-table element classes and single fields throw.
 */
package com.selberix.cache.oldmetadata;

import com.selberix.cache.quick.QuickCacheClassNew;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;

/** The metadata path for old reflection versions: the same classes as the new path (the driver reports the new version). */
public class QuickCacheClassFactory {
    /**
     * Lookup by class name passes false as the last constructor flag, where lookup by table passes
     * true.
     */
    public static TableBasedClass createQuickCacheClass(QuickDatabase db, String name) throws CacheException { return new QuickCacheClassNew(db, name, true, false); }
    public static TableBasedClass createQuickCacheClassByTable(QuickDatabase db, String table) throws CacheException { return new QuickCacheClassNew(db, table, true, true); }
    /**
     * Always throws a CacheException whose message sends callers to the new metadata path.
     */
    public static TableBasedClass createQuickCacheClass(QuickDatabase db, String elemClass, String table, int collType) throws CacheException { throw new CacheException("Child tables come from the new metadata path"); }
    /**
     * Throws the unchecked UnsupportedOperationException, unlike the checked CacheException above.
     */
    public static CacheField createCacheField(QuickDatabase db, String cls, String name, String javaName, String type, int javaType, int embType, int collType) { throw new UnsupportedOperationException(); }
}
