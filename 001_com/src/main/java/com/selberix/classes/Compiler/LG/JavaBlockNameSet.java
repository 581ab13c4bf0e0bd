package com.selberix.classes.Compiler.LG;

/**
 * One name of a Java projection in its three roles: the interface it implements, the POJO it
 * stands for and the class written for it.
 */
public class JavaBlockNameSet {
    /**
     * Each role is set on its own, and any role never set stays null.
     */
    private String mInterface, mPojo, mImplementation;

    public String getInterface() { return mInterface; }
    public void setInterface(String name) { mInterface = name; }
    public String getPojo() { return mPojo; }
    public void setPojo(String name) { mPojo = name; }
    public String getImplementation() { return mImplementation; }
    public void setImplementation(String name) { mImplementation = name; }
}
