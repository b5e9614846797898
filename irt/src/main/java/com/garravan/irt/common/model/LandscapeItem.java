/*
 * Entity for one landscape item that keeps its extra settings both as a JSON string and as a
 * lazily parsed AdditionalData object. getDeserializedAdditionalData parses the string on first
 * use and caches the result. setAdditionalData drops that cache, and serializeAdditionalData()
 * writes the cached object back into the string, so edits made to the parsed object reach the
 * string only after that call. It also builds a display definition from the system description and
 * the agent system id.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.UserInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
@NoArgsConstructor
@ToString(callSuper = true)
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public class LandscapeItem extends AbstractEntity {

    /**
     * Filled with the system description and then the agent system id, so ("Dev", "ABC") gives
     * "Dev(ABC)".
     */
    public static final String LANDSCAPE_ITEM_DEFINITION_TEMPLATE = "%s(%s)";

    /**
     * Equality and hash code use only the fields marked Include plus the superclass part, so
     * additionalData, the possibility and status flags, reviewers and agent do not affect them.
     */
    @EqualsAndHashCode.Include
    private String agentId;

	@EqualsAndHashCode.Include
	private String landscapeId;

    @EqualsAndHashCode.Include
    private String tagId;

	@EqualsAndHashCode.Include
	private String systemDescription;

	@EqualsAndHashCode.Include
	private boolean virtual;

	@EqualsAndHashCode.Include
	private int orderNum;

	@EqualsAndHashCode.Include
	private boolean requireApproval;

	private String additionalData;

    /**
     * Cached parse of additionalData, kept out of JSON; null means the string has not been parsed
     * since it was last set.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private String agentSystemId;

    private boolean possibilityToImportTo = false;

	private boolean possibilityToCompleteTransport = false;

	private boolean possibilityToRollback = false;

	private boolean allTransportItemsAlreadyImported = false;

	private boolean allTransportItemsSkipped = false;

    private List<UserInfo> reviewers;

    @JsonIgnore
    private Agent agent;

    /**
     * Hidden from JSON so that Jackson does not serialize the object into itself through a self
     * property.
     */
    @JsonIgnore
    public LandscapeItem getSelf() {
        return this;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for LandscapeItem model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a new empty AdditionalData instead of a parse, and any read
            // failure is rethrown as DataDeserializationException carrying the bad string.
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for LandscapeItem model.", serializedAdditionalData), ex);
        }
    }

    public static String createLandscapeItemDefinition(String systemDescription, String agentSystemId) {
        // A null or blank agent system id is replaced, so ("Dev", " ") gives "Dev(no-data)".
        return String.format(LANDSCAPE_ITEM_DEFINITION_TEMPLATE, systemDescription, StringUtils.defaultIfBlank(agentSystemId, "no-data"));
    }

    public String getLandscapeItemDefinition() {
        return createLandscapeItemDefinition(systemDescription, agentSystemId);
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parses only when nothing is cached, so the string is read once until setAdditionalData
        // clears the cache.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing first makes the next getDeserializedAdditionalData reparse the new string
        // instead of returning the object parsed from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the getter so an unparsed string is parsed first; a null string is thereby
        // replaced by the JSON of an empty AdditionalData.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * tagId, possibilityToCompleteTransport and possibilityToRollback are not parameters, so
     * instances made by the builder or copied with toBuilder leave them null or false.
     */
    @Builder(toBuilder = true)
    private LandscapeItem(String id, String agentId, String landscapeId, String systemDescription, boolean virtual, int orderNum,
                          boolean requireApproval, String additionalData, String agentSystemId,
                          boolean possibilityToImportTo, boolean allTransportItemsAlreadyImported,
                          boolean allTransportItemsSkipped, List<UserInfo> reviewers, Agent agent) {
        super(id);
        this.agentId = agentId;
        this.landscapeId = landscapeId;
        this.systemDescription = systemDescription;
        this.virtual = virtual;
        this.orderNum = orderNum;
        this.requireApproval = requireApproval;
        this.additionalData = additionalData;
        this.agentSystemId = agentSystemId;
        this.possibilityToImportTo = possibilityToImportTo;
        this.allTransportItemsAlreadyImported = allTransportItemsAlreadyImported;
        this.allTransportItemsSkipped = allTransportItemsSkipped;
        this.reviewers = reviewers;
        this.agent = agent;
    }

    @Setter
    @Getter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        private List<String> reviewerEmails;

        private boolean deployAfterTransport = false;
        public List<String> getReviewerEmails() {
            // Creates and keeps an empty list on first access, so callers can add emails without a
            // null check.
            if (reviewerEmails == null) {
                reviewerEmails = new ArrayList<>();
            }
            return reviewerEmails;
        }
    }
}
