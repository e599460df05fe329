package com.teltatec.adapters.iddataweb.exception;

/**
 * A failed ID DataWeb API call: the HTTP status and reason phrase where a response came, and the
 * API's own error code and description where its body held them.
 */
public class ApiException extends AdptLoggerException {
    private int statusCode;
    private String reasonPhrase;
    private String apiErrorCode;
    private String apiErrorDescription;

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    public String getApiErrorCode() {
        return apiErrorCode;
    }

    public void setApiErrorCode(String apiErrorCode) {
        this.apiErrorCode = apiErrorCode;
    }

    public String getApiErrorDescription() {
        return apiErrorDescription;
    }

    public void setApiErrorDescription(String apiErrorDescription) {
        this.apiErrorDescription = apiErrorDescription;
    }
}
