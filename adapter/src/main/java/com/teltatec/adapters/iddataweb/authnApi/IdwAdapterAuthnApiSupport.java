/*
 * Checks posted authentication API actions against the adapter's states and writes the
 * device-profiling state response. Each check and write goes through one AuthnApiSupport instance.
 * isValidAuthnApiPost both decides and, on rejection, writes the error response itself.
 */
package com.teltatec.adapters.iddataweb.authnApi;

import com.teltatec.adapters.iddataweb.authnApi.state.StateSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The adapter's part of the authentication API: which actions its states allow, and its JSON
 * state responses.
 */
public class IdwAdapterAuthnApiSupport {
    /**
     * The only state spec, kept in an immutable list. A spec added here makes its own actions
     * valid in isValidAuthnApiPost.
     */
    private static final List<AuthnStateSpec<?>> AUTHN_STATE_SPECS = List.of(StateSpec.DEVICE_PROFILE_REQUIRED);
    private final AuthnApiSupport authnApiSupport = AuthnApiSupport.getDefault();

    public static List<AuthnStateSpec<?>> getAuthnStateSpecs() {
        return AUTHN_STATE_SPECS;
    }

    /**
     * True where the posted action is one that the state allows; otherwise an error response is
     * written and false returned.
     */
    public boolean isValidAuthnApiPost(HttpServletRequest req, HttpServletResponse resp, String status)
        throws IOException {
        String actionId = authnApiSupport.getActionId(req);
        // A post passes only when some spec has this exact status and lists this action. For
        // example, status DEVICE_PROFILE_REQUIRED with action continueAuthentication passes, while
        // any other pairing gets INVALID_ACTION.
        boolean allowed = AUTHN_STATE_SPECS.stream()
            .anyMatch(state -> state.getStatus().equals(status) && state.getActionIds().contains(actionId));

        if (!allowed) {
            authnApiSupport.writeErrorResponse(resp, "INVALID_ACTION",
                                               "The action '" + actionId + "' is not allowed in state "
                                               + status + ".");
        }
        return allowed;
    }

    public boolean isContinueAuthenticationRequest(HttpServletRequest req) {
        // The constant is the receiver of equals, so a missing (null) action id gives false rather
        // than an exception.
        return StateSpec.CONTINUE_AUTHENTICATION.equals(authnApiSupport.getActionId(req));
    }

    public void writeDeviceProfileRequiredResponse(HttpServletRequest req, HttpServletResponse resp,
                                                   String deviceProfilingScriptUrl,
                                                   int deviceProfilingTimeout) throws IOException {
        // The LinkedHashMap keeps both model keys in insertion order.
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("deviceProfilingScriptUrl", deviceProfilingScriptUrl);
        model.put("deviceProfilingTimeout", deviceProfilingTimeout);
        authnApiSupport.writeAuthnStateResponse(resp, StateSpec.DEVICE_PROFILE_REQUIRED, model);
    }
}
