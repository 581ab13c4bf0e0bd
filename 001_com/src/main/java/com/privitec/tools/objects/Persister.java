/*
 * Maps the configured classes into server class definitions through a CacheClassGenerator on one
 * connection, then reads the saved table layouts back to write Java source for each built class.
 * persist must run before generateStandardJavaProjections, because persist fills the set of built
 * classes that the second call walks. The metadata source, merge flag and output stream are plain
 * settings that persist reads when it runs.
 */
package com.privitec.tools.objects;

import com.selberix.cache.CacheClassBuilder;
import com.selberix.cache.ClassGenerationConstants;
import com.selberix.cache.TableLayout;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds the server classes of the configured Java classes (and of the classes they depend on)
 * on a connection, and writes Java projections of the built classes.
 */
public class Persister {
  private final SchemaBuilderConfigurator mConfig;
  private final Connection mCon;
  /**
   * Passed to DefaultMappingProvider as the metadata source; it stays "default" until one of the
   * two use methods sets it.
   */
  private String mMetadata = "default";
  private boolean mMerge;
  private PrintStream mOut;
  /**
   * Stays empty until persist replaces it, so projections written before persist cover no classes.
   */
  private Set mBuilt = new HashSet();

  public Persister(SchemaBuilderConfigurator config, Connection con) {
    mConfig = config;
    mCon = con;
  }

  public void useAnnotations() {
    mMetadata = "annotations";
  }

  public void useHibernateXMLDescriptors() {
    mMetadata = "hibernate";
  }

  public void setOutput(PrintStream out) {
    mOut = out;
  }

  /**
   * With merge, existing class definitions are loaded and added to rather than replaced.
   */
  public void setDoMerge(boolean merge) {
    mMerge = merge;
  }

  public void persist() throws Exception {
    CacheClassGenerator generator = new CacheClassGenerator(CacheClassBuilder.create(mCon));
    generator.mMappingTool = new DefaultMappingProvider(mMetadata);
    // Without merge the old class definitions are deleted; with merge they are kept and added to.
    generator.deleteOldClasses(!mMerge);
    generator.mAccessLevel = mConfig.getDefaultAccessLevel();
    generator.mAccessType = mConfig.getDefaultAccessType();
    try {
      for (Object c : mConfig.getClasses()) {
        generator.map((Class) c);
      }
    } finally {
      generator.close();
    }
    mBuilt = generator.getMappedClasses();
    if (mOut != null) mOut.println("Built server classes for " + mBuilt);
  }

  /**
   * Writes, for each built class, a Java class that projects it: a subclass of Persistent (or of
   * the projection of its superclass, or SerialObject) with a getter per property.
   */
  public void generateStandardJavaProjections(String generationType) throws Exception {
    for (Object c : mBuilt) {
      TableLayout t = TableLayout.read(mCon, ((Class) c).getName());
      // "bank.Customer" gives the short name "Customer"; a name without a dot gives lastIndexOf
      // -1, so the whole name is used.
      String name = t.getName(), shortName = name.substring(name.lastIndexOf('.') + 1);
      StringBuilder s = new StringBuilder();
      // A name with no dot gets no package line, and the file is written straight into the source
      // directory.
      if (name.lastIndexOf('.') > 0) s.append("package ").append(name, 0, name.lastIndexOf('.')).append(";\n\n");
      String base = t.getSuperName() != null ? t.getSuperName()
          : t.isSerial() ? "com.selberix.classes.SerialObject" : "com.selberix.classes.Persistent";
      s.append("/** Java projection of the server class ").append(name).append(", generation type ").append(generationType)
          .append(". */\npublic class ").append(shortName).append(" extends ").append(base).append(" {\n")
          .append("  public static final String CACHE_CLASS_NAME = \"").append(name).append("\";\n\n  public ")
          .append(shortName).append("(com.selberix.cache.CacheObject object) throws com.selberix.objects.CacheException {\n")
          .append("    super(object);\n  }\n");
      for (String[] m : t.members) {
        int kind = TableLayout.kind(m);
        // Only member kinds from 2010 up to 2899 are properties; class parameters, indexes, keys
        // and queries fall outside this range and get no getter.
        if (kind < ClassGenerationConstants.PROPERTY_DATATYPE || kind >= ClassGenerationConstants.PROPERTY_END) continue;
        // The Java name wins over the stored property name when one was defined.
        String javaName = m[3] != null ? m[3] : m[1];
        String getter = "get" + Character.toUpperCase(javaName.charAt(0)) + javaName.substring(1);
        // Keeps the generated getter from clashing with a public no-argument method of Persistent:
        // if getName already exists there, the getter becomes getNameProperty.
        if (hasGetter(getter)) getter += "Property";
        // A datatype property keeps its Java type only if the type is a java.* class or an
        // all-lowercase name such as "int"; every other property is returned as Object.
        String type = kind == ClassGenerationConstants.PROPERTY_DATATYPE && m[4] != null && (m[4].startsWith("java.") || m[4].matches("[a-z]+")) ? m[4] : "Object";
        s.append("\n  public ").append(type).append(' ').append(getter)
            .append("() throws com.selberix.objects.CacheException {\n    return (").append(type)
            .append(") getField(\"").append(m[1]).append("\");\n  }\n");
      }
      // The path follows the package, so "bank.Customer" goes to bank/Customer.java under the
      // source directory.
      File file = new File(mConfig.getJavaSourceDir(), name.replace('.', '/') + ".java");
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), s.append("}\n"));
    }
  }

  private static boolean hasGetter(String name) throws ClassNotFoundException {
    try {
      // getMethod finds public methods only, inherited ones included, so a non-public method of
      // the same name does not count.
      Class.forName("com.selberix.classes.Persistent").getMethod(name);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }
}
