package com.teltatec.adapters.iddataweb.api.model;

/**
 * Sub components of the AXN attribute types, the keys of an attribute's values.
 */
public enum AxnSubComponent {
	AP_SESSION_ID("apSessionID"),
	FUZZY_DEVICE_ID("fuzzyDeviceID"),
	FIRST_NAME("firstName"),
	LAST_NAME("lastName"),
	EMAIL("email"),
	PHONE_NUMBER("phoneNumber");

	private final String value;

	AxnSubComponent(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
