package com.selberix.objects.reflect;

/**
 * Property kinds: a collection kind, or'ed with the kind of its elements.
 */
public interface TypeModifiers {
    /**
     * LIST | OF_OBJECTS is 520; collection and element bits never overlap.
     */
    int SIMPLE = 0;
    int ARRAY = 1;
    int LIST = 8;
    int RELATIONSHIP = 16;
    int BINARY_STREAM = 32;
    int CHARACTER_STREAM = 64;
    int OF_DATATYPES = 256;
    int OF_OBJECTS = 512;
}
