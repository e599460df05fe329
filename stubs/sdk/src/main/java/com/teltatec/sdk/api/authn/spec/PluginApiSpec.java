/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk.api.authn.spec;

import java.util.List;

public class PluginApiSpec {
    private final List<AuthnStateSpec<?>> states;

    public PluginApiSpec(List<AuthnStateSpec<?>> states) {
        this.states = states;
    }

    public List<AuthnStateSpec<?>> getStates() {
        return states;
    }
}
