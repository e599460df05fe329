/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package org.sourceid.saml20.adapter.idp.authn;

import com.teltatec.sdk.IdpAuthenticationAdapterV2;

import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

/** What an adapter tells the host of itself: name, attribute contract and admin screen. */
public class IdpAuthnAdapterDescriptor {
    private final String name;
    private final Set<String> attributeContract;
    private final AdapterConfigurationGuiDescriptor guiDescriptor;

    public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapterV2 adapter, String name,
                                     Set<String> attributeContract, boolean supportsExtendedContract,
                                     AdapterConfigurationGuiDescriptor guiDescriptor,
                                     boolean supportsApiOnly) {
        this.name = name;
        this.attributeContract = attributeContract;
        this.guiDescriptor = guiDescriptor;
    }

    public String getName() {
        return name;
    }

    public Set<String> getAttributeContract() {
        return attributeContract;
    }

    public AdapterConfigurationGuiDescriptor getGuiDescriptor() {
        return guiDescriptor;
    }
}
