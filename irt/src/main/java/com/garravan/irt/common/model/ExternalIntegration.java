/*
 * Keeps an alert target's settings in two forms: the JSON string in additionalData and a parsed
 * AdditionalData cached beside it. getDeserializedAdditionalData parses the string on first use.
 * setAdditionalData drops the cache, so the next read parses the new string.
 * serializeAdditionalData() writes the cached object back to the string, so edits to the cached
 * object reach the string only after that call. JSON failures are rethrown as
 * DataSerializationException or DataDeserializationException with Jackson's message.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;

/**
 * A target that alerts are forwarded to: an HTTP(S) endpoint, optionally with basic
 * authentication, or an email address. The basic-auth password is stored encrypted.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ExternalIntegration extends AbstractEntity {

    /**
     * The stub for password hiding.
     */
    public static final String PWD_STUB = "SECURED";

    private String organizationId;

    private String name;

    private ExternalIntegrationType integrationType;

    private String modifiedBy;

    private Date modificationDate;

    /**
     * The JSON string form. It is excluded from toString because it may hold the password.
     */
    @ToString.Exclude
    private String additionalData;

    /**
     * JsonIgnore keeps this cache out of the entity's JSON, so only the string form is written.
     */
    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    public AdditionalData getDeserializedAdditionalData() {
        // A null cache means nothing is parsed yet or the string was replaced since the last
        // parse. Either way the current string is read now.
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache before storing the string keeps a later read from returning data
        // parsed from the old string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data for ExternalIntegration model: %s", ex.getMessage()), ex
            );
        }
    }

    /**
     * A null string yields an empty AdditionalData rather than null.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data for ExternalIntegration model: %s", ex.getMessage()), ex
            );
        }
    }

    public static void deserializeAdditionalData(ExternalIntegration externalIntegration) {
        // Reads the field directly rather than through a getter, and sets the cache through its
        // setter.
        externalIntegration.setDeserializedAdditionalData(deserializeAdditionalData(externalIntegration.additionalData));
    }

    /**
     * Writes the cached object back to the string.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Replaces a stored password by the stub, in both forms of the additional data; call only on
     * objects sent out, never before saving.
     */
    public static void replacePasswordByStub(ExternalIntegration externalIntegration) {
        if (externalIntegration == null) {
            return;
        }
        AdditionalData deserialized = externalIntegration.getDeserializedAdditionalData();
        // The password is stubbed only when one is present; otherwise neither form changes. For
        // example, a string holding password "x" ends up holding "SECURED", and so does the cached
        // object.
        if (deserialized.getPassword() != null) {
            deserialized.setPassword(PWD_STUB);
            // Without this step only the cached object would carry the stub, while the string
            // still held the real password.
            externalIntegration.serializeAdditionalData();
        }
    }

    public static void replacePasswordByStub(List<ExternalIntegration> externalIntegrations) {
        if (CollectionUtils.isEmpty(externalIntegrations)) {
            return;
        }
        // Null elements are skipped by the single-object overload.
        externalIntegrations.forEach(ExternalIntegration::replacePasswordByStub);
    }

    @Data
    public static class AdditionalData implements Serializable {

        private String url;

        private boolean basicAuth;

        private String username;

        @ToString.Exclude
        private String password;

        private String email;
    }
}
