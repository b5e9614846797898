/*
 * Builds the requests that message mapping comparators hand to the report builder, for either a
 * whole iFlow or a single message mapping. For iFlows it asks the tracked objects service for each
 * version's message mappings with their payloads, and can rewrite the new side's names for the
 * target landscape. For a single mapping it wraps the old and new versions and their decompressed
 * payloads in one pair. Both helpers change the names of the TrackedObject instances they receive,
 * so callers see the changed names afterwards.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.facade.dto.PairOfMessageMappings;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Subclasses supply compare and call one of the two protected helpers, depending on the object
 * type.
 */
@RequiredArgsConstructor
@Slf4j
public abstract class AbstractCpiMessageMappingComparator implements TransportItemComparator<MutablePair<String, ByteArrayOutputStream>> {

    /**
     * Read by subclasses to load the versions being compared.
     */
    protected final TrackedObjectDao trackedObjectDao;
    /**
     * Read by subclasses to turn a prepared request into the report pair.
     */
    protected final MessageMappingReportBuilderServiceFacade messageMappingReportBuilderServiceFacade;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    /**
     * Both versions are read through the same facade call with the same flags, so the two maps are
     * built the same way. Only the new map is changed, and only when doApplyNameMapping is true.
     */
    protected BuildComparisonReportOfOldAndNewMessageMappingsRequest prepareRequestForBuildingMessageMappingsReportForIFlows(
        TrackedObject oldVersionOfIFlow,
        TrackedObject newVersionOfIFlow,
        Landscape landscape,
        LandscapeItem targetLandscapeItem,
        boolean doApplyNameMapping,
        boolean batchMode
    ) {
        Map<TrackedObject, byte[]> oldMessageMappingToPayloadMap = trackedObjectsServiceFacade.getMessageMappingsAndPayloads(oldVersionOfIFlow, true, batchMode);
        Map<TrackedObject, byte[]> newMessageMappingToPayloadMap = trackedObjectsServiceFacade.getMessageMappingsAndPayloads(newVersionOfIFlow, true, batchMode);
        // When the flag is set, every key of the new map gets the iFlow's SWC name. Only
        // CPI_MESSAGE_MAPPING keys are also renamed; keys of other types keep their names.
        if (doApplyNameMapping) {
            newMessageMappingToPayloadMap.keySet()
                .forEach(newMessageMapping -> {
                    if (TrackedObjectType.CPI_MESSAGE_MAPPING.equals(newMessageMapping.getObjectType())) {
                        newMessageMapping.setName(
                            getMappedMappingName(newMessageMapping, newVersionOfIFlow.getName(), landscape, targetLandscapeItem)
                        );
                        newMessageMapping.setSwcName(newVersionOfIFlow.getSwcName());
                    } else {
                        newMessageMapping.setSwcName(newVersionOfIFlow.getSwcName());
                    }
                });
        }
        return BuildComparisonReportOfOldAndNewMessageMappingsRequest.create(oldMessageMappingToPayloadMap, newMessageMappingToPayloadMap, newVersionOfIFlow.getName(), false);
    }

    /**
     * Keeps the part of the stored name after the first '|' and turns it into a technical name for
     * the target. It then prefixes the mapped iFlow name. For example, "OldFlow|MM_A" with
     * mappedIFlowName "NewFlow" becomes "NewFlow|" plus the technical name built from "MM_A".
     */
    private String getMappedMappingName(TrackedObject messageMapping,
                                        String mappedIFlowName,
                                        Landscape landscape,
                                        LandscapeItem targetLandscapeItem) {
        // If the name has no '|', indexOf gives -1, so the substring starts at 0 and the whole
        // name is kept.
        String mappingName = messageMapping.getName().substring(messageMapping.getName().indexOf('|') + 1);
        return String.format("%s|%s", mappedIFlowName, CpiTransportConfigurationUtils.createNewTechnicalName(mappingName, targetLandscapeItem, messageMapping.getObjectType(), landscape));
    }

    /**
     * oldVersionOfMessageMapping may be null, which happens on a first version: its payload then
     * stays null and it is not renamed. The new version must not be null.
     */
    protected BuildComparisonReportOfOldAndNewMessageMappingsRequest prepareRequestForBuildingMessageMappingsReportForCpiMessageMappings(
        TrackedObject oldVersionOfMessageMapping,
        TrackedObject newVersionOfMessageMapping) {
        byte[] oldVersionOfMessageMappingPayload = oldVersionOfMessageMapping != null
            ? oldVersionOfMessageMapping.getPayloadEntry().getDecompressedPayload()
            : null;
        if (oldVersionOfMessageMapping != null) {
            // A leading '|' gives the name the "iflow|mapping" shape with an empty iFlow part,
            // matching the iFlow case. Each call adds another bar to the same object.
            oldVersionOfMessageMapping.setName(String.format("|%s", oldVersionOfMessageMapping.getName()));
        }
        newVersionOfMessageMapping.setName(String.format("|%s", newVersionOfMessageMapping.getName()));
        return BuildComparisonReportOfOldAndNewMessageMappingsRequest.builder()
            .pairsOfMessageMappings(
                Collections.singletonList(
                    PairOfMessageMappings.builder()
                        .oldMessageMapping(oldVersionOfMessageMapping)
                        .oldMessageMappingPayload(oldVersionOfMessageMappingPayload)
                        .newMessageMapping(newVersionOfMessageMapping)
                        .newMessageMappingPayload(newVersionOfMessageMapping.getPayloadEntry().getDecompressedPayload())
                        .build()
                )
            )
            .doRemoveIFlowNameFromReport(true)
            .fileName(newVersionOfMessageMapping.getName())
            .build();
    }
}
