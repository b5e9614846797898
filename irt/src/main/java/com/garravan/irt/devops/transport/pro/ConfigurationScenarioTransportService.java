/*
 * Rewrites the child-object references in a configuration scenario in place, replacing
 * source-landscape names with target-landscape names. applyMappingToChildObjects reads the
 * transport configuration data as ProScenarioTransportConfigurationData and gets a
 * source-to-target name map for each object type between the two landscape items. For each type,
 * it picks the matching scenario list and one of four update methods. Each update method builds a
 * replacement list, then clears and refills the original, so the caller sees the result through
 * the same scenario object. Names missing from a map stay as they are.
 */
package com.garravan.irt.devops.transport.pro;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.ChildObjectNameMapping;
import com.garravan.irt.common.model.transport.ProScenarioTransportConfigurationData;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import lombok.extern.slf4j.Slf4j;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ConfigurationScenarioTransportService {

    /**
     * Returns nothing; the changes are made directly to the lists held by configurationScenario.
     */
    public void applyMappingToChildObjects(
        ConfigurationScenario configurationScenario,
        String sourceLandscapeItemId,
        String targetLandscapeItemId,
        CurrentTransportConfiguration transportConfiguration
    ) {
        ProScenarioTransportConfigurationData transportConfigurationData = transportConfiguration.getTransportConfigurationData().as(ProScenarioTransportConfigurationData.class);
        // Each entry pairs an object type with its own source-to-target name map, so a type absent
        // from the mapping leaves its list untouched.
        ChildObjectNameMapping.getMappingBetweenLandscapeItems(transportConfigurationData.getChildObjectNameMappings(), sourceLandscapeItemId, targetLandscapeItemId)
            .forEach((objectType, childObjectsMapping) -> {
                // Object types without a case here are skipped, and sender agreements, receiver
                // agreements and integrated configurations share one update method.
                switch (objectType) {
                    case PARTY:
                        updateParties(configurationScenario.getParty(), childObjectsMapping);
                        break;
                    case SYSTEM:
                        updateBusinessSystemsOrBusinessComponents(configurationScenario.getBusinessSystem(), childObjectsMapping);
                        break;
                    case COMPONENT:
                        updateBusinessSystemsOrBusinessComponents(configurationScenario.getBusinessComponent(), childObjectsMapping);
                        break;
                    case CHANNEL:
                        updateChannels(configurationScenario.getCommunicationChannel(), childObjectsMapping);
                        break;
                    case SENDER_AGREEMENT:
                        updateSenderAgreementsOrReceiverAgreementsOrICOs(configurationScenario.getSenderAgreement(), childObjectsMapping);
                        break;
                    case RECEIVER_AGREEMENT:
                        updateSenderAgreementsOrReceiverAgreementsOrICOs(configurationScenario.getReceiverAgreement(), childObjectsMapping);
                        break;
                    case ICO:
                        updateSenderAgreementsOrReceiverAgreementsOrICOs(configurationScenario.getIntegratedConfiguration(), childObjectsMapping);
                        break;
                }
            });
    }

    /**
     * Parties are plain strings, so the map applies directly; with {A→B}, the list [A, C] becomes
     * [B, C].
     */
    private void updateParties(List<String> parties, Map<String, String> sourceNamePartyToTargetNamePartyMap) {
        List<String> newParties = parties.stream()
            .map(party -> sourceNamePartyToTargetNamePartyMap.getOrDefault(party, party))
            .collect(Collectors.toList());
        // Clearing and refilling keeps the scenario's own list object, so this needs a mutable
        // list; assigning the new list to the local variable would change nothing in the scenario.
        parties.clear();
        parties.addAll(newParties);
    }

    /**
     * Used for both business systems and business components, since both are held as
     * CommunicationComponentID lists.
     */
    private void updateBusinessSystemsOrBusinessComponents(List<CommunicationComponentID> componentIds, Map<String, String> sourceComponentIdToTargetComponentIdMap) {
        List<CommunicationComponentID> newComponentIds = componentIds.stream()
            .map(sourceComponentId -> {
                // The map is keyed by each id's string form, so the id is converted before the
                // lookup.
                String sourceComponentIdName = sourceComponentId.toString();
                String targetComponentIdName = sourceComponentIdToTargetComponentIdMap.getOrDefault(sourceComponentIdName, sourceComponentIdName);
                // An unmapped or unchanged name keeps the original id object, and only a changed
                // name is parsed back into a new id.
                if (sourceComponentIdName.equals(targetComponentIdName)) {
                    return sourceComponentId;
                } else {
                    return TrackedObject.getCommunicationComponentIDFromName(targetComponentIdName);
                }
            })
            .collect(Collectors.toList());
        // The original list is refilled in place, as in updateParties.
        componentIds.clear();
        componentIds.addAll(newComponentIds);
    }

    private void updateChannels(List<CommunicationChannelID> communicationChannels, Map<String, String> sourceChannelIdToTargetChannelIdMap) {
        List<CommunicationChannelID> newCommunicationChannels = communicationChannels.stream()
            .map(sourceCommunicationChannelID -> {
                // Channel ids are looked up by their string form, as with component ids.
                String sourceCommunicationChannelIdName = sourceCommunicationChannelID.toString();
                String targetCommunicationChannelIdName = sourceChannelIdToTargetChannelIdMap.getOrDefault(sourceCommunicationChannelIdName, sourceCommunicationChannelIdName);
                // A channel keeps its original id unless the map gives a different name; with
                // {X→Y}, only X's id is rebuilt from Y.
                if (sourceCommunicationChannelIdName.equals(targetCommunicationChannelIdName)) {
                    return sourceCommunicationChannelID;
                } else {
                    return TrackedObject.getCommunicationChannelIDFromName(targetCommunicationChannelIdName);
                }
            })
            .collect(Collectors.toList());
        communicationChannels.clear();
        communicationChannels.addAll(newCommunicationChannels);
    }

    /**
     * Sender agreements, receiver agreements and integrated configurations are all listed by
     * MessageHeaderID, so this one method serves all three.
     */
    private void updateSenderAgreementsOrReceiverAgreementsOrICOs(List<MessageHeaderID> messageHeaderIds, Map<String, String> sourceMessageHeaderIdToTargetMessageHeaderIdMap) {
        List<MessageHeaderID> newMessageHeaderIds = messageHeaderIds.stream()
            .map(sourceMessageHeaderID -> {
                String sourceName = sourceMessageHeaderID.toString();
                String targetName = sourceMessageHeaderIdToTargetMessageHeaderIdMap.getOrDefault(sourceName, sourceName);
                // Unmapped names reuse the existing id; a renamed one is rebuilt from the target
                // name by TrackedObject.
                if (sourceName.equals(targetName)) {
                    return sourceMessageHeaderID;
                } else {
                    return TrackedObject.getMessageHeaderIdFromName(targetName);
                }
            })
            .collect(Collectors.toList());
        // The rebuilt list replaces the contents of the scenario's list while the list object
        // stays the same.
        messageHeaderIds.clear();
        messageHeaderIds.addAll(newMessageHeaderIds);
    }

}
