/*
 * Holds a class definition's Java projection settings as plain mutable state: three strings, two
 * name sets and two flags. Name-collision resolution starts on and eager fetch starts off.
 */
package com.selberix.classes.Compiler.LG;

/**
 * The Java projection settings of a class being defined: saved with the class definition.
 */
public class JavaBlock {
    private String mIdPlaceholder, mExtends, mImplements;
    /**
     * Both name sets are final and created up front, so their getters never return null and
     * callers edit them in place.
     */
    private final JavaBlockNameSet mPackage = new JavaBlockNameSet(), mJavaShortName = new JavaBlockNameSet();
    private boolean mResolveNameCollisions = true, mEagerFetchRequired;

    public String getIdPlaceholder() { return mIdPlaceholder; }
    public void setIdPlaceholder(String idFieldName) { mIdPlaceholder = idFieldName; }
    public String getExtends() { return mExtends; }
    public void setExtends(String extendsClause) { mExtends = extendsClause; }
    public String getImplements() { return mImplements; }
    public void setImplements(String fullInterfaceName) { mImplements = fullInterfaceName; }
    public JavaBlockNameSet getPackage() { return mPackage; }
    public JavaBlockNameSet getJavaShortName() { return mJavaShortName; }
    public boolean isResolveNameCollisions() { return mResolveNameCollisions; }
    public void setResolveNameCollisions(boolean resolve) { mResolveNameCollisions = resolve; }
    public boolean isEagerFetchRequired() { return mEagerFetchRequired; }
    public void setEagerFetchRequired(boolean eager) { mEagerFetchRequired = eager; }
}
