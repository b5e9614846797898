/*
 * Builds a directory integrated configuration from the separate dual stack objects behind one
 * stored receiver determination. collectDualStackData loads that object, uses its agent's
 * connection properties to read the receiver determination and its interface determinations from
 * the directory, and looks up the matching sender agreement and receiver agreements among stored
 * integration objects. prepareIntegratedConfiguration turns the resulting DualStackData into
 * inbound processing, receivers, receiver interfaces and outbound processing, reading each
 * receiver agreement payload from the blob store along the way.
 * searchInterfaceDeterminationTrackedObjects works on a DualStackData already returned by
 * collectDualStackData, so that call comes first.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.InterfaceDeterminationClient;
import com.garravan.integration.directory.ReceiverDeterminationClient;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.InterfaceDeterminationRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ReceiverDetermination;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.response.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Every collaborator is passed into the constructor and kept in a final field, and no other fields
 * exist, so nothing carries over between calls except what callers pass back in, such as
 * DualStackData.
 */
@Service
public class DualStackMigrationService {

    private static final Logger log = LoggerFactory.getLogger(DualStackMigrationService.class);

    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Source of receiver agreement payloads; buildOutboundProcessingList fetches one entry per
     * receiver agreement tracked object and decompresses it before deserializing.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;
    /**
     * Both directory clients take connection properties derived from the agent that owns the
     * receiver determination object, so they are only usable after that agent is loaded.
     */
    private final ReceiverDeterminationClient receiverDeterminationClient;
    private final InterfaceDeterminationClient interfaceDeterminationClient;

    public DualStackMigrationService(
        AgentDao agentDao,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        IntegrationObjectServiceFacade integrationObjectServiceFacade,
        ReceiverDeterminationClient receiverDeterminationClient,
        InterfaceDeterminationClient interfaceDeterminationClient) {
        this.agentDao = agentDao;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
        this.receiverDeterminationClient = receiverDeterminationClient;
        this.interfaceDeterminationClient = interfaceDeterminationClient;
    }

