/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk.template;

public class TemplateRendererUtilException extends Exception {
    public TemplateRendererUtilException(Throwable cause) {
        super(cause);
    }
}
