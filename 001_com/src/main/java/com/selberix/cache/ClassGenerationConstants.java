package com.selberix.cache;

/**
 * The codes of CacheClassBuilder.InternalAPI.define: class codes below 1000 apply to the current
 * class, property codes from 2000 to the current property.
 */
public interface ClassGenerationConstants {
    /**
     * Class codes lie below 1000 and apply to the current class.
     */
    int CLASS_JAVA_NAME = 11;
    int CLASS_SQL_TABLE = 15;
    int CLASS_PERSISTENT = 21;
    int CLASS_SERIAL = 22;
    int CLASS_ABSTRACT = 31;
    int CLASS_SUPER = 51;
    int CLASS_JAVA_PACKAGE = 101;
    int CLASS_EXCEPTIONS = 120;
    int CLASS_END = 999;
    /**
     * 2010, 2020, 2030 and 2050 open a property and 2900 closes it; codes from 2000,
     * PROPERTY_ORDERED included, apply to that property.
     */
    int PROPERTY_DATATYPE = 2010;
    int PROPERTY_ARRAY = 2020;
    int PROPERTY_LIST = 2030;
    int PROPERTY_RELATIONSHIP = 2050;
    int PROPERTY_TYPE = 2120;
    int PROPERTY_JAVA_NAME = 2130;
    int PROPERTY_SQL_NAME = 2135;
    int PROPERTY_JAVA_TYPE = 2140;
    int PROPERTY_MAXLEN = 2220;
    int PROPERTY_REQUIRED = 2230;
    int PROPERTY_END = 2900;
    int PROPERTY_ORDERED = 3100;
    int ACCESS_EAGER = 12001;
}
