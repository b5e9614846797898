/*
 * Holds filter values for an audit-entry search scoped to one organization. These include a
 * creation-date window given as a left and a right bound, and a map from event type to the set of
 * event names to match for it. Instances come from the one-argument constructor plus setters, or
 * from the Lombok builder. builder(organizationId) starts that builder with the organization id
 * already set. toBuilder() on an existing instance returns a builder preloaded with its values.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.Map;
import java.util.Set;

@Getter
@Setter
@ToString
public class AuditEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private Set<String> auditEntryIds;

    private Set<String> groupIds;

    private Date creationDateLeftBoundDate;

    private Date creationDateRightBoundDate;

    private boolean allowEmptyDateRangeFilter;

    private Set<String> creators;

    private Map<EventType, Set<EventName>> eventTypeAndNames;

    private Set<EventLevel> eventLevels;

    private Set<EntityType> entityTypes;

    private Set<String> entityIds;

    private Set<String> entityTitles;

    /**
     * Leaves every other field null, and allowEmptyDateRangeFilter false, until a setter assigns
     * it.
     */
    public AuditEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates AuditEntrySearchCriteriaBuilder from this constructor's parameters, so
     * build() passes every builder value here. A value left unset on the builder arrives as null,
     * or as false for allowEmptyDateRangeFilter. A new field needs a matching parameter and
     * assignment here, or neither the builder nor toBuilder() will carry it.
     */
    @Builder(
            builderClassName = "AuditEntrySearchCriteriaBuilder",
            builderMethodName = "hiddenBuilder",
            toBuilder = true
    )
    public AuditEntrySearchCriteria(String organizationId, Set<String> auditEntryIds, Set<String> groupIds,
            Date creationDateLeftBoundDate, Date creationDateRightBoundDate, boolean allowEmptyDateRangeFilter,
            Set<String> creators, Map<EventType, Set<EventName>> eventTypeAndNames, Set<EventLevel> eventLevels,
            Set<EntityType> entityTypes, Set<String> entityIds, Set<String> entityTitles) {
        super(organizationId);
        this.auditEntryIds = auditEntryIds;
        this.groupIds = groupIds;
        this.creationDateLeftBoundDate = creationDateLeftBoundDate;
        this.creationDateRightBoundDate = creationDateRightBoundDate;
        this.allowEmptyDateRangeFilter = allowEmptyDateRangeFilter;
        this.creators = creators;
        this.eventTypeAndNames = eventTypeAndNames;
        this.eventLevels = eventLevels;
        this.entityTypes = entityTypes;
        this.entityIds = entityIds;
        this.entityTitles = entityTitles;
    }

    public static AuditEntrySearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder()
                .organizationId(organizationId);
    }
}
