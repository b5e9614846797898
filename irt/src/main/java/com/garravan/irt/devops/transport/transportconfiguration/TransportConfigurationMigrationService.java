/*
 * Copies transport configuration from the source landscape of each requested migration ticket onto
 * the matching objects of its target landscape, and returns how many configurations were saved.
 * For every ticket the public method first checks the ticket type, the release status and the
 * landscape sizes. It then takes the transports chosen by getLatestNotActiveTransports and pairs
 * each source tracked object with the target tracked object it was imported as. Landscape items
 * are paired by list position, and handleTransportConfigurationParameterData uses that pairing to
 * re-key every per-item parameter value. For channels filled from static source values,
 * handleTransportConfigurationParameterMetadataForChannel adjusts the inherit flag and may
 * re-encrypt open-format passwords before each result goes to the service locator to be saved.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.ProBusinessComponentTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProBusinessSystemTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProPartyTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProReceiverAgreementTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProSenderAgreementTransportConfigurationData;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.request.MigrateTransportConfigurationsRequest;
import com.garravan.irt.util.IrtCipher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose five final collaborators are injected through the Lombok-generated
 * constructor. It keeps no mutable state of its own, so all per-call data lives in local maps
 * built inside migrateTransportConfigurations.
 */
@Service
@AllArgsConstructor
@Slf4j
public class TransportConfigurationMigrationService {

    /**
     * Used for one batch search that turns the collected tracked object ids into TrackedObject
     * instances.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Reads the latest stored configuration of a source object's group in the source landscape.
     */
    private final TransportConfigurationDao transportConfigurationDao;
    /**
     * Loads each migration ticket together with its landscapes, release and transports.
     */
    private final TicketSearchService ticketSearchService;
    /**
     * Reads a channel's current configuration in the source landscape when the request asks to
     * fill by static values.
     */
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    /**
     * Saves each rebuilt configuration for the target object in the target landscape.
     */
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;

