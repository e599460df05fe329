/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/** A field of the admin screen: its name, help text, default and the checks run on a value. */
public class FieldDescriptor {
    private final String name;
    private String defaultValue;
    private final List<FieldValidator> validators = new ArrayList<>();

    public FieldDescriptor(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void addValidator(FieldValidator validator) {
        validators.add(validator);
    }

    public void validate(String value) throws ValidationException {
        for (FieldValidator validator : validators) {
            validator.validate(value);
        }
    }
}
