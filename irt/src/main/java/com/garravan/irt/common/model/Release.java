/*
 * Release entity holding status, creator and release metadata, default ticket settings, linked
 * landscapes, tickets and integration scenarios, plus extra data stored as a JSON string. The
 * extra data has two forms: the raw additionalData string and a cached AdditionalData object.
 * getDeserializedAdditionalData parses the string on first use and caches the result,
 * setAdditionalData clears that cache, and serializeAdditionalData writes the object back into the
 * string. Callers that edit the object must call serializeAdditionalData before the string is read
 * or persisted.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.release.ReleaseIntegrationScenario;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Getter
@NoArgsConstructor
@Setter
@ToString
public class Release extends AbstractEntity {

    @JsonIgnore
    private String organizationId;
    private String title;
    private String version;
    private Date creationDate;
    private String createdBy;
    private Date releaseDate;
    private String releasedBy;
    /**
     * New releases start as DRAFT unless a status is set.
     */
    private ReleaseStatus status = ReleaseStatus.DRAFT;
    private String defaultAssigneeEmail;
    private TicketType defaultTicketType;
    private String defaultSourceLandscapeId;
    private String defaultTargetLandscapeId;
    private String defaultMigrationLandscapeId;
    @ToString.Exclude
    private String additionalData;

    /**
     * Cached parse of additionalData, kept out of JSON so only the string form is written.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private Landscape defaultSourceLandscape;
    private Landscape defaultTargetLandscape;
    private Landscape defaultMigrationLandscape;

    private List<Ticket> tickets;

    private List<ReleaseIntegrationScenario> integrationScenarios;

    private Integer ticketsCount;

    /**
     * DEVELOPMENT selects the target landscape id and MIGRATION the migration one; any other type,
     * including null, returns null. Calling equals on the constant keeps a null type from
     * throwing.
     */
    public String getDefaultMainLandscapeId() {
        String landscapeId = null;
        if (TicketType.DEVELOPMENT.equals(defaultTicketType)) {
            landscapeId = defaultTargetLandscapeId;
        } else if (TicketType.MIGRATION.equals(defaultTicketType)) {
            landscapeId = defaultMigrationLandscapeId;
        }
        return landscapeId;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for TestCase model.", additionalData), ex
            );
        }
    }

    /**
     * A null string yields a fresh empty AdditionalData rather than null, and parse failures are
     * rethrown as DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                    ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                    : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing additional data %s for TestCase model.", serializedAdditionalData), ex
            );
        }
    }

    @JsonIgnore
    public Release getSelf() {
        return this;
    }

    /**
     * Parses only while the cache is empty, so later reads return the same object and edits made
     * to it last until setAdditionalData resets the cache.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }

        return deserializedAdditionalData;
    }

    /**
     * Clearing the cache makes the next getDeserializedAdditionalData parse the new string instead
     * of returning the object built from the old one.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Assigns the field directly rather than through the setter, so the cached object survives. If
     * nothing was read yet, it parses the string and reserializes it.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    public static class AdditionalData implements Serializable {
    }
}
