package com.selberix.cache.quick;

/** The rows of a list's or array's child table (ID, PARENT, ELEMENT_KEY, value): the key comes first. */
public class ChidTableClass extends TableBasedClass {

    public ChidTableClass(LightDatabase db, QuickCacheClassNew elementType, ColumnBasedField field, int collectionType) {
        super(db, field.getChildTableName());
        mSchema = mName.substring(0, mName.lastIndexOf('.'));
        mTable = mName.substring(mName.lastIndexOf('.') + 1);
    }
}
