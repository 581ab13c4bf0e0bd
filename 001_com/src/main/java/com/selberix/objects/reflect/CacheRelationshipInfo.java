package com.selberix.objects.reflect;

/**
 * A relationship property: its kind, the class it points to and the property on the other side.
 */
public class CacheRelationshipInfo {
    /**
     * Plain public fields, filled in by whoever builds the info.
     */
    public boolean parentChild;
    public boolean pointsToManyOrChildren;
    public String inverseField;
    public Class target;
}
