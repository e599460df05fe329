/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.gui;

import java.util.List;

public class RadioGroupFieldDescriptor extends SelectFieldDescriptor {
    public RadioGroupFieldDescriptor(String name, String description, List<String> options) {
        super(name, description, options);
    }
}
