package com.teltatec.adapters.iddataweb.util;

import com.shaded.iddataweb.fasterxml.jackson.core.JsonProcessingException;
import com.shaded.iddataweb.fasterxml.jackson.databind.JsonNode;
import com.shaded.iddataweb.fasterxml.jackson.databind.ObjectMapper;

/**
 * Evaluates one JSON pointer against JSON texts.
 */
public class JsonPointerEvaluator {
    private final ObjectMapper objectMapper;
    private final String jsonPointer;

    public JsonPointerEvaluator(ObjectMapper objectMapper, String jsonPointer) {
        this.objectMapper = objectMapper;
        this.jsonPointer = jsonPointer;
    }

    /**
     * Returns the node at the pointer, or null where the JSON does not parse, the pointer is not a
     * valid JSON pointer or it points at nothing.
     */
    public JsonNode evaluateJsonPointer(String json) {
        try {
            JsonNode jsonNode = objectMapper.readTree(json).at(jsonPointer);
            return jsonNode.isMissingNode() ? null : jsonNode;
        } catch (JsonProcessingException | IllegalArgumentException e) {
            return null;
        }
    }
}
