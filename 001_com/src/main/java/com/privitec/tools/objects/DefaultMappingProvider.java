/*
 * Answers the TypeModifiers questions the class mapper asks. Most member questions go through
 * mapping, which picks its source by mMetadata: JPA annotations read by reflection, or a hibernate
 * file that hbm parses again on every call. is turns mapping's answer into a boolean. Datatypes
 * come from the static TYPES table, and registerDependency collects the classes
 * JavaCacheClassMapper must map first. Hooks such as relationshipFor, getImplementedClasses and
 * isPopulatable give fixed answers.
 */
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
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.NamedQueries;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * How Java classes and their members become server classes and properties: server class and
 * property names are the Java names, Java types map to library datatypes, every other class to
 * the server class of the same name. With "annotations", the JPA annotations of the classes name
 * tables, columns, keys and queries, and mark transient, required, eager and embedded members; with
 * "hibernate", the Name.hbm.xml file beside each class names its table, id, version and mapped
 * properties with their columns.
 */
public class DefaultMappingProvider implements TypeModifiers {
  /**
   * Maps an exact Java class to a library datatype name and is filled once by the static block;
   * subclasses of listed classes are not matched.
   */
  private static final Map TYPES = new HashMap();
  static {
    // Each run of classes is followed by its datatype: long.class and Long.class gather in keys,
    // then %Library.BigInt is stored for both and keys is cleared for the next run.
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

  private static final Map ANNOTATIONS = Map.of("id", Id.class, "generated", GeneratedValue.class, "version", Version.class,
      "transient", Transient.class);

  /**
   * Any value other than annotations or hibernate makes mapping return null and every
   * metadata-driven hook answer false, null or empty.
   */
  private final String mMetadata;
  /**
   * Insertion-ordered and free of duplicates, so JavaCacheClassMapper maps dependencies in the
   * order they were first registered.
   */
  private final Set mDependencies = new LinkedHashSet();

  /**
   * @param metadata "default", "annotations" (JPA annotations) or "hibernate" (Name.hbm.xml files)
   */
  public DefaultMappingProvider(String metadata) {
    mMetadata = metadata;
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
    // A byte[] stays whole so it maps to %Library.Binary; when no element type is found,
    // collections and maps fall back to String and plain fields to their own type.
    return element != null ? element : Collection.class.isAssignableFrom(t) || Map.class.isAssignableFrom(t) ? String.class : t;
  }

  /**
   * What the metadata says of a member (or field): its "column", or "true" for "not-null", "unique", "id",
   * "generated" (id), "version" and "transient"; null when it says nothing.
   */
  String mapping(Object member, String attribute) {
    // Takes either a raw Field, as allIndicesFor passes, or a PropertyDescriptor.
    Field f = member instanceof Field ? (Field) member : fieldOf(member);
    if (mMetadata.equals("hibernate")) {
      Element e = hbm(f.getDeclaringClass(), f.getName());
      // With no mapping file hbm gives null too, so under hibernate every member of a class
      // without Name.hbm.xml counts as transient.
      if (e == null) return attribute.equals("transient") ? "true" : null;
      // Answered by the tag name: a member mapped by an id element named title gives true for id
      // and false for version.
      if (attribute.equals("id") || attribute.equals("version")) return String.valueOf(e.getTagName().equals(attribute));
      if (attribute.equals("generated")) {
        Element g = (Element) e.getElementsByTagName("generator").item(0);
        // A generator element whose class is native gives true; no generator, or class assigned,
        // gives false.
        return String.valueOf(g != null && !g.getAttribute("class").equals("assigned"));
      }
      // Other attributes, such as column or not-null, come straight from the element; a missing
      // one gives null, which is treats as false.
      return e.hasAttribute(attribute) ? e.getAttribute(attribute) : null;
    }
    if (!mMetadata.equals("annotations")) return null;
    Column c = f.getAnnotation(Column.class);
    if (attribute.equals("column")) return c == null || c.name().length() == 0 ? null : c.name();
    // The nullable element of @Column defaults to true, so this is true only when nullable = false
    // is written.
    if (attribute.equals("not-null")) return String.valueOf(c != null && !c.nullable());
    if (attribute.equals("unique")) return String.valueOf(c != null && c.unique());
    // Here the attribute must be a key of ANNOTATIONS; an unknown one passes null to
    // getAnnotation, which throws NullPointerException.
    return String.valueOf(f.getAnnotation((Class) ANNOTATIONS.get(attribute)) != null);
  }

  boolean is(Object member, String attribute) {
    return "true".equals(mapping(member, attribute));
  }

  /**
   * The &lt;class&gt; element of the hibernate mapping beside the class (Name.hbm.xml), or its
   * child element of the given name; null if there is none.
   */
  private Element hbm(Class c, String member) {
    // The file is looked up beside the class in its package, e.g.
    // com/privitec/example/Book.hbm.xml for Book.
    try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".hbm.xml")) {
      if (in == null) return null;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Turns off loading of the external DTD, so mapping files that declare one parse without
      // fetching it.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Element cls = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagName("class").item(0);
      // Only direct children of the class element are searched; with a null member the loop is
      // skipped and the class element itself is returned.
      for (Node n = cls.getFirstChild(); member != null && n != null; n = n.getNextSibling()) {
        if (n instanceof Element && member.equals(((Element) n).getAttribute("name"))) return (Element) n;
      }
      return member == null ? cls : null;
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * The table or schema of a class, from @Table or the hibernate mapping; null if not given.
   */
  private String tableMapping(Class c, String attribute) {
    Table t = mMetadata.equals("annotations") ? (Table) c.getAnnotation(Table.class) : null;
    Element e = mMetadata.equals("hibernate") ? hbm(c, null) : null;
    // An empty @Table name or schema, and a missing hibernate attribute, all come out as an empty
    // string and so as null.
    String value = t != null ? (attribute.equals("table") ? t.name() : t.schema()) : e != null ? e.getAttribute(attribute) : "";
    return value.length() == 0 ? null : value;
  }

  public boolean isMemberTransient(Object member) {
    return is(member, "transient");
  }

  public int getPropertyKind(Object member) {
    Class t = fieldOf(member).getType();
    // For example, a String[] field has value class String and type %Library.String, so it is LIST
    // | OF_DATATYPES, while a Book[] field gives LIST | OF_OBJECTS.
    int of = cacheFieldTypeFor(member).startsWith("%") ? OF_DATATYPES : OF_OBJECTS;
    if (Map.class.isAssignableFrom(t)) return ARRAY | of;
    if (Collection.class.isAssignableFrom(t) || t.isArray() && t != byte[].class) return LIST | of;
    // Streams and LOBs are tested only after maps and collections, and they carry no OF_ bits.
    if (InputStream.class.isAssignableFrom(t) || Blob.class.isAssignableFrom(t)) return BINARY_STREAM;
    if (Reader.class.isAssignableFrom(t) || Clob.class.isAssignableFrom(t)) return CHARACTER_STREAM;
    return SIMPLE;
  }

  public String cacheFieldTypeFor(Object member) {
    Class c = valueClass(member);
    String type = (String) TYPES.get(c);
    // A class missing from TYPES, such as Book, uses its own Java name, com.privitec.example.Book,
    // as the server type.
    return type != null ? type : cacheClassNameFor(c);
  }

  public String cacheFieldNameFor(Object member, Set classes) {
    return cacheFieldNameFor(member);
  }

  public String cacheFieldNameFor(Object member) {
    return javaFieldNameFor(member);
  }

  public String sqlColumnNameFor(Object member) {
    return mapping(member, "column");
  }

  public Map getPropertyParameters(Object member) {
    return new HashMap();
  }

  public boolean isFetchTypeEager(Object member) {
    if (!mMetadata.equals("annotations")) return false;
    for (Annotation a : fieldOf(member).getAnnotations()) {
      try {
        // Any annotation with a fetch element counts; since @ManyToOne defaults to EAGER, a
        // @ManyToOne with no fetch given makes the member eager.
        if (a.annotationType().getMethod("fetch").invoke(a) == FetchType.EAGER) return true;
      } catch (ReflectiveOperationException e) {
        // an annotation without fetch type
      }
    }
    return false;
  }

  public boolean isPropertyRequired(Object member) {
    return is(member, "not-null");
  }

  public CacheRelationshipInfo relationshipFor(Object member) {
    return null;
  }

  public String cacheClassName(CacheRelationshipInfo info) {
    return cacheClassNameFor(info.target);
  }

  public boolean isClassTransient(Class c) {
    // Names starting with java also cover javax classes and java.util.Date; map skips transient
    // classes even when they are registered as dependencies.
    return c.isInterface() || c.isEnum() || c.isArray() || c.isPrimitive() || c.getName().startsWith("java");
  }

  public boolean isSerial(Class c) {
    return mMetadata.equals("annotations") && c.getAnnotation(Embeddable.class) != null;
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
    // Called from JavaCacheClassMapper.map; nothing here clears the set, so it grows over every
    // class mapped.
    mDependencies.add(c);
  }

  Set getDependencies() {
    return mDependencies;
  }

  public String sqlTableNameFor(Class c) {
    return tableMapping(c, "table");
  }

  public String sqlSchemaNameFor(Class c) {
    return tableMapping(c, "schema");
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
   * A unique index for each member whose column is unique.
   */
  public CacheIndexInfo[] allIndicesFor(Class c) {
    List indices = new ArrayList();
    // Only fields declared on c itself are scanned, static and transient ones included; a unique
    // field isbn gives an index named isbnIndex.
    for (Field f : c.getDeclaredFields()) {
      if (is(f, "unique")) {
        indices.add(new CacheIndexInfo(f.getName() + "Index", f.getName() + "Index", f.getName(), null, false, false, true, null));
      }
    }
    return (CacheIndexInfo[]) indices.toArray(new CacheIndexInfo[0]);
  }

  public List getNamedQueries(Class c) {
    List queries = new ArrayList();
    boolean annotations = mMetadata.equals("annotations");
    // Both @NamedQueries and a lone @NamedQuery are gathered, with the list's entries first; other
    // metadata gives an empty list.
    NamedQueries all = annotations ? (NamedQueries) c.getAnnotation(NamedQueries.class) : null;
    javax.persistence.NamedQuery one = annotations ? (javax.persistence.NamedQuery) c.getAnnotation(javax.persistence.NamedQuery.class) : null;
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
