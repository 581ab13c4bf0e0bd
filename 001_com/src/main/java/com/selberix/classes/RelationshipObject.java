package com.selberix.classes;

import java.util.List;

/** The many side of a relationship: a live list of the related objects. */
public class RelationshipObject {
    private final List mList;

    /**
     * Keeps the given list itself, so changes made through either side show in both.
     */
    public RelationshipObject(List list) { mList = list; }

    public List asList() { return mList; }

    public void add(Object object) { mList.add(object); }
}
