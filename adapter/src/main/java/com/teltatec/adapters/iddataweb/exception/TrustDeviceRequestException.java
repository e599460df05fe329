package com.teltatec.adapters.iddataweb.exception;

/**
 * The trust-device request body could not be written.
 */
public class TrustDeviceRequestException extends AdptLoggerException {
    public TrustDeviceRequestException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        setErrorCode(errorCode);
    }
}
