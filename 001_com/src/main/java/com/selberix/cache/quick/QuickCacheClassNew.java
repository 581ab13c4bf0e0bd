/*
 * Builds a class from the dictionary. A % name that is not a table name becomes a datatype class
 * without fields. Otherwise the layout is read by schema and table, or by class name, and handed
 * to init, which registers the class and builds its fields.
 */
package com.selberix.cache.quick;

import com.selberix.cache.TableLayout;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.InvalidClassException;

import java.sql.SQLException;

/** A class read from the dictionary by class name or by table name (SCHEMA.TABLE); a % name is a datatype class. */
public class QuickCacheClassNew extends TableBasedClass {

    public QuickCacheClassNew(LightDatabase db, String name, boolean addInfo, boolean nameIsTable) throws CacheException {
        // With a table name, the class name is not known until init takes it from the layout, so
        // null is passed up.
        super(db, nameIsTable ? null : name);
        try {
            // For SCHEMA.TABLE, e.g. "SQLUSER.Person", dot is 7, which gives schema "SQLUSER" and
            // table "Person".
            int dot = name.lastIndexOf('.');
            if (name.startsWith("%") && !nameIsTable) {
                init(null);
                return;
            }
            TableLayout t = nameIsTable ? TableLayout.readByTable(db.myConnection(), name.substring(0, dot), name.substring(dot + 1)) : TableLayout.read(db.myConnection(), name);
            // A class that is not found raises InvalidClassException, and a database failure
            // becomes CacheServerException below.
            if (t == null) throw new InvalidClassException("Class " + name + " does not exist");
            init(t);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to read class " + name);
        }
    }
}
