package com.privitec.jpa;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;

/**
 * Jalapeno implementation of the PersistenceProvider class. This class is used
 * to initialise the provider.
 *
 */
public class JalapenoPersistenceProvider implements PersistenceProvider {
    
    /** PUnit name */
    private String name; 
    
    /** Creates a new instance of JalapenoPersistenceProvider */
    public JalapenoPersistenceProvider() {
        
    }
    
    /**
     * The name is stored but not used by the factory.
     */
    public EntityManagerFactory createEntityManagerFactory(String emName, Map map) {
        name = emName;
        return new JalapenoEntityManagerFactory(map);
    }
    
    public EntityManagerFactory createContainerEntityManagerFactory(PersistenceUnitInfo info, Map map) {
        // Container-managed setups are not supported and get null.
        return null;
    }
}
