/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.gui.validation;

/** A whole number from min to max; a blank value is left to RequiredFieldValidator. */
public class IntegerValidator implements FieldValidator {
    private final int min;
    private final int max;

    public IntegerValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void validate(String value) throws ValidationException {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        try {
            int number = Integer.parseInt(value.trim());
            if (number < min || number > max) {
                throw new ValidationException("must be from " + min + " to " + max + ".");
            }
        } catch (NumberFormatException e) {
            throw new ValidationException("must be a whole number.");
        }
    }
}
