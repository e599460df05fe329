/*
 * Holds each adapter error as a constant with a three-digit log code, running from 001 to 013, and
 * two messages. Each constant fills exactly one of the two messages: either the logger message or
 * the exception message. Some messages are String.format patterns, so they need their arguments
 * filled in before use. In this package the simple name Error means this enum rather than
 * java.lang.Error.
 */
package com.teltatec.adapters.iddataweb.adapter.support;

/**
 * The adapter's errors: the code logged with each, and the message for the log or for the
 * exception that carries it.
 */
public enum Error {
    /**
     * Codes 001, 005 and 006 have only a logger message, and the other ten have only an exception
     * message, so either getter can return null.
     */
    COULD_NOT_DO_AUTHENTICATION_RISK_CHECK("001", "Could not do the authentication risk check.", null),
    NO_USER_ID("002", null, "No user ID was passed to the adapter."),
    NO_UUID("003", null, "No device-profiling uuid was found in the request."),
    NO_CHAINED_ATTRIBUTES("004", null,
                          "Optional AXN attributes are configured, but no chained attributes were "
                          + "passed to the adapter."),
    /**
     * The pattern has one %s, filled with the value that goes inside the quotes.
     */
    COULD_NOT_RETRIEVE_POLICY_DECISION("005", "Could not retrieve the policy decision for user '%s'.",
                                       null),
    CANT_UPDATE_DEVICE_TRUST("006", "Could not update device trust for fuzzy device ID '%s'.", null),
    NO_SESSION_ATTRIBUTES("007", null,
                          "The user ID, transaction ID or fuzzy device ID was missing from the "
                          + "session."),
    /**
     * The pattern takes two %s arguments: the API's error code first, then its description.
     */
    ERROR_RESPONSE_FROM_API("008", null,
                            "The ID DataWeb API returned error code '%s': %s"),
    CANT_CONNECT_TO_API("009", null, "Could not connect to the ID DataWeb API."),
    /**
     * %d needs an integer, e.g. 503 and "Service Unavailable" give "returned HTTP status 503
     * Service Unavailable.".
     */
    BAD_RESPONSE_FROM_API("010", null, "The ID DataWeb API returned HTTP status %d %s."),
    CANT_READ_RESPONSE_FROM_API("011", null, "Could not read the response from the ID DataWeb API."),
    CANT_PARSE_API_REQUEST_BODY("012", null, "Could not write the ID DataWeb API request body."),
    MISSING_JSON_PROPERTY_FROM_API_RESPONSE("013", null,
                                            "A property was missing from the ID DataWeb API response.");

    private final String loggerCode;
    private final String loggerMessage;
    private final String exceptionMessage;

    Error(String loggerCode, String loggerMessage, String exceptionMessage) {
        this.loggerCode = loggerCode;
        this.loggerMessage = loggerMessage;
        this.exceptionMessage = exceptionMessage;
    }

    public String getLoggerCode() {
        return loggerCode;
    }

    public String getLoggerMessage() {
        return loggerMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }
}