    /**
     * Migrates Transport Configuration (Adapter Specific Attributes, Module Parameters, Object Name Mapping Parameters, Object Parameters) from a source Landscape to a target Landscape
     *
     * @param migrateTransportConfigurationsRequest migration request
     * @param organizationId                        id of the current organization
     * @param currentUserName                       username of the user who invokes the operation
     * @return the number of migrated transport configurations
     */
    @Transactional
    public int migrateTransportConfigurations(MigrateTransportConfigurationsRequest migrateTransportConfigurationsRequest, String organizationId, String currentUserName) {

        log.debug("#migrateTransportConfigurations(MigrateTransportConfigurationsRequest migrateTransportConfigurationsRequest, String organizationId, String currentUserName): {}, {}, {}",
            migrateTransportConfigurationsRequest, organizationId, currentUserName
        );

        boolean batchMode = false;

        // Counts only configurations actually passed to the save call, across all tickets; skipped
        // objects are not counted.
        int numberOfMigratedTransportConfigurations = 0;

        // Tickets are processed one after another inside the single transactional call. Any
        // ApplicationException from a later ticket propagates out of the method, so no count is
        // returned for a request that fails partway.
        for (String migrationTicketId : migrateTransportConfigurationsRequest.getMigrationTicketIds()) {
            // Loads the ticket whose landscapes, release and transports drive every later step for
            // this id.
            Ticket migrationTicket = ticketSearchService.getFullyInitializedTicketById(
                migrationTicketId,
                organizationId,
                false,
                false
            );

            // Any ticket type other than MIGRATION stops the whole request with an error that
            // names the actual type.
            if (!TicketType.MIGRATION.equals(migrationTicket.getTicketType())) {
                throw new ApplicationException(String.format(
                    "It's possible to create development tickets only from MIGRATION tickets, but Ticket %s is %s",
                    migrationTicket.getTechnicalTicketId(),
                    migrationTicket.getTicketType()
                ));
            }

            Release release = migrationTicket.getRelease();
            // A ticket with no release passes this check; a ticket linked to a release passes only
            // while that release is in DRAFT status.
            if (release != null && !ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(String.format(
                    "Ticket %s has a link to Release %s which is in %s status. But this operation is available only for DRAFT releases",
                    migrationTicket.getTechnicalTicketId(),
                    release.getTitle(),
                    release.getStatus()
                ));
            }

            // Both landscapes come from the ticket, and their item lists are paired by position
            // further down.
            Landscape sourceLandscape = migrationTicket.getSourceLandscape();
            Landscape targetLandscape = migrationTicket.getTargetLandscape();

            // Source items stay an ordered list because their position, not their id, decides
            // which target item they correspond to.
            List<LandscapeItem> sourceLandscapeItems = sourceLandscape.getLandscapeItems();

            // Target items indexed by id are used only by the password step, which needs an item's
            // agent system id and description for its error message.
            Map<String, LandscapeItem> targetLandscapeItemsMap = Utils.buildIdToObjectMap(
                targetLandscape.getLandscapeItems(),
                AbstractEntity::getId
            );

            List<LandscapeItem> targetLandscapeItems = targetLandscape.getLandscapeItems();

            // Equal sizes are required because the pairing loop below matches source and target
            // items by index. With a shorter target list that loop would read past its end, and
            // with a longer one some target items would get no source.
            if (sourceLandscapeItems.size() != targetLandscapeItems.size()) {
                throw new ApplicationException(
                    String.format(
                        "Ticket's %s source landscape and target landscape have different size",
                        migrationTicket.getTechnicalTicketId()
                    )
                );
            }

            // Only transports that share the group of the newest inactive transport are
            // considered.
            List<Transport> transports = getLatestNotActiveTransports(migrationTicket);

            // A ticket with no such transports adds nothing, and the loop moves on to the next
            // ticket id.
            if (CollectionUtils.isEmpty(transports)) {
                continue;
            }

            /*
            keys - tracked object ids in the Ticket's source landscape
            values - tracked object ids in the Ticket's target landscape
            */
            Map<String, String> migrationLandscapeSourceTrackedObjectIdToTargetTrackedObjectId = new HashMap<>();
            // Collects every tracked object id seen in the transports, source and target alike, so
            // that all of them can be fetched in one search below.
            List<String> trackedObjectIds = new ArrayList<>();

            for (Transport transport : transports) {

                // Transports not in IMPORTED status add no pairs, even when they belong to the
                // selected group.
                if (!TransportStatus.IMPORTED.equals(transport.getStatus())) {
                    continue;
                }

                // Indexing items by id lets each imported item find its source item inside the
                // same transport.
                Map<String, TransportItem> transportItemMap = Utils.buildIdToObjectMap(
                    transport.getTransportItems(),
                    AbstractEntity::getId
                );

                for (TransportItem transportItem : transportItemMap.values()) {

                    // Items that are not source items are the imported copies. Each points back to
                    // its source item through getSourceTransportItemId, and only such copies
                    // produce a source-to-target pair.
                    if (!transportItem.isSourceTransportItem()) {

                        TransportItem sourceTransportItem = transportItemMap.get(transportItem.getSourceTransportItemId());

                        // A source item without a tracked object cannot be paired, so the request
                        // fails with the importing item's id in the message.
                        if (sourceTransportItem.getTrackedObjectId() == null) {
                            throw new ApplicationException(String.format(
                                "Transport item %s doesn't have a link to tracked object",
                                transportItem.getId()
                            ));
                        }

                        // A target item without a tracked object (e.g. a skipped import) has no
                        // object to take the configuration, so it is left out.
                        if (transportItem.getTrackedObjectId() == null) {
                            continue;
                        }

                        // Transports arrive newest first. If one source object was imported in
                        // several of them, the pair from the transport iterated last overwrites
                        // the earlier ones.
                        migrationLandscapeSourceTrackedObjectIdToTargetTrackedObjectId.put(
                            sourceTransportItem.getTrackedObjectId(),
                            transportItem.getTrackedObjectId()
                        );
                    }

                    // Reached for source items and for imported items that have a tracked object;
                    // imported items without one have already left the iteration above.
                    trackedObjectIds.add(transportItem.getTrackedObjectId());
                }
            }

            // Looks up all collected tracked objects in one search scoped to the organization.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
                .trackedObjectIds(trackedObjectIds)
                .build();

            // Gives each paired id its TrackedObject, whose type and group id decide how the
            // source configuration is read.
            Map<String, TrackedObject> trackedObjectsMap = Utils.buildIdToObjectMap(
                trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false),
                AbstractEntity::getId
            );

            // Built by position: with source items [A, B] and target items [X, Y], A maps to X and
            // B maps to Y, whatever their ids are.
            Map<String, String> sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId = new HashMap<>();

            // Runs over the length of the source list, which equals the target length because of
            // the earlier check.
            for (int i = 0; i < sourceLandscapeItems.size(); i++) {
                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId.put(sourceLandscapeItems.get(i).getId(), targetLandscapeItems.get(i).getId());
            }

            // Each pair yields at most one saved configuration; a pair whose source has no
            // configuration is skipped.
            for (Map.Entry<String, String> entry : migrationLandscapeSourceTrackedObjectIdToTargetTrackedObjectId.entrySet()) {

                String sourceTrackedObjectId = entry.getKey();
                String targetTrackedObjectId = entry.getValue();

                // Both objects come from the batch search above rather than from separate queries.
                TrackedObject sourceTrackedObject = trackedObjectsMap.get(sourceTrackedObjectId);
                TrackedObject targetTrackedObject = trackedObjectsMap.get(targetTrackedObjectId);

                TransportConfigurationData transportConfigurationData = null;

                // Channels, when the static-value option is set, read the source object's current
                // configuration through the simple service. The request asks that passwords not be
                // replaced with a stub and that validation errors be checked. Every other case
                // reads the latest stored configuration instead.
                if (migrateTransportConfigurationsRequest.isFillByStaticValuesFromSourceLandscape()
                    && TrackedObjectType.CHANNEL.equals(sourceTrackedObject.getObjectType())) {
                    CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                        GetCurrentTransportConfigurationRequest.builder()
                            .organizationId(organizationId)
                            .landscapeId(sourceLandscape.getId())
                            .trackedObjectId(sourceTrackedObjectId)
                            .trackedObjectType(sourceTrackedObject.getObjectType())
                            .replacePasswordsWithStub(false)
                            .checkValidationErrors(true)
                            .addLinksToValidationErrors(true)
                            .initRelatedObjectInfo(false)
                            .build()
                    );
                    transportConfigurationData = currentTransportConfiguration.getTransportConfigurationData();
                } else {
                    // The stored configuration is found by the tracked object's group id, not its
                    // own id. It may be absent, in which case the data stays null.
                    TransportConfiguration sourceTransportConfiguration = transportConfigurationDao.getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(
                        sourceLandscape.getId(),
                        sourceTrackedObject.getGroupId()
                    );

                    if (sourceTransportConfiguration != null) {
                        // The configuration payload sits inside the deserialized additional data
                        // of the stored record.
                        transportConfigurationData = sourceTransportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData();
                    }
                }

                // Nothing to copy: no save happens and the counter does not grow.
                if (transportConfigurationData == null) {
                    continue;
                }

                // Assigned in every case that does not throw, so it is always set by the time of
                // the save.
                TransportConfigurationData targetTransportConfigurationData;

                // Each supported type gets a fresh target object of the same class. Only the two
                // flags and the re-keyed parameter lists are carried over from the source object.
                switch (transportConfigurationData.getType()) {
                    case PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA: {
                        // The type tag matched in this case tells which subclass the data is cast
                        // to.
                        ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) transportConfigurationData;
                        ProChannelTransportConfigurationData targetLandscapeProChannelTransportConfigurationData = new ProChannelTransportConfigurationData();

                        // The transport-denied and scenario-mapping flags are copied unchanged,
                        // because they are not per-item values and need no re-keying.
                        targetLandscapeProChannelTransportConfigurationData.setTransportDenied(proChannelTransportConfigurationData.isTransportDenied());
                        targetLandscapeProChannelTransportConfigurationData.setUseScenarioMapping(proChannelTransportConfigurationData.isUseScenarioMapping());

                        // Name mapping and object parameters never carry open-format passwords, so
                        // the flag passed for them is false.
                        targetLandscapeProChannelTransportConfigurationData.setObjectNameMappingParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proChannelTransportConfigurationData.getObjectNameMappingParameters(),
                                false
                            )
                        );

