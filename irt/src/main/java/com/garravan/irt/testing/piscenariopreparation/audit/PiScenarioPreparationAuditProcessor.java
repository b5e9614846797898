/*
 * Records audit entries for two kinds of PI scenario changes: module changes on a channel and
 * updates to a scenario's logging configuration. For a channel change, registerChannelUpdate loads
 * the latest tracked version of the channel and the latest non-deleted ICO, sender agreement and
 * receiver agreement objects among its parent links. It stores their names and channel details as
 * event data in a new entry, then inserts the entry, followed by links to each related object
 * group and to the agent. registerLoggingConfigurationUpdate builds a simpler entry for one
 * tracked object, with no event data. Both methods get the event name from
 * convertOperationTypeToEventName and use only the two DAOs given to the constructor.
 */
package com.garravan.irt.testing.piscenariopreparation.audit;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.audit.PiModuleManagementAuditEventData;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PiScenarioPreparationAuditProcessor {

    private static final Logger log = LoggerFactory.getLogger(PiScenarioPreparationAuditProcessor.class);

    /**
     * Filled in order with the channel name, the creator's technical id and the operation title,
     * e.g. "Channel CC_Out has been modified by u1, action: <title>".
     */
    private static final String PI_MODULE_MANAGEMENT_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE =
        "Channel %s has been modified by %s, action: %s";

    /**
     * Same shape as the channel header, but the first value is the name of the tracked object
     * looked up by id.
     */
    private static final String PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE =
        "Scenario %s has been modified by %s, action: %s";

    private final AuditEntryDao auditEntryDao;

    private final TrackedObjectDao trackedObjectDao;

    /**
     * A null operationType returns before any lookup, so no entry is written. Every later failure
     * is caught and only logged, so the caller never sees an exception. This covers a missing
     * channel version, a null agent, an unmapped operation type or a DAO error.
     */
    public void registerChannelUpdate(
        ScenarioUpdateRequest.OperationType operationType,
        CommunicationChannelID channelId,
        Agent agent,
        String currentUserTechnicalId
    ) {
        log.debug("Registering channel management audit entry. Operation type: {}, channelId: {},  agent: {}, currentUserTechnicalId: {}",
                  operationType, channelId, agent, currentUserTechnicalId);
        boolean batchMode = false;
        // This check has to come before the try, because switching on a null enum in
        // convertOperationTypeToEventName would throw a NullPointerException.
        if (operationType == null) {
            log.debug("operationType is null, audit entry will not be added");
            return;
        }

        try {
            PiModuleManagementAuditEventData piModuleManagementAuditEventData = new PiModuleManagementAuditEventData();

            // Finds the last version of the CHANNEL object whose name equals channelId.toString()
            // for this agent. If none exists, the IllegalStateException is caught below and
            // nothing is recorded. The report builder treats this id as the pre-update version and
            // follows its next version id, so the call belongs before the updated channel is
            // tracked.
            TrackedObject foundChannelVersionBeforeUpdate = trackedObjectDao.findOneByCriteria(
                TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                                           .agentId(agent.getId())
                                           .objectTypes(Collections.singletonList(TrackedObjectType.CHANNEL))
                                           .objectNames(Collections.singletonList(channelId.toString()))
                                           .isLastObjects(true)
                                           .build(),
                batchMode
            ).orElseThrow(() -> new IllegalStateException(String.format(
                "Couldn't find last channel tracked object version by agent id: %s, name: %s", agent.getId(), channelId
            )));

            // Only ids returned as parent links of the found channel version are searched, limited
            // to the three types, the same agent, last versions and non-deleted objects. An empty
            // result leaves the related names empty, and the agent link is then the only link.
            List<TrackedObject> icoOrSaOrRaTrackedObjectsRelatedToTheChannel = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                                           .agentId(agent.getId())
                                           .objectTypes(
                                               Arrays.asList(
                                                   TrackedObjectType.ICO,
                                                   TrackedObjectType.SENDER_AGREEMENT,
                                                   TrackedObjectType.RECEIVER_AGREEMENT
                                               )
                                           )
                                           .trackedObjectIds(
                                               trackedObjectDao
                                                   .getAllParentLinksByObjectId(foundChannelVersionBeforeUpdate.getId(), false)
                                           )
                                           .isLastObjects(true)
                                           .isDeleted(false)
                                           .build(),
                false
            );

            // PiModuleManagementReportBuilder loads this version by id to build the "Version after
            // update" link.
            piModuleManagementAuditEventData.setChannelTrackedObjectIdBeforeUpdate(foundChannelVersionBeforeUpdate.getId());
            piModuleManagementAuditEventData.setRelatedIcoOrSaOrRaObjectNames(
                icoOrSaOrRaTrackedObjectsRelatedToTheChannel.stream()
                                                            .map(TrackedObject::getName)
                                                            .collect(Collectors.toList())
            );

            piModuleManagementAuditEventData.setChannelName(foundChannelVersionBeforeUpdate.getName());
            // Reads the channel info from the version's deserialized data. A missing channel info,
            // direction or adapter type throws here, is caught, and no entry is inserted.
            ChannelInfo channelInfo = foundChannelVersionBeforeUpdate.getDeserializedAdditionalData().getChannelInfo();
            piModuleManagementAuditEventData.setChannelDirection(channelInfo.getDirection().toString());
            piModuleManagementAuditEventData.setAdapterType(channelInfo.getAdapterType().getTitle());

            AuditEntry piModulesManagementAuditEntry = new AuditEntry();
            piModulesManagementAuditEntry.setOrganizationId(agent.getOrganizationId());
            // Each entry gets a new random group id, so no two registrations share one.
            piModulesManagementAuditEntry.setGroupId(UUID.randomUUID().toString());
            piModulesManagementAuditEntry.setEventType(EventType.PI_MODULE_MANAGEMENT);
            // Operation types outside the five mapped cases throw IllegalArgumentException, which
            // the catch below swallows.
            piModulesManagementAuditEntry.setEventName(convertOperationTypeToEventName(operationType));
            piModulesManagementAuditEntry.setEventLevel(EventLevel.INFO);
            piModulesManagementAuditEntry.setCreatedBy(currentUserTechnicalId);
            piModulesManagementAuditEntry.setCreationDate(new Date());

            String messageHeader = String.format(
                PI_MODULE_MANAGEMENT_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE,
                piModuleManagementAuditEventData.getChannelName(),
                piModulesManagementAuditEntry.getCreatedBy(),
                operationType.getTitle()
            );
            piModulesManagementAuditEntry.setMessageHeader(messageHeader);
            // The event data is only put on the deserialized object. serializeAdditionalData must
            // run after this, or the stored entry would not carry it.
            piModulesManagementAuditEntry.getDeserializedAdditionalData().setPiModuleManagementAuditEventData(
                piModuleManagementAuditEventData
            );
            piModulesManagementAuditEntry.serializeAdditionalData();

            // Each related object is linked by its group id with type TRACKED_OBJECT_GROUP, which
            // is the pair the report builder searches on when filtered by integration objects. The
            // id used is the one the entry holds before insert.
            List<EntityToAuditEntryLink> auditEntryLinks =
                icoOrSaOrRaTrackedObjectsRelatedToTheChannel.stream()
                                                            .map(
                                                                icoOrSaOrRaTrackedObjectRelatedToTheChannel ->
                                                                    EntityToAuditEntryLink.builder()
                                                                                          .auditEntryId(piModulesManagementAuditEntry.getId())
                                                                                          .entityId(icoOrSaOrRaTrackedObjectRelatedToTheChannel.getGroupId())
                                                                                          .entityType(EntityType.TRACKED_OBJECT_GROUP)
                                                                                          .entityTitle(icoOrSaOrRaTrackedObjectRelatedToTheChannel.getName())
                                                                                          .build()
                                                            )
                                                            .collect(Collectors.toList());
            // The agent link is always added, whatever was found. It is what the report builder
            // matches when no integration objects are requested.
            auditEntryLinks.add(
                EntityToAuditEntryLink.builder()
                                      .auditEntryId(piModulesManagementAuditEntry.getId())
                                      .entityId(agent.getId())
                                      .entityType(EntityType.AGENT)
                                      .entityTitle(agent.getSystemId())
                                      .build()
            );

            log.debug("Prepared pi module management audit entry: {}", piModulesManagementAuditEntry);
            log.debug("Prepared pi module management audit entry links: {}", auditEntryLinks);

            // The entry is inserted before its links, and the links are inserted one by one.
            auditEntryDao.insert(piModulesManagementAuditEntry, false);
            auditEntryLinks.forEach(
                auditEntryLink -> auditEntryDao.insertEntityToAuditEntryLink(auditEntryLink, false)
            );
        } catch (Exception ex) {
            log.error("Couldn't register channel management audit entry: " + ex.getMessage(), ex);
        }
    }

    /**
     * trackedObject is an id passed to getById. Nothing here is wrapped in a try, so lookup,
     * mapping and insert failures reach the caller. The event type differs from
     * PI_MODULE_MANAGEMENT, so PiModuleManagementReportBuilder does not pick these entries up.
     */
    public void registerLoggingConfigurationUpdate(
        ScenarioUpdateRequest.OperationType operationType,
        String trackedObject,
        Agent agent,
        String currentUserTechnicalId
    ) {
        boolean batchMode = false;

        TrackedObject icoTrackedObject = trackedObjectDao.getById(trackedObject, batchMode);

        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setOrganizationId(agent.getOrganizationId());
        auditEntry.setGroupId(UUID.randomUUID().toString());
        auditEntry.setEventType(EventType.PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE);
        auditEntry.setEventName(convertOperationTypeToEventName(operationType));
        auditEntry.setEventLevel(EventLevel.INFO);
        auditEntry.setCreatedBy(currentUserTechnicalId);
        auditEntry.setCreationDate(new Date());
        auditEntry.setMessageHeader(String.format(
            PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE,
            icoTrackedObject.getName(),
            auditEntry.getCreatedBy(),
            operationType.getTitle()
        ));

        // Exactly two links are written: one to the tracked object's group and one to the agent.
        List<EntityToAuditEntryLink> auditEntryLinks =
            new ArrayList<>();
        auditEntryLinks.add(
            EntityToAuditEntryLink.builder()
                                  .auditEntryId(auditEntry.getId())
                                  .entityId(icoTrackedObject.getGroupId())
                                  .entityType(EntityType.TRACKED_OBJECT_GROUP)
                                  .entityTitle(icoTrackedObject.getName())
                                  .build()
        );
        auditEntryLinks.add(
            EntityToAuditEntryLink.builder()
                                  .auditEntryId(auditEntry.getId())
                                  .entityId(agent.getId())
                                  .entityType(EntityType.AGENT)
                                  .entityTitle(agent.getSystemId())
                                  .build()
        );
        auditEntryDao.insert(auditEntry, false);
        auditEntryLinks.forEach(
            auditEntryLink -> auditEntryDao.insertEntityToAuditEntryLink(auditEntryLink, false)
        );
    }

    /**
     * Maps the five handled operation types to event names, and any other value throws
     * IllegalArgumentException. A null value makes the switch itself throw a NullPointerException.
     */
    private EventName convertOperationTypeToEventName(ScenarioUpdateRequest.OperationType operationType) {
        switch (operationType) {
            case GARRAVAN_MODULE_ADDED:
                return EventName.GARRAVAN_AGENT_MODULE_ADDED;
            case GARRAVAN_MODULE_REMOVED:
                return EventName.GARRAVAN_AGENT_MODULE_REMOVED;
            case SAP_LOG_MODULE_ADDED:
                return EventName.SAP_LOG_MODULE_ADDED;
            case SAP_LOG_MODULE_REMOVED:
                return EventName.SAP_LOG_MODULE_REMOVED;
            case BI_AND_AM_LOGGING_ENABLED:
                return EventName.BI_AND_AM_LOGGING_ENABLED;
        }
        throw new IllegalArgumentException("Unexpected operation type " + operationType);
    }

    /**
     * Both DAOs come in through this constructor and are the only collaborators used.
     */
    public PiScenarioPreparationAuditProcessor(final AuditEntryDao auditEntryDao,
                                               final TrackedObjectDao trackedObjectDao) {
        this.auditEntryDao = auditEntryDao;
        this.trackedObjectDao = trackedObjectDao;
    }
}
