/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public final class LocaleUtil {
    private LocaleUtil() {
    }

    public static Locale getUserLocale(HttpServletRequest req) {
        return req.getLocale();
    }
}
