package com.teltatec.adapters.iddataweb.authnApi.state;

import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

import java.util.List;
import java.util.Map;

/**
 * The adapter's authentication API states.
 */
public final class StateSpec {
    public static final String CONTINUE_AUTHENTICATION = "continueAuthentication";

    /**
     * The client must run the device-profiling script (deviceProfilingScriptUrl, waiting at most
     * deviceProfilingTimeout milliseconds), then post continueAuthentication.
     */
    public static final AuthnStateSpec<Map<String, Object>> DEVICE_PROFILE_REQUIRED =
        new AuthnStateSpec<>("DEVICE_PROFILE_REQUIRED", List.of(CONTINUE_AUTHENTICATION));

    private StateSpec() {
    }
}
