/*
 * Mutable holder for five values returned together: a current transport configuration, a
 * landscape, a tracked object and two sets of string identifiers. Each value is filled through its
 * setter and read back through its getter, and Lombok generates a toString over the fields.
 */
package com.garravan.irt.devops.transport.dto.response;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import lombok.ToString;

import java.util.Set;

/**
 * The generated toString prints every non-static field, so a large set or nested object appears in
 * full in any log line that prints this response.
 */
@ToString
public class GetStoredTransportConfigurationResponse {

    private CurrentTransportConfiguration currentTransportConfiguration;

    private Landscape landscape;

    private TrackedObject trackedObject;

    private Set<String> modifiableLandscapeItemIds;

    private Set<String> parametersWithOppositeInheritanceFlag;

    public CurrentTransportConfiguration getCurrentTransportConfiguration() {
        return currentTransportConfiguration;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public TrackedObject getTrackedObject() {
        return trackedObject;
    }

    public Set<String> getModifiableLandscapeItemIds() {
        return modifiableLandscapeItemIds;
    }

    public Set<String> getParametersWithOppositeInheritanceFlag() {
        return parametersWithOppositeInheritanceFlag;
    }

    public void setCurrentTransportConfiguration(
        final CurrentTransportConfiguration currentTransportConfiguration) {
        this.currentTransportConfiguration = currentTransportConfiguration;
    }

    public void setLandscape(final Landscape landscape) {
        this.landscape = landscape;
    }

    public void setTrackedObject(final TrackedObject trackedObject) {
        this.trackedObject = trackedObject;
    }

    /**
     * The given set reference is stored as-is with no copy, so later changes the caller makes to
     * that set show through the getter. Null is accepted and returned unchanged.
     */
    public void setModifiableLandscapeItemIds(final Set<String> modifiableLandscapeItemIds) {
        this.modifiableLandscapeItemIds = modifiableLandscapeItemIds;
    }

    public void setParametersWithOppositeInheritanceFlag(
        final Set<String> parametersWithOppositeInheritanceFlag) {
        this.parametersWithOppositeInheritanceFlag = parametersWithOppositeInheritanceFlag;
    }
}
