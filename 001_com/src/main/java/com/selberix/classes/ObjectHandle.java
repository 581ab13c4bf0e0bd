package com.selberix.classes;

/** Marks the Java handles of stored objects. */
public interface ObjectHandle { }
