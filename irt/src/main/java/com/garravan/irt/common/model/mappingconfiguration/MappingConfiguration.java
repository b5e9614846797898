/*
 * Models a mapping configuration as a list of short records describing agent integration objects.
 * It converts to and from JSON with one shared, statically configured Jackson mapper.
 * Deserializing a null string yields an empty configuration instead of an error. Malformed JSON
 * and write failures are wrapped in the project's data exceptions, with the offending input in the
 * message.
 */
package com.garravan.irt.common.model.mappingconfiguration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

@Data
public class MappingConfiguration {

    protected static final transient ObjectMapper jsonMapper = new ObjectMapper();

    static {
        jsonMapper.registerModule(new Jdk8Module());
        // Unknown JSON properties are ignored, so stored documents carrying extra fields still
        // load.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Null and empty values, such as an empty list, are left out of the output, so on reading
        // those fields come back null.
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    /**
     * FastDateFormat is thread-safe, so one static instance can be shared across threads.
     */
    protected static final transient FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    public static String serializeMappingConfiguration(MappingConfiguration mappingConfiguration) {
        try {
            return jsonMapper.writeValueAsString(mappingConfiguration);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing mappingConfiguration %s.", mappingConfiguration), ex);
        }
    }

    public static MappingConfiguration deserializeMappingConfiguration(String serializedMappingConfiguration) {
        try {
            // A null input returns a new instance whose agentIntegrationObjects is null, so
            // callers still have to handle a null list.
            return serializedMappingConfiguration != null ? jsonMapper.readValue(serializedMappingConfiguration, MappingConfiguration.class) : new MappingConfiguration();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing mappingConfiguration %s.", serializedMappingConfiguration), ex);
        }
    }

    private List<IntegrationObjectShortInfo> agentIntegrationObjects;


    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class IntegrationObjectShortInfo {
        private String id;

        private String title;

        private String agentId;
        private String agentSystemId;

        private String landscapeId;
        private String landscapeName;

        private String targetLandscapeItemId;
        private String targetLandscapeItemSystemDescription;

        /**
         * Nested entries of the same type let the configuration form a tree that JSON nests
         * recursively. The field is package-private, but the class-level Lombok annotations still
         * generate its accessors and builder entry.
         */
        List<IntegrationObjectShortInfo> testIntegrationObjects;
    }
}
