package com.privitec.jpa;

import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.POJOIterator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.FlushModeType;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TemporalType;

/** Implementation of the JPA Query interface.
 *  JPA queries can be either named, SQL native or POJO, it wraps those
 *  up into the same interface
 */

public class JalapenoQuery implements Query {
    
    /** JalapenoEntityManager that this query is associated with */
    private JalapenoEntityManager	entityManager;
    /** Cache for executing the JPA query */
    private Database			database;
    /** SQL query */
    private String			sqlText;
    /** Statement used to perform update queries */
    private PreparedStatement           updateStatement;
    /** Maximum number of results expected */
    private int				maxResults;
    /** POJO project class to return. Used for POJO queries, null otherwise */
    private Class			resultClass;
    /** Parameter array for SQL/POJO queries */
    private ArrayList		parameters;
    /** First result from expected result set to return */
    private int				firstResult;
    /** Flush mode for this query */
    private FlushModeType	        flushMode;
    /** Is the query an SQL SELECT statement? */
    private boolean			isSelect;
    /** Name of the query if this is a named query; null otherwise */
    private String			namedQueryName;
    
    /**
     * Construct a JalapenoQuery
     * JalapenoEntityManager	entityManager
     * Database				database
     * String					queryString
     * boolean					isNamedQuery
     */
    public JalapenoQuery(JalapenoEntityManager entityManager, Database database,
                         String queryString, boolean isNamedQuery) {
        // Named queries are always treated as SELECTs
    	if(isNamedQuery) {
            // Named queries keep the name as their text and prepare no statement.
            initNamed(entityManager, database, queryString);
            isSelect = true;
    	}
    	else {
            // Initialise the query
            init(entityManager, database, queryString, null);
            // Check if SELECT
            String lc = queryString.toLowerCase();
            // Text matching none of these keywords leaves isSelect false, so it is run as an
            // update.
            if(lc.startsWith("select"))
                isSelect = true;
            else if(lc.startsWith("insert") || lc.startsWith("delete") || lc.startsWith("update"))
                isSelect = false;
            try {
                // Only statements run by executeUpdate are prepared here; SELECTs run through
                // executeQuery instead.
                if(!isSelect)
                    updateStatement = database.prepareStatement(sqlText);
            } catch(CacheException e) {
                throw new PersistenceException("Error preparing query: " + e.getMessage());
            }
    	}
    }
    /**
     * Construct a JalapenoQuery that returns a POJO instance
     */
    public JalapenoQuery(JalapenoEntityManager entityManager, Database database,
                         String queryString, Class resultClass) {
    	// Initialise the query
    	init(entityManager, database, queryString, resultClass);
    	// POJO-result queries are always SELECTs and have no update statement.
    	isSelect = true;
    }
    // (************* query execution methods ***************)
    /**
    * Execute a SELECT query and return the query results as a List.
    * Throws IllegalArgumentException if called on an UPDATE, DELETE or INSERT statement.
    * Throws NoResultException if no objects were found by the query.
    */
    public List getResultList() {
    	// Check this is a SELECT statment
    	if(!isSelect)
            throw new IllegalArgumentException("Not an SQL SELECT statement");
    	// Execute the SELECT
    	Iterator iter = null;
    	try {
            // Parameters bound by position are passed as a plain array; gaps hold null.
            iter = executeQuery(parameters.toArray());
    	} catch(Exception e) {
            throw new PersistenceException("Error executing query: " + e.getMessage());
    	}
    	// Handle any errors
    	if(iter == null)
            throw new NoResultException("No result");
    	// Collect the results
    	List results = new ArrayList();
    	// Jump first Results
    	if(firstResult > 0) {
            // Skipping stops at the end, so a first result past it gives an empty list.
            for(int jump = firstResult; jump > 0 && iter.hasNext(); jump--)
                iter.next();
    	}
    	// maxResults 0 means no limit; e.g. max 5 stops once the list holds 5 rows.
    	while(iter.hasNext() && !(maxResults > 0 && maxResults == results.size()))
            results.add(iter.next());
    	return results;
    }
    /**
    * Execute a SELECT query that returns a single result.
    * Throws: NoResultException if no objects were found by the query
    * Throws: NonUniqueResultException if more than one object was found
    * Throws: IllegalArgumentException if not a SELECT statement
    */
    public Object getSingleResult() {
    	// Builds the whole list, so a large result is fully read before the size check.
    	List results = getResultList();
    	if(results == null || results.isEmpty())
            throw new NoResultException("No result");
    	if(results.size() > 1)
            throw new NonUniqueResultException("Query produced " + results.size() + " resullts");
    	return results.get(0);
    }
    /**
    * Execute an UPDATE, DELETE or INSERT statement.
    * Throws IllegalArgumentException if called with a SELECT statement.
    */
    public int executeUpdate() {
    	if(isSelect)
            throw new IllegalArgumentException("Called with an SQL SELECT statement");
    	int res = 0;
    	try {
            res = updateStatement.executeUpdate();
    	} catch(Exception e) {
            throw new PersistenceException("Error executing update: " + e.getMessage());
    	}
    	return res;
    }
    // (************* methods to configure query instances ***************)
    /**
    * Set the maximum number of results to retrieve.
    */
    public Query setMaxResults(int max) {
    	// Zero is allowed and means unlimited here.
    	if(max < 0)
            throw new IllegalArgumentException("Negative argument");
    	maxResults = max;
    	return this;
    }
    /**
    * Set the position of the first result to retrieve.
    */
    public Query setFirstResult(int n) {
    	if(n < 0)
            throw new IllegalArgumentException("Negative argument");
    	firstResult = n;
    	return this;
    }
    /**
    * Set a vendor or provider-specific query hint or property.
    * NOT SUPPORTED
    */
    public Query setHint(String hintName, Object value) {
    	throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
    * Bind an argument to a named parameter.
    * NOT SUPPORTED
    */
    public Query setParameter(String name, Object value) {
    	throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
    * Bind an instance of java.util.Date to a named paramter.
    * NOT SUPPORTED
    */
    public Query setParameter(String name, Date value, TemporalType temporalType) {
    	throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
    * Bind an instance of java.util.Calendar to a named paramter.
    * NOT SUPPORTED
    */
    public Query setParameter(String name, Calendar value, TemporalType temporalType) {
    	throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
    * Bind an argument to a positional parameter.
    */
    public Query setParameter(int position, Object value) {
    	// Positions are 1-based; zero is rejected along with negatives.
    	if(position <= 0)
            throw new IllegalArgumentException("Negative argument");
    	// See if its an UPDATE/DELETE or INSERT, use the statement
    	if(!isSelect) {
            try {
                updateStatement.setObject(position,value);
                return this;
            } catch(SQLException se) {
                throw new IllegalArgumentException("Parameter " + position + ": " + se.getMessage());
            }
    	}
    	// If SELECT, build up the argument array
    	try {
            // Binding position 3 first fills slots 1 and 2 with null, e.g. size becomes 3 and
            // index 2 is set.
            if(parameters.isEmpty() && position == 1) {
                parameters.add(value);
                return this;
            }
            // Check array is at least position long, else fill with null values
            if(parameters.size() < position)
                for(int i = parameters.size(); i < position; i++)
                    parameters.add(null);
            parameters.set(position-1, value);
    	} catch(Exception e) {
            e.printStackTrace();
    	}
    	return this;
    }
    /**
    * Bind an instance of java.util.Date to a positional paramter.
    */
    public Query setParameter(int position, Date value, TemporalType temporalType) {
        // Convert plain java.util.Date values to the matching java.sql type
        if(temporalType == TemporalType.DATE) {
            // A null date stays null; other values become java.sql types matching the temporal
            // type.
            setParameter(position, value == null || value instanceof java.sql.Date
                    ? value : new java.sql.Date(value.getTime()));
        } else {
            if(temporalType == TemporalType.TIME) {
                setParameter(position, value == null || value instanceof Time
                        ? value : new Time(value.getTime()));
            } else {
                // Any type other than DATE or TIME, null included, is bound as a Timestamp.
                setParameter(position, value == null || value instanceof Timestamp
                        ? value : new Timestamp(value.getTime()));
            }
        }
    	return this;
    }
    /**
    * NOT SUPPORTED
    * Bind an instance of java.util.Calendar to a positional paramter.
    */
    public Query setParameter(int position, Calendar value, TemporalType temporalType) {
    	throw new UnsupportedOperationException("Not yet implemented");
    }
    //*********************************************************************
    /**
    * Set the flush mode type to be used for the query execution. The flush mode type applies to the query execution and
    * causes a flush of the persistence context (if appropriate) before the query execution.
    * @param fmt flush mode for this query
    * @return this JalapenoQuery (for parameter chaining)
    */
    public Query setFlushMode(FlushModeType fmt) {
    	// Overrides the manager's mode for this query only.
    	this.flushMode = fmt;
    	return this;
     }
    // (************************ private utility methods ****************************)
    /** initialise the JalapenoQuery for a named query */
    private void initNamed(JalapenoEntityManager entityManager, Database database,
                           String namedQueryName) {
    // Initialise the query
    	init(entityManager, database, null, null);
    	this.namedQueryName = namedQueryName;
    	// The name is used as the query text handed to openByQuery.
    	this.sqlText = namedQueryName;
    }
    /** initialise the query */
    private void init(JalapenoEntityManager entityManager,
                      Database database, String query, Class projectClass) {
    // Set instance values
    	this.entityManager = entityManager;
    	this.database = database;
    	sqlText = query;
    	maxResults = 0;
    	firstResult = 0;
    	// Calls the manager's getter, so creating a query on a closed manager throws.
    	flushMode = this.entityManager.getFlushMode();
    	resultClass = projectClass;
    	namedQueryName = null;
    	// Setup argument array
    	parameters = new ArrayList();
    }
    /** Build up the argument values and execute the query */
    private Iterator executeQuery(Object[] params) throws Exception {
    	// Synchronize database
    	if(flushMode == FlushModeType.AUTO)
            entityManager.flushBeforeQuery();
    	// Execute the query
    	Iterator iter = null;
    	// See if this is a standard SQL or POJO query
    	if(resultClass != null) {
            // With a result class, rows come back as instances of that class.
            Class c = resultClass;
            // Resolve the implementation class for the POJO class
            entityManager.findImplementation(c);
            // Perform a standard query: the text is full SQL, as without a result class
            Iterator iterExtern =
                    database.openByQuery(sqlText, params);
            // See if the POJO object is a CacheObject, otherwise return POJO
            if(ObjectHandle.class.isAssignableFrom(c) || c.isInterface())
                 iter = iterExtern;
             else
                 iter = new POJOIterator(iterExtern, true);
    	} else {
            // Plain SQL results are always wrapped as POJO iterators.
            iter = database.openByQuery(sqlText, params);
    	    iter = new POJOIterator(iter, true);
    	}
    	return iter;
    }    
}
