package com.selberix.cache.serial;

/** Dictionary queries of the metadata side. */
public class CacheMetadataFactory {
    /** The class that maps a Java class; both parameters are the Java class name. */
    public static String getCacheClassForJavaClassSQL() {
        // A class whose JAVACLASS matches wins; otherwise a class with no JAVACLASS and the same
        // name.
        return "select NAME from DICT.CLASSES where JAVACLASS = ? or (JAVACLASS is null and NAME = ?)";
    }
}
