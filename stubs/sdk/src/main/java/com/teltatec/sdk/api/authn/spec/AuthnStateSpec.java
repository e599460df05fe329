/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk.api.authn.spec;

import java.util.List;

/**
 * A state of the authentication API: its status name and the actions a client may post in it.
 * T is the type of the model written with the state.
 */
public class AuthnStateSpec<T> {
    private final String status;
    private final List<String> actionIds;

    public AuthnStateSpec(String status, List<String> actionIds) {
        this.status = status;
        this.actionIds = actionIds;
    }

    public String getStatus() {
        return status;
    }

    public List<String> getActionIds() {
        return actionIds;
    }
}
