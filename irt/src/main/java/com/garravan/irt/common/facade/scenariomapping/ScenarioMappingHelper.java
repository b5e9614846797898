/*
 * Rewrites message header identifiers (sender party and component, interface name and namespace,
 * receiver party and component) by looking up pipe-joined keys in a ScenarioMapping for a given
 * pair of system ids. Each lookup tries the most specific key first and falls back to narrower
 * keys only when nothing is found. A null result from getAndParseMapping means no entry, and the
 * current values are kept. mapMessageHeaderID builds a new header, while the two apply methods
 * overwrite fields of the objects passed in. Small helpers detect a virtual receiver set to "*"
 * for both party and component and blank it out.
 */
package com.garravan.irt.common.facade.scenariomapping;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

public class ScenarioMappingHelper {

    /**
     * Returns a new header and only reads from oldMessageHeaderID. With a null scenarioMapping, no
     * lookups run and the result is a copy whose blank fields are turned into null.
     */
    public static MessageHeaderID mapMessageHeaderID(MessageHeaderID oldMessageHeaderID,
                                                     ScenarioMapping scenarioMapping,
                                                     String fromSystemId,
                                                     String toSystemId) {
        // Blank values become "" so that keys get empty segments instead of the text "null". For
        // example, a blank party with component "C" gives the receiver key "|C".
        String senderParty = defaultIfBlank(oldMessageHeaderID.getSenderPartyID(), "");
        String senderService = oldMessageHeaderID.getSenderComponentID();
        String interfaceName = defaultIfBlank(oldMessageHeaderID.getInterfaceName(), "");
        String interfaceNamespace = defaultIfBlank(oldMessageHeaderID.getInterfaceNamespace(), "");

        String virtualReceiverParty = defaultIfBlank(oldMessageHeaderID.getReceiverPartyID(), "");
        String virtualReceiverService = defaultIfBlank(oldMessageHeaderID.getReceiverComponentID(), "");
        if (nonNull(scenarioMapping)) {
            // The receiver lookup does not depend on the sender lookups and uses the two-part key
            // party|component.
            String virtualReceiverMappingEntry = String.format("%s|%s", virtualReceiverParty, virtualReceiverService);
            ParsedScenarioMappingDto parsedVirtualReceiverScenarioMappingDto = scenarioMapping.getAndParseMapping(fromSystemId, virtualReceiverMappingEntry, toSystemId);
            if (nonNull(parsedVirtualReceiverScenarioMappingDto)) {
                virtualReceiverParty = parsedVirtualReceiverScenarioMappingDto.getParty();
                virtualReceiverService = parsedVirtualReceiverScenarioMappingDto.getComponent();

            }

            // The four-part key is tried first. A hit replaces all four sender and interface
            // fields at once and skips every fallback below.
            String senderAndInterfaceMappingEntry = String.format("%s|%s|%s|%s", senderParty, senderService, interfaceName, interfaceNamespace);
            ParsedScenarioMappingDto parsedSenderAndInterfaceScenarioMappingDto = scenarioMapping.getAndParseMapping(fromSystemId, senderAndInterfaceMappingEntry, toSystemId);
            if (nonNull(parsedSenderAndInterfaceScenarioMappingDto)) {
                senderParty = parsedSenderAndInterfaceScenarioMappingDto.getParty();
                senderService = parsedSenderAndInterfaceScenarioMappingDto.getComponent();
                interfaceName = parsedSenderAndInterfaceScenarioMappingDto.getInterfaceName();
                interfaceNamespace = parsedSenderAndInterfaceScenarioMappingDto.getInterfaceNamespace();
            } else {
                // The sender fallback tries "A|B" and then "A|B||", where the interface part is
                // empty, for party A and service B. The first hit wins.
                String senderMappingEntry = String.format("%s|%s", senderParty, senderService);
                ParsedScenarioMappingDto parsedSenderScenarioMappingDto = scenarioMapping.getAndParseMapping(fromSystemId, senderMappingEntry, toSystemId);
                if (nonNull(parsedSenderScenarioMappingDto)) {
                    senderParty = parsedSenderScenarioMappingDto.getParty();
                    senderService = parsedSenderScenarioMappingDto.getComponent();
                } else {
                    senderMappingEntry = String.format("%s|%s||", senderParty, senderService);
                    parsedSenderScenarioMappingDto = scenarioMapping.getAndParseMapping(fromSystemId, senderMappingEntry, toSystemId);
                    if (nonNull(parsedSenderScenarioMappingDto)) {
                        senderParty = parsedSenderScenarioMappingDto.getParty();
                        senderService = parsedSenderScenarioMappingDto.getComponent();
                    }
                }
                // The interface lookup runs whether or not a sender fallback matched. Its key
                // leaves the party and component segments empty, as in "||Name|Ns".
                String interfaceMappingEntry = String.format("||%s|%s", interfaceName, interfaceNamespace);
                ParsedScenarioMappingDto interfaceScenarioMappingDto = scenarioMapping.getAndParseMapping(fromSystemId, interfaceMappingEntry, toSystemId);
                if (nonNull(interfaceScenarioMappingDto)) {
                    interfaceName = interfaceScenarioMappingDto.getInterfaceName();
                    interfaceNamespace = interfaceScenarioMappingDto.getInterfaceNamespace();
                }
            }
        }
        // defaultIfBlank with null turns empty or whitespace values into null. This covers both
        // unmapped blank fields and mapped values that are blank.
        return MessageHeaderID.builder()
            .senderPartyID(defaultIfBlank(senderParty, null))
            .senderComponentID(defaultIfBlank(senderService, null))
            .interfaceName(defaultIfBlank(interfaceName, null))
            .interfaceNamespace(defaultIfBlank(interfaceNamespace, null))
            .receiverPartyID(defaultIfBlank(virtualReceiverParty, null))
            .receiverComponentID(defaultIfBlank(virtualReceiverService, null))
            .build();
    }

