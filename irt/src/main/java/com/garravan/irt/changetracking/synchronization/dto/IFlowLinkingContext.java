/*
 * Mutable state holder for linking one tracked integration flow to related tracked objects: a
 * shared counter of new links, lists of candidate objects and warnings, sets of processed ids and
 * links, and lookup maps. Lombok generates a builder, getters, toString and both constructors, but
 * no setters, so holders change state by mutating these collections and the counter in place.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.commons.lang3.mutable.MutableInt;

@Builder
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class IFlowLinkingContext {

    private TrackedObject iflow;

    /**
     * Held as MutableInt so that code reading it through the getter can increment one count shared
     * across calls.
     */
    private MutableInt newLinksCounter;

    private List<TrackedObject> mainExternalResourcesObjects;

    private List<TrackedObject> interfaceDeterminationObjects;

    private List<TrackedObject> securityContentObjects;

    private List<String> linkingObjectsWarnings;

    private Set<String> idsOfProcessedIFlows;

    /**
     * Set membership for these link objects depends on the equals and hashCode of
     * TrackedObjectToTrackedObjectLink.
     */
    private Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks;

    private Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks;

    private Set<String> idsOfProcessedExternalResources;

    private Map<String, TrackedObject> payloadIdToInboundConversionTrackedObject;

    private List<BlobStoreEntry> inboundConversionEndpointValues;

    /**
     * Two-level lookup: first by object type, then by object name, to the tracked object.
     */
    private Map<TrackedObjectType, Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap;
}
