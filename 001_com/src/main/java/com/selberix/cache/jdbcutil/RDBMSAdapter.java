/*
 * Wraps Connection.prepareCall so that a SQLException reaches callers as a CacheServerException
 * that names the SQL text; any JDBC connection will do, not only this driver's.
 */
package com.selberix.cache.jdbcutil;

import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/** Plain JDBC calls on any relational database's connection. */
public class RDBMSAdapter {
    public static CallableStatement prepareCall(Connection c, String sql) throws CacheException {
        try {
            return c.prepareCall(sql);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to prepare call " + sql);
        }
    }
}
