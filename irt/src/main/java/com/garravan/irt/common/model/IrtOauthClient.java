/*
 * OAuth client entity whose extra settings are kept in two forms: a JSON string in additionalData
 * and a lazily built AdditionalData object. Reading the object parses the string on first use, and
 * setting the string discards the cached object. serializeAdditionalData() writes the object back
 * into the string, so edits made to the object must be followed by that call before the string is
 * read. The client can also be turned into a technical user for authorization.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class IrtOauthClient extends AbstractEntity {

    private String clientName;

    private String clientId;

    private String organizationId;

    private Date creationDate;

    private String createdBy;

    private String additionalData;

    /**
     * Kept out of JSON by Jackson, so only the string form travels.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for IrtOauthClient model.", additionalData), ex);
        }
    }

    /**
     * A null string yields a fresh empty AdditionalData instead of null, and parse failures are
     * wrapped in DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ?
                jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) :
                new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for IrtOauthClient model.", serializedAdditionalData), ex);
        }
    }

    public static void deserializeAdditionalData(IrtOauthClient irtOauthClient) {
        irtOauthClient.setDeserializedAdditionalData(deserializeAdditionalData(irtOauthClient.additionalData));
    }

    /**
     * Null input gives null output. The client name becomes both the technical id and, with "
     * technical user" appended, the display name; for example, "billing" gives "billing technical
     * user".
     */
    public static AuthorizedUser toAuthorizedUser(IrtOauthClient irtOauthClient) {
        if (irtOauthClient == null) {
            return null;
        }
        TechnicalUser technicalUser = new TechnicalUser();
        technicalUser.setOrganizationId(irtOauthClient.getOrganizationId());
        technicalUser.setName(String.format("%s technical user", irtOauthClient.getClientName()));
        technicalUser.setTechnicalId(irtOauthClient.getClientName());
        return technicalUser;
    }

    /**
     * Clears the cache so the next getDeserializedAdditionalData call reparses the new string.
     */
    public void setAdditionalData(String additionalData) {
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    public static class AdditionalData implements Serializable {

        private String scope;

    }

}
