/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk.api.authn;

import com.teltatec.sdk.api.authn.spec.PluginApiSpec;

public interface AuthnApiPlugin {
    PluginApiSpec getApiSpec();
}
