package com.selberix.objects;

import com.selberix.cache.quick.LightDatabase;
import com.selberix.cache.quick.QuickDatabase;

import java.sql.Connection;

/**
 * Opens databases. There is one kind: the light database; "full" connections are the same thing.
 * By URL a new database owns its own connection; on an open connection the database of that
 * connection is shared and counted, and close() gives it back.
 */
public class CacheDatabase {
    public static Database getLightDatabase(String url, String user, String password) throws CacheException {
        return new QuickDatabase(url, user, password);
    }

    public static Database getLightDatabase(Connection connection) throws CacheException {
        // Each call takes one more share of the connection's database; match every call with one
        // close().
        return LightDatabase.getDatabase(connection);
    }

    /**
     * Gives exactly what getLightDatabase gives for the same arguments.
     */
    public static Database getDatabase(String url, String user, String password) throws CacheException {
        return getLightDatabase(url, user, password);
    }

    public static Database getDatabase(Connection connection) throws CacheException {
        return getLightDatabase(connection);
    }
}
