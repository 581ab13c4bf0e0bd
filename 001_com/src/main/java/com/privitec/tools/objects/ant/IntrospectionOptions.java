/*
 * Holds the attributes of the introspection options element as strings, with defaults for any
 * attribute not set; SchemaBuilderTask copies them into schema builder properties.
 */
package com.privitec.tools.objects.ant;

import org.apache.tools.ant.BuildException;

public class IntrospectionOptions {
    /**
     * These defaults are what the task sends when the element or an attribute is absent.
     */
    private String
  defaultAccessLevel = "protected",
  metadata = "default", 
  exclude = "",
  defaultAccessType = "getters and setters";

    /**
     * The values 1, 2 and 4 each use a separate bit, so they can be combined with bitwise OR and
     * tested one by one.
     */
    public final static int DEFAULT_ORM_PROVIDER_INT = 1; 
    public final static int USE_ANNOTATIONS_ORM_PROVIDER_INT = 1 << 1; 
    public final static int USE_HIBERNATE_ORM_PROVIDER_INT = 1 << 2; 
    
    public String getDefaultAccessLevel() {
	return defaultAccessLevel;
    }
                                                                                                        
    public void  setDefaultAccessLevel(String accessLevel) {
	defaultAccessLevel = accessLevel;
    }

    public String getMetadata() {
	return metadata;
    }

    /**
     * Accepts only default, annotations or hibernate and rejects any other text with a
     * BuildException, so a bad build file fails when it is parsed.
     */
    public void setMetadata(String value) throws BuildException {
	if(value.equals("default"))
	    metadata = "default";
	else if(value.equals("annotations"))
	    metadata = "annotations";
	else if (value.equals("hibernate"))
	    metadata = "hibernate";
	else
	    throw new BuildException("Bad value " + value + " for metadata");
    }

    public String getExclude() {
	return exclude;
    }

    public void setExclude(String value) {
	exclude = value;
    }

    public String getDefaultAccessType() {
	return defaultAccessType;
    }
    
    public void setDefaultAccessType(String accessType) {
	defaultAccessType = accessType;
    }

}
