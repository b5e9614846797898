/*
 * Holds, for the API hub platform, one set of changed API package technical names, which the
 * filter exposes under API_PACKAGE. Merging unions another API hub filter's names into a new set,
 * and copy() fills a new filter with the same names in its own set.
 */
package com.garravan.irt.common.dto.synchronization;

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
public class ApiHubTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    @Getter
    @Setter
    private Set<String> changedApiPackageTechnicalNames = new HashSet<>();

    @Override
    public String getType() {
        return "api-hub-filter";
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.API_HUB.equals(platform);
    }

    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        if (!(trackedObjectsSynchronizationFilter instanceof ApiHubTrackedObjectsSynchronizationFilter tempCpiTrackedObjectsSynchronizationFilter)) {
            return;
        }

        Set<String> tempNames = new HashSet<>();
        if (changedApiPackageTechnicalNames != null) {
            tempNames.addAll(changedApiPackageTechnicalNames);
        }

        if (tempCpiTrackedObjectsSynchronizationFilter.getChangedApiPackageTechnicalNames() != null) {
            tempNames.addAll(tempCpiTrackedObjectsSynchronizationFilter.getChangedApiPackageTechnicalNames());
        }
        changedApiPackageTechnicalNames = new HashSet<>(tempNames);
    }

    @Override
    public TrackedObjectsSynchronizationFilter copy() {
        ApiHubTrackedObjectsSynchronizationFilter newFilter = new ApiHubTrackedObjectsSynchronizationFilter();
        newFilter.getChangedApiPackageTechnicalNames().addAll(changedApiPackageTechnicalNames);
        return newFilter;
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        // Only API_PACKAGE maps to a set, and that set is returned live; any other type logs a
        // warning and gets null.
        switch (trackedObjectType) {
            case API_PACKAGE:
                return changedApiPackageTechnicalNames;
            default:
                log.warn("Tracked object type {} is not expected in getTrackedObjectNamesNotWrappingIntoNewSet method", trackedObjectType);
                return null;
        }
    }

    /**
     * Adds one name to the set rather than replacing it, despite the setter-like name.
     */
    public void setApiPackageName(String apiPackageName) {
        changedApiPackageTechnicalNames.add(apiPackageName);
    }
}
