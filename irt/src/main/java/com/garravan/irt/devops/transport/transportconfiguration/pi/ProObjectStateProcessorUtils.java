/*
 * Four public overloads take a PI directory object and the mappings keyed by tracked object type,
 * pick out the component, system and channel maps, and walk the object's references, writing each
 * result back through its setter. The helpers return either the reference they were given or a new
 * one built from the mapped name, so only changed references get replaced. The
 * IntegratedConfiguration and IntegratedConfiguration750 paths differ only in their receivers,
 * which in 750 are communication partner extractors rather than component IDs. Missing inbound
 * processing, receivers, receiver interface and outbound lists, header mappings and null
 * references are left alone.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.HeaderMapping;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.ProIcoParser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Rewrites the systems, components and channels referenced by a PI directory object from their
 * source landscape names to the target names, changing the object in place. The mapping maps come
 * from {@code ChildObjectNameMapping.getMappingBetweenLandscapeItems}: component and system keys
 * are "party|component", channel keys are "party|component|channel". References that are not in
 * the maps keep their original objects.
 */
public class ProObjectStateProcessorUtils {

    /**
     * The class has only static methods, and the private constructor keeps it from being
     * instantiated.
     */
    private ProObjectStateProcessorUtils() {
    }

    /**
     * For the classic configuration this rewrites the inbound channel, the no-receiver receiver
     * and each rule's receivers, each receiver interface's receiver, and the receiver, channel and
     * header mapping parties of each outbound processing.
     */
    public static void applyMappingToChildObjects(
        IntegratedConfiguration integratedConfiguration,
        Map<TrackedObjectType, Map<String, String>> childObjectNameMappings
    ) {
        // A type that is absent from the mappings yields an empty map, so its references are
        // looked up and simply not found.
        Map<String, String> componentsMapping = getMapping(childObjectNameMappings, TrackedObjectType.COMPONENT);
        Map<String, String> systemsMapping = getMapping(childObjectNameMappings, TrackedObjectType.SYSTEM);
        Map<String, String> channelsMapping = getMapping(childObjectNameMappings, TrackedObjectType.CHANNEL);

        applyMappingToInboundProcessing(integratedConfiguration.getInboundProcessing(), channelsMapping);
        Receivers receivers = integratedConfiguration.getReceivers();
        if (receivers != null) {
            // The returned ID is set back even when it is unchanged; a null no-receiver receiver
            // stays null.
            receivers.setNoReceiverReceiver(applyMappingToChildComponentId(receivers.getNoReceiverReceiver(), componentsMapping, systemsMapping));
            // replaceAll swaps each receiver inside the rule's own list, so the object keeps its
            // list instances.
            receivers.getReceiverRule().forEach(receiverRule ->
                receiverRule.getReceiver().replaceAll(receiver -> applyMappingToChildComponentId(receiver, componentsMapping, systemsMapping))
            );
        }
        applyMappingToReceiverInterfaces(integratedConfiguration.getReceiverInterfaces(), componentsMapping, systemsMapping);
        applyMappingToOutboundProcessing(integratedConfiguration.getOutboundProcessing(), componentsMapping, systemsMapping, channelsMapping);
    }

    /**
     * The walk is the same as in the classic overload, but the 750 receivers are partner
     * extractors and are rewritten through their component name.
     */
    public static void applyMappingToChildObjects(
        IntegratedConfiguration750 integratedConfiguration750,
        Map<TrackedObjectType, Map<String, String>> childObjectNameMappings
    ) {
        Map<String, String> componentsMapping = getMapping(childObjectNameMappings, TrackedObjectType.COMPONENT);
        Map<String, String> systemsMapping = getMapping(childObjectNameMappings, TrackedObjectType.SYSTEM);
        Map<String, String> channelsMapping = getMapping(childObjectNameMappings, TrackedObjectType.CHANNEL);

        applyMappingToInboundProcessing(integratedConfiguration750.getInboundProcessing(), channelsMapping);
        Receivers750 receivers = integratedConfiguration750.getReceivers();
        if (receivers != null) {
            receivers.setNoReceiverReceiver(applyMappingToCommunicationPartnerExtractor(receivers.getNoReceiverReceiver(), componentsMapping, systemsMapping));
            receivers.getReceiverRule().forEach(receiverRule ->
                receiverRule.getReceiver().replaceAll(receiver -> applyMappingToCommunicationPartnerExtractor(receiver, componentsMapping, systemsMapping))
            );
        }
        applyMappingToReceiverInterfaces(integratedConfiguration750.getReceiverInterfaces(), componentsMapping, systemsMapping);
        applyMappingToOutboundProcessing(integratedConfiguration750.getOutboundProcessing(), componentsMapping, systemsMapping, channelsMapping);
    }

