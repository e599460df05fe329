package com.teltatec.adapters.iddataweb.util;

import com.shaded.iddataweb.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one ObjectMapper that the adapter shares; it is thread-safe once configured.
 */
public final class ObjectMapperUtil {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ObjectMapperUtil() {
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }
}
