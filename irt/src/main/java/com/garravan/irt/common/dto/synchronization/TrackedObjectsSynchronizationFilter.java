/*
 * Describes, per object type, which tracked objects a synchronization should cover; the concrete
 * subclass is chosen during JSON reading by the type property. Subclasses supply the raw name set
 * for each type, where null means no restriction by name and an empty set means the type is
 * skipped. getTrackedObjectNames returns a fresh copy extended with IRT test package names.
 * isCoveredBy compares two filters on their raw sets.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Jackson reads the type property to pick the subclass; the type names come from the constants
 * below, which the subclasses inherit.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ApiManagementTrackedObjectsSynchronizationFilter.class, name = ApiManagementTrackedObjectsSynchronizationFilter.API_MANAGEMENT_FILTER_TYPE),
    @JsonSubTypes.Type(value = CpiTrackedObjectsSynchronizationFilter.class, name = CpiTrackedObjectsSynchronizationFilter.CPI_FILTER_TYPE),
    @JsonSubTypes.Type(value = ApiHubTrackedObjectsSynchronizationFilter.class, name = ApiHubTrackedObjectsSynchronizationFilter.API_HUB_TYPE)
})
public abstract class TrackedObjectsSynchronizationFilter implements Serializable {

    protected static final String API_MANAGEMENT_FILTER_TYPE = "api-management-filter";
    protected static final String CPI_FILTER_TYPE = "cpi-filter";
    protected static final String API_HUB_TYPE = "api-hub-filter";

    public abstract String getType();

    public abstract boolean isApplicableToAgentPlatform(Platform platform);

    public abstract void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter filter);

    // Returns the subclass's own set uncopied, possibly null; getTrackedObjectNames copies it
    // before adding any names.
    protected abstract Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType);

    public Set<String> getTrackedObjectNames(TrackedObjectType trackedObjectType) {
        Set<String> objectNames = getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType);
        // A null set becomes an empty copy here, so callers of this method can't tell null from
        // empty; isSkipSynchronizationOfType and isCoveredBy read the raw set instead.
        Set<String> objectNamesWrappedIntoNewSet = objectNames != null ? new HashSet<>(objectNames) : new HashSet<>();
        if (TrackedObjectType.PACKAGE.equals(trackedObjectType)) {
            appendIrtTestPackageNames(objectNamesWrappedIntoNewSet);
        }
        return objectNamesWrappedIntoNewSet;
    }

    public boolean isSkipSynchronizationOfType(TrackedObjectType trackedObjectType) {
        Set<String> objectNames = getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType);
        // Only a non-null empty set means skip; null means no name restriction.
        return objectNames != null && objectNames.isEmpty();
    }

    // The order of checks matters. A skipped own type is always covered, and a skipped other type
    // never covers. A null other set covers anything, and a null own set is covered only by a null
    // other set. Example: own {A} with other {A, B} gives true; own {A, C} with other {A, B} gives
    // false.
    public boolean isCoveredBy(TrackedObjectsSynchronizationFilter another, TrackedObjectType trackedObjectType) {
        if (isSkipSynchronizationOfType(trackedObjectType)) {
            return true;
        }

        if (another.isSkipSynchronizationOfType(trackedObjectType)) {
            return false;
        }

        if (another.getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType) == null) {
            return true;
        }

        if (this.getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType) == null) {
            return false;
        }

        return another.getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType)
                .containsAll(this.getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType));
    }

    public abstract TrackedObjectsSynchronizationFilter copy();

    // New names are gathered in a separate set and added after the loop, because adding to a
    // HashSet while iterating it would throw ConcurrentModificationException. Names already
    // recognized as IRT test packages get no extra entry, so a package P yields P plus its built
    // technical name.
    private void appendIrtTestPackageNames(Set<String> packageNames) {
        Set<String> irtTestPackageNames = new HashSet<>();
        for (String packageName : packageNames) {
            if (!CpiIntegrationConstants.isIrtTestPackage(packageName)) {
                irtTestPackageNames.add(CpiIntegrationConstants.buildIrtPackageTechnicalName(packageName));
            }
        }
        packageNames.addAll(irtTestPackageNames);
    }
}
