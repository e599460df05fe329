package com.teltatec.adapters.iddataweb.exception;

/**
 * A property that the adapter reads was missing from an API response.
 */
public class MissingJsonPropertyException extends AdptLoggerException {
    public MissingJsonPropertyException(String message) {
        super(message);
    }
}
