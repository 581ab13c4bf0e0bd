/*
 * Runs schema building as an Ant task: Ant hands it the nested connection, introspection and
 * projection elements through the add methods, then calls execute. Execute requires the classes
 * and connection elements and creates default option objects when those were not given. It then
 * turns the connection, options, merge flag and task classpath into one Properties set. Finally it
 * passes that set, the classpath as URLs and the class names to SchemaBuilder.run.
 */
package com.privitec.tools.objects;

import com.privitec.ObjectManager;
import com.privitec.tools.SchemaBuilder;
import com.privitec.tools.objects.ant.Connection;
import com.privitec.tools.objects.ant.IntrospectionOptions;
import com.privitec.tools.objects.ant.NamedEntity;
import com.privitec.tools.objects.ant.RoundTripProjectionOptions;
import com.privitec.tools.objects.common.PersisterProperties;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

public class SchemaBuilderTask extends ClassIterationTask {
  protected void performOneAction(ObjectManager om, Class c, Object flushMode) throws Exception {
  }

  private boolean merge = false;

  private Connection connection;

  private IntrospectionOptions introspectionOptions;

  private RoundTripProjectionOptions roundTripProjectionOptions;

  public void execute() throws BuildException {
    System.out.println("Beginning class generation in ant task...");
    Properties properties = new Properties();

    // Checked before any property is built, so a build file missing the classes element fails at
    // once with a clear message.
    if (mClasses == null) {
      throw new BuildException("fatal error no classes element");
    }
    if (connection == null) {
      throw new BuildException("fatal error no connection element");
    }
    // A fresh options object supplies its field defaults, so the getters below still return usable
    // strings when the element was left out.
    if (introspectionOptions == null) {
      introspectionOptions = new IntrospectionOptions();
    }

    if (roundTripProjectionOptions == null) {
      roundTripProjectionOptions = new RoundTripProjectionOptions();
    }

    //
    //  connection and introspection properties
    //
    properties.setProperty("com.selberix.schemabuilder.namespace", connection.getNamespace());
    // Stays null when the task has no classpath, and that null is what run receives.
    URL[] urls = null;
    // A classpath entry that cannot become a URL surfaces as a BuildException, which stops the Ant
    // build.
    try {
      if (getClasspath() != null) {
        String jpaJars[] = getClasspath().list();
        urls = new URL[jpaJars.length];
        for (int i = 0; i < jpaJars.length; i++) {
          urls[i] = new File(jpaJars[i]).toURL();
        }
      }
    }
    catch (Exception e) {
      throw new BuildException(e);
    }
    // Builds the classpath as one string joined with the platform separator; for example, entries
    // a.jar and b.jar give a.jar:b.jar on Unix.
    String ucp;
    // Starts empty and is set only after the first entry, so the joined string has no leading
    // separator.
    String sep = "";
    ucp = "";
    if (getClasspath() != null) {
      String cps[] = getClasspath().list();
      for (int i = 0; i < cps.length; i++) {
        ucp += sep + cps[i];
        sep = File.pathSeparator;
      }
    }
    else {
      System.out.println("In "+ this.getClass().toString() 
          + " getClassPath() is null");
    }
    // Holds an empty string when no classpath was given, because ucp keeps its initial value.
    properties.setProperty("com.selberix.schemabuilder.classpath", ucp);
    properties.setProperty("com.selberix.schemabuilder.host", connection.getHost());
    properties.setProperty("com.selberix.schemabuilder.defaultaccesslevel", introspectionOptions.getDefaultAccessLevel());
    properties.setProperty("user", connection.getUser());
    properties.setProperty("com.selberix.schemabuilder.port", connection.getPort());
    properties.setProperty("com.selberix.schemabuilder.metadata", introspectionOptions.getMetadata());
    properties.setProperty("com.selberix.schemabuilder.logfile", connection.getLogfile());
    properties.setProperty("com.selberix.schemabuilder.exclude", introspectionOptions.getExclude());
    properties.setProperty("com.selberix.schemabuilder.defaultaccesstype", introspectionOptions.getDefaultAccessType());
    //
    //  round-trip projection properties
    //
    properties.setProperty("com.selberix.schemabuilder.defaultjavaprojectionpackage", roundTripProjectionOptions.getDefaultJavaProjectionPackage());
    properties.setProperty("com.selberix.schemabuilder.generationtype", roundTripProjectionOptions.getGenerationType());
    // The builder runs only when a class list exists; otherwise a message is printed and the task
    // finishes without running it.
    if (getClasses() != null) {
      String[] classArray;
      classArray = new String[getClasses().size()];
      for (int i = 0; i < getClasses().size(); i++) {
        // Each element of the class list is cast to NamedEntity, so an element of any other type
        // fails here with a ClassCastException.
        classArray[i] = ((NamedEntity) getClasses().get(i)).getName();
      }
      properties.setProperty("com.selberix.schemabuilder.classes", "");
      properties.setProperty("password", connection.getPassword());
      // The flag is written as the text true or false, and stays false unless the merge attribute
      // set it.
      properties.setProperty(PersisterProperties.IS_MERGE, new Boolean(merge).toString());
      properties.setProperty("com.selberix.schemabuilder.projectiondir", roundTripProjectionOptions.getProjectionDir());

      //
      //  at this point we have set all the properties we intend for schemabuilder to use
      //
      SchemaBuilder sb = new SchemaBuilder(properties);
      try {
        // A failure of the builder fails the Ant build with its message.
        sb.run(sb.getDB(), null, roundTripProjectionOptions.getGenerationType(), System.out, urls, classArray);
      }
      catch (Exception ex) {
        // Wraps the builder's exception so the Ant build fails.
        throw new BuildException(ex);
      }
    }
    else {
      System.out.println("In " + this.getClass().toString()
          + " getClasses() is null, no class names to process");
    }
  }

  /**
   * A second nested element of the same kind replaces the first, so the last one in the build file
   * wins.
   */
  public void addConnection(Connection conn) {
    connection = conn;
  }

  public void addIntrospectionOptions(IntrospectionOptions io) {
    introspectionOptions = io;
  }

  public void addRoundTripProjectionOptions(RoundTripProjectionOptions options) {
    roundTripProjectionOptions = options;
  }

  public void setMerge(boolean value) {
    merge = value;
  }
}
