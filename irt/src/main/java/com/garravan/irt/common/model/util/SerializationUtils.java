/*
 * Converts any object to JSON bytes and reads bytes back into a given class, using one shared
 * Jackson mapper. Jackson's IOException becomes the module's own unchecked serialization or
 * deserialization exception.
 */
package com.garravan.irt.common.model.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;

/**
 * Stores objects as JSON bytes and reads them back, computed properties written without a setter
 * (e.g. a report item's received flag) included.
 */
public final class SerializationUtils {

    /**
     * The mapper is built once and used by both methods; with FAIL_ON_UNKNOWN_PROPERTIES off, a
     * JSON property the target class cannot set is skipped instead of aborting the read.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private SerializationUtils() {
    }

    public static byte[] serialize(Object object) {
        try {
            return JSON_MAPPER.writeValueAsBytes(object);
        } catch (IOException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing %s", object), ex);
        }
    }

    public static <T> T deserialize(byte[] bytes, Class<T> clazz) {
        try {
            return JSON_MAPPER.readValue(bytes, clazz);
        } catch (IOException ex) {
            // The message names only the target class, not the bytes that failed to parse.
            throw new DataDeserializationException(String.format("Error occurred while deserializing %s", clazz.getSimpleName()), ex);
        }
    }
}
