package com.teltatec.adapters.iddataweb.api.model;

/**
 * The device-profiling session id of this login.
 */
public class ApSessionIdAttribute extends UserAttribute {
	public ApSessionIdAttribute(final String apSessionId) {
		super(AxnAttribute.AP_SESSION_ID, apSessionId);
	}
}
