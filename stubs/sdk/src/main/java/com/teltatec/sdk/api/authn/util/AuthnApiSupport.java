/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk.api.authn.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This stand-in's own convention: a request whose Accept header names application/json is an
 * authentication API request, and the action it posts is named in the X-Authn-Action header.
 * States and errors are written as JSON.
 */
public class AuthnApiSupport {
    public static final String ACTION_HEADER = "X-Authn-Action";
    private static final String JSON = "application/json";
    private static final AuthnApiSupport DEFAULT = new AuthnApiSupport();
    private final ObjectMapper objectMapper = new ObjectMapper();

    public static AuthnApiSupport getDefault() {
        return DEFAULT;
    }

    public boolean isApiRequest(HttpServletRequest req) {
        String accept = req.getHeader("Accept");
        return accept != null && accept.contains(JSON);
    }

    public String getActionId(HttpServletRequest req) {
        return isApiRequest(req) ? req.getHeader(ACTION_HEADER) : null;
    }

    /** Writes {"status": ..., "actions": [...]} with the model's properties beside them. */
    public <T> void writeAuthnStateResponse(HttpServletResponse resp, AuthnStateSpec<T> state, T model)
        throws IOException {
        ObjectNode body = objectMapper.valueToTree(model);
        body.put("status", state.getStatus());
        body.set("actions", objectMapper.valueToTree(state.getActionIds()));
        write(resp, HttpServletResponse.SC_OK, body);
    }

    public void writeErrorResponse(HttpServletResponse resp, String code, String message) throws IOException {
        write(resp, HttpServletResponse.SC_BAD_REQUEST,
              objectMapper.createObjectNode().put("code", code).put("message", message));
    }

    private void write(HttpServletResponse resp, int status, ObjectNode body) throws IOException {
        resp.setStatus(status);
        resp.setContentType(JSON + ";charset=UTF-8");
        resp.getWriter().write(objectMapper.writeValueAsString(body));
    }
}
