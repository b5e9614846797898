/*
 * Entity holding transport settings for a landscape and tracked object, whose additional data
 * exists both as a JSON string and as a lazily parsed AdditionalData object.
 * getDeserializedAdditionalData parses the string on first access and caches the result.
 * setAdditionalData drops that cache, and serializeAdditionalData() writes the cached object back
 * into the string. Callers that change the parsed object must call serializeAdditionalData()
 * before the string is read or stored, or their edits never reach the string.
 */
package com.garravan.irt.common.model.transport;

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
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;

import static java.lang.String.format;

@Getter
@Setter
@ToString(callSuper = true)
public class TransportConfiguration extends AbstractEntity {

    /**
     * Shared by all instances and both static conversion methods; it is configured once in the
     * static block below before any conversion runs.
     */
    protected static final transient ObjectMapper jsonMapper = new ObjectMapper();

    static {
        // Jdk8Module lets Optional values map. Unknown JSON properties are ignored on read, beans
        // with no properties are written instead of raising an error, and null fields are left out
        // of the written JSON.
        jsonMapper.registerModule(new Jdk8Module());
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static final String PWD_STUB = "<non-blank pwd>";
    public static final String ENCRYPTED_VALUE_STUB = "<non-blank value>";

    private String landscapeId;
    private String trackedObjectGroupId;
    private String trackedObjectId;
    private boolean transportDenied;
    private String additionalData;
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for TransportConfiguration model.", additionalData),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null input yields a new empty AdditionalData, so callers get an object to fill
            // rather than null; malformed JSON is wrapped in DataDeserializationException.
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                format("Error occurred while deserializing additional data %s for TransportConfiguration model.", serializedAdditionalData),
                ex
            );
        }
    }

    /**
     * Parses additionalData only while no cached object exists and then returns that same instance
     * on later calls, so edits made to it persist until setAdditionalData clears the cache.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared first so the next getDeserializedAdditionalData parses the new
        // string instead of returning the object built from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached or freshly parsed object back into additionalData; with a null string and
     * no earlier parse this stores "{}", because the empty AdditionalData's null field is omitted.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * JSON payload kept in additionalData; its one field holds polymorphic data whose concrete
     * class is chosen by the type property.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private TransportConfigurationData transportConfigurationData;
    }

}
