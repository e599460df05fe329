package com.teltatec.adapters.iddataweb.api.model;

import com.shaded.iddataweb.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of a trust-device request: the transaction (asi) that verified the device, the API key,
 * the user's credential and the fuzzy device id attribute.
 */
public class TrustDeviceRequest {
	private final String asi;
	private final String apiKey;
	private final String credential;
	private final List<UserAttribute> userAttributes;

	public TrustDeviceRequest(final String asi, final String apiKey, final String credential,
							  final List<UserAttribute> userAttributes) {
		this.asi = asi;
		this.apiKey = apiKey;
		this.credential = credential;
		this.userAttributes = userAttributes;
	}

	public String getAsi() {
		return asi;
	}

	@JsonProperty("apikey")
	public String getApiKey() {
		return apiKey;
	}

	public String getCredential() {
		return credential;
	}

	public List<UserAttribute> getUserAttributes() {
		return userAttributes;
	}
}