    /**
     * Mutates communicationComponentID and designObjectID in place and does nothing when no
     * mapping is given. The full four-part receiver key is tried first. Otherwise party and
     * component are mapped via applyMappingForCommunicationComponentId and the interface is mapped
     * on its own.
     */
    public static void applyMappingForCommunicationComponentIdAndDesignObjectId(CommunicationComponentID communicationComponentID,
                                                                                DesignObjectID designObjectID,
                                                                                ScenarioMapping scenarioMapping,
                                                                                String fromSystemId,
                                                                                String toSystemId) {
        if (isNull(scenarioMapping)) {
            return;
        }
        String receiverParty = defaultIfBlank(communicationComponentID.getPartyID(), "");
        String receiverComponent = communicationComponentID.getComponentID();
        String receiverInterfaceName = defaultIfBlank(designObjectID.getName(), "");
        String receiverInterfaceNamespace = defaultIfBlank(designObjectID.getNamespace(), "");

        String fullReceiverMappingEntry = String.format("%s|%s|%s|%s", receiverParty, receiverComponent, receiverInterfaceName, receiverInterfaceNamespace);
        ParsedScenarioMappingDto parsedFullReceiverScenarioMappingDto = scenarioMapping.getAndParseMapping(fromSystemId, fullReceiverMappingEntry, toSystemId);
        if (nonNull(parsedFullReceiverScenarioMappingDto)) {
            communicationComponentID.setPartyID(parsedFullReceiverScenarioMappingDto.getParty());
            communicationComponentID.setComponentID(parsedFullReceiverScenarioMappingDto.getComponent());
            designObjectID.setName(parsedFullReceiverScenarioMappingDto.getInterfaceName());
            designObjectID.setNamespace(parsedFullReceiverScenarioMappingDto.getInterfaceNamespace());
        } else {
            // At this point communicationComponentID still holds its original values, so the party
            // and component lookup uses the unmapped receiver.
            applyMappingForCommunicationComponentId(communicationComponentID, scenarioMapping, fromSystemId, toSystemId);

            // The interface key is built from the values read before any mapping was applied, so
            // it is not affected by the component mapping just done.
            String receiverInterfaceMappingEntry = String.format("||%s|%s", receiverInterfaceName, receiverInterfaceNamespace);
            ParsedScenarioMappingDto receiverInterfaceScenarioMappingDto = scenarioMapping.getAndParseMapping(fromSystemId, receiverInterfaceMappingEntry, toSystemId);
            if (nonNull(receiverInterfaceScenarioMappingDto)) {
                designObjectID.setName(receiverInterfaceScenarioMappingDto.getInterfaceName());
                designObjectID.setNamespace(receiverInterfaceScenarioMappingDto.getInterfaceNamespace());
            }
        }
    }

