/*
 * Holds fixed build-identity constants for the client library and exposes each one through a
 * static getter, with no state that changes at runtime.
 */
package com.selberix;

public class VersionInfo {


    /**
     * The dotted string puts the separate numbers in major.minor.patch.build order, so 2008, 1, 0
     * and 401 below give 2008.1.0.401; change both together to keep them matching.
     */
    private static final String CLIENT_VERSION="2008.1.0.401";
    private static final int MAJOR_VERSION = 2008;
    private static final int MINOR_VERSION = 1;
    private static final int BUILD_NUMBER  = 401;
    private static final int PATCH_NUMBER  = 0;
    private static final String JAR_FILE_NAME="CacheDB.jar";
    private static final String JDBC_VERSION="3.0";
    private static final String COMPILED_AT="Tue 02/26/2008 11:26:38.40";
    public static final String getJDBCVersion(){ return JDBC_VERSION; };
    public static final int getMinorVersion(){ return MINOR_VERSION; };
    public static final int getMajorVersion(){ return MAJOR_VERSION; };
    public static final int getBuildNumber(){ return BUILD_NUMBER; };
    public static final int getPatchNumber(){ return PATCH_NUMBER; };
    public static final String getClientVersion(){ return CLIENT_VERSION; };
    public static final String getJarFileName(){ return JAR_FILE_NAME; }
    public static final String compiledAt(){ return COMPILED_AT; };

}
