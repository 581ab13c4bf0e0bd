/*
 * Tracks one transaction over a Cache database for an entity manager: begin starts a database
 * transaction, commit flushes the manager's pending changes and then commits, and rollback undoes
 * the database work. The isActive flag enforces call order, since begin needs an inactive
 * transaction while commit and rollback need an active one.
 */
package com.privitec.jpa;

import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;

/**
 * Wraps Cache transaction calls for one entity manager; rollbackOnly is reset by a rollback.
 */
public class JalapenoEntityTransaction implements EntityTransaction {
    
    private boolean		isActive;
    /**
     * Set only by setRollbackOnly and cleared only by a successful rollback; begin leaves it as it
     * is.
     */
    private boolean		rollbackOnly;
    
    private Database		database;
    private EntityManager	entityManager;
    
    /** Creates a new instance of JalapenoEntityTransaction */
    public JalapenoEntityTransaction(EntityManager entityManager, Database database) {
        this.entityManager = entityManager;
        this.database = database;
        isActive = false;
        rollbackOnly = false;
    }
    
    public void begin() { 
            try{
                if(isActive) 
                    throw new IllegalStateException("Transaction already active");
                // Start Cache transaction
                database.transactionStart();
                isActive = true;
            } catch(CacheException ce){
                // A failed start is raised and isActive stays false.
                throw new PersistenceException("Begin failed: " + ce.getMessage());
            }
    }
    
    public void commit() { 
    	// This is checked before isActive, so a marked transaction that is inactive still reports
    	// rollback-only.
    	if(rollbackOnly) 
            throw new IllegalStateException("Marked as rollback only");
    	if(!isActive)
            throw new IllegalStateException("Transaction not active");
        // When flush (PersistenceException) or the commit fails, isActive stays true, so the
        // caller can still call rollback.
        try {
            // Flush pending changes before committing
            entityManager.flush();
            // Commit the transaction
            database.transactionCommit();
        } catch(CacheException ce){
            throw new RollbackException("Commit failed: " + ce.getMessage());
        }
	isActive = false;
    }
    
    public void rollback() { 
	    if(!isActive) throw
		new IllegalStateException("Transaction not active");
            try {
		database.transactionRollback();
            } 
            catch(CacheException ce) {
		throw new PersistenceException("Rollback failed: " + ce.getMessage());
            }
            // Both flags are reset only after the database rollback succeeds; a failed rollback
            // leaves the transaction active.
            isActive = false;
            rollbackOnly = false;
    }
    
    public void setRollbackOnly() { 
    	rollbackOnly = true;
    }
    
    public boolean getRollbackOnly() { 
    	return rollbackOnly;
    }
    
    public boolean isActive() { return isActive; }
    
}
