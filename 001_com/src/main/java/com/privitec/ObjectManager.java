/*
 * Only the interface of the object manager is declared here; the shown code gets managers from
 * ObjectManagerFactory.createObjectManager or builds them directly in the Ant tasks, and each
 * shown caller closes its manager when done.
 */
package com.privitec;

import java.io.Serializable;
import java.util.Iterator;

/**
 * The POJO object manager: stores, finds and removes plain Java objects, in transactions.
 */
public interface ObjectManager {

	Serializable insert(Object object, boolean recurse) throws Exception;

	Serializable save(Object object, boolean recurse) throws Exception;

	void update(Object object, boolean recurse) throws Exception;

	Object openById(Class clazz, Object id) throws Exception;

	Object openByPrimaryKey(Class clazz, Object key) throws Exception;

	/**
	 * The example passes a where clause with ? placeholders, optionally followed by order by, and
	 * the values bind to those placeholders in order.
	 */
	Iterator openByQuery(Class clazz, String where, Object[] values) throws Exception;

	Iterator openByQuery(String query, Object[] values) throws Exception;

	void removeFromDatabase(Object object) throws Exception;

	void startTransaction() throws Exception;

	void commit() throws Exception;

	void rollback() throws Exception;

	boolean isInTransaction() throws Exception;

	Utilities utilities();

	Settings settings();

	boolean isOpen() throws Exception;

	void close() throws Exception;
}
