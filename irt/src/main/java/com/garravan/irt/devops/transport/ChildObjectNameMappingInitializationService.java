/*
 * Builds the name mappings of the direct child objects of a tracked object being transported. Only
 * parent types that are keys in SUPPORTED_CHILD_OBJECT_TYPES get mappings, and only children whose
 * type is listed for that parent are kept. Each kept child gets one ChildObjectNameMapping holding
 * its type, its source name, and a landscape-item-id to target-name map computed by
 * ProObjectNameMappingDuringTransportService.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ChildObjectNameMapping;
import com.garravan.irt.devops.transport.pro.ProObjectNameMappingDuringTransportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.SetUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ChildObjectNameMappingInitializationService {

    // Parent object type -> child object types whose names get mapped during transport
    private static final Map<TrackedObjectType, Set<TrackedObjectType>> SUPPORTED_CHILD_OBJECT_TYPES = new HashMap<>();

    static {
        // The static map is filled once at class load and only read afterwards; any parent type
        // missing as a key makes initializeChildObjectNameMapping return an empty list.
        SUPPORTED_CHILD_OBJECT_TYPES.put(
            TrackedObjectType.ICO,
            SetUtils.hashSet(TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT, TrackedObjectType.CHANNEL)
        );
        SUPPORTED_CHILD_OBJECT_TYPES.put(
            TrackedObjectType.SENDER_AGREEMENT,
            SetUtils.hashSet(TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT, TrackedObjectType.CHANNEL)
        );
        SUPPORTED_CHILD_OBJECT_TYPES.put(
            TrackedObjectType.RECEIVER_AGREEMENT,
            SetUtils.hashSet(TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT, TrackedObjectType.CHANNEL)
        );
        // SCENARIO is the one parent whose allowed children also include PARTY, both agreement
        // types and ICO.
        SUPPORTED_CHILD_OBJECT_TYPES.put(
            TrackedObjectType.SCENARIO,
            SetUtils.hashSet(
                TrackedObjectType.PARTY, TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT, TrackedObjectType.CHANNEL,
                TrackedObjectType.SENDER_AGREEMENT, TrackedObjectType.RECEIVER_AGREEMENT, TrackedObjectType.ICO
            )
        );
    }

    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;

    /**
     * The facade is selected by the trackedObjectsService qualifier, so no other
     * TrackedObjectsServiceFacade bean is injected here.
     */
    public ChildObjectNameMappingInitializationService(
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService
    ) {
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
    }

    public List<ChildObjectNameMapping> initializeChildObjectNameMapping(
        TrackedObject sourceTrackedObject,
        Landscape landscape,
        boolean batchMode
    ) {
        // Unsupported parent types get an empty, modifiable list rather than null, so callers can
        // iterate over or add to the result without checks.
        if (!SUPPORTED_CHILD_OBJECT_TYPES.containsKey(sourceTrackedObject.getObjectType())) {
            return new ArrayList<>();
        }
        // Only first-level children are fetched, so grandchildren get no mapping here. For
        // example, an ICO whose children are a CHANNEL and a PARTY yields one mapping, for the
        // CHANNEL, because PARTY is allowed only under SCENARIO.
        return trackedObjectsServiceFacade.getChildObjects1stLevel(
                sourceTrackedObject.getAgentId(),
                sourceTrackedObject.getId(),
                sourceTrackedObject.getOrganizationId(),
                batchMode
        ).stream()
            .filter(childObject -> SUPPORTED_CHILD_OBJECT_TYPES.get(sourceTrackedObject.getObjectType()).contains(childObject.getObjectType()))
            .map(childObject -> {
                // The map is computed separately for each kept child with the given landscape and
                // batchMode, so there is one lookup per child.
                Map<String, String> landscapeItemIdToObjectNameMap = proObjectNameMappingDuringTransportService.determineObjectMappingPerLandscapeItemIdUsingObjectNameMappingsOrCurrentTransportConfiguration(landscape, childObject, batchMode);
                return ChildObjectNameMapping.builder()
                    .objectType(childObject.getObjectType())
                    .sourceObjectName(childObject.getName())
                    .landscapeItemIdToObjectName(landscapeItemIdToObjectNameMap)
                    .build();
            })
            .collect(Collectors.toList());
    }
}
