package com.privitec.tools.objects;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GenericsProcessorTest {
  @Test
  void mainPrintsTheElementTypesOfCustomer() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      GenericsProcessor.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    assertEquals("public java.lang.String bank.Customer.name: null\n"
        + "public java.util.List bank.Customer.accounts: class bank.Account\n"
        + "public java.util.Map bank.Customer.addresses: class bank.Address\n", out.toString().replace("\r", ""));
  }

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
