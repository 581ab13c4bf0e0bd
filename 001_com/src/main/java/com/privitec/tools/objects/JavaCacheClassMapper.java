package com.privitec.tools.objects;

import com.selberix.objects.reflect.TypeModifiers;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Maps Java classes to server class definitions: gathers the members of a class (the fields its
 * access level admits and, with getters and setters, the fields that have both), works out each
 * member's server type and kind, and hands them to the definition hooks of a subclass. Classes a
 * class depends on (its superclass, the classes of its members) are mapped before it.
 */
public abstract class JavaCacheClassMapper {
  protected DefaultMappingProvider mMappingTool = new DefaultMappingProvider("default");
  protected Class mInitialClass;
  protected String mInferredId;
  /** Access level (0 public to 3 private) and type (1: getters and setters) of mapped fields. */
  protected int mAccessLevel = 1, mAccessType = 1;
  private final Set mMapped = new HashSet();

  protected abstract void enableVersionChecking(PropertyDescriptor version, Set classes, Set warnings) throws Exception;
  protected abstract void handleIdField(Class clazz, String idFieldName, int type) throws Exception;
  protected abstract void generateField(Object member, Set classes, Set warns, Class type, String serverTypeName, String javaTypeName) throws Exception;
  protected abstract void mapClass(Set members, Class clazz) throws Exception;
  protected abstract void mapUnmappedFields(Class clazz) throws Exception;
  protected abstract void setupJavaBlock(String extendsClause, Class baseClass) throws Exception;
  public abstract void save() throws Exception;

  /**
   * Maps the class, after the classes it depends on, unless it is mapped already or transient.
   */
  public void map(Class clazz) throws Exception {
    // The class is added to mMapped before its dependencies are mapped, so a cycle through members
    // returns at once instead of recursing.
    if (mMappingTool.isClassTransient(clazz) || !mMapped.add(clazz)) return;
    Set members = members(clazz);
    if (clazz.getSuperclass() != null) mMappingTool.registerDependency(clazz.getSuperclass());
    for (Object member : members) mMappingTool.registerDependency(DefaultMappingProvider.valueClass(member));
    // Iterates over an array copy because the recursive calls add to the set. Dependencies that
    // are already mapped return at once.
    for (Object dependency : mMappingTool.getDependencies().toArray()) map((Class) dependency);
    // Set only after the dependencies, because mapping them overwrote these fields.
    mInitialClass = clazz;
    mInferredId = null;
    mapClass(members, clazz);
    setupJavaBlock(null, clazz);
    save();
  }

  /**
   * The server classes mapped so far, by Java class.
   */
  public Set getMappedClasses() {
    return mMapped;
  }

  private Set members(Class clazz) {
    Set members = new LinkedHashSet();
    for (Field f : clazz.getDeclaredFields()) {
      int m = f.getModifiers();
      if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
      // Fields with package access get level 2.
      int level = Modifier.isPublic(m) ? 0 : Modifier.isProtected(m) ? 1 : Modifier.isPrivate(m) ? 3 : 2;
      // For title this gives Title, so the accessors are setTitle and getTitle or isTitle.
      String name = Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
      boolean accessors = hasMethod(clazz, "set" + name) && (hasMethod(clazz, "get" + name) || hasMethod(clazz, "is" + name));
      try {
        // With the defaults (level 1, type 1), public and protected fields are mapped, and other
        // fields only when they have accessors.
        if (level <= mAccessLevel || mAccessType == 1 && accessors) members.add(new PersistentPropertyDescriptor(clazz, f));
      } catch (java.beans.IntrospectionException e) {
        throw new IllegalArgumentException(e);
      }
    }
    return members;
  }

  private static boolean hasMethod(Class c, String name) {
    // Only methods declared by this class count, and their parameters are not checked.
    for (java.lang.reflect.Method m : c.getDeclaredMethods()) if (m.getName().equals(name)) return true;
    return false;
  }

  protected String mapClassName(Class clazz) {
    return clazz.getName();
  }

  /**
   * Maps each member: the id (an object id placeholder when generated, else an IDKEY on it), the
   * version property, and the others as fields.
   */
  protected boolean mapAllFields(Set members, Set warnings, Class clazz) throws Exception {
    Set classes = new HashSet();
    for (Iterator i = members.iterator(); i.hasNext();) {
      PropertyDescriptor pd = (PropertyDescriptor) i.next();
      if (mMappingTool.is(pd, "id")) {
        mInferredId = pd.getName();
        boolean generated = mMappingTool.is(pd, "generated");
        // Type 0 for a generated id and 1 for an assigned one; a generated id is not mapped as a
        // field.
        handleIdField(clazz, pd.getName(), generated ? 0 : 1);
        if (generated) continue;
      }
      if (mMappingTool.is(pd, "version")) {
        enableVersionChecking(pd, classes, warnings);
      } else {
        mapField(pd, classes, warnings);
      }
    }
    return true;
  }

  protected void mapField(PropertyDescriptor pd, Set classes, Set warnings) throws Exception {
    Class type = DefaultMappingProvider.fieldOf(pd).getType();
    // Maps and lists pass their declared type to generateField; simple members pass null.
    boolean collection = (mMappingTool.getPropertyKind(pd) & (TypeModifiers.ARRAY | TypeModifiers.LIST)) != 0;
    classes.add(DefaultMappingProvider.valueClass(pd));
    generateField(pd, classes, warnings, collection ? type : null, mMappingTool.cacheFieldTypeFor(pd), type.getName());
  }

  public void close() {
  }
}
