package com.privitec.runtime;

import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.runtime.dynamic.Shadow;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static reflection helpers that read and write POJO properties and ids. The lookup order in each
 * method decides which member wins when a class has both a getter and a field.
 */
public class PojoOperations {
  /**
   * Lookup order is the getter from dom, then a field of that name in the class or its
   * superclasses, then the special names "Id" and "_Version". Any other name throws
   * CacheException.
   */
  public static Object getValue(Object originalObject, String name,
                                DetachedObjectsManager dom)
    throws IllegalAccessException, InvocationTargetException, CacheException {

    try {

      // Get Getter and use it to get value
      Method method = getGetter( originalObject, name, dom );

      // The getter is invoked with no arguments, so it must take no parameters.
      return method.invoke( originalObject );

    } catch( NoSuchMethodException e ) {

      // There is no method to get value: try field access instead.
      try {
        Field f = getField( originalObject, name );
        f.setAccessible( true );
        return f.get( originalObject );
      } catch( NoSuchFieldException ex ) {
        // Handle special fields...first Id
        if( name.equals( "Id" ) ) {
          // A missing "Id" property reads as null, not as an error.
          return null;
        }
        else if( name.equals( "_Version" ) ) {
          return getConcurrencyControlVersion( originalObject );
        }
        else {
          // Still haven't found a value, so throw an exception to give up.
          throw new CacheException( "Neither accessor method nor field is found for property " + name );
        }
      }
    }
  }

  /**
   * Always -1 for any object; setConcurrencyControlVersion ignores its input.
   */
  public static Long getConcurrencyControlVersion( Object o ) {
    // Concurrency control versions are not tracked for POJOs.
    return new Long( -1 );
  }

  public static void setConcurrencyControlVersion( Object o, Object version ) {
    // Concurrency control versions are not tracked for POJOs.
  }

  public static Method getGetter( Object originalObject, String name,
                                  DetachedObjectsManager dom )
    throws NoSuchMethodException {

    Class clas = originalObject.getClass();

    // A NoSuchMethodException from dom is what makes getValue fall back to field access.
    return dom.getGetter( clas, name );
  }

  public static Field getField(Object o, String name)
    throws NoSuchFieldException{

    Class clas = o.getClass();
    Field result;
    try {
      // Class.getField sees only public fields, including inherited ones.
      result = clas.getField(name);
    } catch (NoSuchFieldException ex) {
      // getField only finds public fields, so fall back to the
      // declared fields of the class and its superclasses.
      result = getPrivateField(clas, name);
    }
    return result;
  }

  /**
   * Using getDeclaredField doesn't find private data in superclasses. So we
   * check the class first and then its superclasses upwards.
   */
  public static Field getPrivateField(Class clas, String name)
    throws NoSuchFieldException {
    Field field = null;
    try {
      field = clas.getDeclaredField(name);
    } catch (NoSuchFieldException e) {
      // The search walks up to the root class. When the superclass is null, the exception from
      // that last class is rethrown.
      Class superClas = clas.getSuperclass();
      if (superClas != null) {
        field = getPrivateField(superClas, name);
      } else {
        throw e;
      }
    }
    return field;
  }

  /**
   * Id lookup order is the placeholder named by cc, else a public no-arg getId(), else the "rowId"
   * field. A value that is not Serializable fails the cast with ClassCastException.
   */
  static public Serializable getPojoId( Object originalObject, CacheClass cc )
    throws CacheException {

    Class objectClass = originalObject.getClass();

    // First, get ID placeholder field if available.
    String idPlaceholder = cc.getIdPlaceholder();
    if( idPlaceholder != null ) {
      return getPojoId( originalObject, idPlaceholder );
    }


    try {

      Method m = objectClass.getMethod( "getId" );
      return (Serializable) m.invoke( originalObject );

    } catch (NoSuchMethodException ex) {

      return getPojoId( originalObject, DEFAULT_ROW_ID_FIELD );

    } catch (IllegalAccessException ex) {

      throw new CacheException(ex, "Class " + objectClass.getName() +
        " does not allow access to internal Id.");

    } catch( InvocationTargetException e ) {
      // Unwrap so callers see the getter's own exception, not the reflection wrapper.
      throw new CacheException( e.getTargetException() );
    }
  }

