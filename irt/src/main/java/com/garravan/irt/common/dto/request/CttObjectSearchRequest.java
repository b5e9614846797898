package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.rest.request.TrackedObjectsRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Search for tracked objects: the filter of the objects list (trackedObjectsRequest), an optional
 * text searched in names or payloads, and the page. Pages count from 1; 0 objects on a page means
 * all objects.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CttObjectSearchRequest {

    private String agentId;

    private String groupId;

    private String searchQuery;

    private boolean searchInPayloads;

    private boolean lastOnly;

    private boolean onlyReleasedVersions;

    private boolean recursive;

    private boolean showDeletedObjects;

    @Builder.Default
    private int currentPage = 1;

    private int countOfObjectsOnPage;

    private TrackedObjectsRequest trackedObjectsRequest;

    /**
     * Built on the server from trackedObjectsRequest.
     */
    @JsonIgnore
    private TrackedObjectFilter trackedObjectFilter;
}
