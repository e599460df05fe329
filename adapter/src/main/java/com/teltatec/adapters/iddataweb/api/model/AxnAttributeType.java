/*
 * Maps each attribute type to the exact name that AxnAttribute.getValue puts before the dot, e.g.
 * "FullName".
 */
package com.teltatec.adapters.iddataweb.api.model;

/**
 * AXN attribute types known to the adapter.
 */
public enum AxnAttributeType {
	AP_SESSION_ID("APSessionID"),
	FUZZY_DEVICE_ID("FuzzyDeviceID"),
	FULL_NAME("FullName"),
	EMAIL("Email"),
	PHONE("Phone");

	private final String value;

	AxnAttributeType(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
