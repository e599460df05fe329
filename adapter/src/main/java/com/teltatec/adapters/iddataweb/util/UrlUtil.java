package com.teltatec.adapters.iddataweb.util;

import org.shaded.iddataweb.apache.commons.lang3.StringUtils;

public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * "https://host/" and "https://host//" both become "https://host"; null stays null.
     */
    public static String trimTrailingSlash(String url) {
        return StringUtils.stripEnd(url, "/");
    }
}
