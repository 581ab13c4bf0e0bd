package com.selberix.objects;

/** Utility calls on a database. */
public class DatabaseUtilities {
    public DatabaseUtilities(Database db) { }

    public void deleteClassDefintion(String className) throws CacheException { throw new CacheException("Not supported: delete class " + className); }
}
