package com.selberix.jdbc;

import java.sql.SQLException;

/** Builds the Java object a serialized list stands for. */
public interface ObjectFactory {
    /**
     * The list arrives as a plain Object, the way SysListProxy passes lists around.
     */
    Object deserialize(Object sysList) throws SQLException;
}
