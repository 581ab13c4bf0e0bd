package com.selberix.objects.reflect;

/** Collection type codes: 32 binary stream, 64 character stream. */
public class TypeModifierHelper {
    /**
     * Every other code, including 0, 1 and 21, is not a stream.
     */
    public static boolean isStream(int collectionType) { return collectionType == 32 || collectionType == 64; }
}
