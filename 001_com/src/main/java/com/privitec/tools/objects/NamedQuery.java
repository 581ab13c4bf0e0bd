package com.privitec.tools.objects;

/**
 * A query stored with a class definition under a name.
 */
public class NamedQuery {
  private final Class mResultClass;
  private final String mName, mQueryText;

  /**
   * Holds the three values as given; none is checked, so any of them may be null.
   */
  public NamedQuery(Class resultClass, String name, String queryText) {
    mResultClass = resultClass;
    mName = name;
    mQueryText = queryText;
  }

  public Class getResultClass() { return mResultClass; }
  public String getName() { return mName; }
  public String getQueryText() { return mQueryText; }
}
