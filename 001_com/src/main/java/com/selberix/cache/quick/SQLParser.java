package com.selberix.cache.quick;

import com.selberix.cache.TableLayout;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.reflect.CacheClass;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rewrites a query of one class's table so that it selects the class's row columns. */
public class SQLParser {
    /**
     * Group 1 is the select list, up to the first "from"; group 2 is the table name, which may
     * hold quotes, dots and %.
     */
    private static final Pattern SELECT = Pattern.compile("(?is)^\\s*select\\s+(.*?)\\s+from\\s+([\\w\".%]+)");

    /** Puts the columns of the table's class in place of the select list; returns that class. */
    public static CacheClass forBulkLoad(StringBuffer sql, LightDatabase db, Object unused) throws CacheException {
        Matcher m = SELECT.matcher(sql);
        if (!m.find()) throw new CacheException("Not a query of one class: " + sql);
        String table = m.group(2).replace("\"", "");
        int dot = table.lastIndexOf('.');
        TableLayout t;
        try {
            // A name without a schema is looked up in SQLUSER: "select * from Person" reads
            // SQLUSER.Person.
            t = TableLayout.readByTable(db.myConnection(), dot < 0 ? "SQLUSER" : table.substring(0, dot), table.substring(dot + 1));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to find the class of table " + table);
        }
        if (t == null) throw new CacheException("No class has table " + table);
        TableBasedClass tbc = (TableBasedClass) db.getCacheClass(t.getName());
        // Only the first select list is replaced; the rest of the query is kept.
        sql.replace(m.start(1), m.end(1), tbc.getColumnsSQL());
        return tbc;
    }
}
