/*
 * Carries one tagging rule's settings as a mutable, serializable bean that is read and written
 * only through plain getters and setters, with no checks or derived values. Every reference field,
 * from the condition text to the object scope criteria and the agent system id list, starts out
 * null. Of the two flags, only applyOnSynchronization starts as true. A caller that leaves a field
 * unset therefore passes it on as null, or as false for applyConditionToInternalPayload.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.List;

/**
 * Implements Serializable, so for an instance to be written out, the ObjectScopeCriteria it holds
 * and the list given to setAgentSystemIds have to be serializable as well; otherwise Java
 * serialization fails with NotSerializableException.
 */
public class TaggingRuleDataExchange implements Serializable {

    private String tagName;
    private String displayedName;
    /**
     * Kept as free text; nothing here parses it or limits it to a range.
     */
    private String complexityRate;
    private String description;
    private TrackedObjectType objectType;
    private Platform platform;
    private EvaluatorType evaluatorType;
    /**
     * Stored as given, with no parsing or syntax check at this point.
     */
    private String condition;
    /**
     * Held as a String rather than a date type, so its format is whatever the caller writes.
     */
    private String creationDate;
    private String createdBy;
    /**
     * Defaults to false while applyOnSynchronization below defaults to true, so a bean built
     * without calling either setter has only synchronization enabled.
     */
    private boolean applyConditionToInternalPayload;
    private boolean applyOnSynchronization = true;
    private ObjectScopeCriteria objectScopeCriteria;
    /**
     * May be null when never set; an empty list and null are kept apart here.
     */
    private List<String> agentSystemIds;


    public String getTagName() {
        return tagName;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public String getComplexityRate() {
        return complexityRate;
    }

    public String getDescription() {
        return description;
    }

    public TrackedObjectType getObjectType() {
        return objectType;
    }

    public Platform getPlatform() {
        return platform;
    }

    public EvaluatorType getEvaluatorType() {
        return evaluatorType;
    }

    public String getCondition() {
        return condition;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public boolean isApplyConditionToInternalPayload() {
        return applyConditionToInternalPayload;
    }

    public boolean isApplyOnSynchronization() {
        return applyOnSynchronization;
    }

    public ObjectScopeCriteria getObjectScopeCriteria() {
        return objectScopeCriteria;
    }

    public List<String> getAgentSystemIds() {
        return agentSystemIds;
    }

    public void setTagName(final String tagName) {
        this.tagName = tagName;
    }

    public void setDisplayedName(final String displayedName) {
        this.displayedName = displayedName;
    }

    public void setComplexityRate(final String complexityRate) {
        this.complexityRate = complexityRate;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setObjectType(final TrackedObjectType objectType) {
        this.objectType = objectType;
    }

    public void setPlatform(final Platform platform) {
        this.platform = platform;
    }

    public void setEvaluatorType(final EvaluatorType evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    public void setCondition(final String condition) {
        this.condition = condition;
    }

    public void setCreationDate(final String creationDate) {
        this.creationDate = creationDate;
    }

    public void setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
    }

    public void setApplyConditionToInternalPayload(final boolean applyConditionToInternalPayload) {
        this.applyConditionToInternalPayload = applyConditionToInternalPayload;
    }

    public void setApplyOnSynchronization(final boolean applyOnSynchronization) {
        this.applyOnSynchronization = applyOnSynchronization;
    }

    public void setObjectScopeCriteria(final ObjectScopeCriteria objectScopeCriteria) {
        this.objectScopeCriteria = objectScopeCriteria;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getAgentSystemIds.
     */
    public void setAgentSystemIds(final List<String> agentSystemIds) {
        this.agentSystemIds = agentSystemIds;
    }
}