    /**
     * A sender agreement references only a channel, so just the channel map is used.
     */
    public static void applyMappingToChildObjects(
        SenderAgreement senderAgreement,
        Map<TrackedObjectType, Map<String, String>> childObjectNameMappings
    ) {
        senderAgreement.setCommunicationChannel(
            applyMappingToChildChannelId(senderAgreement.getCommunicationChannel(), getMapping(childObjectNameMappings, TrackedObjectType.CHANNEL))
        );
    }

    /**
     * A receiver agreement references a channel and, through its header mapping, sender and
     * receiver parties that may be business components or systems.
     */
    public static void applyMappingToChildObjects(
        ReceiverAgreement receiverAgreement,
        Map<TrackedObjectType, Map<String, String>> childObjectNameMappings
    ) {
        receiverAgreement.setCommunicationChannel(
            applyMappingToChildChannelId(receiverAgreement.getCommunicationChannel(), getMapping(childObjectNameMappings, TrackedObjectType.CHANNEL))
        );
        applyMappingToHeaderMapping(
            receiverAgreement.getHeaderMapping(),
            getMapping(childObjectNameMappings, TrackedObjectType.COMPONENT),
            getMapping(childObjectNameMappings, TrackedObjectType.SYSTEM)
        );
    }

    /**
     * A component name is looked up among the business component mappings first and then among
     * the business system mappings. Returns the given ID itself when it is not mapped.
     */
    public static CommunicationComponentID applyMappingToChildComponentId(
        CommunicationComponentID communicationComponentId,
        Map<String, String> childComponentsMapping,
        Map<String, String> childSystemsMapping
    ) {
        // Null passes through, so callers can set the result back without checking.
        if (communicationComponentId == null) {
            return null;
        }
        // The ID's string form is the lookup key, so it has to match the party|component keys of
        // the maps.
        String mappedName = getMappedComponentName(communicationComponentId.toString(), childComponentsMapping, childSystemsMapping);
        // A new ID is built only on a real change: with components mapping P|A to P|B, an ID P|A
        // becomes a new ID parsed from P|B, while an unmapped ID or one mapped to P|A comes back
        // as the same instance.
        return mappedName == null ? communicationComponentId : TrackedObject.getCommunicationComponentIDFromName(mappedName);
    }

    private static CommunicationPartnerExtractor applyMappingToCommunicationPartnerExtractor(
        CommunicationPartnerExtractor communicationPartnerExtractor,
        Map<String, String> childComponentsMapping,
        Map<String, String> childSystemsMapping
    ) {
        if (communicationPartnerExtractor == null) {
            return null;
        }
        // ProIcoParser gives the extractor's component name; a mapped name is parsed into a
        // CommunicationComponentID and then turned by the 750 mapper into a fresh extractor, so
        // the given extractor is replaced, not modified here.
        String mappedName = getMappedComponentName(ProIcoParser.getComponentName(communicationPartnerExtractor), childComponentsMapping, childSystemsMapping);
        return mappedName == null
            ? communicationPartnerExtractor
            : IntegratedConfiguration750ToIntegratedConfigurationMapper.communicationComponentIdToCommunicationPartnerExtractor(
                TrackedObject.getCommunicationComponentIDFromName(mappedName)
            );
    }

