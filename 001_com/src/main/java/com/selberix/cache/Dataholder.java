package com.selberix.cache;

import com.selberix.classes.CacheRootObject;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.StatusCode;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Objects;

/**
 * One value of a property or argument, with a type code: 0 none, 1-15 the Java types of
 * {@link #toIntType}, 384 and 385 sys lists, 1028 an unloaded reference, 4096 a raw row item.
 */
public class Dataholder {
    /**
     * The type code is the index in this array plus one: String 1, Integer 2, and so on up to
     * Character 15.
     */
    private static final Class[] TYPES = {String.class, Integer.class, Long.class, Short.class, Byte.class,
        Double.class, Float.class, BigDecimal.class, Boolean.class, java.sql.Date.class, Time.class,
        Timestamp.class, java.util.Date.class, byte[].class, Character.class};
    /**
     * Aligned with TYPES: "int" shares code 2 with Integer, and null marks codes without a
     * primitive; char has no entry.
     */
    private static final String[] PRIMITIVES = {null, "int", "long", "short", "byte", "double", "float", null, "boolean"};

    private final int mType;
    private final Object mValue;

    public Dataholder() { this(0, null); }

    public Dataholder(int type, Object value) {
        mType = type;
        mValue = value;
    }

    /**
     * Type code 2, Integer.
     */
    public Dataholder(int value) { this(2, value); }

    /**
     * Type code 9, Boolean.
     */
    public Dataholder(boolean value) { this(9, value); }

    /**
     * Type code 1, String.
     */
    public Dataholder(String value) { this(1, value); }

    /** Holds a value as it is: a CacheObject, a collection or stream object, a sys list. */
    public Dataholder(Object value) { this(0, value); }

    /** Holds a Java value; a CacheRootObject goes in as its CacheObject. */
    public static Dataholder create(Object value) {
        // An existing Dataholder is returned as it is, not wrapped again.
        if (value instanceof Dataholder) return (Dataholder) value;
        if (value instanceof CacheRootObject) return new Dataholder(((CacheRootObject) value).getProxy());
        // Null values and classes without a code (-1) get code 0; a List, for example, gets 0.
        return new Dataholder(value == null ? 0 : Math.max(0, toIntType(value.getClass().getName())), value);
    }

    /** The type code of a Java class name (primitive names included), -1 when there is none. */
    public static int toIntType(String javaClassName) {
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i].getName().equals(javaClassName) || i < PRIMITIVES.length && Objects.equals(PRIMITIVES[i], javaClassName)) return i + 1;
        return -1;
    }

    public int getType() { return mType; }

    public Object getObject() { return mValue; }

    /**
     * preciseType must be between 1 and 15; any other value throws ArrayIndexOutOfBoundsException.
     */
    public Object getObject(int preciseType) throws CacheException { return convert(mValue, TYPES[preciseType - 1]); }

    /** The value as the named Java type (or primitive); names of other types give the value as it is. */
    public Object getObject(String javaTypeName) throws CacheException {
        int t = toIntType(javaTypeName);
        // A name without a code returns the value unconverted.
        return t > 0 ? getObject(t) : mValue;
    }

    /**
     * Bytes are decoded with the platform charset.
     */
    public String getString() { return mValue == null ? null : mValue instanceof byte[] ? new String((byte[]) mValue) : mValue.toString(); }

    public long getLongValue() throws CacheException { return (Long) convert(mValue, Long.class); }

    public byte[] getBinary() throws CacheException { return (byte[]) convert(mValue, byte[].class); }

    public CacheObject getCacheObject() { return mValue instanceof CacheObject ? (CacheObject) mValue : null; }

    /** The Java side of a held collection object (a List, Map or RelationshipObject). */
    public Object getCollection() throws CacheException { return getCacheObject() == null ? mValue : getCacheObject().newJavaInstance(); }

    /** Appends the value to a sys list. */
    public void stuff(Object sysList) { SysListProxy.setObject(sysList, mValue); }

    /**
     * A held StatusCode is returned as it is; any other value becomes a StatusCode with code 1 and
     * the value's text.
     */
    public StatusCode getStatusCode() { return mValue instanceof StatusCode ? (StatusCode) mValue : new StatusCode(1, getString()); }

    /** Converts a value to the given class: numbers, booleans, dates, text and bytes among each other. */
    static Object convert(Object v, Class c) throws CacheException {
        // Null and values already of the target class are returned unchanged.
        if (v == null || c.isInstance(v)) return v;
        // Text is trimmed before parsing, but bytes are decoded without trimming.
        String s = v instanceof byte[] ? new String((byte[]) v) : v.toString().trim();
        try {
            if (c == String.class) return s;
            if (c == byte[].class) return s.getBytes();
            // Only the first character is kept; empty text throws, and the catch below turns that
            // into a CacheException.
            if (c == Character.class) return s.charAt(0);
            // A number is true when its int value is nonzero, so 0.5 is false; text is true only
            // for "1" or "true" in any case.
            if (c == Boolean.class) return v instanceof Number ? ((Number) v).intValue() != 0 : s.equals("1") || s.equalsIgnoreCase("true");
            // Between Date classes the millisecond time is kept; each target class needs a
            // constructor taking a long.
            if (v instanceof java.util.Date && java.util.Date.class.isAssignableFrom(c))
                return c.getConstructor(long.class).newInstance(((java.util.Date) v).getTime());
            // Text is parsed according to the target: Time as "10:30:00", sql Date from the first
            // 10 characters, and Timestamp with " 00:00:00" appended to a 10-character date.
            if (java.util.Date.class.isAssignableFrom(c))
                return convert(c == Time.class ? Time.valueOf(s) : c == java.sql.Date.class ? java.sql.Date.valueOf(s.substring(0, 10)) : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s), c);
            // A boolean counts as 1 or 0; other text must parse as a decimal number.
            Object n = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : new BigDecimal(s);
            BigDecimal d = new BigDecimal(n.toString());
            // Integer targets drop the fraction, so "12.9" as Long gives 12; a value outside the
            // target's range throws and becomes a CacheException.
            return c == BigDecimal.class ? d : c == Double.class ? d.doubleValue() : c == Float.class ? d.floatValue()
                : c.getMethod("valueOf", String.class).invoke(null, d.toBigInteger().toString());
        } catch (Exception e) {
            // Every failure, including a target class without valueOf(String), is rethrown as a
            // CacheException naming the value and the class.
            throw new CacheException(e, "Can not convert " + v + " to " + c.getName());
        }
    }

    /**
     * Equality ignores the type code and compares arrays by content.
     */
    public boolean equals(Object o) { return o instanceof Dataholder && Objects.deepEquals(mValue, ((Dataholder) o).mValue); }

    /**
     * Hashes by content without the type code, to stay consistent with equals.
     */
    public int hashCode() { return Arrays.deepHashCode(new Object[] {mValue}); }

    public String toString() { return getString(); }
}
