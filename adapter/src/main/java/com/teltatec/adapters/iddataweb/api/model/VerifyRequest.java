package com.teltatec.adapters.iddataweb.api.model;

import java.util.List;

/**
 * Body of a verify request: the user's credential and the user attributes.
 */
public class VerifyRequest {
	private final String credential;
	private final List<UserAttribute> userAttributes;

	public VerifyRequest(final String credential, final List<UserAttribute> userAttributes) {
		this.credential = credential;
		this.userAttributes = userAttributes;
	}

	public String getCredential() {
		return credential;
	}

	public List<UserAttribute> getUserAttributes() {
		return userAttributes;
	}
}
