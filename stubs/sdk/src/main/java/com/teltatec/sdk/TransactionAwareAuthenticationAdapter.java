/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.util.log.AttributeMap;

public interface TransactionAwareAuthenticationAdapter {
    /** Called by the host once the whole transaction, of which this login was a part, is over. */
    void onTransactionComplete(HttpServletRequest req, HttpServletResponse resp,
                               Map<String, Object> authnIdentifiers, AttributeMap policyResult);
}
