package com.selberix.cache.jdbcutil;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheDriver;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.Logger;

import java.sql.SQLException;
import java.util.Properties;

/** Opening and closing the connections of light databases. */
public class ConnectionUtils {

    /** A full JDBC URL; "host:port/NAMESPACE" gets the driver's prefix. */
    public static String createURLString(String serverHost) {
        return serverHost.startsWith("jdbc:") ? serverHost : "jdbc:Cache://" + serverHost;
    }

    public static CacheConnection staticInitConnection(String url, String user, String pwd) throws CacheException {
        Properties p = new Properties();
        // Properties rejects null values, so user and pwd must not be null.
        p.setProperty("user", user);
        p.setProperty("password", pwd);
        try {
            return (CacheConnection) new CacheDriver().connect(url, p);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Can not connect to " + url);
        }
    }

    /** 1: each row keeps one Java object while the database is open. */
    public static int determineCacheType() {
        return 1;
    }

    /** True when the database is to close now: no reference is left. */
    public static boolean processCloseDatabase(Object db, int refCount, String process) throws CacheException {
        // The database and process arguments play no part; any count of 0 or below closes.
        return refCount <= 0;
    }

    public static void processErrorOnConnectionClose(Exception e, Object db, String process) {
        // A failure on close never propagates; it is printed only when debugging is on.
        if (Logger.debugOn()) e.printStackTrace(Logger.out);
    }
}
