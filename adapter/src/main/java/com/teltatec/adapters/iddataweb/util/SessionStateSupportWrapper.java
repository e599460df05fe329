/*
 * Each of the three methods forwards its arguments unchanged to the SessionStateSupport given to
 * the constructor and returns what that returns. The wrapper keeps no state of its own beyond that
 * one reference, and it adds no checks of its own.
 */
package com.teltatec.adapters.iddataweb.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.state.SessionStateSupport;

/**
 * Passes session state calls to the host's SessionStateSupport, which is a class and so is held
 * behind this one.
 */
public class SessionStateSupportWrapper {
    private final SessionStateSupport sessionStateSupport;

    public SessionStateSupportWrapper(SessionStateSupport sessionStateSupport) {
        this.sessionStateSupport = sessionStateSupport;
    }

    public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        return sessionStateSupport.getAttribute(name, req, resp);
    }

    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp,
                             boolean global) {
        // The global flag is passed through as the caller gives it; this class does not choose it.
        sessionStateSupport.setAttribute(name, value, req, resp, global);
    }

    public void removeAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        sessionStateSupport.removeAttribute(name, req, resp);
    }
}
