/*
 * Holds the filter values for a search over tracked objects, scoped to an organization whose id is
 * passed up to the parent criteria class. Instances are made either through the one-argument
 * constructor plus setters, or through the static builder(organizationId), which seeds the Lombok
 * builder generated from the all-arguments constructor. Every filter field is a reference type and
 * starts null unless set. copyTrackedObjectSearchCriteria gives a second instance with the same
 * field values, including objectDisplayedNames, which the builder path cannot carry.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
public class TrackedObjectSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> objectTypes;
    private List<TrackedObjectType> excludedTrackedObjectTypes;
    /**
     * Boolean wrappers rather than primitives, so each flag has three states: true, false, or null
     * when the caller never set it.
     */
    private Boolean isDeleted;
    private Boolean isLastObjects;
    private Boolean isFistObjects;
    private Boolean isReleasedVersions;
    private Boolean hasNullPayloadId;
    private List<String> groupIds;
    private List<String> trackedObjectIds;
    private List<String> objectNames;
    private List<String> objectDisplayedNames;
    private List<String> hashes;
    private List<String> externalIds;
    private List<String> externalVersionIds;
    private List<String> externalObjectAndSwcIds;
    private List<String> externalVersionAndSwcIds;
    private List<String> swcNames;
    private Date fromLastChangeDate;
    private TrackedObjectFilter trackedObjectFilter;

    /**
     * Leaves every field of this class null; callers fill in only the filters they need through
     * the setters.
     */
    public TrackedObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    // objectDisplayedNames is settable only through its setter, not through the builder
    @Builder(toBuilder = true, builderMethodName = "hiddenBuilder")
    public TrackedObjectSearchCriteria(
            String organizationId,
            String agentId,
            List<RegistryType> registryTypes,
            List<TrackedObjectType> objectTypes,
            List<TrackedObjectType> excludedTrackedObjectTypes,
            Boolean isDeleted,
            Boolean isLastObjects,
            Boolean isFistObjects,
            Boolean isReleasedVersions,
            Boolean hasNullPayloadId,
            List<String> groupIds,
            List<String> trackedObjectIds,
            List<String> objectNames,
            List<String> hashes,
            List<String> externalIds,
            List<String> externalVersionIds,
            List<String> externalObjectAndSwcIds,
            List<String> externalVersionAndSwcIds,
            List<String> swcNames,
            Date fromLastChangeDate,
            TrackedObjectFilter trackedObjectFilter
    ) {
        // Each parameter is stored as given, with no null checks or list copies, so the new
        // instance holds the very lists the caller passed in.
        super(organizationId);
        this.agentId = agentId;
        this.registryTypes = registryTypes;
        this.objectTypes = objectTypes;
        this.excludedTrackedObjectTypes = excludedTrackedObjectTypes;
        this.isDeleted = isDeleted;
        this.isLastObjects = isLastObjects;
        this.isFistObjects = isFistObjects;
        this.isReleasedVersions = isReleasedVersions;
        this.hasNullPayloadId = hasNullPayloadId;
        this.groupIds = groupIds;
        this.trackedObjectIds = trackedObjectIds;
        this.objectNames = objectNames;
        this.hashes = hashes;
        this.externalIds = externalIds;
        this.externalVersionIds = externalVersionIds;
        this.externalObjectAndSwcIds = externalObjectAndSwcIds;
        this.externalVersionAndSwcIds = externalVersionAndSwcIds;
        this.swcNames = swcNames;
        this.fromLastChangeDate = fromLastChangeDate;
        this.trackedObjectFilter = trackedObjectFilter;
    }

    /**
     * Returns the generated builder with organizationId already set, so a caller chains only the
     * filters it needs before build(), and any field left unset comes out null. Because the
     * builder's parameters omit objectDisplayedNames, toBuilder() drops that value too: an
     * instance with display names set, rebuilt through toBuilder().build(), comes back with
     * objectDisplayedNames null.
     */
    public static TrackedObjectSearchCriteriaBuilder builder(String organizationId) {
        return TrackedObjectSearchCriteria.hiddenBuilder().organizationId(organizationId);
    }

    public static TrackedObjectSearchCriteria copyTrackedObjectSearchCriteria(TrackedObjectSearchCriteria oldTrackedObjectSearchCriteria) {
        // Starts from the one-argument constructor so every field is null, then copies each field
        // across with its setter.
        TrackedObjectSearchCriteria newTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(oldTrackedObjectSearchCriteria.getOrganizationId());

        // The copy is shallow: Lombok getters and setters pass references straight through, so the
        // lists, the Date and the filter object are shared with the original, and adding to a list
        // in one shows in the other.
        newTrackedObjectSearchCriteria.setAgentId(oldTrackedObjectSearchCriteria.getAgentId());
        newTrackedObjectSearchCriteria.setRegistryTypes(oldTrackedObjectSearchCriteria.getRegistryTypes());
        newTrackedObjectSearchCriteria.setObjectTypes(oldTrackedObjectSearchCriteria.getObjectTypes());
        newTrackedObjectSearchCriteria.setExcludedTrackedObjectTypes(oldTrackedObjectSearchCriteria.getExcludedTrackedObjectTypes());
        newTrackedObjectSearchCriteria.setIsDeleted(oldTrackedObjectSearchCriteria.getIsDeleted());
        newTrackedObjectSearchCriteria.setIsLastObjects(oldTrackedObjectSearchCriteria.getIsLastObjects());
        newTrackedObjectSearchCriteria.setIsFistObjects(oldTrackedObjectSearchCriteria.getIsFistObjects());
        newTrackedObjectSearchCriteria.setIsReleasedVersions(oldTrackedObjectSearchCriteria.getIsReleasedVersions());
        newTrackedObjectSearchCriteria.setHasNullPayloadId(oldTrackedObjectSearchCriteria.getHasNullPayloadId());
        newTrackedObjectSearchCriteria.setGroupIds(oldTrackedObjectSearchCriteria.getGroupIds());
        newTrackedObjectSearchCriteria.setTrackedObjectIds(oldTrackedObjectSearchCriteria.getTrackedObjectIds());
        newTrackedObjectSearchCriteria.setObjectNames(oldTrackedObjectSearchCriteria.getObjectNames());
        newTrackedObjectSearchCriteria.setHashes(oldTrackedObjectSearchCriteria.getHashes());
        newTrackedObjectSearchCriteria.setExternalIds(oldTrackedObjectSearchCriteria.getExternalIds());
        newTrackedObjectSearchCriteria.setExternalVersionIds(oldTrackedObjectSearchCriteria.getExternalVersionIds());
        newTrackedObjectSearchCriteria.setExternalObjectAndSwcIds(oldTrackedObjectSearchCriteria.getExternalObjectAndSwcIds());
        newTrackedObjectSearchCriteria.setExternalVersionAndSwcIds(oldTrackedObjectSearchCriteria.getExternalVersionAndSwcIds());
        newTrackedObjectSearchCriteria.setSwcNames(oldTrackedObjectSearchCriteria.getSwcNames());
        // Copied here even though the builder cannot set it, so a copy keeps the display names
        // that toBuilder() would lose.
        newTrackedObjectSearchCriteria.setObjectDisplayedNames(oldTrackedObjectSearchCriteria.getObjectDisplayedNames());
        newTrackedObjectSearchCriteria.setFromLastChangeDate(oldTrackedObjectSearchCriteria.getFromLastChangeDate());
        newTrackedObjectSearchCriteria.setTrackedObjectFilter(oldTrackedObjectSearchCriteria.getTrackedObjectFilter());

        return newTrackedObjectSearchCriteria;
    }

}
