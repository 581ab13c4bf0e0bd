package com.selberix.cache.quick;

import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.reflect.CacheField;

import java.sql.SQLException;

/**
 * The rows of a list's or array's child table (ID, PARENT, ELEMENT_KEY, value): the key comes first. For serial
 * elements the serial class's columns follow, and are this class's fields after those four, so that a child row's
 * values are the key, the value and then each property in its field's slot less two.
 */
public class ChidTableClass extends TableBasedClass {

    public ChidTableClass(LightDatabase db, QuickCacheClassNew elementType, ColumnBasedField field, int collectionType) throws CacheException {
        super(db, field.getChildTableName());
        // The child table name comes as SCHEMA.TABLE and is split at the last dot.
        mSchema = mName.substring(0, mName.lastIndexOf('.'));
        mTable = mName.substring(mName.lastIndexOf('.') + 1);
        // Non-serial elements need no layout or extra fields.
        if (!elementType.isSerial()) return;
        mLayout = elementType.mLayout;
        try {
            // The four leading columns: slot i, 1-based row item i+1.
            for (int i = 0; i < 4; i++) mFields.add(new ColumnBasedField(this, null, i, i + 1));
            for (String[] m : mLayout.columns(db.myConnection())) add(m, true);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to read class " + elementType.getName());
        }
    }

    /** The serial element's properties, without the four columns before them. */
    public CacheField[] getFields() {
        // Math.min keeps this from throwing when fewer than four fields exist, as for non-serial
        // elements.
        return mFields.subList(Math.min(4, mFields.size()), mFields.size()).toArray(new CacheField[0]);
    }
}
