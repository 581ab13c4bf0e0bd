/*
 * Turns include patterns, exclude patterns and a class path into the list of classes the schema
 * builder maps. A pattern ending in "*" is expanded by listing every class file in each class path
 * directory or jar, while a plain name is taken as it is. Both kinds of name then go through the
 * excludes and are loaded by a class loader over the same class path. The same object also holds
 * the projection source directory and the access level and access type codes that Persister reads.
 */
package com.privitec.tools.objects;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * What the schema builder maps: the classes to include ("bank.Customer", or "bank.*" for all
 * classes of a package found on the class path) less the excluded ones, where projections go, and
 * which members count (access level and type).
 */
public class SchemaBuilderConfigurator {
  /**
   * A level's position in this list is its code, so "public" is 0 and "private" is 3.
   */
  private static final List ACCESS_LEVELS = Arrays.asList("public", "protected", "package", "private");
  private static final List ACCESS_TYPES = Arrays.asList("fields", "getters and setters");

  private final URL[] mUrls;
  private final List mIncludes = new ArrayList();
  private final List mExcludes = new ArrayList();
  private final ClassLoader mLoader;
  private String mJavaSourceDir;
  /**
   * The defaults of 1 and 1 mean "protected" and "getters and setters".
   */
  private int mAccessLevel = 1, mAccessType = 1;

  public SchemaBuilderConfigurator(String include, String classpath) throws Exception {
    // Includes may be separated by commas, spaces, tabs or line breaks.
    this(toUrls(classpath), new StringTokenizer(include, "\t\n\r ,"));
  }

  public SchemaBuilderConfigurator(URL[] jars, String[] jarTypes) {
    // A null jar array becomes empty, so wildcard includes then find no classes.
    this(jars == null ? new URL[0] : jars, new StringTokenizer(String.join(",", jarTypes), ","));
  }

  private SchemaBuilderConfigurator(URL[] urls, StringTokenizer includes) {
    mUrls = urls;
    while (includes.hasMoreTokens()) {
      mIncludes.add(includes.nextToken());
    }
    // The context class loader is the parent, so classes it can already see are loaded from there
    // first.
    mLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
  }

  private static URL[] toUrls(String classpath) throws Exception {
    // Splits on the platform path separator (':' or ';'), and each entry becomes a file URL.
    StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
    URL[] urls = new URL[st.countTokens()];
    for (int i = 0; i < urls.length; i++) {
      urls[i] = new File(st.nextToken()).toURI().toURL();
    }
    return urls;
  }

  /**
   * The included classes that no exclude pattern matches, loaded through the class path.
   */
  public List getClasses() throws Exception {
    List names = new ArrayList();
    for (Object include : mIncludes) {
      String pattern = (String) include;
      // Only a trailing "*" counts as a wildcard; "bank.*" is checked against every class found on
      // the class path.
      if (pattern.endsWith("*")) {
        for (URL url : mUrls) {
          for (Object name : classNamesIn(new File(url.toURI()))) {
            if (matches((String) name, pattern)) names.add(name);
          }
        }
      } else {
        // Plain names are not checked here, so a missing class fails later in Class.forName with
        // ClassNotFoundException.
        names.add(pattern);
      }
    }
    List classes = new ArrayList();
    for (Object name : names) {
      boolean excluded = false;
      for (Object exclude : mExcludes) {
        // A name is dropped if any exclude matches it; includes that overlap can list a class
        // twice, since duplicates are not removed.
        excluded |= matches((String) name, (String) exclude);
      }
      // Passing true initializes each class, so its static initializers run at this point.
      if (!excluded) classes.add(Class.forName((String) name, true, mLoader));
    }
    return classes;
  }

  private static boolean matches(String name, String pattern) {
    // "bank.*" becomes the prefix "bank.", which matches "bank.Customer" and also classes in
    // subpackages such as "bank.sub.Account"; without a star the name must match exactly.
    return pattern.endsWith("*") ? name.startsWith(pattern.substring(0, pattern.length() - 1)) : name.equals(pattern);
  }

  private static List classNamesIn(File entry) throws Exception {
    List files = new ArrayList();
    if (entry.isDirectory()) {
      try (Stream<Path> walk = Files.walk(entry.toPath())) {
        // Paths are made relative to the class path root and use '/', so "bank/Customer.class"
        // looks the same as a jar entry.
        walk.forEach(p -> files.add(entry.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
      }
    } else if (entry.isFile()) {
      try (JarFile jar = new JarFile(entry)) {
        for (Enumeration e = jar.entries(); e.hasMoreElements();) files.add(e.nextElement().toString());
      }
    }
    List names = new ArrayList();
    for (Object file : files) {
      String f = (String) file;
      // Names with '$' (nested and inner classes) are skipped, and the 6 characters of ".class"
      // are cut off, so "bank/Customer.class" becomes "bank.Customer".
      if (f.endsWith(".class") && f.indexOf('$') < 0) names.add(f.substring(0, f.length() - 6).replace('/', '.'));
    }
    return names;
  }

  public ClassLoader getClassLoader() {
    return mLoader;
  }

  public void addExcludeString(String exclude) {
    mExcludes.add(exclude);
  }

  public String getJavaSourceDir() {
    return mJavaSourceDir;
  }

  public void setJavaSourceDir(String dir) {
    mJavaSourceDir = dir;
  }

  /**
   * "public", "protected", "package" or "private": 0 to 3, the most hidden field that is mapped.
   */
  public static int calcDefaultAccessLevel(String level) {
    // An unknown or misspelled level gives -1.
    return ACCESS_LEVELS.indexOf(level);
  }

  /**
   * "fields" (0): fields only; "getters and setters" (1): also hidden fields that have both.
   */
  public static int calcDefaultAccessType(String type) {
    return ACCESS_TYPES.indexOf(type);
  }

  public int getDefaultAccessLevel() {
    return mAccessLevel;
  }

  public void setDefaultAccessLevel(int level) {
    mAccessLevel = level;
  }

  public int getDefaultAccessType() {
    return mAccessType;
  }

  public void setDefaultAccessType(int type) {
    mAccessType = type;
  }
}
