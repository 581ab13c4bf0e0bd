/*
 * Wraps a copy of the given properties and reads the schema builder settings from keys under one
 * common prefix. Each getter supplies its own default and trims the value. The login user and
 * password are kept apart, under unprefixed keys, and are handed out only through getProperties.
 */
package com.privitec.tools.objects.common;

import java.util.Properties;

/**
 * The schema builder's settings, read from properties named com.selberix.schemabuilder.*
 * (user and password as they are).
 */
public class PersisterProperties {
  private static final String PREFIX = "com.selberix.schemabuilder.";
  /**
   * Public so that callers can set the merge switch under the same key that setRunTimeSwitches
   * reads.
   */
  public static final String IS_MERGE = PREFIX + "merge";
  private static final String GENERATION_TYPE = PREFIX + "generationtype";

  private final Properties mProps = new Properties();

  public PersisterProperties(Properties properties) {
    mProps.putAll(properties);
  }

  public PersisterProperties(Properties properties, String password) {
    this(properties);
    // Stored under the plain key "password", which is where getProperties looks, not under the
    // prefix.
    mProps.setProperty("password", password);
  }

  /**
   * Takes the merge flag and the generation type from the given properties.
   */
  public void setRunTimeSwitches(Properties properties) {
    // Missing switches are written as "false" and "0", so a later call replaces values set
    // earlier.
    mProps.setProperty(IS_MERGE, properties.getProperty(IS_MERGE, "false"));
    mProps.setProperty(GENERATION_TYPE, properties.getProperty(GENERATION_TYPE, "0"));
  }

  private String get(String key, String dflt) {
    // Each key gets the prefix, so "host" reads com.selberix.schemabuilder.host.
    return mProps.getProperty(PREFIX + key, dflt).trim();
  }

  public String getHost() { return get("host", ""); }
  public String getPort() { return get("port", ""); }
  public String getNameSpace() { return get("namespace", ""); }
  public String getLogFile() { return get("logfile", ""); }
  public String getOrmProvider() { return get("metadata", "default"); }
  public String getClassPath() { return get("classpath", ""); }
  public String getInclude() { return get("classes", ""); }
  public String getProjectionDirectory() { return get("projectiondir", ""); }
  public String getExclude() { return get("exclude", ""); }
  public String getDefaultAccessLevel() { return get("defaultaccesslevel", "protected"); }
  public String getDefaultAccessType() { return get("defaultaccesstype", "getters and setters"); }
  /**
   * Any value other than "true" (case ignored) gives false.
   */
  public boolean getDoMerge() { return Boolean.parseBoolean(get("merge", "false")); }
  /**
   * A value that is not a number makes parseInt throw NumberFormatException.
   */
  public int getGenerationType() { return Integer.parseInt(get("generationtype", "0")); }

  /**
   * The login properties for DriverManager: user and password.
   */
  public Properties getProperties() {
    Properties login = new Properties();
    // Missing user or password entries come back as empty strings, not as absent keys.
    login.setProperty("user", mProps.getProperty("user", ""));
    login.setProperty("password", mProps.getProperty("password", ""));
    return login;
  }
}
