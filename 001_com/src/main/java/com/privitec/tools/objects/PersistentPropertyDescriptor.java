/*
 * Ties a bean property to the Java field behind it, so a descriptor can exist without any
 * accessor; the static helpers take any PropertyDescriptor and give null or false for descriptors
 * that carry no field or accessor.
 */
package com.privitec.tools.objects;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;

/**
 * A property descriptor that can carry the field of the property, with or without accessors.
 */
public class PersistentPropertyDescriptor extends PropertyDescriptor {
  private final Field mField;

  public PersistentPropertyDescriptor(Class owner, Field field) throws IntrospectionException {
    // The read and write methods are set to null here, so hasGetter and hasSetter are false for a
    // descriptor built this way.
    super(field.getName(), null, null);
    mField = field;
  }

  public static boolean hasField(PropertyDescriptor pd) {
    return getField(pd) != null;
  }

  public static Field getField(PropertyDescriptor pd) {
    // Only this subclass carries a field; a plain PropertyDescriptor gives null.
    return pd instanceof PersistentPropertyDescriptor ? ((PersistentPropertyDescriptor) pd).mField : null;
  }

  public static boolean hasGetter(PropertyDescriptor pd) {
    return pd.getReadMethod() != null;
  }

  public static boolean hasSetter(PropertyDescriptor pd) {
    return pd.getWriteMethod() != null;
  }
}
