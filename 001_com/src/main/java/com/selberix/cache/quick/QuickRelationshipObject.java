/*
 * Holds a one-to-many relationship's objects as a List and exposes them to Java as a
 * RelationshipObject over that same list.
 */
package com.selberix.cache.quick;

import com.selberix.classes.RelationshipObject;

import java.util.List;

/** A one-to-many relationship's objects. */
public class QuickRelationshipObject extends QuickCollectionObject {
    public QuickRelationshipObject(TableBasedClass cls, Object list) {
        super(cls, list);
    }

    public Object newJavaInstance() { return new RelationshipObject((List) getCollection()); }
}
