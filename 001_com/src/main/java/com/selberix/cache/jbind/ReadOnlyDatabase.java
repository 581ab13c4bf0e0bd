package com.selberix.cache.jbind;

import com.selberix.cache.quick.QuickDatabase;
import com.selberix.objects.CacheException;

import java.sql.Connection;

/** The metadata view of a light database: the dictionary it reads is on the database's own connection. */
public class ReadOnlyDatabase {
    /**
     * The arguments are not kept; the dictionary is read on the database's own connection.
     */
    public ReadOnlyDatabase(Connection c, QuickDatabase db, boolean shared) throws CacheException {}

    public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException { return this; }
}
