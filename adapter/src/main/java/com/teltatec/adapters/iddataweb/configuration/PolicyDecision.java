package com.teltatec.adapters.iddataweb.configuration;

/**
 * The policy decisions that ID DataWeb gives, and that the fallback value is chosen from.
 */
public enum PolicyDecision {
    APPROVE("approve"),
    DENY("deny"),
    OBLIGATION("obligation");

    private final String value;

    PolicyDecision(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
