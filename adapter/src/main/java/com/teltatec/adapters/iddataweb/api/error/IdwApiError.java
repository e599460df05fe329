package com.teltatec.adapters.iddataweb.api.error;

/**
 * Error codes that the ID DataWeb API answers with.
 */
public enum IdwApiError {
	AUTHORIZATION_FAILURE("AUTHORIZATION_FAILURE"),
	INVALID_SERVICE("INVALID_SERVICE"),
	INVALID_INPUTS("INVALID_INPUTS");

	private final String value;

	IdwApiError(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
