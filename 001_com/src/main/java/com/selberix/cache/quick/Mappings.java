package com.selberix.cache.quick;

import com.selberix.jdbc.QuickStatement;

/** Markers shared by the light database and its objects. */
public interface Mappings {
    /** A value that is not written now (a child-table collection waiting for its parent's id). */
    Object UNCHANGED = QuickStatement.UNCHANGED_OBJECT;
}
