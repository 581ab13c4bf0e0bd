/*
 * Checks value rules of the object binding that run without a server. The rules cover how
 * Dataholder turns a wire value into the Java type named by a string, and how holders compare and
 * hash. They also cover how Id and Oid decide equality, and how a CandidateKey splits its text
 * across its columns.
 */
package com.selberix.objects;

import com.selberix.cache.Dataholder;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Rules of the binding's value types that need no server. */
class BindingRulesTest {
    /**
     * Wraps a wire value in a holder and asks for it as the named Java type, which is a primitive
     * name, a class name or "[B" for byte[].
     */
    private static Object raw(Object wire, String javaType) throws CacheException { return new Dataholder(4096, wire).getObject(javaType); }

    @Test
    void wireValuesConvertToTheJavaTypeAsked() throws Exception {
        assertEquals(42, raw("42", "int"));
        assertEquals(7L, raw(7, "java.lang.Long"));
        // A double of 3.0 narrows to Integer 3, and "TRUE" and 0 on the next lines give true and
        // false.
        assertEquals(3, raw(3.0, "java.lang.Integer"));
        assertEquals(new BigDecimal("1.50"), raw("1.50", "java.math.BigDecimal"));
        assertEquals(true, raw("TRUE", "boolean"));
        assertEquals(false, raw(0, "java.lang.Boolean"));
        assertEquals(java.sql.Date.valueOf("2024-02-03"), raw("2024-02-03", "java.sql.Date"));
        // Asking for java.util.Date yields a Timestamp. A date-only string asked as Timestamp gets
        // midnight.
        assertEquals(Timestamp.valueOf("2024-02-03 04:05:06"), raw("2024-02-03 04:05:06", "java.util.Date"));
        assertEquals(Timestamp.valueOf("2024-02-03 00:00:00"), raw("2024-02-03", "java.sql.Timestamp"));
        assertArrayEquals("ab".getBytes(), (byte[]) raw("ab", "[B"));
        Object other = new Object();
        // A type the holder does not know hands back the very object it holds, and toIntType gives
        // -1 for such a name.
        assertSame(other, raw(other, "bank.Customer"));
        assertEquals(-1, Dataholder.toIntType("bank.Customer"));
        assertThrows(CacheException.class, () -> raw("x", "int"));
    }

    @Test
    void holdersAreEqualByValueWhateverTheirType() {
        // Byte arrays with equal contents make equal holders, whichever constructor built them.
        assertEquals(new Dataholder(4096, new byte[] {1, 2}), Dataholder.create(new byte[] {1, 2}));
        assertEquals(new Dataholder(4096, "5").hashCode(), new Dataholder("5").hashCode());
        // The string "5" and the integer 5 make unequal holders.
        assertNotEquals(new Dataholder("5"), new Dataholder(5));
    }

    @Test
    void idsCompareByTextAndOidsByIdAndClass() {
        // Ids compare by their text, so Id(5) equals Id("5") and also equals the plain values "5"
        // and 5L.
        assertEquals(new Id(5), new Id("5"));
        assertTrue(new Id("5").equals("5") && new Id("5").equals(5L));
        Oid oid = new Oid("12", "bank.Customer");
        // An Oid rebuilt from the bytes of its toString equals the first one; the class name takes
        // part in equality.
        assertEquals(oid, new Oid(oid.toString().getBytes()));
        assertNotEquals(oid, new Oid("12", "bank.Account"));
        assertTrue(new Oid(null, "bank.Customer").undefined());
    }

    @Test
    void keyValuesFillTheColumnsInOrderAndPrintAsTheKeyString() {
        SQLColumn[] cols = {new SQLColumn("LAST", null, null, null), new SQLColumn("FIRST", null, null, null)};
        CandidateKey key = new CandidateKey("bank.Customer", new CandidateKeyInfo("NameIdx", "NAMEIDX", cols, false, false));
        // The text is split at commas across the columns in order, and the last column takes the
        // rest: "Smith,John,Jr" gives LAST "Smith" and FIRST "John,Jr".
        key.set("Smith,John,Jr");
        assertArrayEquals(new String[] {"Smith", "John,Jr"}, key.toArray());
        assertEquals(List.of("Smith", "John,Jr"), key.toSysList());
        assertEquals("bank.Customer:NameIdx{LAST,FIRST}[Smith,John,Jr]", key.toString());
    }
}
