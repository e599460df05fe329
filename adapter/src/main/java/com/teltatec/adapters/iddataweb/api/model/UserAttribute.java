package com.teltatec.adapters.iddataweb.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An attribute of the user sent to or received from ID DataWeb: its AXN attribute type and the
 * values of its sub components, e.g. {"attributeType": "FullName", "values": {"firstName": "Ann"}}.
 */
public class UserAttribute {
	private String attributeType;
	private Map<String, Object> values = new LinkedHashMap<>();

	public UserAttribute() {
	}

	public UserAttribute(final String attributeType, final Map<String, Object> values) {
		this.attributeType = attributeType;
		this.values = values;
	}

	UserAttribute(final AxnAttribute axnAttribute, final String value) {
		this(axnAttribute.getAttributeType().getValue(), new LinkedHashMap<>());
		values.put(axnAttribute.getSubComponent().getValue(), value);
	}

	public String getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(final String attributeType) {
		this.attributeType = attributeType;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(final Map<String, Object> values) {
		this.values = values;
	}
}
