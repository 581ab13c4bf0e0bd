package com.privitec.jpa;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Jalapeno implementation of the EntityManagerFactory interface get
 * the EntityManagerFactory by pointing your persistent.xml
 * provider tag to this class.
 * @see javax.persistence.EntityManagerFactory
 */
public class JalapenoEntityManagerFactory implements EntityManagerFactory {
    /**
     * createEntityManager only answers when the map's provider entry equals this exact class name.
     */
    private static final String PROVIDER_NAME = "com.privitec.jpa.JalapenoEntityManagerFactory";
    
    /**
     * Only recorded; createEntityManager still works after close.
     */
    private boolean		closed = false;
    
    private Map propertyMap;
    
    /** Creates a new instance of JalapenoEntityManagerFactory
	@param	propertyMap		Map containing the property key/value pairs used to initialise the EMF
    */
    public JalapenoEntityManagerFactory(Map propertyMap) {
	// The map is kept by reference, so later changes to it affect entity managers created
	// afterwards.
	this.propertyMap = propertyMap;
    }
    
    public EntityManager createEntityManager() {
	// Uses the construction-time properties.
	return createEntityManager(propertyMap);
    }
    
    /**
     *	Create an EntityManager configured from the map of properties passed to the EntityManagerFactory.
     *	@param	map		Map containing the property key/value pairs used to initialise the EntityManager
     *	@return EntityManager instance
     */
    public EntityManager createEntityManager(Map map) {
	// check what provider has been specified before initializing EMs; no map or no provider
	// entry gets null as well
	if(map == null || !PROVIDER_NAME.equals(map.get("javax.persistence.provider")))
	    return null;
	// Get the JDBC connection string
	String connectionString = (String)map.get("jdbc.connection.string");
	// A missing connection string, user or password makes this return null instead of throwing.
	if(connectionString == null || connectionString.length() == 0)
	    return null;
	// Get username
	String user = (String)map.get("jdbc.user");
	if(user == null || user.length() == 0)
	    return null;
	// Get password
	String password = (String)map.get("jdbc.password");
        // An empty password is rejected as well, so accounts without a password cannot connect
        // through this factory.
        if(password == null || password.length() == 0)
	    return null;
	// return instance of EntityManager
	return new JalapenoEntityManager(connectionString, user, password);
    }
    
    /**
     * Close an application-managed EntityManagerFactory.
     */
    public void close() {
	if(closed)
	    return;
	closed = true;
    }
    
    /**
     * Return true if the EntityManagerFactory is open, false otherwise.
     */
    public boolean isOpen() {
	return (!closed);
    }
    
}