                        targetLandscapeProChannelTransportConfigurationData.setObjectParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proChannelTransportConfigurationData.getObjectParameters(),
                                false
                            )
                        );

                        // Adapter-specific attributes and module parameters also carry the
                        // open-format password map when the request asks to migrate passwords. The
                        // metadata step below reads that map for password parameters.
                        targetLandscapeProChannelTransportConfigurationData.setAdapterSpecificAttributeParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters(),
                                migrateTransportConfigurationsRequest.isMigratePasswordsIfPossible()
                            )
                        );

                        targetLandscapeProChannelTransportConfigurationData.setModuleParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proChannelTransportConfigurationData.getModuleParameters(),
                                migrateTransportConfigurationsRequest.isMigratePasswordsIfPossible()
                            )
                        );

                        // Runs only after all four lists exist, because the metadata step reads
                        // each target parameter's re-keyed value and open-format maps, whose keys
                        // are already target landscape item ids.
                        if (migrateTransportConfigurationsRequest.isFillByStaticValuesFromSourceLandscape()) {
                            for (TransportConfigurationParameterData targetTransportConfigurationParameterData : targetLandscapeProChannelTransportConfigurationData.getAdapterSpecificAttributeParameters()) {
                                handleTransportConfigurationParameterMetadataForChannel(
                                    migrateTransportConfigurationsRequest,
                                    targetTransportConfigurationParameterData,
                                    targetLandscapeItemsMap
                                );
                            }

                            // Module parameters get the same treatment as adapter-specific
                            // attributes; name mapping and object parameters are left untouched.
                            for (TransportConfigurationParameterData targetTransportConfigurationParameterData : targetLandscapeProChannelTransportConfigurationData.getModuleParameters()) {
                                handleTransportConfigurationParameterMetadataForChannel(
                                    migrateTransportConfigurationsRequest,
                                    targetTransportConfigurationParameterData,
                                    targetLandscapeItemsMap
                                );
                            }
                        }

                        targetTransportConfigurationData = targetLandscapeProChannelTransportConfigurationData;
                        break;
                    }
                    // Party, business component, business system, ICO, sender agreement and
                    // receiver agreement configurations all follow one shape. Each copies the
                    // flags plus the name mapping and object parameters, with no password
                    // carry-over and no metadata step.
                    case PRO_PARTY_TRANSPORT_CONFIGURATION_DATA: {
                        ProPartyTransportConfigurationData proPartyTransportConfigurationData = (ProPartyTransportConfigurationData) transportConfigurationData;
                        ProPartyTransportConfigurationData targetLandscapeProPartyTransportConfigurationData = new ProPartyTransportConfigurationData();

                        targetLandscapeProPartyTransportConfigurationData.setTransportDenied(proPartyTransportConfigurationData.isTransportDenied());
                        targetLandscapeProPartyTransportConfigurationData.setUseScenarioMapping(proPartyTransportConfigurationData.isUseScenarioMapping());

                        targetLandscapeProPartyTransportConfigurationData.setObjectNameMappingParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proPartyTransportConfigurationData.getObjectNameMappingParameters(),
                                false
                            )
                        );

                        targetLandscapeProPartyTransportConfigurationData.setObjectParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proPartyTransportConfigurationData.getObjectParameters(),
                                false
                            )
                        );

                        targetTransportConfigurationData = targetLandscapeProPartyTransportConfigurationData;
                        break;
                    }
                    case PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA: {
                        ProBusinessComponentTransportConfigurationData proBusinessComponentTransportConfigurationData = (ProBusinessComponentTransportConfigurationData) transportConfigurationData;
                        ProBusinessComponentTransportConfigurationData targetLandscapeProBusinessComponentTransportConfigurationData = new ProBusinessComponentTransportConfigurationData();

                        targetLandscapeProBusinessComponentTransportConfigurationData.setTransportDenied(proBusinessComponentTransportConfigurationData.isTransportDenied());
                        targetLandscapeProBusinessComponentTransportConfigurationData.setUseScenarioMapping(proBusinessComponentTransportConfigurationData.isUseScenarioMapping());

                        targetLandscapeProBusinessComponentTransportConfigurationData.setObjectNameMappingParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proBusinessComponentTransportConfigurationData.getObjectNameMappingParameters(),
                                false
                            )
                        );

                        targetLandscapeProBusinessComponentTransportConfigurationData.setObjectParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proBusinessComponentTransportConfigurationData.getObjectParameters(),
                                false
                            )
                        );

                        targetTransportConfigurationData = targetLandscapeProBusinessComponentTransportConfigurationData;
                        break;
                    }
                    case PRO_BUSINESS_SYSTEM_TRANSPORT_CONFIGURATION_DATA: {
                        ProBusinessSystemTransportConfigurationData proBusinessSystemTransportConfigurationData = (ProBusinessSystemTransportConfigurationData) transportConfigurationData;
                        ProBusinessSystemTransportConfigurationData targetLandscapeProBusinessSystemTransportConfigurationData = new ProBusinessSystemTransportConfigurationData();

                        targetLandscapeProBusinessSystemTransportConfigurationData.setTransportDenied(proBusinessSystemTransportConfigurationData.isTransportDenied());
                        targetLandscapeProBusinessSystemTransportConfigurationData.setUseScenarioMapping(proBusinessSystemTransportConfigurationData.isUseScenarioMapping());

                        targetLandscapeProBusinessSystemTransportConfigurationData.setObjectNameMappingParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proBusinessSystemTransportConfigurationData.getObjectNameMappingParameters(),
                                false
                            )
                        );

                        targetLandscapeProBusinessSystemTransportConfigurationData.setObjectParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proBusinessSystemTransportConfigurationData.getObjectParameters(),
                                false
                            )
                        );

                        targetTransportConfigurationData = targetLandscapeProBusinessSystemTransportConfigurationData;
                        break;
                    }
                    case PRO_ICO_TRANSPORT_CONFIGURATION_DATA: {
                        ProIcoTransportConfigurationData proIcoTransportConfigurationData = (ProIcoTransportConfigurationData) transportConfigurationData;
                        ProIcoTransportConfigurationData targetProIcoTransportConfigurationData = new ProIcoTransportConfigurationData();

                        targetProIcoTransportConfigurationData.setTransportDenied(proIcoTransportConfigurationData.isTransportDenied());
                        targetProIcoTransportConfigurationData.setUseScenarioMapping(proIcoTransportConfigurationData.isUseScenarioMapping());

                        targetProIcoTransportConfigurationData.setObjectNameMappingParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proIcoTransportConfigurationData.getObjectNameMappingParameters(),
                                false
                            )
                        );

                        targetProIcoTransportConfigurationData.setObjectParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proIcoTransportConfigurationData.getObjectParameters(),
                                false
                            )
                        );

                        targetTransportConfigurationData = targetProIcoTransportConfigurationData;
                        break;
                    }
                    case PRO_SENDER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA: {
                        ProSenderAgreementTransportConfigurationData proSaTransportConfigurationData = (ProSenderAgreementTransportConfigurationData) transportConfigurationData;
                        ProSenderAgreementTransportConfigurationData targetProSaTransportConfigurationData = new ProSenderAgreementTransportConfigurationData();

                        targetProSaTransportConfigurationData.setTransportDenied(proSaTransportConfigurationData.isTransportDenied());
                        targetProSaTransportConfigurationData.setUseScenarioMapping(proSaTransportConfigurationData.isUseScenarioMapping());

                        targetProSaTransportConfigurationData.setObjectNameMappingParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proSaTransportConfigurationData.getObjectNameMappingParameters(),
                                false
                            )
                        );

                        targetProSaTransportConfigurationData.setObjectParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proSaTransportConfigurationData.getObjectParameters(),
                                false
                            )
                        );

                        targetTransportConfigurationData = targetProSaTransportConfigurationData;
                        break;
                    }
                    case PRO_RECEIVER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA: {
                        ProReceiverAgreementTransportConfigurationData proRaTransportConfigurationData = (ProReceiverAgreementTransportConfigurationData) transportConfigurationData;
                        ProReceiverAgreementTransportConfigurationData targetProRaTransportConfigurationData = new ProReceiverAgreementTransportConfigurationData();

                        targetProRaTransportConfigurationData.setTransportDenied(proRaTransportConfigurationData.isTransportDenied());
                        targetProRaTransportConfigurationData.setUseScenarioMapping(proRaTransportConfigurationData.isUseScenarioMapping());

                        targetProRaTransportConfigurationData.setObjectNameMappingParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proRaTransportConfigurationData.getObjectNameMappingParameters(),
                                false
                            )
                        );

                        targetProRaTransportConfigurationData.setObjectParameters(
                            handleTransportConfigurationParameterData(
                                sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
                                proRaTransportConfigurationData.getObjectParameters(),
                                false
                            )
                        );

                        targetTransportConfigurationData = targetProRaTransportConfigurationData;
                        break;
                    }
                    // Any other configuration type stops the whole request with an error that
                    // names the type.
                    default:
                        throw new ApplicationException(String.format(
                            "%s is not supported for copying Transport Configuration",
                            transportConfigurationData.getType()
                        ));
                }

                // Saves the rebuilt data for the target object in the target landscape, on behalf
                // of the current user within the organization.
                transportConfigurationServiceLocator.saveTransportConfiguration(
                    targetLandscape.getId(),
                    targetTrackedObject.getId(),
                    targetTransportConfigurationData,
                    null,
                    false,
                    true,
                    organizationId,
                    currentUserName
                );

                // Incremented only after the save call returns.
                numberOfMigratedTransportConfigurations++;
            }
        }

        return numberOfMigratedTransportConfigurations;
    }

    /**
     * Picks the newest transport that is not active, by creation date, and returns every transport
     * of the ticket in the same group, newest first, active ones included. Example: transports T1
     * (newest, active, group g2), T2 (inactive, g1), T3 (g1) and T4 (oldest, g2) yield [T2, T3].
     * An empty list comes back when the ticket has no transports, when none is inactive, or when
     * the chosen one has no group id.
     */
    private List<Transport> getLatestNotActiveTransports(Ticket ticket) {
        // Copying into a new list lets the sort and filter below reorder and shrink it without
        // touching the ticket's own collection.
        List<Transport> transports = new ArrayList<>(ticket.getTransports());

        // With no transports there is nothing to migrate from.
        if (CollectionUtils.isEmpty(transports)) {
            return new ArrayList<>();
        }

        // sort transports by creation date desc
        transports.sort(Comparator.comparing(Transport::getCreationDate).reversed());

        // get latest non active transport
        Transport nonActiveTransport = null;

        // Iterates newest first, so the first inactive transport met is the most recent one.
        for (Transport transport : transports) {
            if (!transport.isActive()) {
                nonActiveTransport = transport;
                break;
            }
        }

        // Without a group id there is no way to select sibling transports, so an empty list is
        // returned and the caller skips the ticket.
        if (nonActiveTransport == null || nonActiveTransport.getGroupId() == null) {
            return new ArrayList<>();
        }

        String latestGroupId = nonActiveTransport.getGroupId();

        // leave only transports with group id equal to the group id of latest non active transport
        CollectionUtils.filter(transports, candidate -> latestGroupId.equals(((Transport) candidate).getGroupId()));

        // The filtered list keeps its descending creation-date order, which decides which pair
        // wins when a source object repeats.
        return transports;
    }

    /**
     * Adjusts one target channel parameter after re-keying. Non-password parameters always have
     * inheritFromTarget cleared. Password parameters change only when the request migrates
     * passwords and the parameter inherits from the target; then each item's value is replaced by
     * its encrypted open-format password and the flag is cleared. Other password parameters keep
     * their metadata as it is.
     */
    private void handleTransportConfigurationParameterMetadataForChannel(
        MigrateTransportConfigurationsRequest migrateTransportConfigurationsRequest,
        TransportConfigurationParameterData targetTransportConfigurationParameterData,
        Map<String, LandscapeItem> targetLandscapeItemsMap
    ) {
        // The cast relies on the parameter belonging to a channel configuration, which holds
        // because the channel case is the only caller.
        ProChannelTransportConfigurationParameterMetadata transportConfigurationParameterMetadata = (ProChannelTransportConfigurationParameterMetadata) targetTransportConfigurationParameterData.getTransportConfigurationParameterMetadata();

        if (transportConfigurationParameterMetadata.isPassword()) {
            // The open-format map exists on the target parameter here because the same request
            // flag made handleTransportConfigurationParameterData copy it for adapter-specific and
            // module parameters.
            if (migrateTransportConfigurationsRequest.isMigratePasswordsIfPossible() && transportConfigurationParameterMetadata.isInheritFromTarget()) {
                // Keys are target landscape item ids, since the value map was re-keyed before this
                // call.
                for (String landscapeItemId : targetTransportConfigurationParameterData.getLandscapeItemIdToValue().keySet()) {

                    String passwordInOpenFormat = targetTransportConfigurationParameterData.getLandscapeItemIdToEncryptedValueInOpenFormat().get(landscapeItemId);

                    // A missing open-format entry means that item's password cannot be carried
                    // over. The whole request then fails with the target item's agent system id
                    // and description, and the message suggests running again without password
                    // migration.
                    if (passwordInOpenFormat == null) {
                        LandscapeItem targetLandscapeItem = targetLandscapeItemsMap.get(landscapeItemId);
                        throw new ApplicationException(String.format(
                            "Cannot retrieve passwords for Landscape Item %s (%s).\nYou can run 'Migrate Transport Configuration' without 'Migrate passwords if possible (PRO only)' but passwords will not be copied",
                            targetLandscapeItem.getAgentSystemId(),
                            targetLandscapeItem.getSystemDescription()
                        ));
                    }

                    // A blank open-format password leaves the copied value in place; a non-blank
                    // one is encrypted with IrtCipher and replaces it.
                    if (StringUtils.isNotBlank(passwordInOpenFormat)) {
                        targetTransportConfigurationParameterData.getLandscapeItemIdToValue().put(landscapeItemId, IrtCipher.encrypt(passwordInOpenFormat));
                    }
                }

                // The flag is cleared only after every item has been processed, so a failure above
                // leaves it set.
                transportConfigurationParameterMetadata.setInheritFromTarget(false);
            }
        } else {
            // Non-password parameters stop inheriting from the target whatever the request flags
            // are.
            transportConfigurationParameterMetadata.setInheritFromTarget(false);
        }
    }

    /**
     * Builds a new parameter list for the target landscape. Each parameter keeps its metadata, and
     * its per-item value map is re-keyed from source to target landscape item ids, along with the
     * open-format map when requested. Example: with the mapping {A→X, B→Y}, the values {A: 10, B:
     * 20} become {X: 10, Y: 20}. An empty input list gives an empty result.
     */
    private List<TransportConfigurationParameterData> handleTransportConfigurationParameterData(
        Map<String, String> sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId,
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList,
        boolean handlePasswordsInOpenFormat
    ) {
        List<TransportConfigurationParameterData> targetLandscapeTransportConfigurationParameterDataList = new ArrayList<>();

        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {

            TransportConfigurationParameterData targetLandscapeTransportConfigurationParameterData = new TransportConfigurationParameterData();
            // Metadata is not re-keyed, because only the value maps hold landscape item ids.
            targetLandscapeTransportConfigurationParameterData.setTransportConfigurationParameterMetadata(transportConfigurationParameterData.getTransportConfigurationParameterMetadata());

            Map<String, String> sourceLandscapeLandscapeItemIdToValue = transportConfigurationParameterData.getLandscapeItemIdToValue();

            Map<String, String> targetLandscapeLandscapeItemIdToValue = new HashMap<>();

            for (Map.Entry<String, String> entry : sourceLandscapeLandscapeItemIdToValue.entrySet()) {

                String landscapeItemId = entry.getKey();
                String value = entry.getValue();

                // A source item id missing from the mapping becomes a null key in this HashMap,
                // and several such ids collapse into that one entry, with the last value winning.
                targetLandscapeLandscapeItemIdToValue.put(
                    sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId.get(landscapeItemId),
                    value
                );
            }

            targetLandscapeTransportConfigurationParameterData.setLandscapeItemIdToValue(targetLandscapeLandscapeItemIdToValue);

            // True only for channel adapter-specific attributes and module parameters when the
            // request migrates passwords.
            if (handlePasswordsInOpenFormat) {
                Map<String, String> sourceLandscapeLandscapeItemIdToPasswordInOpenFormat = transportConfigurationParameterData.getLandscapeItemIdToEncryptedValueInOpenFormat();

                // Once password handling is requested, the open-format map is required, and its
                // absence fails the whole request.
                if (sourceLandscapeLandscapeItemIdToPasswordInOpenFormat == null) {
                    throw new ApplicationException("sourceLandscapeLandscapeItemIdToPasswordInOpenFormat map is null which is unexpected");
                }

                Map<String, String> targetLandscapeLandscapeItemIdToPasswordInOpenFormat = new HashMap<>();

                for (Map.Entry<String, String> entry : sourceLandscapeLandscapeItemIdToPasswordInOpenFormat.entrySet()) {

                    String landscapeItemId = entry.getKey();
                    String value = entry.getValue();

                    // Re-keyed with the same position-based mapping as the values, so both maps
                    // share target item ids for the metadata step.
                    targetLandscapeLandscapeItemIdToPasswordInOpenFormat.put(
                        sourceLandscapeLandscapeItemIdToTargetLandscapeLandscapeItemId.get(landscapeItemId),
                        value
                    );
                }

                targetLandscapeTransportConfigurationParameterData.setLandscapeItemIdToEncryptedValueInOpenFormat(targetLandscapeLandscapeItemIdToPasswordInOpenFormat);
            }

            // Result order follows the source list, one target parameter per source parameter.
            targetLandscapeTransportConfigurationParameterDataList.add(targetLandscapeTransportConfigurationParameterData);
        }

        return targetLandscapeTransportConfigurationParameterDataList;
    }
}
