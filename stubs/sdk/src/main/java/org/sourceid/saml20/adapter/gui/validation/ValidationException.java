/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.gui.validation;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
