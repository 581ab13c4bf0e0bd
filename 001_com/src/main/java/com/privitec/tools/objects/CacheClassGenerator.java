package com.privitec.tools.objects;

import com.selberix.cache.CacheClassBuilder;
import com.selberix.cache.ClassGenerationConstants;
import com.selberix.classes.Compiler.LG.JavaBlock;
import com.selberix.classes.Compiler.LG.JavaBlockNameSet;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheRunTimeException;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;
import com.selberix.objects.reflect.TypeModifiers;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A ClassGenerator instance generates a Cache class
 * through a CacheClassBuilder.
 */
public class CacheClassGenerator extends JavaCacheClassMapper
    implements TypeModifiers, ClassGenerationConstants {

  private Set mPrimaryKeyProperties;
  private CacheClassBuilder.InternalAPI mBuilder;
  protected boolean mDeleteOldClasses = true;


  /**
   * Creates the generator.
   *
   * @param builder The builder object used to actually talk to Cache.
   */
  public CacheClassGenerator(CacheClassBuilder builder) {
    mBuilder = (CacheClassBuilder.InternalAPI) builder;

    mPrimaryKeyProperties = new HashSet();
  }


  @Override
  protected void enableVersionChecking(PropertyDescriptor version, Set classes, Set warnings) throws Exception
  {
    ObjectServerInfo info = mBuilder.getServerVersion();
    // The legacy path runs only when the major version is below 6 and the minor version is below
    // 2. For example, 5.1 takes the VERSIONCHECKING path and 5.2 takes the VERSIONPROPERTY path.
    if (info.getMajorObjectVersion() < 6 && info.getMinorObjectVersion() < 2) {
      enableVersionChecking51J(version.getName());
    } else {
      // The version property is mapped first, so that VERSIONPROPERTY names the Cache field name
      // it was given.
      mapField(version, classes, warnings);
      String cacheVersionProp = mMappingTool.cacheFieldNameFor(version, classes);
      mBuilder.createParameter(null, "VERSIONPROPERTY", cacheVersionProp);
    }
  }

  private void enableVersionChecking51J(String name) throws Exception
  {
    // The legacy path accepts only a property named "_Version". Any other name fails the whole
    // class.
    if (!name.equals("_Version")) {
      throw new CacheException("This implementation only supports _Version for version checking.");
    }

    mBuilder.createParameter(null, "VERSIONCHECKING", 1);
  }


  /**
   * Generates the ID handling for the class definition.
   * Depending on type the ID is either set up as a placeholder in the
   * client projection or an IDKEY index is created for it.
   *
   * @param clazz       Class being mapped
   * @param idFieldName name of the ID field
   * @param type        int type of ID
   */
  @Override
  protected void handleIdField(Class clazz, String idFieldName, int type)
      throws Exception {
    // For example, "id" becomes "idKey". It is used only for type 1, as both the index name and
    // its SQL name.
    String id = idFieldName + "Key";

    switch (type) {
      case 0:
        setupIdPlaceHolder(idFieldName);
        break;
      case 1:
        createIDKey(id, idFieldName);
        break;
      default:
        throw new IllegalArgumentException("Invalid ID type: " + type + " for class " + clazz.getName());
    }
  }

  private void setupIdPlaceHolder(String idFieldName) throws Exception {
    JavaBlock jb = (JavaBlock) mBuilder.getClientProjectionSettings(null);
    jb.setIdPlaceholder(idFieldName);
  }


  /**
   * Generates the definitions for a CacheObject based on the kind
   * of member passed in.
   *
   * @param member       PropertyDescriptor or Method of field to generate definition for
   * @param classes      Set of mapped classes
   * @param warns        Set of mapped/unmapped warnings
   * @param type         Type of java class being mapped
   * @param name         Cache type of the field
   * @param unmappedName java type name of the field
   */
  @Override
  protected void generateField(Object member, Set classes, Set warns, Class type, String name, String unmappedName) throws Exception {
    // Transient members generate nothing and do not take part in narrowing the exception set.
    if (mMappingTool.isMemberTransient(member)) return;

    String javaName = DefaultMappingProvider.javaFieldNameFor(member);
    int kind = mMappingTool.getPropertyKind(member);
    String cacheName = mMappingTool.cacheFieldNameFor(member, classes);

    String sqlName = mMappingTool.sqlColumnNameFor(member);
    processExceptions(member, warns);


    Map params = mMappingTool.getPropertyParameters(member);
    // This overwrites any ACCESSPOLICY already present in the property parameters.
    if (mMappingTool.isFetchTypeEager(member)) {
      params.put("ACCESSPOLICY", "eager");
    }
    generateField(cacheName, javaName, sqlName, kind, member, name, unmappedName, type, params, mMappingTool.isPropertyRequired(member));
  }

  private void generateField(String cacheName, String javaName, String sqlName,
                             int kind, Object member,
                             String cacheType, String javaTypeName,
                             Class type, Map params,
                             boolean isRequired) throws Exception {

    // This becomes the ordered flag for lists. It is true for any non-null, non-array type, and
    // arrays always pass false.
    boolean collection = (type != null && !type.isArray());
    // stream attributes define their java name themselves
    boolean setJavaName = true;

    // kind values as returned by getPropertyKind
    switch (kind) {
    case SIMPLE:
      CacheRelationshipInfo rel = mMappingTool.relationshipFor(member);
      if (rel == null) {
        writeSimpleAttribute(cacheName, cacheType, javaTypeName, params);
      } else {
        writeRelationship(cacheName, javaTypeName, rel);
      }
      break;

    case ARRAY:
    case ARRAY | OF_DATATYPES:
    case ARRAY | OF_OBJECTS:
      writeArrayAttribute(cacheName, cacheType, false, type);
      break;

    case LIST:
    case LIST | OF_DATATYPES:
    case LIST | OF_OBJECTS:
      writeListAttribute(cacheName, cacheType, collection, type);
      break;

    case 17:
    case 19:
    case 21:
      rel = mMappingTool.relationshipFor(member);
      if (rel == null) {
        writeSimpleAttribute(cacheName, cacheType, javaTypeName, params);

      } else {
        writeRelationship(cacheName, javaTypeName, rel);
      }
      break;

    case BINARY_STREAM:
    case CHARACTER_STREAM:
      writeStreamAttribute(cacheName, kind, javaTypeName, javaName);
      setJavaName = false;
      break;

    default:
      throw new CacheException("Property " + javaName + " has unknown kind: " + kind);
    }

    // Streams are skipped here because writeStreamAttribute sets the Java name itself. The name is
    // also omitted when it equals the Cache name.
    if (setJavaName && javaName != null && !cacheName.equals(javaName)) {
      define(PROPERTY_JAVA_NAME, javaName);
    }

    Iterator piter = params.entrySet().iterator();
    while (piter.hasNext()) {
      Map.Entry ent = (Map.Entry) piter.next();
      Object value = ent.getValue();
      // An empty string is sent as null. Non-string values are passed through unchanged, unlike
      // class parameters, which skip them.
      if (value instanceof String) {
        if (((String) value).length() == 0) {
          value = null;
        }
      }
      createPropertyParameter((String) ent.getKey(), value);
    }
    if (sqlName != null) {
      define(PROPERTY_SQL_NAME, sqlName);
    }
    if (isRequired) {
      define(PROPERTY_REQUIRED);
    }
    // Issued last for every field, after parameters, SQL name and required flag.
    define(PROPERTY_END);
  }

  /**
   * Records the exceptions the member is to throw in warns. For methods the
   * declared exceptions are examined; other members default to
   * com.selberix.objects.CacheException.
   *
   * @param member The member to be examined
   * @param warns  Set of exception classes for the current mapping attempt
   */
  private static void processExceptions(Object member, Set warns) {

    if (member instanceof Method) {
      getExceptionToThrow((Method) member, warns);
    } else if (warns.isEmpty()) {
      warns.add(CacheException.class);
    }
  }



  /**
   * Generates the definition of a simple attribute.
   *
   * @param name   attribute name
   * @param type   Cache type of the attribute
   * @param ext    java class name, may be null
   * @param params property parameters
   */
  private void writeSimpleAttribute(String name, String type, String ext, Map params) throws Exception {
    define(PROPERTY_DATATYPE, name);
    define(PROPERTY_TYPE, type);

    String maxLen = "4096";

    boolean hasMaxLen = params.containsKey("MAXLEN");
    // This depends on mapClass filling mPrimaryKeyProperties before mapAllFields runs. Primary key
    // strings get 128 instead of 4096.
    if (mPrimaryKeyProperties.contains(name)) {
      maxLen = "128";
    }
    // The default length applies only to types ending in "String" that have no explicit MAXLEN
    // parameter.
    if (!hasMaxLen && type.endsWith("String")) {
      define(PROPERTY_MAXLEN, maxLen);
    }

    if (ext != null) {
      define(PROPERTY_JAVA_TYPE, ext);
    }
  }

  /**
   * Generates definition for a BLOB or CLOB
   */
  private void writeStreamAttribute(String name, int kind, String ext, String java_name) throws Exception {
    define(PROPERTY_DATATYPE, name);
    String type;
    switch (kind) {
      case BINARY_STREAM:
        type = "%Library.GlobalBinaryStream";
        break;
      case CHARACTER_STREAM:
        type = "%Library.GlobalCharacterStream";
        break;
      default:
        throw new CacheException("Unknown stream type: " + kind);
    }
    define(PROPERTY_TYPE, type);
    // Java class and name are recorded only for stream types outside java.io.
    if (ext != null && !ext.startsWith("java.io.")) {
      define(PROPERTY_JAVA_TYPE, ext);
      define(PROPERTY_JAVA_NAME, java_name);
    }
  }

  /**
   * Generates definition for an attribute that holds a reference to another
   * CacheObject
   *
   * @param name relationship name
   * @param ext  java class name, may be null
   * @param info relationship description
   */
  private void writeRelationship(String name, String ext, CacheRelationshipInfo info)
      throws Exception {
    define(PROPERTY_RELATIONSHIP, name);
    define(PROPERTY_TYPE, mMappingTool.cacheClassName(info));

    if (ext != null) {
      define(PROPERTY_JAVA_TYPE, ext);
    }
    String cardinality = null;
    String foreignKeyName = null;
    boolean FkeyNeeded = false;
    // parent-child with many gives "children", parent-child with one gives "parent", otherwise
    // "many" or "one".
    if (info.parentChild) {
      if (info.pointsToManyOrChildren) {
        cardinality = "children";
      } else {
        cardinality = "parent";
      }
    } else if (info.pointsToManyOrChildren) {
      cardinality = "many";
    } else {
      cardinality = "one";
    }

    mBuilder.defineRelationship(null, cardinality, info.inverseField);
    if (FkeyNeeded) {
      mBuilder.createForeignKey(null, name + "FKey", name,
          mMappingTool.cacheClassName(info), foreignKeyName);
    }
  }


  /**
   * Generates definition for an array.
   *
   * @param name    attribute name
   * @param type    Cache element type
   * @param ordered whether the collection is ordered
   * @param ext     java collection class, may be null
   */
  private void writeArrayAttribute(String name, String type, boolean ordered, Class ext)
      throws Exception {
    define(PROPERTY_ARRAY, name);
    define(PROPERTY_TYPE, type);
    // The boolean overload emits the code only when the value is true.
    define(PROPERTY_ORDERED, ordered);
    // A plain Map is not recorded as the Java collection class.
    if (ext != null && !Map.class.equals(ext)) {
      define(PROPERTY_JAVA_TYPE, ext.getName());
    }
  }

  /**
   * Generates definition for a list collection.
   *
   * @param name    attribute name
   * @param type    Cache element type
   * @param ordered whether the collection is ordered
   * @param ext     java collection class, may be null
   */
  private void writeListAttribute(String name, String type, boolean ordered, Class ext)
      throws Exception {
    define(PROPERTY_LIST, name);
    define(PROPERTY_TYPE, type);
    define(PROPERTY_ORDERED, ordered);
    // A plain List is not recorded as the Java collection class.
    if (ext != null && List.class != ext) {
      define(PROPERTY_JAVA_TYPE, ext.getName());
    }
  }


  /**
   * Maps a java class to a CacheObject.<p>
   * This is where the forward generation starts.
   *
   * @param set Set of members of the class
   */
  @Override
  protected void mapClass(Set set, Class clazz) throws Exception {
    if (mMappingTool.isClassTransient(clazz)) return;


    String java_class_name = mapClassName(clazz);
    String java_pkg_name = DefaultMappingProvider.javaPackageName(clazz);
    String cache_class_name = mMappingTool.cacheMappedClassNameFor(java_class_name);

    // The class must be created or loaded before any define, because every define applies to it.
    createEmptyClass(cache_class_name);

    if (!cache_class_name.equals(java_class_name)) {
      define(CLASS_JAVA_NAME, java_class_name);
    }

    boolean serial = mMappingTool.isSerial(clazz);
    boolean persistent = !serial;
    String extClass = mMappingTool.getExtendedClass(clazz);
    // An explicit extends wins. A root class gets a library base. Otherwise the superclass's Cache
    // name is used, and the superclass is registered as a dependency.
    if (extClass == null) {
      Class superClass = clazz.getSuperclass();
      if (superClass == null || superClass.equals(Object.class)) {
        if (persistent) {
          extClass = "%Library.Persistent";
        } else if (serial) {
          extClass = "%Library.SerialObject";
        } else {
          extClass = "%Library.RegisteredObject";
        }
      } else {
        extClass = mMappingTool.cacheClassNameFor(superClass);
        mMappingTool.registerDependency(superClass);
      }
    }

    if (persistent) {
      define(CLASS_PERSISTENT);
      if (Modifier.isAbstract(clazz.getModifiers())) {
        define(CLASS_ABSTRACT);
      }
      String sqltable = mMappingTool.sqlTableNameFor(clazz);
      define(CLASS_SQL_TABLE, sqltable);
    } else if (serial) {
      define(CLASS_SERIAL);
    }


    String[] ifaces = mMappingTool.getImplementedClasses(clazz);
    boolean no_populate = true;
    boolean no_xml = true;

    // Every implemented class is appended. Populate and XML.Adaptor are added afterwards only if
    // not already listed, giving for example "%Library.Persistent,%XML.Adaptor".
    for (int i = 0; i < ifaces.length; i++) {
      if ("%Library.Populate".equals(ifaces[i])) {
        no_populate = false;
      } else if ("%XML.Adaptor".equals(ifaces[i])) {
        no_xml = false;
      }
      extClass += "," + ifaces[i];
    }

    if (no_populate && mMappingTool.isPopulatable(clazz)) {
      extClass += ",%Library.Populate";
    }

    if (no_xml && mMappingTool.isXMLSerializable(clazz)) {
      extClass += ",%XML.Adaptor";
    }

    define(CLASS_SUPER, extClass);

    Map params = mMappingTool.getClassParameters(clazz);
    Iterator iter = params.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry ent = (Map.Entry) iter.next();
      String name = (String) ent.getKey();
      // Non-string class parameters are skipped, and empty strings are sent as null.
      if (!(ent.getValue() instanceof String)) continue;
      String value = (String) ent.getValue();
      if (value.length() == 0) {
        value = null;
      }
      mBuilder.createClassParameter(null, name, value, "STRING");
    }

    if (java_pkg_name != null) {
      define(CLASS_JAVA_PACKAGE, java_pkg_name);
    }
    Set warnings = new HashSet();
    // Indices are read for mInitialClass, not for clazz.
    CacheIndexInfo[] indices = mMappingTool.allIndicesFor(mInitialClass);
    int i;

    if (indices != null) {
      for (i = 0; i < indices.length; i++) {
        CacheIndexInfo info = indices[i];
        // Only the first primary key index is used. "a, b" yields properties a and b; a key given
        // by columns only yields the properties of those columns.
        if (info.isPrimaryKey()) {
          String keyProperties = info.getProperties();
          if ((keyProperties == null || keyProperties.length() == 0) && info.getColumnArray() != null) {
            keyProperties = composeProps(info.getColumnArray(), mapColumnsToProperties(set));
          }
          StringTokenizer st = new StringTokenizer(keyProperties == null ? "" : keyProperties, " \t\n\r\f,");
          while (st.hasMoreTokens()) {
            mPrimaryKeyProperties.add(st.nextToken());
          }
          break;
        }
      }
    }

    // This must follow the primary key scan so that writeSimpleAttribute sees the 128 limit.
    boolean allMapped = mapAllFields(set, warnings, clazz);
    mapUnmappedFields(clazz);

    // Exception types are recorded only when every field mapped and none resolved to
    // CacheException.
    if (allMapped && !warnings.contains(CacheException.class)) {
      define(CLASS_EXCEPTIONS, warnings);
    }

    if (indices != null) {
      Map ndxMap = null;

      for (i = 0; i < indices.length; i++) {

        CacheIndexInfo info = indices[i];
        String properties = info.getProperties();

        // An index without a property list is resolved from its columns. The column map is built
        // once, lazily, and an index with neither list nor columns is skipped.
        if (properties == null || properties.length() == 0) {
          String[] columns = info.getColumnArray();

          if (columns == null) continue;

          if (ndxMap == null) {
            ndxMap = mapColumnsToProperties(set);
          }

          properties = composeProps(columns, ndxMap);
        }

        if (info.isIdKey()) {
          createIDKey(info.getObjectName(), properties);
        } else if (info.isPrimaryKey()) {
          createPKIndex(info, properties, set, clazz);
        } else {
          mBuilder.createIndex(null, info.getObjectName(), info.getSQLName(),
              properties, info.isPrimaryKey(),
              info.isUnique(), info.getType());
        }
      }

    }
    // Issued after all properties and indices and before named queries and schema.
    define(CLASS_END);

    List namedQueries = mMappingTool.getNamedQueries(clazz);
    iter = namedQueries.iterator();
    while (iter.hasNext()) {
      NamedQuery nq = (NamedQuery) iter.next();
      Class resultType = nq.getResultClass();
      String resultTypeName = mMappingTool.cacheClassNameFor(resultType);
      mBuilder.createNamedQuery(nq.getName(), resultTypeName, nq.getQueryText());
    }

    if (persistent) {
      String schema = mMappingTool.sqlSchemaNameFor(clazz);
      if (schema != null) {
        // The package comes from the Cache class name, so "a.b.C" gives "a.b". A name with no dot,
        // or a leading dot, gives "User".
        int lastDot = cache_class_name.lastIndexOf('.');
        String pkg;
        if (lastDot > 0) {
          pkg = cache_class_name.substring(0, lastDot);
        } else {
          pkg = "User";
        }
        mBuilder.setSchemaName(pkg, schema);
      }
    }
  }

  /**
   * Joins property names with commas, for example columns {"FIRST","LAST"} become "first,last". An
   * unknown column throws, and an empty array returns null.
   */
  private static String composeProps(String[] columns, Map ndxMap) throws CacheException {
    String result = null;

    for (int i = 0; i < columns.length; i++) {
      String name = (String) ndxMap.get(columns[i]);
      if (name == null) {
        throw new CacheException("Invalid column name: " + columns[i] + " in unique constraint.");
      } else if (i == 0) {
        result = name;
      } else {
        result += "," + name;
      }
    }

    return result;
  }


  /**
   * Columns default to the property name, and a later duplicate column overwrites an earlier one.
   */
  private Map mapColumnsToProperties(Set fields) {
    Map map = new HashMap(fields.size()); // not all the fields are potentially in a constraint...

    Iterator iter = fields.iterator();
    while (iter.hasNext()) {
      Object prop = iter.next();
      String property = mMappingTool.cacheFieldNameFor(prop, null);
      String column = mMappingTool.sqlColumnNameFor(prop);
      if (column == null) column = property;

      map.put(column, property);

    }
    return map;
  }


  /**
   * Maps all fields which could not be handled by the field mapping functionality
   */
  @Override
  protected void mapUnmappedFields(Class clazz) throws Exception {
    Iterator iter = mMappingTool.listUnmappedFields(clazz).iterator();
    while (iter.hasNext()) {
      Object member = iter.next();
      // With no Java name and no type, no Java name is defined and collections record no Java
      // class.
      generateField(mMappingTool.cacheFieldNameFor(member), null,
          mMappingTool.sqlColumnNameFor(member),
          mMappingTool.getPropertyKind(member),
          member,
          mMappingTool.cacheFieldTypeFor(member), null, null, mMappingTool.getPropertyParameters(member),
          mMappingTool.isPropertyRequired(member));
    }
  }


  protected void createEmptyClass(String cache_class_name) throws Exception {
    if (mBuilder == null) return;

    // True, the default, starts from a fresh class. False loads the existing definition and adds
    // to it.
    if (mDeleteOldClasses) {
      mBuilder.createEmptyClass(cache_class_name);
    } else {
      mBuilder.loadExistingClass(cache_class_name);
    }
  }

  protected void define(int code, Set param) throws Exception {
    // With no builder, every define is silently a no-op.
    if (mBuilder == null) return;
    mBuilder.define(code, param);
  }

  protected void define(int code, String param) throws Exception {
    if (mBuilder == null) return;
    mBuilder.define(code, param);
  }

  protected void define(int code, boolean param) throws Exception {
    if (mBuilder == null) return;
    if (param) mBuilder.define(code);
  }


  protected void define(int code) throws Exception {
    if (mBuilder == null) return;
    mBuilder.define(code);
  }

  protected void createPropertyParameter(String param, Object value) throws Exception {
    if (mBuilder == null) return;
    mBuilder.addPropertyParameter(null, param, value);
  }

  /**
   * Intersects the Cache-related exceptions of this method with those already collected in
   * throwSems. The default CacheRunTimeException is used whenever nothing matches.
   */
  private static void getExceptionToThrow(Method method, Set throwSems) {
    Class defaultException = CacheRunTimeException.class;
    Class[] jex;
    Set cex;

    cex = new HashSet();

    // determine all Cache exception the method can throw
    jex = method.getExceptionTypes();
    for (int j = 0; j < jex.length; j++) {
      Class cls = jex[j];
      // A declared supertype of CacheException, such as Exception, admits CacheException itself as
      // well.
      if (cls.isAssignableFrom(CacheException.class)) {
        cex.add(CacheException.class);
        cex.add(cls);
      } else {
        Constructor[] ctors = cls.getConstructors();
        for (int i = 0; i < ctors.length; i++) {
          Class[] params = ctors[i].getParameterTypes();
          // Another exception qualifies only if it has a public one-argument constructor accepting
          // a CacheException.
          if (params.length == 1 && params[0].isAssignableFrom(CacheException.class)) {
            cex.add(cls);
            break;
          }
        }
      }
    }

    if (cex.isEmpty()) {
      cex.add(defaultException);
    }

    // The first member seeds the set directly.
    if (throwSems.isEmpty()) {
      throwSems.addAll(cex);
      return;
    }
    // select the most strict matching set (take intersection)

    Iterator i = throwSems.iterator();
    while (i.hasNext()) {
      Class tClazz = (Class) i.next();
      // The default entry is always kept. Any other entry survives only if it is a subclass of one
      // of this method's exceptions.
      if (tClazz.equals(defaultException)) continue;
      boolean gotMatch = false;
      Iterator j = cex.iterator();
      while (j.hasNext()) {
        Class cClazz = (Class) j.next();
        if (cClazz.isAssignableFrom(tClazz)) {
          gotMatch = true;
          break;
        }
      }
      if (!gotMatch) i.remove();
    }

    // If the intersection is empty, the set falls back to the default.
    if (throwSems.isEmpty()) {
      throwSems.add(defaultException);
    }

  }

  /**
   * Sets whether to delete old existing cache classes
   *
   * @param delete If true old cache classes will be deleted
   */
  public void deleteOldClasses(boolean delete) {
    mDeleteOldClasses = delete;
  }

  /**
   * creates pk index by using attribute pk on properties (the index's own, or those of its columns)
   */
  public void createPKIndex(CacheIndexInfo info, String props, Set fields, Class clazz) throws Exception {

    // A single-property primary key is skipped when an ID has been inferred. A composite key, or
    // one with no properties, becomes a unique primary index.
    if (props != null && props.indexOf(',') < 0 && mInferredId != null) {
      return;
    }

    mBuilder.createIndex(null, info.getObjectName(),
        info.getSQLName(),
        props, true, true, info.getType());
  }

  /**
   * creates an idkey index on the given property
   */
  public void createIDKey(String name, String property) throws Exception {
    // The name serves as both the index name and its SQL name.
    mBuilder.createIDKey(null, name, name, property);
  }

  protected void setupJavaBlock(String extendsClause, Class baseClass) throws Exception {
    JavaBlock jb = (JavaBlock) mBuilder.getClientProjectionSettings(null);

    jb.setExtends(extendsClause);
    String fullName = baseClass.getName();
    int index = fullName.lastIndexOf('.');

    // "com.x.Foo" gives "com.x" and "Foo". A class in the default package gives "" and its full
    // name.
    String packageName = index > 0 ? fullName.substring(0, index) : "";
    String shortName = index > 0 ? fullName.substring(index + 1) : fullName;

    JavaBlockNameSet pkg = jb.getPackage();
    JavaBlockNameSet jsn = jb.getJavaShortName();

    // An interface is recorded as implemented under the interface names. A class is recorded under
    // the pojo names.
    if (baseClass.isInterface()) {
      jb.setImplements(fullName);
      pkg.setInterface(packageName);
      jsn.setInterface(shortName);
    } else {
      pkg.setPojo(packageName);
      jsn.setPojo(shortName);

    }

    String pkgNameToUse = mMappingTool.getJavaProjectionPackage(baseClass);
    // Projection overrides apply only when the mapping tool supplies them.
    if (pkgNameToUse != null) {
      pkg.setImplementation(pkgNameToUse);
    }

    String sClassNameToUse = mMappingTool.getJavaProjectionClassName(baseClass);
    if (sClassNameToUse != null) {
      jsn.setImplementation(sClassNameToUse);
    }

    jb.setResolveNameCollisions(false);

    // eager access type
    if (mMappingTool.getAccessType(baseClass) == ACCESS_EAGER) {
      jb.setEagerFetchRequired(true);
    }

  }

  public void save() throws Exception {
    mBuilder.saveClass(null);
  }

  @Override
  public void close() {
    // The builder is closed before the superclass.
    mBuilder.close();
    super.close();
  }
}
