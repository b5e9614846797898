/*
 * Groups tracked objects, each paired with a CPI endpoint, into a source list and a target list.
 * Both lists are created on first get, so callers can add to them straight away. A setter may
 * store null again, and the next get replaces it with a new empty list.
 */
package com.garravan.irt.common.dto.cpiendpoint;

import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.TrackedObject;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@ToString
public class CpiEndpointsLinkingData {

    private List<TrackedObjectWithCpiEndpoint> sourceTrackedObjects;
    private List<TrackedObjectWithCpiEndpoint> targetTrackedObjects;

    /**
     * This explicit getter is used instead of a Lombok-generated one. It stores the new ArrayList
     * in the field, so entries added through the returned list persist.
     */
    public List<TrackedObjectWithCpiEndpoint> getSourceTrackedObjects() {
        if (sourceTrackedObjects == null) {
            sourceTrackedObjects = new ArrayList<>();
        }
        return sourceTrackedObjects;
    }

    public List<TrackedObjectWithCpiEndpoint> getTargetTrackedObjects() {
        if (targetTrackedObjects == null) {
            targetTrackedObjects = new ArrayList<>();
        }
        return targetTrackedObjects;
    }

    @Getter
    @Setter
    @ToString
    public static class TrackedObjectWithCpiEndpoint implements Serializable {
        private TrackedObject trackedObject;
        private CpiEndpoint cpiEndpoint;

        public TrackedObjectWithCpiEndpoint(TrackedObject trackedObject, CpiEndpoint cpiEndpoint) {
            this.trackedObject = trackedObject;
            this.cpiEndpoint = cpiEndpoint;
        }

        /**
         * Leaves both fields null until they are set.
         */
        public TrackedObjectWithCpiEndpoint() {
        }
    }

}
