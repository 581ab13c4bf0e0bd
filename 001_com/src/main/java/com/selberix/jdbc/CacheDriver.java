/*
 * Registers one instance with DriverManager while the class initializes, then accepts only URLs
 * that begin with the prefix and opens a new CacheConnection for each, passing the caller's
 * properties along; any other URL gets null so DriverManager can ask its other drivers.
 */
package com.selberix.jdbc;

import com.selberix.VersionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver for jdbc:Cache://host:port/NAMESPACE[/logfile]; registers itself when loaded.
 */
public class CacheDriver implements Driver {
	static final String PREFIX = "jdbc:Cache://";

	static {
		try {
			DriverManager.registerDriver(new CacheDriver());
		} catch (SQLException e) {
			// A failed registration makes class initialization itself fail.
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? new CacheConnection(url, info) : null;
	}

	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return VersionInfo.getMajorVersion();
	}

	public int getMinorVersion() {
		return VersionInfo.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
