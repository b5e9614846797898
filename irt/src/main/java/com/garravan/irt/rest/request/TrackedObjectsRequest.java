/*
 * Request body for a tracked-object search, bound from JSON, that carries paging, sort order and
 * filter criteria. Some text criteria are read from upper-case JSON keys, while the other fields
 * use Jackson's default names. Lombok supplies accessors, a builder and both constructors.
 * toTrackedObjectFilter adds the caller's organization id and hands every field to a
 * TrackedObjectFilter.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectsRequest {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsRequest.class);

    protected List<SortEntity> sortEntities;

    /**
     * Both paging counts are primitive ints, so when they are absent from the JSON they stay 0 and
     * are passed on unchanged.
     */
    protected int countOfObjectsOnPage;

    protected int countOfSkippedObjects;

    @JsonProperty("NAME")
    private String name;

    @JsonProperty("DISPLAYED_NAME")
    private String displayedName;

    @JsonProperty("SWC_NAME")
    private String swcName;

    @JsonProperty("OBJECT_TYPE")
    private String objectTypeName;

    @JsonProperty("REGISTRY_TYPE")
    private String registryTypeName;

    @JsonProperty("CHANGE_BY")
    private String changeBy;

    private List<TrackedObjectType> trackedObjectTypes;

    private List<RegistryType> registryTypes;

    private List<TrackedObjectType> excludedTrackedObjectTypes;

    private List<String> tagIds;

    /**
     * Arguments are positional, so their order must match the TrackedObjectFilter constructor; the
     * lists are passed as held, possibly null.
     */
    public TrackedObjectFilter toTrackedObjectFilter(String organizationId) {
        return new TrackedObjectFilter(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects,
            name, displayedName, swcName, objectTypeName, registryTypeName, changeBy, trackedObjectTypes, registryTypes, excludedTrackedObjectTypes, tagIds
        );
    }
}
