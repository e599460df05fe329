/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Keeps an adapter's state in the user's HTTP session. */
public class SessionStateSupport {
    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp,
                             boolean global) {
        req.getSession(true).setAttribute(name, value);
    }

    public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        HttpSession session = req.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }

    public void removeAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute(name);
        }
    }
}