    /**
     * The method to gather integrated configuration data from dual stack (including interface determinations, receiver agreements, etc)
     *
     * @param receiverDeterminationId Receiver determination integration object id
     * @param organizationId          The id of the organization we working with
     * @param batchMode               A flag that determines if it is a batch operation
     * @return DualStackData          Data from dual stack representing all parts of integrated configuration in dual stack
     */
    public DualStackData collectDualStackData(String receiverDeterminationId, String organizationId, boolean batchMode) {
        log.debug("#collectDualStackData(String receiverDeterminationId, String organizationId, boolean batchMode): {}, {}, {}", receiverDeterminationId, organizationId, batchMode);
        try {
            // The stored receiver determination object; its header (sender party and component,
            // interface name and namespace, receiver party and component) keys every later
            // directory read and search.
            IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(receiverDeterminationId, organizationId, batchMode);
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

            MessageHeaderID receiverDeterminationHeaderID = proIntegrationObjectData.getHeader();

            // The agent must be loaded before any directory read, because its connection
            // properties are what both directory clients need.
            Agent agent = agentDao.getById(integrationObject.getAgentId(), batchMode);
            ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);

            // Requires exactly one receiver determination for the header; its rules list the
            // receivers that decide which interface determinations are read next.
            ReceiverDetermination receiverDetermination = findReceiverDetermination(proIntegrationObjectData.getHeader(), connectionProperties);
            // The sender agreement comes from stored objects of the same agent, not from the
            // directory, and is null when no stored agreement matches the header's receiver side.
            IntegrationObject senderAgreement = findSenderAgreement(
                receiverDeterminationHeaderID,
                integrationObject.getAgentId(),
                organizationId
            );

            // Must run after the receiver determination read, since each receiver in its rules
            // yields one interface determination header; the receiver agreements below are in turn
            // derived from the interfaces those determinations list.
            List<InterfaceDetermination> interfaceDeterminations = findInterfaceDeterminations(connectionProperties, receiverDetermination, receiverDeterminationHeaderID);
            List<IntegrationObject> receiverAgreements = findReceiverAgreements(
                integrationObject,
                interfaceDeterminations,
                organizationId,
                batchMode
            );
            // Keeps the agent id alongside the directory objects and stored agreements so later
            // steps can reach the same agent without another lookup.
            DualStackData dualStackData = new DualStackData(
                agent.getId(),
                receiverDetermination,
                senderAgreement,
                receiverAgreements,
                interfaceDeterminations
            );

            log.trace("dualStackData: {}", dualStackData);
            return dualStackData;
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Can't collect needed data from dual stack: %s", ExceptionUtils.getMessage(ex)), ex);
        }
    }

    /**
     * The method to convert gathered dual stack data to data for integrated configuration in OpenAPI format
     *
     * @param proIntegrationObjectData Data from Garravan system (representing part of dual stack data in Garravan system format) from created Process Integration object
     * @param dualStackData            Data from dual stack representing all parts of integrated configuration in dual stack
     * @param senderAgreement          Sender agreement dual stack object
     * @param organizationId           The id of the organization we working with
     * @param batchMode                A flag that determines if it is a batch operation
     * @return IntegratedConfiguration750 Integrated configuration data in OpenAPI format
     */
    public IntegratedConfiguration750 prepareIntegratedConfiguration(
        ProIntegrationObjectData proIntegrationObjectData,
        DualStackData dualStackData,
        IntegrationObject senderAgreement,
        String organizationId,
        boolean batchMode
    ) {

        IntegratedConfiguration750 integratedConfiguration = new IntegratedConfiguration750();
        // The configuration takes the header of the migrated receiver determination object as its
        // ID, so the receiver side of that header may contain the wildcard.
        integratedConfiguration.setIntegratedConfigurationID(proIntegrationObjectData.getHeader());

        // With no sender agreement, inbound processing is not set at all and stays whatever a new
        // IntegratedConfiguration750 holds.
        if (senderAgreement != null) {
            // The sender agreement's additional data must be deserializable and carry a sender
            // channel, otherwise building the channel reference fails.
            integratedConfiguration.setInboundProcessing(
                buildInboundProcessing(senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class))
            );
        }

        // Receivers are replaced wholesale, while receiver interfaces and outbound processing
        // below are appended to the lists the configuration already exposes.
        integratedConfiguration.setReceivers(
            buildReceivers(dualStackData)
        );
        integratedConfiguration.getReceiverInterfaces().addAll(
            buildReceiverInterfacesList(dualStackData)
        );
        // This step reads the tracked object store and blob store for every receiver agreement, so
        // it is the only one here that touches persistence.
        integratedConfiguration.getOutboundProcessing().addAll(
            buildOutboundProcessingList(dualStackData, organizationId, batchMode)
        );

        return integratedConfiguration;
    }

    /**
     * The method to find related interface determinations for integrated configuration being migrated in Garravan system
     *
     * @param dualStackData     Data from dual stack representing all parts of integrated configuration in dual stack
     * @param integrationObject Currently searching Receiver Determination object
     * @param organizationId    The id of the organization we working with
     * @param batchMode         A flag that determines if it is a batch operation
     */
    public List<TrackedObject> searchInterfaceDeterminationTrackedObjects(
        DualStackData dualStackData,
        IntegrationObject integrationObject,
        String organizationId,
        boolean batchMode
    ) {
        // Interface determinations are matched by name, using the string form of each interface
        // determination ID, limited to the agent of the given object.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
        trackedObjectSearchCriteria.setObjectNames(
            Utils.getValuesList(
                dualStackData.getInterfaceDeterminations(),
                interfaceDetermination -> interfaceDetermination.getInterfaceDeterminationID().toString())
        );
        // Only the newest, non-deleted interface determination tracked objects are requested, so
        // earlier or deleted versions with the same name are left out.
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.INTERFACE_DETERMINATION));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Reads by the single header and insists on one result: an empty or null list gives a
     * not-found error, and a list of, say, 2 gives "2 Receiver Determinations are found by ... But
     * only one was expected".
     */
    private ReceiverDetermination findReceiverDetermination(MessageHeaderID name, ConnectionProperties connectionProperties) throws DirectoryOperationException {
        List<ReceiverDetermination> receiverDeterminations = receiverDeterminationClient.read(
            connectionProperties,
            Collections.singletonList(name)
        );

        if (CollectionUtils.isEmpty(receiverDeterminations)) {
            throw new ApplicationException(String.format("Can't find Receiver Determination by %s", name));
        } else if (CollectionUtils.size(receiverDeterminations) > 1) {
            throw new ApplicationException(String.format("%d Receiver Determinations are found by %s. But only one was expected", CollectionUtils.size(receiverDeterminations), name));
        }

        return receiverDeterminations.get(0);
    }

    private IntegrationObject findSenderAgreement(MessageHeaderID name, String agentId, String organizationId) {
        // The filter is scoped to the organization and agent, and to non-deleted sender agreements
        // only.
        IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, agentId);
        integrationObjectFilter.setCountOfObjectsOnPage(0);
        integrationObjectFilter.setCountOfSkippedObjects(0);
        integrationObjectFilter.setDeleted(false);
        integrationObjectFilter.setObjectTypes(Collections.singletonList(IntegrationObjectType.SENDER_AGREEMENT));
        // Sender party, sender component and interface name and namespace must match the header
        // here; the receiver side is compared afterwards in memory because the header may hold the
        // wildcard there.
        integrationObjectFilter.setSenderParty(name.getSenderPartyID());
        integrationObjectFilter.setSenderComponent(name.getSenderComponentID());
        integrationObjectFilter.setInterfaceName(name.getInterfaceName());
        integrationObjectFilter.setInterfaceNamespace(name.getInterfaceNamespace());

        GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilterResponse = integrationObjectServiceFacade.getIntegrationObjectsByFilter(
            integrationObjectFilter
        );
        List<IntegrationObject> integrationObjects = getIntegrationObjectsByFilterResponse.getIntegrationObjects();

        // A receiver value of "*" in the header accepts any value in the agreement; otherwise the
        // values must be equal. For example, header receiver party "*" and component "S1" accepts
        // an agreement with party "R9" and component "S1" but not one with component "S2". The
        // first match in result order wins.
        IntegrationObject senderAgreement = integrationObjects.stream()
            .filter(integrationObject -> {
                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                return (name.getReceiverPartyID().equals("*") || name.getReceiverPartyID().equals(proIntegrationObjectData.getHeader().getReceiverPartyID()))
                    && (name.getReceiverComponentID().equals("*") || name.getReceiverComponentID().equals(proIntegrationObjectData.getHeader().getReceiverComponentID()));
            })
            .findFirst()
            .orElse(null);
        return senderAgreement;
    }

    /**
     * Builds one interface determination header per receiver named in any rule of the receiver
     * determination, then reads them all in one directory call.
     */
    private List<InterfaceDetermination> findInterfaceDeterminations(
        ConnectionProperties connectionProperties,
        ReceiverDetermination receiverDetermination,
        MessageHeaderID header
    ) throws DirectoryOperationException {
        List<MessageHeaderID> interfaceDeterminationHeaders = new ArrayList<>();
        // Sender and interface parts come from the receiver determination header and the receiver
        // parts from each receiver. Two rules with 1 and 2 receivers give 3 headers; duplicates
        // are kept as they are.
        for (ReceiverDeterminationRule receiverDeterminationRule : receiverDetermination.getRule()) {
            for (CommunicationPartnerExtractor communicationPartnerExtractor : receiverDeterminationRule.getReceiver()) {
                interfaceDeterminationHeaders.add(
                    MessageHeaderID.builder()
                        .senderPartyID(header.getSenderPartyID())
                        .senderComponentID(header.getSenderComponentID())
                        .interfaceName(header.getInterfaceName())
                        .interfaceNamespace(header.getInterfaceNamespace())
                        .receiverPartyID(communicationPartnerExtractor.getCommunicationParty().getValue())
                        .receiverComponentID(communicationPartnerExtractor.getCommunicationComponent().getValue())
                        .build()
                );
            }
        }

        return interfaceDeterminationClient.read(connectionProperties, interfaceDeterminationHeaders);
    }

    /**
     * Finds the stored receiver agreements implied by the interface determinations, matching them
     * by integration object hash rather than by name.
     */
    private List<IntegrationObject> findReceiverAgreements(
        IntegrationObject integrationObject,
        List<InterfaceDetermination> interfaceDeterminations,
        String organizationId,
        boolean batchMode
    ) {
        List<String> receiverAgreementHashes = new ArrayList<>();
        // Each interface listed in any rule yields one candidate receiver agreement ID: sender and
        // receiver from the interface determination ID, interface name and namespace from the
        // listed interface. One determination with two rules listing 1 and 2 interfaces gives 3
        // hashes.
        for (InterfaceDetermination interfaceDetermination : interfaceDeterminations) {
            for (InterfaceDeterminationRule interfaceDeterminationRule : interfaceDetermination.getRule()) {
                for (DesignObjectID designObjectID : interfaceDeterminationRule.getInterface()) {
                    receiverAgreementHashes.add(
                        MessageHeaderID.builder()
                            .senderPartyID(interfaceDetermination.getInterfaceDeterminationID().getSenderPartyID())
                            .senderComponentID(interfaceDetermination.getInterfaceDeterminationID().getSenderComponentID())
                            .interfaceName(designObjectID.getName())
                            .interfaceNamespace(designObjectID.getNamespace())
                            .receiverPartyID(interfaceDetermination.getInterfaceDeterminationID().getReceiverPartyID())
                            .receiverComponentID(interfaceDetermination.getInterfaceDeterminationID().getReceiverComponentID())
                            .build()
                            .hash()
                    );
                }
            }
        }

        // Search is limited to non-deleted receiver agreements of the same agent, and object data
        // is loaded because buildOutboundProcessingList later reads each agreement's additional
        // data.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.RECEIVER_AGREEMENT);
        integrationObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
        integrationObjectSearchCriteria.setIntegrationObjectHashes(receiverAgreementHashes);
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setInitObjectData(true);

        return integrationObjectServiceFacade.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * Inbound processing only carries the sender channel ID, taken from the sender agreement's
     * deserialized additional data.
     */
    private InboundProcessing buildInboundProcessing(ProIntegrationObjectData senderAgreementProIntegrationObjectData) {
        InboundProcessing inboundProcessing = new InboundProcessing();
        inboundProcessing.setCommunicationChannel(
            senderAgreementProIntegrationObjectData.getDeserializedAdditionalData()
                .getSenderChannel()
                .getChannelID()
        );

        return inboundProcessing;
    }

    /**
     * The receiver determination rules are copied over unchanged as receiver rules of the
     * configuration.
     */
    private Receivers750 buildReceivers(DualStackData dualStackData) {
        ReceiverDetermination receiverDetermination = dualStackData.getReceiverDetermination();

        Receivers750 receivers750 = new Receivers750();
        receivers750.getReceiverRule().addAll(receiverDetermination.getRule());

        return receivers750;
    }

    /**
     * One ReceiverInterfaces entry per interface determination, in list order; each of its rules
     * becomes a receiver interface rule with operation, condition, mapping, mapping parameters and
     * interfaces copied one to one.
     */
    private List<ReceiverInterfaces> buildReceiverInterfacesList(DualStackData dualStackData) {
        List<ReceiverInterfaces> receiverInterfacesList = new ArrayList<>();
        for (InterfaceDetermination interfaceDetermination : dualStackData.getInterfaceDeterminations()) {
            ReceiverInterfaces receiverInterfaces = new ReceiverInterfaces();
            for (InterfaceDeterminationRule interfaceDeterminationRule : interfaceDetermination.getRule()) {
                IntegratedConfigurationReceiverInterfaceRule integratedConfigurationReceiverInterfaceRule = new IntegratedConfigurationReceiverInterfaceRule();
                integratedConfigurationReceiverInterfaceRule.setOperation(interfaceDeterminationRule.getOperation());
                integratedConfigurationReceiverInterfaceRule.setCondition(interfaceDeterminationRule.getCondition());
                integratedConfigurationReceiverInterfaceRule.setMapping(interfaceDeterminationRule.getMapping());
                integratedConfigurationReceiverInterfaceRule.setMappingParameters(interfaceDeterminationRule.getMappingParameters());
                integratedConfigurationReceiverInterfaceRule.getInterface().addAll(interfaceDeterminationRule.getInterface());
                receiverInterfaces.getReceiverInterfaceRule().add(integratedConfigurationReceiverInterfaceRule);
                // The receiver comes from the interface determination ID, so every rule of one
                // determination sets the same party and component.
                receiverInterfaces.setReceiver(
                    CommunicationComponentID.builder()
                        .partyID(interfaceDetermination.getInterfaceDeterminationID().getReceiverPartyID())
                        .componentID(interfaceDetermination.getInterfaceDeterminationID().getReceiverComponentID())
                        .build()
                );
            }

            receiverInterfacesList.add(receiverInterfaces);
        }

        return receiverInterfacesList;
    }

    /**
     * Output entries follow the tracked object search result, one per receiver agreement tracked
     * object found, not the order or count of the receiver agreements in DualStackData.
     */
    private List<OutboundProcessing> buildOutboundProcessingList(DualStackData dualStackData, String organizationId, boolean batchMode) {
        List<String> receiverAgreementTrackedObjectIds = new ArrayList<>();
        // Each receiver agreement's additional data names the tracked object that holds its
        // directory payload; these IDs drive the search below.
        for (IntegrationObject receiverAgreement : dualStackData.getReceiverAgreements()) {
            ProIntegrationObjectData receiverAgreementProIntegrationObjectData = receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
            receiverAgreementTrackedObjectIds.add(
                receiverAgreementProIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId()
            );
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.RECEIVER_AGREEMENT));
        trackedObjectSearchCriteria.setTrackedObjectIds(receiverAgreementTrackedObjectIds);
        // Only the newest non-deleted versions of those receiver agreement tracked objects are
        // loaded.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> receiverAgreementTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Keys are built the same way as the hashes in findReceiverAgreements, so a deserialized
        // receiver agreement ID that equals one of them yields that interface's software component
        // version ID.
        Map<MessageHeaderID, String> receiverAgreementIdToSwcId = buildReceiverAgreementToSwcIdMap(dualStackData.getInterfaceDeterminations());
        List<OutboundProcessing> outboundProcessingList = new ArrayList<>();
        for (TrackedObject receiverAgreementTrackedObject : receiverAgreementTrackedObjects) {
            // Each tracked object's payload is loaded and decompressed, then parsed into the
            // directory receiver agreement that supplies the ID and communication channel.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(receiverAgreementTrackedObject.getPayloadId(), batchMode);
            ReceiverAgreement deserializeReceiverAgreement = IntegrationDirectoryUtils.deserializeReceiverAgreement(blobStoreEntry.getDecompressedPayload());
            MessageHeaderID receiverAgreementID = deserializeReceiverAgreement.getReceiverAgreementID();

            OutboundProcessing outboundProcessing = new OutboundProcessing();
            outboundProcessing.setReceiver(
                CommunicationComponentID.builder()
                    .partyID(receiverAgreementID.getReceiverPartyID())
                    .componentID(receiverAgreementID.getReceiverComponentID())
                    .build()
            );

            // HashMap.get returns null when no interface determination produced this ID, so the
            // receiver interface is then built without a software component version ID.
            String swcId = receiverAgreementIdToSwcId.get(receiverAgreementID);
            outboundProcessing.setReceiverInterface(
                DesignObjectID.builder()
                    .name(receiverAgreementID.getInterfaceName())
                    .namespace(receiverAgreementID.getInterfaceNamespace())
                    .softwareComponentVersionID(swcId)
                    .build()
            );
            outboundProcessing.setCommunicationChannel(deserializeReceiverAgreement.getCommunicationChannel());

            outboundProcessingList.add(outboundProcessing);
        }

        return outboundProcessingList;
    }

    /**
     * Maps each derived receiver agreement ID to the software component version ID of the
     * interface it came from; if two rules list the same interface for the same determination, the
     * later put wins.
     */
    private Map<MessageHeaderID, String> buildReceiverAgreementToSwcIdMap(List<InterfaceDetermination> interfaceDeterminations) {
        Map<MessageHeaderID, String> receiverAgreementIdToSwcId = new HashMap<>();
        for (InterfaceDetermination interfaceDetermination : interfaceDeterminations) {
            for (InterfaceDeterminationRule rule : interfaceDetermination.getRule()) {
                for (DesignObjectID designObjectID : rule.getInterface()) {
                    MessageHeaderID receiverAgreementId = MessageHeaderID.builder()
                        .senderPartyID(interfaceDetermination.getInterfaceDeterminationID().getSenderPartyID())
                        .senderComponentID(interfaceDetermination.getInterfaceDeterminationID().getSenderComponentID())
                        .interfaceName(designObjectID.getName())
                        .interfaceNamespace(designObjectID.getNamespace())
                        .receiverPartyID(interfaceDetermination.getInterfaceDeterminationID().getReceiverPartyID())
                        .receiverComponentID(interfaceDetermination.getInterfaceDeterminationID().getReceiverComponentID())
                        .build();

                    receiverAgreementIdToSwcId.put(receiverAgreementId, designObjectID.getSoftwareComponentVersionID());
                }
            }
        }

        return receiverAgreementIdToSwcId;
    }

}
