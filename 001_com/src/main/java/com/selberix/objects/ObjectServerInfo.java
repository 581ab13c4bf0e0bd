package com.selberix.objects;

/** Version numbers of the object server and the process that serves a connection. */
public class ObjectServerInfo implements Cloneable {
    public String processNumberString;
    public int majorObjectVersion, minorObjectVersion, majorObjectBuildNumber, minorObjectBuildNumber;

    public int getMajorObjectVersion() { return majorObjectVersion; }

    public int getMinorObjectVersion() { return minorObjectVersion; }

    public int getMajorObjectBuildNumber() { return majorObjectBuildNumber; }

    public int getMinorObjectBuildNumber() { return minorObjectBuildNumber; }

    /**
     * Shallow copy; every field is an int or an immutable String, so the copy stands alone.
     */
    public Object clone() throws CloneNotSupportedException { return super.clone(); }
}
