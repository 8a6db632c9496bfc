/*
 * Unchecked exception for malformed coordinates; as an IllegalArgumentException, callers need not
 * declare or catch it.
 */
package com.zallalin.meteoallergie.utils;

public class InvalidCoordinateException extends IllegalArgumentException {
    public InvalidCoordinateException() {
        super();
    }
    public InvalidCoordinateException(String message) {
        super(message);
    }
}
