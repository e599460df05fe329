/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * Declares what a host calls on a login adapter; rawtypes is suppressed for the raw Map types in
 * the second lookup and logout.
 */
@SuppressWarnings("rawtypes")
public interface IdpAuthenticationAdapterV2 {
    IdpAuthnAdapterDescriptor getAdapterDescriptor();

    void configure(Configuration configuration);

    AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
                                     Map<String, Object> inParameters)
        throws AuthnAdapterException, IOException;

    /** The lookup of adapters written before the one above. */
    Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
                    AuthnPolicy authnPolicy, String resumePath)
        throws AuthnAdapterException, IOException;

    boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp,
                        String resumePath) throws AuthnAdapterException, IOException;

    Map<String, Object> getAdapterInfo();

    boolean isDeferAuthenticationSessionRegistration();
}
