package com.selberix.jdbc.preparser2;

/**
 * Base of PreparserA.StopException; unchecked, as PreparserA.parse declares nothing.
 */
public class ParseException extends RuntimeException {
}
