package com.teltatec.adapters.iddataweb.util;

import com.shaded.iddataweb.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public final class OptionalAttributesUtil {
    private OptionalAttributesUtil() {
    }

    /**
     * Reads each configured attribute (name -> JSON pointer) from the verify response JSON. A
     * text, number or boolean is given as text, an object or array as its JSON; an attribute
     * whose pointer finds nothing is left out.
     */
    public static Map<String, Object> retrieve(Map<String, String> optionalIdwAttributes, String json) {
        Map<String, Object> attributes = new HashMap<>();
        optionalIdwAttributes.forEach((name, jsonPointer) -> {
            JsonNode jsonNode = new JsonPointerEvaluator(ObjectMapperUtil.getObjectMapper(), jsonPointer)
                .evaluateJsonPointer(json);
            if (jsonNode != null) {
                attributes.put(name, jsonNode.isValueNode() ? jsonNode.asText() : jsonNode.toString());
            }
        });
        return attributes;
    }
}
