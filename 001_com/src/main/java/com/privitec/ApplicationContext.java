package com.privitec;

import javax.sql.DataSource;

/**
 * An object manager factory that also owns a data source, which lazy lists use to load their
 * elements after the manager that made them is closed.
 */
public class ApplicationContext extends ObjectManagerFactory {
	private DataSource mDataSource;

	public ApplicationContext(String url, String user, String password, Settings settings, DataSource dataSource) {
		super(url, user, password, settings);
		mDataSource = dataSource;
	}

	/**
	 * Returned as Object, so callers cast it back to DataSource; it is whatever the constructor
	 * was given, null included.
	 */
	public Object getDataSource() {
		return mDataSource;
	}
}