    /**
     * Tries "P|C" first and then "P|C||" for party P and component C. It sets partyID and
     * componentID from the first hit and leaves them unchanged when neither key is found.
     */
    public static void applyMappingForCommunicationComponentId(CommunicationComponentID communicationComponentID,
                                                               ScenarioMapping scenarioMapping,
                                                               String fromSystemId,
                                                               String toSystemId) {
        if (isNull(scenarioMapping)) {
            return;
        }
        String receiverParty = defaultIfBlank(communicationComponentID.getPartyID(), "");
        String receiverComponent = communicationComponentID.getComponentID();

        String receiverPartyServiceMappingEntry = String.format("%s|%s", receiverParty, receiverComponent);
        ParsedScenarioMappingDto receiverPartyServiceScenarioMappingDto = scenarioMapping.getAndParseMapping(fromSystemId, receiverPartyServiceMappingEntry, toSystemId);
        if (nonNull(receiverPartyServiceScenarioMappingDto)) {
            communicationComponentID.setPartyID(receiverPartyServiceScenarioMappingDto.getParty());
            communicationComponentID.setComponentID(receiverPartyServiceScenarioMappingDto.getComponent());
        } else {
            receiverPartyServiceMappingEntry = String.format("%s|%s||", receiverParty, receiverComponent);
            receiverPartyServiceScenarioMappingDto = scenarioMapping.getAndParseMapping(fromSystemId, receiverPartyServiceMappingEntry, toSystemId);
            if (nonNull(receiverPartyServiceScenarioMappingDto)) {
                communicationComponentID.setPartyID(receiverPartyServiceScenarioMappingDto.getParty());
                communicationComponentID.setComponentID(receiverPartyServiceScenarioMappingDto.getComponent());
            }
        }
    }

    /**
     * Returns true only when both receiver fields are exactly "*". A null header gives false.
     */
    public static boolean hasWildcardVirtualReceiver(MessageHeaderID messageHeaderID) {
        if (isNull(messageHeaderID)) {
            return false;
        }
        return "*".equals(messageHeaderID.getReceiverPartyID()) && "*".equals(messageHeaderID.getReceiverComponentID());
    }

    /**
     * Copies all six fields into a new header, so the argument itself is never changed. The
     * argument must be non-null because its getters are called before any check.
     */
    public static MessageHeaderID removeWildcardVirtualReceiver(MessageHeaderID messageHeaderID) {
        MessageHeaderID mappedHeader = MessageHeaderID.builder()
            .senderPartyID(messageHeaderID.getSenderPartyID())
            .senderComponentID(messageHeaderID.getSenderComponentID())
            .interfaceName(messageHeaderID.getInterfaceName())
            .interfaceNamespace(messageHeaderID.getInterfaceNamespace())
            .receiverPartyID(messageHeaderID.getReceiverPartyID())
            .receiverComponentID(messageHeaderID.getReceiverComponentID())
            .build();

        if (!hasWildcardVirtualReceiver(messageHeaderID)) {
            return mappedHeader;
        }
        // A wildcard receiver is replaced with empty strings, not null.
        mappedHeader.setReceiverPartyID("");
        mappedHeader.setReceiverComponentID("");
        return mappedHeader;
    }
}
