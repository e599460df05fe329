/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {
    public AuthnAdapterException(Throwable cause) {
        super(cause);
    }
}
