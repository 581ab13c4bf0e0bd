package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;
import com.selberix.objects.reflect.TypeModifiers;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.NamedQueries;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * How Java classes and their members become server classes and properties: server class and
 * property names are the Java names, Java types map to library datatypes, every other class to
 * the server class of the same name. With annotations, the JPA annotations of the classes name
 * tables, columns, keys and queries, and mark transient, required, eager and embedded members.
 */
public class DefaultMappingProvider implements TypeModifiers {
  private static final Map TYPES = new HashMap();
  static {
    Object[] types = {String.class, char.class, Character.class, "%Library.String", int.class, Integer.class,
        short.class, Short.class, byte.class, Byte.class, "%Library.Integer", long.class, Long.class, "%Library.BigInt",
        double.class, Double.class, float.class, Float.class, "%Library.Double", BigDecimal.class, "%Library.Numeric",
        boolean.class, Boolean.class, "%Library.Boolean", java.sql.Date.class, "%Library.Date",
        java.util.Date.class, java.sql.Timestamp.class, "%Library.TimeStamp", byte[].class, "%Library.Binary"};
    List keys = new ArrayList();
    for (Object t : types) {
      if (t instanceof Class) keys.add(t);
      else for (Object k : keys) TYPES.put(k, t);
      if (t instanceof String) keys.clear();
    }
  }

  private final boolean mAnnotations;
  private final Set mDependencies = new LinkedHashSet();

  public DefaultMappingProvider(boolean annotations) {
    mAnnotations = annotations;
  }

  public static String javaFieldNameFor(Object member) {
    return ((PropertyDescriptor) member).getName();
  }

  public static String javaPackageName(Class c) {
    return c.getPackage() == null ? null : c.getPackage().getName();
  }

  static Field fieldOf(Object member) {
    return PersistentPropertyDescriptor.getField((PropertyDescriptor) member);
  }

  /**
   * The class of a member's values; for a collection, of its elements (String when unknown).
   */
  static Class valueClass(Object member) {
    Class t = fieldOf(member).getType();
    Class element = t.isArray() && t != byte[].class ? t.getComponentType()
        : GenericsProcessor.getCollectionElementType((PropertyDescriptor) member, true);
    return element != null ? element : Collection.class.isAssignableFrom(t) || Map.class.isAssignableFrom(t) ? String.class : t;
  }

  Annotation annotation(Object member, Class type) {
    return mAnnotations ? fieldOf(member).getAnnotation(type) : null;
  }

  private Annotation annotation(Class c, Class type) {
    return mAnnotations ? c.getAnnotation(type) : null;
  }

  public boolean isMemberTransient(Object member) {
    return annotation(member, Transient.class) != null;
  }

  public int getPropertyKind(Object member) {
    Class t = fieldOf(member).getType();
    int of = cacheFieldTypeFor(member).startsWith("%") ? OF_DATATYPES : OF_OBJECTS;
    if (Map.class.isAssignableFrom(t)) return ARRAY | of;
    if (Collection.class.isAssignableFrom(t) || t.isArray() && t != byte[].class) return LIST | of;
    if (InputStream.class.isAssignableFrom(t) || Blob.class.isAssignableFrom(t)) return BINARY_STREAM;
    if (Reader.class.isAssignableFrom(t) || Clob.class.isAssignableFrom(t)) return CHARACTER_STREAM;
    return SIMPLE;
  }

  public String cacheFieldTypeFor(Object member) {
    Class c = valueClass(member);
    String type = (String) TYPES.get(c);
    return type != null ? type : cacheClassNameFor(c);
  }

  public String cacheFieldNameFor(Object member, Set classes) {
    return cacheFieldNameFor(member);
  }

  public String cacheFieldNameFor(Object member) {
    return javaFieldNameFor(member);
  }

  public String sqlColumnNameFor(Object member) {
    Column c = (Column) annotation(member, Column.class);
    return c == null || c.name().length() == 0 ? null : c.name();
  }

  public Map getPropertyParameters(Object member) {
    return new HashMap();
  }

  public boolean isFetchTypeEager(Object member) {
    if (!mAnnotations) return false;
    for (Annotation a : fieldOf(member).getAnnotations()) {
      try {
        if (a.annotationType().getMethod("fetch").invoke(a) == FetchType.EAGER) return true;
      } catch (ReflectiveOperationException e) {
        // an annotation without fetch type
      }
    }
    return false;
  }

  public boolean isPropertyRequired(Object member) {
    Column c = (Column) annotation(member, Column.class);
    return c != null && !c.nullable();
  }

  public CacheRelationshipInfo relationshipFor(Object member) {
    return null;
  }

  public String cacheClassName(CacheRelationshipInfo info) {
    return cacheClassNameFor(info.target);
  }

  public boolean isClassTransient(Class c) {
    return c.isInterface() || c.isEnum() || c.isArray() || c.isPrimitive() || c.getName().startsWith("java");
  }

  public boolean isSerial(Class c) {
    return annotation(c, Embeddable.class) != null;
  }

  public String cacheMappedClassNameFor(String javaClassName) {
    return javaClassName;
  }

  public String getExtendedClass(Class c) {
    return null;
  }

  public String cacheClassNameFor(Class c) {
    return c.getName();
  }

  /**
   * Classes to map besides the ones asked for: superclasses and the classes of members.
   */
  public void registerDependency(Class c) {
    mDependencies.add(c);
  }

  Set getDependencies() {
    return mDependencies;
  }

  public String sqlTableNameFor(Class c) {
    Table t = (Table) annotation(c, Table.class);
    return t == null || t.name().length() == 0 ? null : t.name();
  }

  public String sqlSchemaNameFor(Class c) {
    Table t = (Table) annotation(c, Table.class);
    return t == null || t.schema().length() == 0 ? null : t.schema();
  }

  public String[] getImplementedClasses(Class c) {
    return new String[0];
  }

  public boolean isPopulatable(Class c) {
    return false;
  }

  public boolean isXMLSerializable(Class c) {
    return false;
  }

  public Map getClassParameters(Class c) {
    return new HashMap();
  }

  /**
   * With annotations: a unique index for each field whose column is unique.
   */
  public CacheIndexInfo[] allIndicesFor(Class c) {
    List indices = new ArrayList();
    for (Field f : c.getDeclaredFields()) {
      Column col = mAnnotations ? f.getAnnotation(Column.class) : null;
      if (col != null && col.unique()) {
        indices.add(new CacheIndexInfo(f.getName() + "Index", f.getName() + "Index", f.getName(), null, false, false, true, null));
      }
    }
    return (CacheIndexInfo[]) indices.toArray(new CacheIndexInfo[0]);
  }

  public List getNamedQueries(Class c) {
    List queries = new ArrayList();
    NamedQueries all = (NamedQueries) annotation(c, NamedQueries.class);
    javax.persistence.NamedQuery one = (javax.persistence.NamedQuery) annotation(c, javax.persistence.NamedQuery.class);
    List found = new ArrayList(all == null ? List.of() : List.of(all.value()));
    if (one != null) found.add(one);
    for (Object q : found) {
      javax.persistence.NamedQuery nq = (javax.persistence.NamedQuery) q;
      queries.add(new NamedQuery(c, nq.name(), nq.query()));
    }
    return queries;
  }

  public Collection listUnmappedFields(Class c) {
    return new ArrayList();
  }

  public String getJavaProjectionPackage(Class c) {
    return null;
  }

  public String getJavaProjectionClassName(Class c) {
    return null;
  }

  public int getAccessType(Class c) {
    return 0;
  }
}
