/*
 * Holds the settings of the projection element as plain strings that Ant fills in through the
 * setters.
 */
package com.privitec.tools.objects.ant;

/**
 * The &lt;roundtripprojectionoptions&gt; element: Java projections written after the schema build
 * (generation type "0" writes none).
 */
public class RoundTripProjectionOptions {
  /**
   * By default the generation type is "0", which writes no projections, and the package and
   * directory are empty strings.
   */
  private String defaultJavaProjectionPackage = "", generationType = "0", projectionDir = "";

  public String getDefaultJavaProjectionPackage() {
    return defaultJavaProjectionPackage;
  }

  public void setDefaultJavaProjectionPackage(String value) {
    defaultJavaProjectionPackage = value;
  }

  public String getGenerationType() {
    return generationType;
  }

  public void setGenerationType(String value) {
    generationType = value;
  }

  public String getProjectionDir() {
    return projectionDir;
  }

  public void setProjectionDir(String value) {
    projectionDir = value;
  }
}
