/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.gui;

import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

/** A field whose value is one of its options. */
public class SelectFieldDescriptor extends FieldDescriptor {
    public SelectFieldDescriptor(String name, String description, List<String> options) {
        super(name, description);
        addValidator(new OptionValidator(options));
    }

    static class OptionValidator implements FieldValidator {
        private final List<String> options;

        OptionValidator(List<String> options) {
            this.options = options;
        }

        @Override
        public void validate(String value) throws ValidationException {
            if (!options.contains(value)) {
                throw new ValidationException("must be one of " + options + ".");
            }
        }
    }
}
