/*
 * Tracks, for the API management platform, the names of API proxies and of key value maps to
 * synchronize, in two sets. KEY_VALUE_MAP and ENCRYPTED_KEY_VALUE_MAP share the key value map set,
 * so the add and lookup methods send either type to it. Merging unions another API management
 * filter's sets into fresh sets, and copy() copies both sets into a new filter.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@ToString
@Slf4j
public class ApiManagementTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    @Getter
    @Setter
    private Set<String> apiProxyTrackedObjectNames;

    @Getter
    @Setter
    private Set<String> keyValueMapTrackedObjectNames;

    public ApiManagementTrackedObjectsSynchronizationFilter() {
        apiProxyTrackedObjectNames = new HashSet<>();
        keyValueMapTrackedObjectNames = new HashSet<>();
    }

    /**
     * Stores the given sets as they are, without copying, so the caller's sets become this
     * filter's state; they may be null until a merge replaces them with new sets.
     */
    public ApiManagementTrackedObjectsSynchronizationFilter(
        Set<String> apiProxyTrackedObjectNames,
        Set<String> keyValueMapTrackedObjectNames
    ) {
        this.apiProxyTrackedObjectNames = apiProxyTrackedObjectNames;
        this.keyValueMapTrackedObjectNames = keyValueMapTrackedObjectNames;
    }

    @Override
    public String getType() {
        return "api-management-filter";
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.API_MANAGEMENT.equals(platform);
    }

    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        if (!(trackedObjectsSynchronizationFilter instanceof ApiManagementTrackedObjectsSynchronizationFilter)) {
            return;
        }

        ApiManagementTrackedObjectsSynchronizationFilter tempApiMgmtTrackedObjectsSynchronizationFilter
            = (ApiManagementTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter;

        Set<String> tempNames = new HashSet<>();
        if (apiProxyTrackedObjectNames != null) {
            tempNames.addAll(apiProxyTrackedObjectNames);
        }

        if (tempApiMgmtTrackedObjectsSynchronizationFilter.getApiProxyTrackedObjectNames() != null) {
            tempNames.addAll(tempApiMgmtTrackedObjectsSynchronizationFilter.getApiProxyTrackedObjectNames());
        }
        apiProxyTrackedObjectNames = new HashSet<>(tempNames);

        // tempNames is rebuilt here so the proxy names gathered above do not end up in the key
        // value map set.
        tempNames = new HashSet<>();
        if (keyValueMapTrackedObjectNames != null) {
            tempNames.addAll(keyValueMapTrackedObjectNames);
        }

        if (tempApiMgmtTrackedObjectsSynchronizationFilter.getKeyValueMapTrackedObjectNames() != null) {
            tempNames.addAll(tempApiMgmtTrackedObjectsSynchronizationFilter.getKeyValueMapTrackedObjectNames());
        }
        keyValueMapTrackedObjectNames = new HashSet<>(tempNames);
    }

    /**
     * Unlike the lookup method, an unknown type here throws ApplicationException instead of only
     * being logged.
     */
    public void addTrackedObjectName(String trackedObjectName, TrackedObjectType trackedObjectType) {
        switch (trackedObjectType) {
            case API_PROXY:
                apiProxyTrackedObjectNames.add(trackedObjectName);
                break;
            case ENCRYPTED_KEY_VALUE_MAP:
            case KEY_VALUE_MAP:
                keyValueMapTrackedObjectNames.add(trackedObjectName);
                break;
            default:
                throw new ApplicationException("Unexpected object type: " + trackedObjectType);
        }
    }

    @Override
    public TrackedObjectsSynchronizationFilter copy() {
        // The no-argument constructor gives empty sets to fill; both source sets must be non-null,
        // since addAll throws on null.
        ApiManagementTrackedObjectsSynchronizationFilter newFilter = new ApiManagementTrackedObjectsSynchronizationFilter();
        newFilter.getApiProxyTrackedObjectNames().addAll(apiProxyTrackedObjectNames);
        newFilter.getKeyValueMapTrackedObjectNames().addAll(keyValueMapTrackedObjectNames);
        return newFilter;
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        // Returns the live set for the type, so changes made through it alter this filter; unknown
        // types log a warning and get null.
        switch (trackedObjectType) {
            case API_PROXY:
                return apiProxyTrackedObjectNames;
            case ENCRYPTED_KEY_VALUE_MAP:
            case KEY_VALUE_MAP:
                return keyValueMapTrackedObjectNames;
            default:
                log.warn("Tracked object type {} is not expected in getTrackedObjectNamesNotWrappingIntoNewSet method", trackedObjectType);
                return null;
        }
    }
}
