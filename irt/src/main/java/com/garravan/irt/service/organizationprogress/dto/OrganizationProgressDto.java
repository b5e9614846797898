/*
 * Holds one organization progress record: license, organization and event type fixed at
 * construction, plus optional extra data kept as a JSON string. The string and a lazily parsed
 * AdditionalData object are kept in step. To change the extra data, mutate the object returned by
 * getDeserializedAdditionalData and then call serializeAdditionalData(); otherwise
 * getAdditionalData keeps returning the old string.
 */
package com.garravan.irt.service.organizationprogress.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Domain model representing event of metric collected for organization
 */
public class OrganizationProgressDto {

    private static final ObjectMapper jsonMapper = new ObjectMapper();

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for OrganizationProgressDto model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields an empty AdditionalData instead of null, and malformed JSON is
            // rethrown as DataDeserializationException with the input in its message.
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException e) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for OrganizationProgressDto model.", serializedAdditionalData), e);
        }
    }

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;


    public AdditionalData getDeserializedAdditionalData() {
        // Parses only while the cache is empty, so later calls return the same object and edits
        // made to it persist until setAdditionalData clears it.
        if(deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }

        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next getDeserializedAdditionalData parse the new
        // string instead of returning the object built from the old one.
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Assigns the field directly rather than through setAdditionalData so the cached object is
        // kept; when the string was null, this stores the JSON of an empty AdditionalData.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    private final String licenseId;
    private final String organizationId;
    private final OrganizationProgressEventType eventType;
    private String additionalData;


    public OrganizationProgressDto(final String licenseId, final String organizationId, final OrganizationProgressEventType eventType) {
        this.licenseId = licenseId;
        this.organizationId = organizationId;
        this.eventType = eventType;
    }

    public String getLicenseId() {
        return this.licenseId;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    public OrganizationProgressEventType getEventType() {
        return this.eventType;
    }

    public String getAdditionalData() {
        return this.additionalData;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private String garravanVersion;
        private String javaVersion;
        private String logonMode;
        private String dbType;
    }

}
