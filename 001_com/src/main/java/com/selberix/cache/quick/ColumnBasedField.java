package com.selberix.cache.quick;

import com.selberix.cache.ClassGenerationConstants;
import com.selberix.cache.TableLayout;
import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.SQLColumn;

import java.sql.SQLException;

/**
 * A property of a TableBasedClass (or its ID, when the dictionary row is null): its slot in the
 * object's value list and its 1-based item in the loaded row (-1 when it has no column). Lists are
 * collection type 19 and arrays 1, both in child tables; one-to-many relationships 21; streams
 * 32 and 64.
 */
public class ColumnBasedField extends AbstractCacheField {

    private final TableBasedClass mClass;
    private final String[] mMember;
    private final int mSet, mGet, mCollectionType, mElementType;
    boolean mEmbeddedSetUp;

    ColumnBasedField(TableBasedClass cls, String[] member, int set, int get) throws SQLException {
        mClass = cls;
        mMember = member;
        mSet = set;
        mGet = get;
        String type = getTypeName();
        // A % type is a datatype; an unknown class counts as one too (256). 8704 marks a serial
        // class, 4608 any other class.
        TableLayout t = type.startsWith("%") ? null : TableLayout.read(cls.mDb.myConnection(), type);
        mElementType = t == null ? 256 : t.isSerial() ? 8704 : 4608;
        int kind = member == null ? ClassGenerationConstants.PROPERTY_DATATYPE : TableLayout.kind(member);
        // The ID field (null member) counts as a datatype. Stream types are recognised by the end
        // of the type name, so a member's type must not be null.
        mCollectionType = kind == ClassGenerationConstants.PROPERTY_LIST ? 19 : kind == ClassGenerationConstants.PROPERTY_ARRAY ? 1 : member != null && TableLayout.isOneToMany(member) ? 21
                : type.endsWith("BinaryStream") ? 32 : type.endsWith("CharacterStream") ? 64 : 0;
    }

    public String getName() { return mMember == null ? TableLayout.ID : mMember[1]; }
    public String getJavaName() { return mMember == null || mMember[3] == null ? getName() : mMember[3]; }
    public String getTypeName() { return mMember == null ? "%Library.String" : mMember[2]; }
    public String getElementTypeName() { return getTypeName(); }
    public CacheClass getType() throws CacheException { return mClass.mDb.getCacheClass(getTypeName()); }
    public CacheClass getDeclaringCacheClass() { return mClass; }
    public int getCollectionType() { return mCollectionType; }
    public int getElementType() { return mElementType; }
    public String getInverseFieldName() { return mMember == null ? null : mMember[8]; }
    public int getFetchPolicy() { return 0; }
    public boolean isRequired() { return mMember != null && TableLayout.hasFlag(mMember, 'R'); }
    public boolean isVersionField() { return getName().equals(mClass.getVersionPropertyName()); }
    public SQLColumn getSQLColumn() { return new SQLColumn(mMember == null ? TableLayout.ID : TableLayout.column(mMember), this, null, getName()); }
    public int getColumnIndexForSet() { return mSet; }
    public int getColumnIndexForGet() { return mGet; }
    /**
     * Every field reports VARCHAR whatever its type.
     */
    public int getJDBCType() { return java.sql.Types.VARCHAR; }
    public boolean isOneToManyRelationship() { return mCollectionType == 21; }
    public boolean isChildTable() { return mCollectionType == 19 || mCollectionType == 1; }
    public boolean isObject() { return mCollectionType == 0 && mElementType == 4608; }
    public boolean isEmbedded() { return mCollectionType == 0 && mElementType == 8704; }
    public boolean isEmbeddedSetUp() { return mEmbeddedSetUp; }
    public ColumnBasedField getChildTableMetadata() { return this; }

    /** The value's Java type: a datatype's or stream's value class, else the Java type the class names. */
    public String getJavaTypeName() {
        // Datatypes and streams map through TYPES, so "%GlobalBinaryStream" gives "[B". The ID
        // field always takes that branch, so mMember is never read there while null.
        return mElementType == 256 && (mCollectionType == 0 || isStream()) ? TableLayout.datatype(getTypeName())[2] : mMember[4];
    }

    /** SCHEMA.TABLE of a list's or array's child table; for a one-to-many relationship its element class. */
    public String getChildTableName() {
        return isChildTable() ? mClass.getSchemaName() + "." + mClass.mLayout.childTable(mMember) : isOneToManyRelationship() ? getTypeName() : null;
    }
}
