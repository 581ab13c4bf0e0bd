/*
 * Holds the shared part of the class-based Ant tasks. execute insists on both nested elements and
 * copies the connection settings into schema builder properties. It then opens a single
 * CacheObjectManager on the builder's database and hands it, with each named class, to the
 * subclass's performOneAction. The manager is closed in a finally block even when an action fails,
 * and any exception from opening, loading or acting is rethrown as a BuildException.
 */
package com.privitec.tools.objects;

import com.privitec.ObjectManager;
import com.privitec.runtime.CacheObjectManager;
import com.privitec.tools.SchemaBuilder;
import com.privitec.tools.objects.ant.Classes;
import com.privitec.tools.objects.ant.Connection;
import com.privitec.tools.objects.ant.NamedEntity;

import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * Ant task that opens an object manager on its &lt;connection&gt; and performs one action on each
 * class of its &lt;classes&gt;, loaded through their class path.
 */
public abstract class ClassIterationTask extends Task {
  protected Classes mClasses;

  private Connection mConnection;

  protected abstract void performOneAction(ObjectManager om, Class c, Object flushMode) throws Exception;

  public void addClasses(Classes classes) {
    mClasses = classes;
  }

  public void addConnection(Connection connection) {
    mConnection = connection;
  }

  public List getClasses() {
    return mClasses == null ? null : mClasses.getClasses();
  }

  public Path getClasspath() {
    return mClasses == null ? null : mClasses.getClasspath();
  }

  public void execute() throws BuildException {
    if (mClasses == null) {
      throw new BuildException("fatal error no classes element");
    }
    if (mConnection == null) {
      throw new BuildException("fatal error no connection element");
    }
    Properties properties = new Properties();
    properties.setProperty("com.selberix.schemabuilder.host", mConnection.getHost());
    properties.setProperty("com.selberix.schemabuilder.port", mConnection.getPort());
    properties.setProperty("com.selberix.schemabuilder.namespace", mConnection.getNamespace());
    properties.setProperty("com.selberix.schemabuilder.logfile", mConnection.getLogfile());
    properties.setProperty("user", mConnection.getUser());
    properties.setProperty("password", mConnection.getPassword());
    // Without a class path on the classes element, the classes must be visible to this task's own
    // loader; with one, Ant builds a loader on that path.
    ClassLoader loader = getClasspath() == null ? getClass().getClassLoader() : getProject().createClassLoader(getClasspath());
    try {
      ObjectManager om = new CacheObjectManager(new SchemaBuilder(properties).getDB(), null, true, null);
      try {
        for (Object entity : getClasses()) {
          // Each name is loaded and initialized through that loader, so static initializers run;
          // the flush mode passed is always null.
          performOneAction(om, Class.forName(((NamedEntity) entity).getName(), true, loader), null);
        }
      }
      finally {
        om.close();
      }
    }
    catch (Exception e) {
      throw new BuildException(e);
    }
  }
}
