package com.privitec.tools.objects.ant;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * The &lt;classes&gt; type: the &lt;class name="..."/&gt; elements to work on and the class path
 * they load from. A nested &lt;classes refid="..."/&gt; answers with the one it refers to.
 */
public class Classes extends DataType {
  private final List classes = new ArrayList();
  private Path classpath;

  private Classes real() {
    // A reference answers with the referenced Classes, so its own class elements and class path
    // are not used.
    return isReference() ? getCheckedRef(Classes.class) : this;
  }

  public void addClass(NamedEntity entity) {
    classes.add(entity);
  }

  /**
   * Each call replaces the earlier class path with one resolved by reference in this project.
   */
  public void setClasspathref(Reference ref) {
    classpath = new Path(getProject());
    classpath.setRefid(ref);
  }

  /**
   * Returns the live list, not a copy.
   */
  public List getClasses() {
    return real().classes;
  }

  public Path getClasspath() {
    return real().classpath;
  }
}
