package com.teltatec.adapters.iddataweb.exception;

/**
 * The verify request body could not be written.
 */
public class VerifyRequestException extends AdptLoggerException {
    public VerifyRequestException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        setErrorCode(errorCode);
    }
}
