package com.teltatec.adapters.iddataweb.exception;

/**
 * An adapter error that carries the code it is logged with.
 */
public class AdptLoggerException extends Exception {
    private String errorCode;

    public AdptLoggerException(String message) {
        super(message);
    }

    public AdptLoggerException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
