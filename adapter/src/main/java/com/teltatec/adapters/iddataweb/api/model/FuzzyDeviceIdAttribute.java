package com.teltatec.adapters.iddataweb.api.model;

/**
 * The fuzzy device id that ID DataWeb derived from the device profile.
 */
public class FuzzyDeviceIdAttribute extends UserAttribute {
	public FuzzyDeviceIdAttribute(final String fuzzyDeviceId) {
		super(AxnAttribute.FUZZY_DEVICE_ID, fuzzyDeviceId);
	}
}
