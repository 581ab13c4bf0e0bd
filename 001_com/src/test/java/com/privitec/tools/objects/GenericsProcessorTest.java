/*
 * Tests GenericsProcessor.getCollectionElementType on this class's own public fields, each wrapped
 * in a PersistentPropertyDescriptor. When lenient, nested generics and a wildcard map give null;
 * when strict, nested generics throw, and an array gives null.
 */
package com.privitec.tools.objects;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GenericsProcessorTest {
  public List<List<String>> nested;
  public Map<String, ?> wild;
  public String[] array;

  private static Class of(String field, boolean lenient) throws Exception {
    return GenericsProcessor.getCollectionElementType(
        new PersistentPropertyDescriptor(GenericsProcessorTest.class, GenericsProcessorTest.class.getField(field)), lenient);
  }

  @Test
  void nestedGenericsAreNullWhenLenientElseAnError() throws Exception {
    assertNull(of("nested", true));
    assertNull(of("wild", true));
    assertThrows(IllegalArgumentException.class, () -> of("nested", false));
    assertNull(of("array", false));
  }
}
