/*
 * Stand-in for the adptlogger library that the adapter is built with; it logs through SLF4J.
 */
package org.shaded.iddataweb.adptlogger;

public class Event {
    private String message;
    private String code;
    private Throwable exception;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
