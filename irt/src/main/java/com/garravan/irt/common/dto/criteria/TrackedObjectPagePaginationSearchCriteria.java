/*
 * Holds the parameters for a page-by-page search of tracked objects in one organization: paging
 * counts, type lists, optional flags, a text query and a filter. Instances come either from the
 * organization-only constructor plus setters, or from builder(organizationId), which presets the
 * organization on the Lombok builder.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TrackedObjectPagePaginationSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> agentIds;

    /**
     * Primitive, so it is 0 unless set; the skip count below behaves the same.
     */
    private int countOfObjectsOnPage;

    private int countOfSkippedObjects;

    private List<RegistryType> registryTypes;

    private List<TrackedObjectType> trackedObjectTypes;

    /**
     * The flags are boxed, so unlike the counts they can stay null.
     */
    private Boolean isLastObjects;

    private String searchQuery;

    private Boolean isDeleted;

    private Boolean isReleasedVersions;

    private TrackedObjectFilter trackedObjectFilter;

    public TrackedObjectPagePaginationSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Naming the generated factory hiddenBuilder frees the name builder for the overload below;
     * toBuilder lets a changed copy be built from an instance.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TrackedObjectPagePaginationSearchCriteria(
        String organizationId,
        List<String> agentIds,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        List<RegistryType> registryTypes,
        List<TrackedObjectType> trackedObjectTypes,
        Boolean isLastObjects,
        String searchQuery,
        Boolean isDeleted,
        Boolean isReleasedVersions,
        TrackedObjectFilter trackedObjectFilter
    ) {
        super(organizationId);
        this.agentIds = agentIds;
        this.countOfObjectsOnPage = countOfObjectsOnPage;
        this.countOfSkippedObjects = countOfSkippedObjects;
        this.registryTypes = registryTypes;
        this.trackedObjectTypes = trackedObjectTypes;
        this.isLastObjects = isLastObjects;
        this.searchQuery = searchQuery;
        this.isDeleted = isDeleted;
        this.isReleasedVersions = isReleasedVersions;
        this.trackedObjectFilter = trackedObjectFilter;
    }

    public static TrackedObjectPagePaginationSearchCriteria.TrackedObjectPagePaginationSearchCriteriaBuilder builder(String organizationId) {
        // The organization is set first, though a later organizationId call on the builder
        // replaces it.
        return hiddenBuilder().organizationId(organizationId);
    }
}
