package com.teltatec.adapters.iddataweb.util;

import com.teltatec.adapters.iddataweb.api.model.AxnAttributeType;
import com.teltatec.adapters.iddataweb.api.model.AxnSubComponent;
import com.teltatec.adapters.iddataweb.api.model.UserAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OptionalAxnAttributeUtil {
    private OptionalAxnAttributeUtil() {
    }

    /**
     * Turns the chained attributes into user attributes for verify, one per AXN attribute type,
     * with a value for each of its configured sub components. A chained attribute that is absent
     * is left out.
     *
     * @param optionalAxnAttributes chained attribute name -> (AXN attribute type, sub component)
     */
    public static List<UserAttribute> getOptionalUserAttributes(
        Map<String, Object> chainedAttributes,
        List<Map.Entry<String, Map.Entry<AxnAttributeType, AxnSubComponent>>> optionalAxnAttributes) {
        Map<AxnAttributeType, Map<String, Object>> valuesByType = new LinkedHashMap<>();

        for (Map.Entry<String, Map.Entry<AxnAttributeType, AxnSubComponent>> entry : optionalAxnAttributes) {
            Object value = chainedAttributes.get(entry.getKey());
            if (value != null) {
                valuesByType.computeIfAbsent(entry.getValue().getKey(), type -> new LinkedHashMap<>())
                    .put(entry.getValue().getValue().getValue(), String.valueOf(value));
            }
        }

        List<UserAttribute> userAttributes = new ArrayList<>();
        valuesByType.forEach((type, values) -> userAttributes.add(new UserAttribute(type.getValue(), values)));
        return userAttributes;
    }
}
