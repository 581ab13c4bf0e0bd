package com.selberix.jdbc.preparser2;

/**
 * Raised by the token manager for a character that no token matches.
 */
public class TokenMgrError extends Error {
    /**
     * Extends Error, so handlers for Exception or ParseException do not catch it.
     */
    public TokenMgrError(String message) {
        super(message);
    }
}
