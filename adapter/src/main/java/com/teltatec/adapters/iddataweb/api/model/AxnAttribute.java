package com.teltatec.adapters.iddataweb.api.model;

/**
 * An AXN attribute type paired with one of its sub components. The value, e.g.
 * "FullName.firstName", is what the optional AXN attributes table shows.
 */
public enum AxnAttribute {
	AP_SESSION_ID(AxnAttributeType.AP_SESSION_ID, AxnSubComponent.AP_SESSION_ID),
	FUZZY_DEVICE_ID(AxnAttributeType.FUZZY_DEVICE_ID, AxnSubComponent.FUZZY_DEVICE_ID),
	FIRST_NAME(AxnAttributeType.FULL_NAME, AxnSubComponent.FIRST_NAME),
	LAST_NAME(AxnAttributeType.FULL_NAME, AxnSubComponent.LAST_NAME),
	EMAIL(AxnAttributeType.EMAIL, AxnSubComponent.EMAIL),
	PHONE_NUMBER(AxnAttributeType.PHONE, AxnSubComponent.PHONE_NUMBER);

	private final AxnAttributeType attributeType;
	private final AxnSubComponent subComponent;

	AxnAttribute(final AxnAttributeType attributeType, final AxnSubComponent subComponent) {
		this.attributeType = attributeType;
		this.subComponent = subComponent;
	}

	public AxnAttributeType getAttributeType() {
		return attributeType;
	}

	public AxnSubComponent getSubComponent() {
		return subComponent;
	}

	public String getValue() {
		return attributeType.getValue() + "." + subComponent.getValue();
	}
}
