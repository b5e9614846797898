/*
 * Carries the search parameters for audit entries from a REST call and converts them into an
 * AuditEntrySearchCriteria for one organization. An instance is filled through its no-argument
 * constructor and bean setters. toAuditEntrySearchCriteria then adds the organization id and
 * passes every field across as it stands. Nothing here checks, trims or defaults the values, so
 * null or empty sets reach the criteria unchanged.
 */
package com.garravan.irt.rest.request;

import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class AuditEntriesRequest {

    private Set<String> auditEntryIds;
    private Set<String> groupIds;
    /**
     * The two creation-date bounds are optional objects and are forwarded without any check that
     * the left one precedes the right; either may be null.
     */
    private Date creationDateLeftBoundDate;
    private Date creationDateRightBoundDate;
    /**
     * This is a primitive, so it is false whenever the caller never sets it, whereas every other
     * property here stays null until set.
     */
    private boolean allowEmptyDateRangeFilter;
    private Set<String> creators;
    /**
     * Groups event names under their event type; the setter stores the given map by reference, as
     * every setter here does with its collection.
     */
    private Map<EventType, Set<EventName>> eventTypeAndNames;
    private Set<EventLevel> eventLevels;
    private Set<EntityType> entityTypes;
    private Set<String> entityIds;
    private Set<String> entityTitles;

    public AuditEntriesRequest() {

    }

    /**
     * Builds the criteria positionally: the organization id, then the fields in the order they are
     * declared above. A new property therefore has to go into this call in the same slot that the
     * criteria constructor declares for it.
     */
    public AuditEntrySearchCriteria toAuditEntrySearchCriteria(String organizationId) {
        return new AuditEntrySearchCriteria(
            organizationId, auditEntryIds, groupIds, creationDateLeftBoundDate, creationDateRightBoundDate, allowEmptyDateRangeFilter, creators,
            eventTypeAndNames, eventLevels, entityTypes, entityIds, entityTitles
        );
    }

    public Set<String> getAuditEntryIds() {
        return this.auditEntryIds;
    }

    public Set<String> getGroupIds() {
        return this.groupIds;
    }

    public Date getCreationDateLeftBoundDate() {
        return this.creationDateLeftBoundDate;
    }

    public Date getCreationDateRightBoundDate() {
        return this.creationDateRightBoundDate;
    }

    public boolean isAllowEmptyDateRangeFilter() {
        return this.allowEmptyDateRangeFilter;
    }

    public Set<String> getCreators() {
        return this.creators;
    }

    public Map<EventType, Set<EventName>> getEventTypeAndNames() {
        return this.eventTypeAndNames;
    }

    public Set<EventLevel> getEventLevels() {
        return this.eventLevels;
    }

    public Set<EntityType> getEntityTypes() {
        return this.entityTypes;
    }

    public Set<String> getEntityIds() {
        return this.entityIds;
    }

    public Set<String> getEntityTitles() {
        return this.entityTitles;
    }

    public void setAuditEntryIds(final Set<String> auditEntryIds) {
        this.auditEntryIds = auditEntryIds;
    }

    public void setGroupIds(final Set<String> groupIds) {
        this.groupIds = groupIds;
    }

    public void setCreationDateLeftBoundDate(final Date creationDateLeftBoundDate) {
        this.creationDateLeftBoundDate = creationDateLeftBoundDate;
    }

    public void setCreationDateRightBoundDate(final Date creationDateRightBoundDate) {
        this.creationDateRightBoundDate = creationDateRightBoundDate;
    }

    public void setAllowEmptyDateRangeFilter(final boolean allowEmptyDateRangeFilter) {
        this.allowEmptyDateRangeFilter = allowEmptyDateRangeFilter;
    }

    public void setCreators(final Set<String> creators) {
        this.creators = creators;
    }

    public void setEventTypeAndNames(final Map<EventType, Set<EventName>> eventTypeAndNames) {
        this.eventTypeAndNames = eventTypeAndNames;
    }

    public void setEventLevels(final Set<EventLevel> eventLevels) {
        this.eventLevels = eventLevels;
    }

    public void setEntityTypes(final Set<EntityType> entityTypes) {
        this.entityTypes = entityTypes;
    }

    public void setEntityIds(final Set<String> entityIds) {
        this.entityIds = entityIds;
    }

    public void setEntityTitles(final Set<String> entityTitles) {
        this.entityTitles = entityTitles;
    }

    /**
     * Prints each property through its getter; null fields appear as the word null, and sets and
     * the map use their own toString.
     */
    @Override
    public String toString() {
        return "AuditEntriesRequest(auditEntryIds=" + this.getAuditEntryIds() + ", groupIds=" + this.getGroupIds() + ", creationDateLeftBoundDate=" + this.getCreationDateLeftBoundDate() + ", creationDateRightBoundDate=" + this.getCreationDateRightBoundDate() + ", allowEmptyDateRangeFilter=" + this.isAllowEmptyDateRangeFilter() + ", creators=" + this.getCreators() + ", eventTypeAndNames=" + this.getEventTypeAndNames() + ", eventLevels=" + this.getEventLevels() + ", entityTypes=" + this.getEntityTypes() + ", entityIds=" + this.getEntityIds() + ", entityTitles=" + this.getEntityTitles() + ")";
    }
}
