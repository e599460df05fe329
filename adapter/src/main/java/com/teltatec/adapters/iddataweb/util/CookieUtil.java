package com.teltatec.adapters.iddataweb.util;

import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CookieUtil {
    private CookieUtil() {
    }

    /**
     * Returns the request's cookie of that name, or null.
     */
    public static Cookie getCookie(HttpServletRequest req, String name) {
        Cookie[] cookies = req.getCookies();
        if (cookies == null) {
            return null;
        }
        return Arrays.stream(cookies).filter(cookie -> cookie.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Tells the browser to drop the cookie of that name at the root path.
     */
    public static void eraseCookie(HttpServletRequest req, HttpServletResponse resp, String name) {
        Cookie cookie = new Cookie(name, "");
        cookie.setMaxAge(0);
        cookie.setPath("/");
        cookie.setSecure(req.isSecure());
        resp.addCookie(cookie);
    }
}