  /**
   * A name starting with "get" is first tried as a public no-arg method. If there is no such
   * method, or the name has another prefix, a field of that name is searched up the hierarchy. A
   * missing field yields null.
   */
  private static Serializable getPojoId( Object originalObject, String idPlaceholder )
    throws CacheException {

    Class objectClass = originalObject.getClass();

    // Try the placeholder as a getter first.
    if( idPlaceholder.startsWith( "get" ) ) {
      try {
        Method m = null;
        try {
          m = objectClass.getMethod( idPlaceholder );
          m.setAccessible( true );

          return (Serializable) m.invoke( originalObject );
        } catch( NoSuchMethodException ex ) {

          // Not a getter; try it as a field below.
        }
      } catch( IllegalAccessException ex ) {

        throw new CacheException( ex, "Class " + objectClass.getName() +
          " does not allow access to internal Id." );
      } catch( InvocationTargetException e ) {

        throw new CacheException( e.getTargetException() );
      }
    }

    // Handle another posssible case: a field.
    try {

      Field f = getPrivateField( objectClass, idPlaceholder );

      // Make field accessable for reflection-enabled access.
      f.setAccessible( true );

      // Actually, this is an expensive operation, so minimize it:
      // Only if it's a proxy, force data access.
      if( ObjectFactory.isProxy( originalObject ) ) {
        ( (Shadow) originalObject ).shadowObject_fetchData();
      }
      return (Serializable) f.get( originalObject );

    } catch( NoSuchFieldException ex ) {

      // Special case: sometimes id is simply ignored.
      return null;

    } catch( IllegalAccessException ex ) {

      throw new CacheException(ex, "Class " + objectClass.getName() +
        " does not allow access to internal Id.");

    }
  }

  /**
   * This mirrors getPojoId's order, with one difference. The "rowId" check uses getDeclaredField,
   * so only the class's own fields count, not superclass fields.
   */
  static public boolean idPlaceHolderAvailable( Object originalPojo,
                                                CacheClass cacheClass ) {

    // First, get ID placeholder field if available.
    String idPlaceholder = cacheClass.getIdPlaceholder();
    if( idPlaceholder != null ) {
      return true;
    }

    Class objectClass = originalPojo.getClass();

    try {

      objectClass.getMethod( "getId" );
      return true;

    } catch (NoSuchMethodException ex) {

      try {
        objectClass.getDeclaredField( DEFAULT_ROW_ID_FIELD );
        return true;
      } catch (NoSuchFieldException e) {
        return false;
      }

    }
  }

  /**
   * Null input falls to the last branch and throws NullPointerException. Only Integer uses the
   * numeric constructor: Integer 7 gives new Id(7), while Long 7L gives new Id("7").
   */
  public static Id toId( Object pojoId ) {
    Id jalapenoId;

    /* PojoId can be Id, String, Integer, or something else. So, try to
       avoid any problems later on.
     */
    if (pojoId instanceof Id) {
        jalapenoId = ( (Id) pojoId );
    }
    else if( pojoId instanceof String ) {
        jalapenoId = new Id( (String)pojoId );
    }
    else if( pojoId instanceof Integer ) {
        jalapenoId = new Id( ( (Integer) pojoId ).intValue() );
    }
    else {
        jalapenoId = new Id( pojoId.toString() );
    }
    return jalapenoId;
  }

  static public void setPojoId( Object pojo, Serializable pojoId,
                                CacheClass cc, DetachedObjectsManager dom )
    throws CacheException {

    Class objectClass = pojo.getClass();

    // A null setter means the POJO has no place for an id, and the call silently does nothing.
    Member idSetter = dom.getIdSetter( objectClass, cc );

    // Did not find id setter
    if( idSetter == null ) {
      return;
    }

    if( idSetter instanceof Field ) {
      setPojoIdAsField( pojo, pojoId, (Field) idSetter );
    }
    else {
      setPojoIdAsMethod( pojo, pojoId, (Method) idSetter );
    }
  }

  /**
   * For a "getX" placeholder, setX(type of getX) is tried before a field named "getX". For any
   * other name the field is tried first, and the setter fallback always returns null for such
   * names.
   */
  static public Member lookupPojoIdSetter( Class objectClass, CacheClass cc ) {

    // First, get ID placeholder field if available.
    String idPlaceholder = cc.getIdPlaceholder();

    // Placeholder is not specified. Use default.
    if( idPlaceholder == null ) {
      idPlaceholder = DEFAULT_ROW_ID_FIELD;
    }

    if( idPlaceholder.startsWith( "get" ) ) {
      Member result = lookupPojoIdSetterMethod( objectClass, idPlaceholder );
      if( result == null ) {
        result = lookupPojoIdField( objectClass, idPlaceholder );
      }
      return result;
    }
    else {
      Member result = lookupPojoIdField( objectClass, idPlaceholder );
      if( result == null ) {
        result = lookupPojoIdSetterMethod( objectClass, idPlaceholder );
      }
      return result;
    }
  }

