package com.selberix.cache;

import com.selberix.jdbc.ConnectionInfo;

/**
 * Base of the databases whose objects live on the client: they keep their objects in their own
 * cache, so the oref map callbacks of {@link AbstractCacheObject} have nothing to record.
 */
public abstract class ExternalObjectProvider implements DatabaseWithReferenceMap {
    public abstract ConnectionInfo getConnectionInfo();

    /**
     * These callbacks do nothing: the objects stay in the database's own cache, so there is no
     * oref map to update.
     */
    public void objectReinstated(int oref, CacheObject object) { }

    public void objectDiscarded(int oref) { }

    public void removeObjectFromMap(int oref) { }

    public void setInAttachMode(boolean attaching) { }
}
