package com.teltatec.adapters.iddataweb.util;

public final class LogCleaner {
    private LogCleaner() {
    }

    /**
     * Replaces line breaks and tabs with '_', so a value from a request cannot forge log lines.
     */
    public static String clean(String value) {
        return value == null ? null : value.replaceAll("[\\r\\n\\t]", "_");
    }
}
