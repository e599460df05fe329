package com.teltatec.adapters.iddataweb.configuration;

/**
 * The attributes of the adapter's attribute contract.
 */
public enum IdwAttribute {
    POLICY_DECISION("policyDecision");

    private final String value;

    IdwAttribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
