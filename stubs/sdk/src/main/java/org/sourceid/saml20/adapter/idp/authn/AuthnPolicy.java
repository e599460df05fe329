/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.idp.authn;

/** What the host asks of a login in the legacy lookup. */
public class AuthnPolicy {
}
