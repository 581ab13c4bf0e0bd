package com.selberix.objects;

import com.selberix.cache.TableLayout;

import java.sql.Connection;
import java.sql.SQLException;

/** Utility calls on a database. */
public class DatabaseUtilities {
    private final Database mDatabase;

    public DatabaseUtilities(Database db) { mDatabase = db; }

    /** Drops the class's tables and deletes its definition; a class that is not defined is left alone. */
    public void deleteClassDefintion(String className) throws CacheException {
        try {
            // The JDBC connection is reached through a new statement of this database.
            Connection c = mDatabase.createStatement().getConnection();
            TableLayout t = TableLayout.read(c, className);
            // read gives null for a class with no table layout; then nothing is dropped.
            if (t != null) t.delete(c);
        } catch (SQLException e) {
            throw new CacheException(e, "Can not delete class " + className);
        }
    }
}
