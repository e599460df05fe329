/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.gui;

import java.util.List;

/** Its value is "true" or "false". */
public class CheckBoxFieldDescriptor extends FieldDescriptor {
    public CheckBoxFieldDescriptor(String name, String description) {
        super(name, description);
        addValidator(new SelectFieldDescriptor.OptionValidator(List.of("true", "false")));
    }
}
