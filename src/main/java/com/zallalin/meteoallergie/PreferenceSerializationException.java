package com.zallalin.meteoallergie;

/**
 * Unchecked, so stored data that can no longer be read or written surfaces without forcing callers
 * to catch it.
 */
public class PreferenceSerializationException extends RuntimeException {
    public PreferenceSerializationException(Throwable cause) {
        super(cause);
    }
}
