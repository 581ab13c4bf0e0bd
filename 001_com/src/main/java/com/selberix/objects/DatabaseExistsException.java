package com.selberix.objects;

/** A database already wraps the connection of this server process. */
public class DatabaseExistsException extends CacheException {
    /**
     * The server job id names the connection in the message.
     */
    public DatabaseExistsException(String jobId) { super("A database is already open on connection " + jobId); }
}
