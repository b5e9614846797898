/*
 * A tagging rule entity whose extra settings are stored as a JSON string in additionalData. A
 * parsed AdditionalData copy is cached next to it. getDeserializedAdditionalData parses the string
 * on first use and keeps the result. serializeAdditionalData() writes the cached object back into
 * the string, so changes to the object reach additionalData only after that call. A blank string
 * turns into criteria that select nothing plus empty tagging process info.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class TaggingRule extends AbstractEntity {

    private String tagName;
    private String tagId;
    private String displayedName;
    private String complexityRate;
    private String description;
    private TrackedObjectType objectType;
    private Platform platform;
    private ConditionType conditionType;
    private String condition;
    private Date creationDate;
    private String createdBy;
    private String organizationId;
    private Date lastCriteriaChangeDate;
    private List<Agent> agents;
    private boolean applyConditionToInternalPayload;
    private boolean applyOnSynchronization;
    private String additionalData;

    /**
     * Left out of JSON so only the string form is written. Setting additionalData after the cache
     * is built does not refresh it; set this field to null to force a new parse.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Turns Jackson's checked exception into DataSerializationException, with the value in the
     * message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TaggingRule model.",
                additionalData), ex);
        }
    }

    /**
     * Parses only when nothing is cached, so later calls return the same instance, including any
     * changes made to it.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static void deserializeAdditionalData(TaggingRule taggingRule) {
        // A null, empty or whitespace string gives the defaults, so a rule without data selects no
        // objects instead of failing.
        if (StringUtils.isNotBlank(taggingRule.additionalData)) {
            taggingRule.setDeserializedAdditionalData(deserializeAdditionalData(taggingRule.additionalData));
        } else {
            taggingRule.setDeserializedAdditionalData(new AdditionalData(new NullObjectScopeCriteria(), new TaggingProcessInfo()));
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // The "type" property inside objectScopeCriteria picks the criteria class, and an
            // unknown name fails. JsonProcessingException extends IOException, so parse errors
            // become DataDeserializationException.
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Agent model.", serializedAdditionalData), ex);
        }
    }

    public void serializeAdditionalData() {
        // Goes through the getter, so a rule with blank data is written with the defaults, and the
        // criteria then carry "type":"null-filter".
        this.additionalData = serializeAdditionalData(this.getDeserializedAdditionalData());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode(of = {"objectScopeCriteria", "taggingProcessInfo"})
    public static class AdditionalData implements Serializable {
        private ObjectScopeCriteria objectScopeCriteria;
        private TaggingProcessInfo taggingProcessInfo;

        // Creates the info on first access and never returns null, so serialization writes an
        // empty object instead of null.
        public TaggingProcessInfo getTaggingProcessInfo() {
            if (taggingProcessInfo == null) {
                taggingProcessInfo = new TaggingProcessInfo();
            }
            return taggingProcessInfo;
        }
    }
}
