/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk.locale;

import java.util.Locale;
import java.util.ResourceBundle;

/** The texts of a language pack: a resource bundle on the class path. */
public class LanguagePackMessages {
    private final ResourceBundle bundle;

    public LanguagePackMessages(String name, Locale locale) {
        this.bundle = ResourceBundle.getBundle(name, locale);
    }

    public String getMessage(String key) {
        return bundle.getString(key);
    }
}
