/*
 * Carries the filters for searching tracked-object name mappings within one organization, whose id
 * is passed to the superclass. Instances come from builder(organizationId), the public
 * constructors, or toBuilder() on an existing instance.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Equality and hash code include the superclass's result via callSuper=true, while toString leaves
 * the inherited fields out.
 */
@ToString
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class TrackedObjectNameMappingSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> correlationIds;
    private List<String> globalCorrelationIds;
    private List<String> landscapeItemIds;
    private List<String> trackedObjectGroupIds;
    /**
     * Boxed Boolean lets null stay distinct from false, and both the constructor and toBuilder
     * pass null through unchanged.
     */
    private Boolean source;
    private Boolean relatedObjectDeleted;
    private List<TrackedObjectType> objectTypes;
    private List<String> objectNames;

    public TrackedObjectNameMappingSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder")
    public TrackedObjectNameMappingSearchCriteria(
        String organizationId,
        List<String> correlationIds,
        List<String> globalCorrelationIds,
        List<String> landscapeItemIds,
        List<String> trackedObjectGroupIds,
        Boolean source,
        Boolean relatedObjectDeleted,
        List<TrackedObjectType> objectTypes,
        List<String> objectNames
    ) {
        super(organizationId);
        this.correlationIds = correlationIds;
        this.globalCorrelationIds = globalCorrelationIds;
        this.landscapeItemIds = landscapeItemIds;
        this.trackedObjectGroupIds = trackedObjectGroupIds;
        this.source = source;
        this.relatedObjectDeleted = relatedObjectDeleted;
        this.objectTypes = objectTypes;
        this.objectNames = objectNames;
    }

    /**
     * Starts a builder with organizationId already filled so every built instance receives one
     * unless the caller overwrites it.
     */
    public static TrackedObjectNameMappingSearchCriteriaBuilder builder(String organizationId) {
        return TrackedObjectNameMappingSearchCriteria.hiddenBuilder().organizationId(organizationId);
    }

    public static TrackedObjectNameMappingSearchCriteriaBuilder hiddenBuilder() {
        return new TrackedObjectNameMappingSearchCriteriaBuilder();
    }

    /**
     * Copies each field into a new builder by reference, so the lists are shared with this
     * instance rather than duplicated.
     */
    public TrackedObjectNameMappingSearchCriteriaBuilder toBuilder() {
        return new TrackedObjectNameMappingSearchCriteriaBuilder()
                .organizationId(this.organizationId)
                .correlationIds(this.correlationIds)
                .globalCorrelationIds(this.globalCorrelationIds)
                .landscapeItemIds(this.landscapeItemIds)
                .trackedObjectGroupIds(this.trackedObjectGroupIds)
                .source(this.source)
                .relatedObjectDeleted(this.relatedObjectDeleted)
                .objectTypes(this.objectTypes)
                .objectNames(this.objectNames);
    }
}
