/*
 * Only bit 1 is defined: isLiteral(3) is true, isLiteral(2) false.
 */
package com.selberix.objects.reflect;

/** Bits of {@link CacheField#getModifiers()}. */
public class CacheModifier {
    public static final int LITERAL = 1;

    public static boolean isLiteral(int modifiers) { return (modifiers & LITERAL) != 0; }
}
