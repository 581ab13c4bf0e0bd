package com.selberix.objects;

/** An object told of server-side changes (not supported by the light database). */
public interface CacheServerSensitive { }