  private static Field lookupPojoIdField( Class objectClass, String idPlaceholder ) {

    // Handle another posssible case: a field.
    try {

      Field f = getPrivateField( objectClass, idPlaceholder );

      // Make field accessable for reflection-enabled access.
      f.setAccessible( true );

      return f;

    } catch( NoSuchFieldException e1 ) {

      // Ignore the exception, but return null (not found).
      return null;
    }
  }

  private static Method lookupPojoIdSetterMethod( Class objectClass, String idPlaceholder ) {

    // Handle one-more-time posssible case: a setter
    try {

      // The getter must exist and be public. Its return type picks the setter overload, e.g.
      // getRowId() returning Long leads to setRowId(Long).
      Method m = objectClass.getMethod( idPlaceholder );
      m.setAccessible( true );

      Class returnType = m.getReturnType();

      if( idPlaceholder.startsWith( "get" ) ) {
        // Strips "get": "getRowId" becomes "setRowId".
        String name = "set" + idPlaceholder.substring( 3 );

        m = objectClass.getMethod( name, returnType );

        return m;
      }
      else {
        return null;
      }
    } catch( NoSuchMethodException e ) {

      // Ignore exception, but return null (not found).
      return null;
    }
  }

  /**
   * Converts the id to the field type before assignment. A field typed String, Object or
   * Serializable receives id.toString(). A non-Number id for an int/Integer or long/Long field is
   * parsed, e.g. "12" becomes 12. Unparsable text throws NumberFormatException, which is not
   * caught here.
   */
  private static boolean setPojoIdAsField( Object originalObject, Serializable id, Field field )
    throws CacheException {
    Class type = field.getType();
    try {

      // Handle potential problems with type conversions.
      if( type.isAssignableFrom( String.class ) ) {
        if(id != null) {
           id = id.toString();
        }
      }
      else if( isNumberField( type ) ) {
        if( !( id instanceof Number ) ) {
          if( type.equals( int.class )
            || type.isAssignableFrom( Integer.class ) ) {
            id = Integer.valueOf( id.toString() );
          }
          else if( type.equals( long.class )
            || type.isAssignableFrom( Long.class ) ) {
            id = Long.valueOf( id.toString() );
          }
        }
      }

      field.set( originalObject, id );

      return true;

    } catch( IllegalAccessException e ) {

      throw new CacheException( e,
        "Insufficeint permissions to set Id in instance of "
          + originalObject.getClass().getName() );
    }
  }

  /**
   * True for Number, for any supertype of Number, and for every primitive, including boolean and
   * char. Object and Serializable never reach this, since the String branch takes them first.
   */
  private static boolean isNumberField( Class type ) {
    if( type.isAssignableFrom( Number.class ) ) {
      return true;
    }
    else if( type.isPrimitive() ) {
      return true;
    }
    return false;
  }

  /**
   * The argument must be an array. Primitive arrays are boxed into a new ArrayList. Object arrays
   * are wrapped by Arrays.asList, which is fixed-size and backed by the array.
   */
  public static List arrayToList(Object array) {
    if (array.getClass().getComponentType().isPrimitive()) {
      int len = Array.getLength(array);
      List list = new ArrayList(len);
      for (int i = 0; i < len; ++i) {
        list.add(Array.get(array, i));
      }
      return list;
    } else {
      return Arrays.asList((Object[]) array);
    }
  }

  /**
   * Only the first parameter type drives conversion. Numeric parsing happens only when the id is
   * an Id and the parameter accepts Integer or Long. Any other id is passed unchanged.
   */
  private static boolean setPojoIdAsMethod( Object originalObject, Serializable id, Method method )
    throws CacheException {
    try {
      Class[] types = method.getParameterTypes();
      Class type = types[0];

      if( type.isAssignableFrom( String.class ) ) {
        id = id.toString();
      }
      else if( id instanceof Id ) {
        if( type.isAssignableFrom( Integer.class ) ) {
          id = Integer.valueOf( id.toString() );
        }
        else if( type.isAssignableFrom( Long.class ) ) {
          id = Long.valueOf( id.toString() );
        }
      }

      method.invoke( originalObject, new Object[]{id} );

      return true;

    } catch( IllegalAccessException e ) {

      throw new CacheException( e,
        "Insufficeint permissions to set Id in instance of "
          + originalObject.getClass().getName() );

    } catch( InvocationTargetException e ) {

      // The setter's own exception is unwrapped and kept as the cause.
      throw new CacheException( e.getTargetException(),
        "Failed to set Id in instance of " + originalObject.getClass().getName() );

    }
  }

  /**
   * Field name used when the class declares no id placeholder and has no public getId().
   */
  private final static String DEFAULT_ROW_ID_FIELD = "rowId";
}
