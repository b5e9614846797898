/*
 * A ticket entity carrying identifiers, status, landscape and release references, linked tags,
 * test cases, alerts, transports and relations to other tickets. Its extra data lives in the
 * additionalData JSON string, backed by a lazily parsed AdditionalData object. Reading that object
 * parses the string once and caches it, setting a new string clears the cache, and
 * serializeAdditionalData writes the cached object back. Callers that change the parsed object
 * must call serializeAdditionalData before the string is used again. Relation helpers read
 * ticketRelations to find technical ticket ids in either direction.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.transport.Transport;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@ToString(callSuper = true)
public class Ticket extends AbstractEntity {
    @JsonIgnore
    private String organizationId;
    private String testingTemplateId;
    private String name;
    private TicketType ticketType;
    private TicketStatus status;
    private String descriptionLog;
    private Date creationDate;
    private String createdBy;
    private String releaseId;
    private String assigneeEmail;
    private String technicalTicketId;
    private String externalTicketId;
    private String sourceLandscapeId;
    private String targetLandscapeId;
    private String migrationLandscapeId;
    private String additionalData;
    /**
     * Left out of JSON because the additionalData string carries the same content.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;
    private String externalTicketLink;
    private List<TrackedObject> cttProObjects;
    private List<Tag> tags;
    @JsonIgnore
    private List<String> tagIds;

    private List<TestCase> testCases;

    private TestingTemplateRun lastTestingTemplateRun;

    private List<Alert> alerts;

    @JsonIgnore
    private List<TicketRelation> ticketRelations;

    /**
     * Left out of toString output.
     */
    @ToString.Exclude
    private List<Transport> transports;

    private List<TicketShortInfo> ticketsRelatedToTheSameBatch;

    private TestingTemplate testingTemplate;

    private Landscape sourceLandscape;
    private Landscape targetLandscape;
    private Landscape migrationLandscape;
    private Release release;
    private String releaseTitle;
    private ResultStatus lastRunStatus;
    private Set<String> targetSystemsToApplyImport;
    private boolean readyForImport;

    private String mainLandscapeName;

    @JsonIgnore
    private Map<String, String> transportIdToLandscapeItemIdMap;

    @JsonIgnore
    private List<LandscapeItem> landscapeItems;

    private String inboundMessage;

    private String createdByDisplayedName;

    // lazily deserialized from the additionalData JSON string
    public AdditionalData getDeserializedAdditionalData() {
        // After one successful call the cache is never null, since a null string still yields an
        // empty AdditionalData.
        if (this.deserializedAdditionalData == null) {
            // Goes through the static overload, which stores the result with the setter.
            deserializeAdditionalData(this);
        }
        return this.deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Ticket model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string gives a fresh empty AdditionalData rather than null.
            return serializedAdditionalData != null
                    ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                    : new AdditionalData();
        } catch (IOException ex) {
            // Wraps the parse failure, and the message includes the raw string that failed.
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Ticket model.", serializedAdditionalData), ex);
        }
    }

    public static void deserializeAdditionalData(Ticket ticket) {
        ticket.setDeserializedAdditionalData(deserializeAdditionalData(ticket.additionalData));
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next read parse the new string; otherwise
        // serializeAdditionalData would write the old object back over it.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Parses first if nothing is cached. For example, a null string becomes an empty
        // AdditionalData, which is then written out as its JSON form.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public Set<String> getDependsOnTechnicalTicketIds() {
        // With no relations it returns an empty set and never touches this.id.
        if (CollectionUtils.isEmpty(this.ticketRelations)) {
            return new LinkedHashSet<>();
        }
        Set<String> ticketIds = new LinkedHashSet<>();
        for (TicketRelation ticketRelation : this.ticketRelations) {
            // This ticket must be the first side, so the second ticket is a dependency. Each
            // relation needs its first id set and its second Ticket loaded. The LinkedHashSet
            // keeps relation order and drops repeated ids.
            if (ticketRelation.getFirstTicketId().equals(this.id)) {
                ticketIds.add(ticketRelation.getSecondTicket().getTechnicalTicketId());
            }
        }
        return ticketIds;
    }

    public Set<String> getDependentTechnicalTicketIds() {
        if (CollectionUtils.isEmpty(this.ticketRelations)) {
            return new LinkedHashSet<>();
        }
        Set<String> ticketIds = new LinkedHashSet<>();
        for (TicketRelation ticketRelation : this.ticketRelations) {
            // This is the mirror of the method above: when this ticket is the second side, the
            // first ticket depends on it.
            if (ticketRelation.getSecondTicketId().equals(this.id)) {
                ticketIds.add(ticketRelation.getFirstTicket().getTechnicalTicketId());
            }
        }
        return ticketIds;
    }

    public Landscape getMainLandscape() {
        Landscape landscape = null;
        // DEVELOPMENT picks the target landscape and MIGRATION picks the migration landscape. Any
        // other type, or a null type, gives null.
        if (TicketType.DEVELOPMENT.equals(this.ticketType)) {
            landscape = this.targetLandscape;
        } else if (TicketType.MIGRATION.equals(this.ticketType)) {
            landscape = this.migrationLandscape;
        }
        return landscape;
    }

    public String getMainLandscapeId() {
        String landscapeId = null;
        // The same choice by type as getMainLandscape, but it returns ids, so it works without
        // loaded Landscape objects.
        if (TicketType.DEVELOPMENT.equals(this.ticketType)) {
            landscapeId = this.targetLandscapeId;
        } else if (TicketType.MIGRATION.equals(this.ticketType)) {
            landscapeId = this.migrationLandscapeId;
        }
        return landscapeId;
    }

    public List<Tag> getTags() {
        // Creates the list on first access so addTag works even when tags was never set.
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public void addTag(Tag tag) {
        getTags().add(tag);
    }

    @Data
    @NoArgsConstructor
    @ToString
    public static class AdditionalData implements Serializable {
        @Deprecated
        private String externalTicketId;
        private Set<String> sourceTrackedObjectGroupIds;

        public Set<String> getSourceTrackedObjectGroupIds() {
            // Creates the set on first access so callers can add group ids without a null check.
            if (sourceTrackedObjectGroupIds == null) {
                sourceTrackedObjectGroupIds = new HashSet<>();
            }
            return sourceTrackedObjectGroupIds;
        }
    }

    /**
     * Returns the object itself, and JsonIgnore keeps this property out of JSON output.
     */
    @JsonIgnore
    public Ticket getSelf() {
        return this;
    }
}