    private static CommunicationChannelID applyMappingToChildChannelId(CommunicationChannelID communicationChannelId, Map<String, String> childChannelsMapping) {
        if (communicationChannelId == null) {
            return null;
        }
        String sourceName = communicationChannelId.toString();
        // Channels have one map only; an unmapped name defaults to itself.
        String targetName = childChannelsMapping.getOrDefault(sourceName, sourceName);
        // Equal names keep the original ID, while P|C|X mapped to P|C|Y yields a new ID parsed
        // from P|C|Y.
        return sourceName.equals(targetName) ? communicationChannelId : TrackedObject.getCommunicationChannelIDFromName(targetName);
    }

    /**
     * Returns null when the name is mapped to itself or not mapped at all.
     */
    private static String getMappedComponentName(String sourceName, Map<String, String> childComponentsMapping, Map<String, String> childSystemsMapping) {
        // The components map wins outright: the systems map is consulted only when the components
        // map has no entry, so if components map P|A to P|A, null is returned even when systems
        // map P|A to P|S.
        String targetName = childComponentsMapping.get(sourceName);
        if (targetName == null) {
            targetName = childSystemsMapping.get(sourceName);
        }
        return targetName == null || targetName.equals(sourceName) ? null : targetName;
    }

    private static void applyMappingToInboundProcessing(InboundProcessing inboundProcessing, Map<String, String> childChannelsMapping) {
        // Without inbound processing there is no channel to rewrite.
        if (inboundProcessing != null) {
            inboundProcessing.setCommunicationChannel(applyMappingToChildChannelId(inboundProcessing.getCommunicationChannel(), childChannelsMapping));
        }
    }

    private static void applyMappingToReceiverInterfaces(
        List<ReceiverInterfaces> receiverInterfacesList,
        Map<String, String> childComponentsMapping,
        Map<String, String> childSystemsMapping
    ) {
        // A missing list means no receiver interfaces, and an empty list changes nothing either.
        if (receiverInterfacesList == null) {
            return;
        }
        receiverInterfacesList.forEach(receiverInterfaces ->
            receiverInterfaces.setReceiver(applyMappingToChildComponentId(receiverInterfaces.getReceiver(), childComponentsMapping, childSystemsMapping))
        );
    }

    private static void applyMappingToOutboundProcessing(
        List<OutboundProcessing> outboundProcessingList,
        Map<String, String> childComponentsMapping,
        Map<String, String> childSystemsMapping,
        Map<String, String> childChannelsMapping
    ) {
        if (outboundProcessingList == null) {
            return;
        }
        // Each outbound processing has its receiver, channel and header mapping rewritten
        // independently; an entry whose references are all unmapped keeps the same objects.
        outboundProcessingList.forEach(outboundProcessing -> {
            outboundProcessing.setReceiver(applyMappingToChildComponentId(outboundProcessing.getReceiver(), childComponentsMapping, childSystemsMapping));
            outboundProcessing.setCommunicationChannel(applyMappingToChildChannelId(outboundProcessing.getCommunicationChannel(), childChannelsMapping));
            applyMappingToHeaderMapping(outboundProcessing.getHeaderMapping(), childComponentsMapping, childSystemsMapping);
        });
    }

    private static void applyMappingToHeaderMapping(
        HeaderMapping headerMapping,
        Map<String, String> childComponentsMapping,
        Map<String, String> childSystemsMapping
    ) {
        // The header mapping is optional; its sender and receiver are rewritten separately, and
        // each may be null.
        if (headerMapping != null) {
            headerMapping.setSender(applyMappingToCommunicationPartnerExtractor(headerMapping.getSender(), childComponentsMapping, childSystemsMapping));
            headerMapping.setReceiver(applyMappingToCommunicationPartnerExtractor(headerMapping.getReceiver(), childComponentsMapping, childSystemsMapping));
        }
    }

    private static Map<String, String> getMapping(Map<TrackedObjectType, Map<String, String>> childObjectNameMappings, TrackedObjectType objectType) {
        // The empty map is immutable, which is enough because the maps are only read here.
        return childObjectNameMappings.getOrDefault(objectType, Collections.emptyMap());
    }
}
