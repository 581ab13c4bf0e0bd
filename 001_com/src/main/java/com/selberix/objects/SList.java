package com.selberix.objects;

/** A list value of a %Library.List property. */
public class SList extends java.util.ArrayList { }
