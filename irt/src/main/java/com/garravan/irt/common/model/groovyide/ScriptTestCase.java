/*
 * Holds a named script test case, whose extra details are kept as a JSON string in additionalData
 * and also as a parsed AdditionalData object that is built only when first asked for. Reads go
 * through getDeserializedAdditionalData, which parses the string once and caches the object.
 * setAdditionalData drops that cache so the next read parses the new string. Changes made to the
 * cached object stay only in memory until serializeAdditionalData() writes them back to the
 * string. All instances share one static Jackson mapper.
 */
package com.garravan.irt.common.model.groovyide;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@ToString
public class ScriptTestCase extends AbstractEntity {
    /**
     * Configured once in the static initializer, before any use, and shared by every instance;
     * Jackson mappers are thread-safe once configured.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    static {
        jsonMapper.registerModule(new Jdk8Module());
        // Reading skips unknown JSON keys, and writing omits null fields; an AdditionalData with
        // both fields null is written as {}.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    private String name;
    private String trackedObjectGroupId;
    private String functionHash;

    /**
     * This JSON string is the stored form; deserializedAdditionalData is only a cache of it.
     */
    private String additionalData;

    /**
     * Kept out of JSON so the parsed copy is never written next to the string it came from.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    @Getter
    @Setter
    @EqualsAndHashCode
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    public static class AdditionalData implements Serializable {
        private List<Argument> arguments;
        private ScriptTestCaseRunResult expectedResult;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for ScriptTestCase model.", additionalData),
                ex
            );
        }
    }

    /**
     * A null string gives a new AdditionalData with both fields null rather than an error;
     * malformed JSON raises DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for ScriptTestCase model.", serializedAdditionalData),
                ex
            );
        }
    }

    /**
     * Parses only while the cache is null, so later changes to the additionalData field that
     * bypass the setter are not seen.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first keeps the object from pointing to data from the previous
        // string.
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Call this after editing the cached object, or the string keeps the old content.
     */
    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }
}
