/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.gui;

import org.sourceid.saml20.adapter.conf.Configuration;

/** A button of the admin screen that runs an action on the configuration and shows its message. */
public class ActionDescriptor {
    public interface Action {
        String actionInvoked(Configuration configuration);
    }

    private final Action action;

    public ActionDescriptor(String name, String description, Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
