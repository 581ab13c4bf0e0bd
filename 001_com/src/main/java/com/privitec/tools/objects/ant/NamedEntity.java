package com.privitec.tools.objects.ant;

/**
 * A named element, such as &lt;class name="bank.Customer"/&gt;.
 */
public class NamedEntity {
  /**
   * Null until setName is called.
   */
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }
}
