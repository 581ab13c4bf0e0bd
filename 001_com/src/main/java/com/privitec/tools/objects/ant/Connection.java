package com.privitec.tools.objects.ant;

import org.apache.tools.ant.types.DataType;

/**
 * The &lt;connection&gt; type: where the database server is and how to log in. A nested
 * &lt;connection refid="..."/&gt; answers with the values of the one it refers to.
 */
public class Connection extends DataType {
  /**
   * An attribute that was never set reads as the empty string.
   */
  private String host = "", port = "", namespace = "", user = "", password = "", logfile = "";

  private Connection real() {
    // Getters follow a reference, but setters always write this object's own fields, which a
    // reference then does not read.
    return isReference() ? getCheckedRef(Connection.class) : this;
  }

  public String getHost() { return real().host; }
  public String getPort() { return real().port; }
  public String getNamespace() { return real().namespace; }
  public String getUser() { return real().user; }
  public String getPassword() { return real().password; }
  public String getLogfile() { return real().logfile; }

  public void setHost(String value) { host = value; }
  public void setPort(String value) { port = value; }
  public void setNamespace(String value) { namespace = value; }
  public void setUser(String value) { user = value; }
  public void setPassword(String value) { password = value; }
  public void setLogfile(String value) { logfile = value; }
}
