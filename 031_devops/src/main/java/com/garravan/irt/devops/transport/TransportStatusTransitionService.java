/*
 * Moves transports through their status lifecycle: sending for approval, approval, soft and hard
 * decline, import completion, revert and cancellation. The public entry points first check the
 * requested transition and the reviewer's rights. They then record approval history in the
 * transport's deserialized additional data, take or refresh configuration snapshots stored as
 * compressed JSON blob entries, and persist the result. Each status write here is followed by a
 * webhook event, and a CTS child write also recomputes and saves its CTS root's status. Additional
 * data edits live only in the deserialized object, so they must be re-serialized before the DAO
 * update that stores them.
 */
package com.garravan.irt.devops.transport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.request.UpdateTransportStatusRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.response.GetStoredTransportConfigurationResponse;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.ChangeListManager;
import com.garravan.irt.devops.transport.validation.TransportValidationService;
import com.garravan.irt.devops.webhook.event.WebhookTransportEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators all come through the constructor; ChangeListManager is
 * optional, so it may be null when no such bean exists, and the changelist revert step checks for
 * that before use.
 */
@Service
public class TransportStatusTransitionService {

    private static final Logger log = LoggerFactory.getLogger(TransportStatusTransitionService.class);

    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;
    private final PropertyDao propertyDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TransportSearchService transportSearchService;
    private final TransportValidationService transportValidationService;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    /**
     * May be null because the constructor parameter is not required; only the changelist revert
     * step reads it.
     */
    private final ChangeListManager changeListManager;
    /**
     * Called only when a saved transport's status is IMPORTED, from sendEventsAfterStatusUpdate.
     */
    private final OrganizationProgressNotifierFacade organizationProgressNotifier;
    /**
     * Turns configuration objects into JSON bytes, which are compressed before being stored in
     * blob entries.
     */
    private final ObjectMapper jsonObjectMapper;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * Used only to post the e-mail notification request to an in-memory Camel queue.
     */
    private final ProducerTemplate producerTemplate;

    public TransportStatusTransitionService(AgentDao agentDao,
                                            TrackedObjectDao trackedObjectDao,
                                            TransportDao transportDao,
                                            PropertyDao propertyDao,
                                            BlobStoreEntryDao blobStoreEntryDao,
                                            TransportSearchService transportSearchService,
                                            TransportValidationService transportValidationService,
                                            TransportConfigurationSimpleService transportConfigurationSimpleService,
                                            @Autowired(required = false) ChangeListManager changeListManager,
                                            OrganizationProgressNotifierFacade organizationProgressNotifier,
                                            ObjectMapper jsonObjectMapper,
                                            ApplicationEventPublisher applicationEventPublisher,
                                            ProducerTemplate producerTemplate) {
        this.agentDao = agentDao;
        this.trackedObjectDao = trackedObjectDao;
        this.transportDao = transportDao;
        this.propertyDao = propertyDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportSearchService = transportSearchService;
        this.transportValidationService = transportValidationService;
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
        this.changeListManager = changeListManager;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.jsonObjectMapper = jsonObjectMapper;
        this.applicationEventPublisher = applicationEventPublisher;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Applies a requested status change and returns true once the status is saved. It returns
     * false, leaving the status unchanged, only when pre-approval validation fails. A missing
     * transport, a missing target landscape item or an illegal transition throws
     * ApplicationException. For a CTS root, each child whose status differs gets the same checks
     * and side effects. All children are then saved with the new status, and the root is saved
     * last. So one failing child stops the call before any status is written.
     */
    @Transactional
    public boolean updateTransportStatus(
        String id,
        UpdateTransportStatusRequest updateTransportStatusRequest,
        String organizationId,
        String currentUserEmail,
        String currentUserName,
        boolean batchMode
    ) {
        log.debug(
            "#updateTransportStatus: id={}, updateTransportStatusRequest={}, organizationId={}, currentUserEmail={}, currentUserName={}, batchMode={}",
            id, updateTransportStatusRequest, organizationId, currentUserEmail, currentUserName, batchMode
        );
        Transport transport = transportSearchService.getTransportByIdWithLinks(id, organizationId);
        // The lookup is scoped to the organization, so an id from another organization also ends
        // here as not found.
        if (transport == null) {
            throw new ApplicationException(String.format("Cannot find Transport by id %s", id));
        }
        Landscape landscape = transport.getLandscape();

        TransportStatus transportStatus = updateTransportStatusRequest.getTransportStatus();
        LandscapeItem targetLandscapeItem = null;
        // A target landscape item is resolved only on CPI landscapes and only for these four
        // requested statuses. For WAITING_FOR_APPROVAL or any non-CPI landscape it stays null, and
        // the validation and approval code does not read it in those cases.
        if (Platform.CPI.equals(landscape.getPlatform()) && (TransportStatus.IN_PROGRESS.equals(transportStatus)
            || TransportStatus.DECLINED.equals(transportStatus) || TransportStatus.CREATED.equals(transportStatus)
            || TransportStatus.CANCELED.equals(transportStatus)
        )) {
            Map<String, LandscapeItem> landscapeItemMap = Utils.buildIdToObjectMap(transport.getLandscape().getLandscapeItems(), AbstractEntity::getId);
            // Binary landscapes ignore the request's landscape item and always check the first
            // target item. Example: on a binary landscape whose first target item is "B", a
            // request naming "C" is still checked against "B". Non-binary landscapes use the item
            // the caller named.
            String targetLandscapeItemIdToCheck = landscape.isBinary() ? landscape.getFirstTargetLandscapeItemId() : updateTransportStatusRequest.getLandscapeItemId();
            targetLandscapeItem = landscapeItemMap.get(targetLandscapeItemIdToCheck);
            if (targetLandscapeItem == null) {
                throw new ApplicationException(String.format("Cannot find target landscape item by id %s", targetLandscapeItemIdToCheck));
            }
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
        // stored value, "yes" included, stops creators from approving or declining their own
        // transports.
        boolean transportCreatorCanApproveOwnTransports = Boolean.parseBoolean(propertyDao.getByOrganizationIdAndName(organizationId, "transportCreatorCanApproveOwnTransports", "true", batchMode).getValue());

        // Validation runs before any side effect, so an illegal transition throws before approval
        // data or configuration snapshots are touched.
        validateTransportBeforeChangingStatus(
            transport, landscape, targetLandscapeItem, transportStatus, currentUserEmail, transportCreatorCanApproveOwnTransports
        );

        //executing additional actions and CPI specific validation
        boolean validatedSuccessfully = doAdditionalActionsAndValidationsBeforeUpdatingStatus(
            transport, updateTransportStatusRequest, transportStatus, organizationId, currentUserEmail, currentUserName,
            landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval(), batchMode
        );
        // Only the IN_PROGRESS branch with a failed transport validation yields false. The caller
        // gets false and no status or event is written.
        if (!validatedSuccessfully) {
            return false;
        }

        // A CTS root carries its children along, so every child must accept the same transition
        // before any of them is saved.
        if (TransportType.CTS_ROOT.equals(transport.getTransportType())) {
            for (Transport childTransport : transport.getCtsChildTransports()) {
                // Children already at the requested status skip checks and side effects.
                // Validation would reject them, for example IN_PROGRESS requires
                // WAITING_FOR_APPROVAL. They are still saved in the loop below.
                if (transportStatus.equals(childTransport.getStatus())) {
                    continue;
                }
                // Children are checked against the root's landscape and target item, not against
                // their own landscape.
                validateTransportBeforeChangingStatus(
                    childTransport, landscape, targetLandscapeItem, transportStatus, currentUserEmail, transportCreatorCanApproveOwnTransports
                );

                //executing additional actions and CPI specific validation
                validatedSuccessfully = doAdditionalActionsAndValidationsBeforeUpdatingStatus(
                    childTransport, updateTransportStatusRequest, transportStatus, organizationId, currentUserEmail, currentUserName,
                    landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval(), batchMode
                );
                if (!validatedSuccessfully) {
                    return false;
                }
            }
            // This second pass runs only after every child passed, so no child status is written
            // while a later child could still fail. Each child write sends its own webhook event.
            for (Transport childTransport : transport.getCtsChildTransports()) {
                childTransport.setStatus(transportStatus);
                transportDao.update(childTransport);
                sendEventsAfterStatusUpdate(childTransport, currentUserName);
            }
        }
        // The root is saved through updateTransportAndItsParentStatusIfNecessary. For a CTS_ROOT
        // this only saves and sends the event, while a CTS_CHILD passed directly also triggers
        // recomputation of its root.
        transport.setStatus(transportStatus);
        updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
        // The e-mail notification request is queued after every successful change and carries the
        // new status in its headers.
        checkAndSendTransportEmailNotificationIfNeeds(transport);
        return true;
    }

    /**
     * Marks targetLandscapeItem as IMPORTED in the transport's per-item approval map and opens
     * approval on the next item in landscape order. Opening the next item sets the whole transport
     * to WAITING_FOR_APPROVAL. Items without a map entry are left alone. If neither the target nor
     * the next item has an entry, nothing is serialized or saved. The target item must belong to
     * the transport's landscape list, otherwise ApplicationException is thrown.
     */
    @Transactional
    public void moveTransportToWaitingForApprovalIfNecessary(
        Transport transport, LandscapeItem targetLandscapeItem, String currentUserName
    ) {
        log.trace(
            "#moveTransportToWaitingForApprovalIfNecessary(Transport transport, LandscapeItem targetLandscapeItem, String currentUserName): {}, {}, {}",
            transport, targetLandscapeItem, currentUserName
        );
        // Map entries are changed in place, so the edits below reach storage only through
        // serializeAdditionalData.
        Map<String, LandscapeItemApprovalData> landscapeItemIdToLandscapeItemApprovalData = transport
            .getDeserializedAdditionalData()
            .getLandscapeItemIdToLandscapeItemApprovalData();

        LandscapeItemApprovalData targetLandscapeItemApprovalData = landscapeItemIdToLandscapeItemApprovalData.get(targetLandscapeItem.getId());
        boolean needToUpdateTransport = false;
        if (targetLandscapeItemApprovalData != null) {
            needToUpdateTransport = true;
            targetLandscapeItemApprovalData.setLandscapeItemStatus(LandscapeItemStatus.IMPORTED);
        }
        List<LandscapeItem> landscapeItems = transport.getLandscape().getLandscapeItems();
        // indexOf uses LandscapeItem equality, so the item passed in must equal an element of the
        // landscape's own list.
        int indexOfTargetLandscapeItem = landscapeItems.indexOf(targetLandscapeItem);
        if (indexOfTargetLandscapeItem < 0) {
            throw new ApplicationException(
                String.format("Unexpected error: target landscape item %s is not found in landscape items list", targetLandscapeItem)
            );
        }
        // Example: items [DEV, QA, PROD] with target QA at index 1 give next index 2, so PROD
        // becomes WAITING_FOR_APPROVAL. With target PROD the next index 3 equals the size, and the
        // transport status is left as is.
        int indexOfNextLandscapeItem = indexOfTargetLandscapeItem + 1;
        if (indexOfNextLandscapeItem < landscapeItems.size()) {
            String nextLandscapeItemId = landscapeItems.get(indexOfNextLandscapeItem).getId();
            LandscapeItemApprovalData nextLandscapeItemApprovalData = landscapeItemIdToLandscapeItemApprovalData.get(nextLandscapeItemId);
            if (nextLandscapeItemApprovalData != null) {
                needToUpdateTransport = true;
                nextLandscapeItemApprovalData.setLandscapeItemStatus(LandscapeItemStatus.WAITING_FOR_APPROVAL);
                transport.setStatus(TransportStatus.WAITING_FOR_APPROVAL);
            }
        }

        if (needToUpdateTransport) {
            // The item status edits exist only in the deserialized map until written back here,
            // before the DAO update.
            transport.serializeAdditionalData();
            updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
            // E-mail is queued only when the resulting status is WAITING_FOR_APPROVAL. An IMPORTED
            // mark that opens no next item is saved with its webhook event but no e-mail.
            if (TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                checkAndSendTransportEmailNotificationIfNeeds(transport);
            }
        }
    }

    /**
     * Derives the transport's outcome from its items' stored statuses. IMPORTED is chosen when
     * every non-source item is imported, already present, handled elsewhere or skipped. REVERTED
     * is chosen when every non-source item is also allowed to be REVERTED or NOT_IMPORTED_YET, and
     * at least one item of any kind is REVERTED. An empty item list passes the imported check, so
     * such a transport becomes IMPORTED. When both hold, the transport is saved as IMPORTED and
     * then as REVERTED, with an event for each.
     */
    @Transactional
    public void moveTransportToImportedOrRevertedIfNecessary(
        Transport transport,
        String organizationId,
        String currentUserName,
        String currentUserTechnicalId
    ) {
        log.trace(
            "#moveTransportToImportedIfNecessary(Transport transport, String organizationId, String currentUserName, String currentUserTechnicalId):{}, {}, {}, {}",
            transport, organizationId, currentUserName, currentUserTechnicalId
        );

        boolean allTransportItemsImportedSuccessfullyOrSkipped = true;
        boolean allTransportItemsRevertedSuccessfullyOrSkipped = true;
        boolean atLeastOneItemWasReverted = false;

        Set<TransportItemStatus> importedSuccessfullyStatuses = SetUtils.hashSet(
            TransportItemStatus.IMPORTED_SUCCESSFULLY,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
            TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT,
            TransportItemStatus.SKIPPED
        );
        // This set extends the imported set with REVERTED and NOT_IMPORTED_YET, so an item that
        // was never imported does not block a REVERTED outcome.
        Set<TransportItemStatus> revertedSuccessfullyStatuses = SetUtils.hashSet(
            TransportItemStatus.REVERTED,
            TransportItemStatus.IMPORTED_SUCCESSFULLY,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
            TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT,
            TransportItemStatus.SKIPPED,
            TransportItemStatus.NOT_IMPORTED_YET
        );
        // Item statuses come from the stored transport, not from the item list on the passed
        // object.
        List<TransportItem> transportItems = transportDao.getByIdAndOrganizationId(transport.getId(), transport.getOrganizationId()).getTransportItems();
        for (TransportItem transportItem : transportItems) {
            if (!transportItem.isSourceTransportItem() && !importedSuccessfullyStatuses.contains(transportItem.getStatus())) {
                allTransportItemsImportedSuccessfullyOrSkipped = false;
            }
            // The |= keeps the flag once it is set. Unlike the two checks around it, source items
            // count here too.
            atLeastOneItemWasReverted |= TransportItemStatus.REVERTED.equals(transportItem.getStatus());
            if (!transportItem.isSourceTransportItem() && !revertedSuccessfullyStatuses.contains(transportItem.getStatus())) {
                allTransportItemsRevertedSuccessfullyOrSkipped = false;
            }
        }
        if (allTransportItemsImportedSuccessfullyOrSkipped) {
            Landscape landscape = transport.getLandscape();
            // Configurations are stored here only when the landscape does not require approval. On
            // approval landscapes, the IN_PROGRESS transition in
            // doAdditionalActionsAndValidationsBeforeUpdatingStatus stores them instead.
            if (!transport.getLandscape().isRequireTransportApproval()) {
                storeCurrentTransportConfigurationForTransportItems(
                    transport,
                    Platform.CPI.equals(landscape.getPlatform()) || Platform.PRO.equals(landscape.getPlatform()) && !landscape.isUseIntegratedTransportManagement(),
                    organizationId,
                    currentUserName
                );
            }
            transport.setStatus(TransportStatus.IMPORTED);
            // This technical id is later copied onto the CTS root when the root's recomputed
            // status is IMPORTED.
            transport.setImportedBy(currentUserTechnicalId);
            updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
        }
        if (allTransportItemsRevertedSuccessfullyOrSkipped && atLeastOneItemWasReverted) {
            transport.setStatus(TransportStatus.REVERTED);
            updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
        }
    }

    /**
     * Saves the transport in non-batch mode and sends its webhook event. For a CTS child it then
     * recomputes the root status from the stored statuses of all siblings and saves the root with
     * its own event. Other transport types stop after the first save.
     */
    @Transactional
    public void updateTransportAndItsParentStatusIfNecessary(Transport transport, String currentUserName) {
        log.debug("#updateTransportAndItsParentStatusIfNecessary(Transport transport, String currentUserName): {}, {}", transport, currentUserName);
        boolean batchMode = false;
        transportDao.update(transport, batchMode);
        sendEventsAfterStatusUpdate(transport, currentUserName);
        if (TransportType.CTS_CHILD.equals(transport.getTransportType())) {
            // Uses the root attached to the object when there is one, otherwise looks it up by
            // child id.
            Transport ctsRootTransport = transport.getRootTransport();
            if (ctsRootTransport == null) {
                ctsRootTransport = transportDao.selectCtsRootTransportByChildId(transport.getId(), batchMode);
            }
            // Siblings are reloaded from the database after the update above, so the child just
            // saved counts with its new status.
            List<String> ctsChildTransportIds = transportDao.selectCtsChildTransportIdsByParentId(ctsRootTransport.getId(), batchMode);
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(ctsRootTransport.getOrganizationId());
            transportSearchCriteria.setTransportIds(ctsChildTransportIds);
            List<Transport> ctsChildTransports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
            Set<TransportStatus> transportStatuses = Utils.getValuesSet(ctsChildTransports, Transport::getStatus);

            TransportStatus ctsRootTransportStatus = ctsRootTransport.getStatus();
            // Priority order is CREATED, WAITING_FOR_APPROVAL, DECLINED, IN_PROGRESS, IMPORTED.
            // Any other mix, such as all CANCELED or REVERTED, keeps the root's current status.
            // Example: children {IMPORTED, IN_PROGRESS} give IN_PROGRESS, and {IMPORTED, DECLINED,
            // CREATED} give CREATED.
            if (transportStatuses.contains(TransportStatus.CREATED)) {
                ctsRootTransportStatus = TransportStatus.CREATED;
            } else if (transportStatuses.contains(TransportStatus.WAITING_FOR_APPROVAL)) {
                ctsRootTransportStatus = TransportStatus.WAITING_FOR_APPROVAL;
            } else if (transportStatuses.contains(TransportStatus.DECLINED)) {
                ctsRootTransportStatus = TransportStatus.DECLINED;
            } else if (transportStatuses.contains(TransportStatus.IN_PROGRESS)) {
                ctsRootTransportStatus = TransportStatus.IN_PROGRESS;
            } else if (transportStatuses.contains(TransportStatus.IMPORTED)) {
                ctsRootTransportStatus = TransportStatus.IMPORTED;
            }
            ctsRootTransport.setStatus(ctsRootTransportStatus);
            // importedBy comes from the child that triggered this recomputation, not from
            // whichever sibling was imported first.
            if (TransportStatus.IMPORTED.equals(ctsRootTransportStatus)) {
                ctsRootTransport.setImportedBy(transport.getImportedBy());
            }
            // The root is saved and gets an event even when its recomputed status equals its old
            // one.
            transportDao.update(ctsRootTransport, batchMode);
            sendEventsAfterStatusUpdate(ctsRootTransport, currentUserName);
        }
    }

    /**
     * For each active transport in the list, reverts a changelist left by import and changes
     * CREATED, WAITING_FOR_APPROVAL or IN_PROGRESS to CANCELED. If the transport has items, it
     * also snapshots configurations, records a CANCELED approval entry where approval is per
     * transport, and deactivates it. It then recurses into CTS children. Inactive transports are
     * skipped entirely, their children included.
     */
    @Transactional
    public void cancelTransports(List<Transport> transports, String organizationId, String currentUserName, String currentUserEmail) {
        boolean batchMode = false;
        for (Transport transport : transports) {
            if (!transport.isActive()) {
                continue;
            }
            // Runs for any active transport whatever its status. Its failures are only logged, so
            // cancellation always continues.
            revertChangelistCreatedDuringImportWithoutChangelistActivationIfNeeds(transport, batchMode);
            boolean transportUpdated = false;
            // Other statuses, such as IMPORTED, keep their status but can still be deactivated
            // below.
            if (Arrays.asList(TransportStatus.CREATED, TransportStatus.WAITING_FOR_APPROVAL, TransportStatus.IN_PROGRESS).contains(transport.getStatus())) {
                transport.setStatus(TransportStatus.CANCELED);
                transportUpdated = true;
            }

            // Still active at this point, because only the status may have changed above. A
            // transport without items is never deactivated here.
            if (transport.isActive() && CollectionUtils.isNotEmpty(transport.getTransportItems())) {
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                // Only source items that can have configuration and have no stored id yet need a
                // tracked object, because only they can get a new snapshot.
                trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>());
                for (TransportItem transportItem : transport.getTransportItems()) {
                    if (transportItem.isSourceTransportItem() && transportItem.getDeserializedAdditionalData().isCanHaveTransportConfiguration() &&
                        StringUtils.isBlank(transportItem.getStoredTransportConfigurationId())
                    ) {
                        trackedObjectSearchCriteria.getTrackedObjectIds().add(transportItem.getTrackedObjectId());
                    }
                }
                Map<String, TrackedObject> idToTrackedObjectMap = Utils.buildIdToObjectMap(
                    trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode),
                    AbstractEntity::getId
                );
                for (TransportItem transportItem : transport.getTransportItems()) {
                    // Every item's tracked object is replaced. Items not collected above get null,
                    // and storeCurrentTransportConfigurationForTransportItems logs and skips such
                    // items if they reach its new-snapshot branch.
                    transportItem.setTrackedObject(idToTrackedObjectMap.getOrDefault(transportItem.getTrackedObjectId(), null));
                }
                // allowNotLatestVersion is true, so the latest version of an outdated tracked
                // object is snapshotted.
                storeCurrentTransportConfigurationForTransportItems(transport, true, organizationId, currentUserName);
                // Transport-level approval history applies only to non-CPI or binary CPI
                // landscapes. Non-binary CPI tracks approval per landscape item and gets no entry
                // here.
                if (!Platform.CPI.equals(transport.getLandscape().getPlatform()) || transport.getLandscape().isBinary()) {
                    updateTransportApprovalData(transport, currentUserEmail, null, TransportApprovalStatus.CANCELED);
                    transport.serializeAdditionalData();
                }
                transport.setActive(false);
                transportUpdated = true;
            }
            if (transportUpdated) {
                transportDao.update(transport);
                sendEventsAfterStatusUpdate(transport, currentUserName);
            }
            // Children go through the same rules, so inactive children are skipped and active ones
            // are cancelled and deactivated in turn.
            if (CollectionUtils.isNotEmpty(transport.getCtsChildTransports())) {
                cancelTransports(transport.getCtsChildTransports(), organizationId, currentUserName, currentUserEmail);
            }
        }
    }

    /**
     * Reverts the changelist recorded in additional data on the agent found by the recorded system
     * id. It then clears both fields and re-serializes, so the transport no longer references that
     * changelist. It does nothing without a ChangeListManager or a recorded changelist. Any
     * exception is logged as a warning and swallowed, which leaves both fields set.
     */
    private void revertChangelistCreatedDuringImportWithoutChangelistActivationIfNeeds(
        Transport transport,
        boolean batchMode
    ) {
        Transport.AdditionalData transportAdditionalData = transport.getDeserializedAdditionalData();
        try {
            if (changeListManager == null || transportAdditionalData.getCreatedChangelistToActivate() == null) {
                return;
            }
            changeListManager.revertChangeList(
                ChangeListHolder.create(transportAdditionalData.getCreatedChangelistToActivate()),
                agentDao.getBySystemIdAndOrganizationId(
                    transportAdditionalData.getCreatedChangelistAgentSystemId(), transport.getOrganizationId(), batchMode
                ).toConnectionProperties()
            );
            transport.getDeserializedAdditionalData().setCreatedChangelistToActivate(null);
            transport.getDeserializedAdditionalData().setCreatedChangelistAgentSystemId(null);
            transport.serializeAdditionalData();
        } catch (Exception ex) {
            log.warn(
                "Couldn't revert changelist {} ({}) on agent {} during transport {} cancellation. Reason: {}",
                transportAdditionalData.getCreatedChangelistToActivate().getName(),
                transportAdditionalData.getCreatedChangelistToActivate().getChangeListID(),
                transportAdditionalData.getCreatedChangelistAgentSystemId(),
                transport.getTechnicalTransportId(),
                ExceptionUtils.getMessage(ex),
                ex
            );
        }
    }

    /**
     * Allows CREATED (soft decline), IN_PROGRESS (approve) and DECLINED only from
     * WAITING_FOR_APPROVAL, and WAITING_FOR_APPROVAL only from CREATED. Every other requested
     * status throws. For the three reviewer actions, the user must be a reviewer and, when
     * self-approval is disabled, not the transport's creator. The reviewer list is the landscape
     * item's on CPI and the landscape's elsewhere.
     */
    private void validateTransportBeforeChangingStatus(
        Transport transport,
        Landscape landscape,
        LandscapeItem landscapeItem,
        TransportStatus transportStatus,
        String currentUserEmail,
        boolean transportCreatorCanApproveOwnTransports
    ) {
        switch (transportStatus) {
            case CREATED:
                // Soft decline returns the transport to CREATED, which is allowed only for non-CPI
                // or binary CPI landscapes.
                if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                    throw new ApplicationException("Transport cannot be soft declined if it is related with not binary CPI landscape");
                }
                if (!TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                    throw new ApplicationException(
                        String.format(
                            "Transport can be soft declined only if it has status WAITING_FOR_APPROVAL but Transport %s is in %s status",
                            transport.getTechnicalTransportId(),
                            transport.getStatus()
                        )
                    );
                }
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    // On CPI, the chosen landscape item's reviewer list decides, so landscapeItem
                    // must be non-null here; updateTransportStatus resolves it for CPI. Example:
                    // with self-approval disabled, a creator who is also on the list is still
                    // rejected.
                    if ((!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                        !landscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail)) {
                        throw new ApplicationException(
                            String.format("User %s cannot decline Landscape item %s", currentUserEmail, landscapeItem.getSystemDescription())
                        );
                    }
                } else {
                    // Non-CPI landscapes check the landscape-wide transport reviewer list.
                    if ((!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                        !transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail)) {
                        throw new ApplicationException(
                            String.format("User %s cannot decline Transport %s", currentUserEmail, transport.getTechnicalTransportId())
                        );
                    }
                }
                break;
            case WAITING_FOR_APPROVAL:
                // Sending for approval has no reviewer or creator check, only the CREATED
                // precondition.
                if (!TransportStatus.CREATED.equals(transport.getStatus())) {
                    throw new ApplicationException(
                        String.format(
                            "Transport can be moved to WAITING_FOR_APPROVAL status only if it is in CREATED status but Transport %s is in %s status",
                            transport.getTechnicalTransportId(),
                            transport.getStatus()
                        )
                    );
                }
                break;
            case IN_PROGRESS:
                if (!TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                    throw new ApplicationException(
                        String.format(
                            "Transport can be approved only if it has status WAITING_FOR_APPROVAL but Transport %s is in %s status",
                            transport.getTechnicalTransportId(),
                            transport.getStatus()
                        )
                    );
                }
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    // Same two-part rule as for soft decline: a creator is refused when
                    // self-approval is off, and a non-reviewer is always refused.
                    if ((!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                        !landscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail)) {
                        throw new ApplicationException(
                            String.format("User %s cannot approve Landscape item %s", currentUserEmail, landscapeItem.getSystemDescription())
                        );
                    }
                } else {
                    if ((!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                        !transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail)) {
                        throw new ApplicationException(
                            String.format("User %s cannot approve Transport %s", currentUserEmail, transport.getTechnicalTransportId())
                        );
                    }
                }
                break;
            case DECLINED:
                if (!TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                    throw new ApplicationException(
                        String.format(
                            "Transport can be declined only if it has status WAITING_FOR_APPROVAL but Transport %s is in %s status",
                            transport.getTechnicalTransportId(), transport.getStatus()
                        )
                    );
                }
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    if ((!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                        !landscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail)) {
                        throw new ApplicationException(
                            String.format("User %s cannot decline Landscape item %s", currentUserEmail, landscapeItem.getSystemDescription())
                        );
                    }
                } else {
                    if ((!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                        !transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail)) {
                        throw new ApplicationException(
                            String.format("User %s cannot decline Transport %s", currentUserEmail, transport.getTechnicalTransportId())
                        );
                    }
                }
                break;
            // CANCELED and any other requested status end here. CANCELED is handled only through
            // cancelTransports.
            default:
                throw new ApplicationException(
                    String.format("Status change %s to %s is not allowed", transport.getStatus(), transportStatus)
                );
        }
    }

    /**
     * Does the status-specific bookkeeping before the new status is set: approval history or
     * per-item approval entries, configuration snapshots and, for approval, an optional transport
     * validation. A failed validation is the only false result. It runs after
     * validateTransportBeforeChangingStatus, so the transport's current status already fits the
     * transition.
     */
    private boolean doAdditionalActionsAndValidationsBeforeUpdatingStatus(
        Transport transport,
        UpdateTransportStatusRequest updateTransportStatusRequest,
        TransportStatus transportStatus,
        String organizationId,
        String currentUserEmail,
        String currentUserName,
        boolean saveTransportConfigurationBeforeApproval,
        boolean batchMode
    ) {
        Landscape landscape = transport.getLandscape();
        // Only non-CPI or binary CPI landscapes record SENT_TO_APPROVAL. Sending non-binary CPI
        // for approval adds nothing here.
        if (TransportStatus.WAITING_FOR_APPROVAL.equals(transportStatus) &&
            (!Platform.CPI.equals(landscape.getPlatform()) || landscape.isBinary())
        ) {
            updateTransportApprovalData(transport, currentUserEmail, null, TransportApprovalStatus.SENT_TO_APPROVAL);
            transport.serializeAdditionalData();
            // This early snapshot is taken only when the landscape's settings ask for it. Approval
            // takes one in any case.
            if (saveTransportConfigurationBeforeApproval) {
                storeCurrentTransportConfigurationForTransportItems(transport, false, organizationId, currentUserName);
            }
        } else if (TransportStatus.IN_PROGRESS.equals(transportStatus)) {
            // Approval snapshots with allowNotLatestVersion false, so an outdated tracked object
            // is kept as it is unless the landscape is idempotent.
            storeCurrentTransportConfigurationForTransportItems(transport, false, organizationId, currentUserName);
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                // Non-binary CPI records approval on the map entry for the request's landscape
                // item, not in the transport-wide history.
                updateLandscapeItemApprovalData(transport, updateTransportStatusRequest, currentUserEmail, LandscapeItemStatus.IN_PROGRESS);
            } else {
                updateTransportApprovalData(transport, currentUserEmail, updateTransportStatusRequest.getReviewerComment(), TransportApprovalStatus.APPROVED);
            }
            transport.serializeAdditionalData();

            // Only registry types listed as supporting transport validation are checked. A failed
            // check makes updateTransportStatus return false without setting the status.
            if (RegistryType.getRegistryTypesThatSupportTransportValidation().contains(
                transport.getDeserializedAdditionalData().getRegistryType())
            ) {
                //perform validation before approval
                boolean validationPassed = transportValidationService.validateTransport(transport, false, batchMode);
                if (!validationPassed) {
                    return false;
                }
            }
        }
        // Soft decline needs a non-empty comment. It records a DECLINED history entry and deletes
        // the stored snapshots, which leaves the items' stored ids null for a later snapshot.
        if (TransportStatus.CREATED.equals(transportStatus)) {
            if (StringUtils.isEmpty(updateTransportStatusRequest.getReviewerComment())) {
                throw new ApplicationException("Comment must be provided for declining Transport");
            }
            updateTransportApprovalData(transport, currentUserEmail, updateTransportStatusRequest.getReviewerComment(), TransportApprovalStatus.DECLINED);
            deleteStoredCurrentTransportConfigurations(transport, batchMode);
            transport.serializeAdditionalData();
        } else if (TransportStatus.DECLINED.equals(transportStatus)) {
            // Hard decline keeps a configuration snapshot, taken before the comment requirement is
            // checked.
            storeCurrentTransportConfigurationForTransportItems(transport, false, organizationId, currentUserName);

            if (StringUtils.isEmpty(updateTransportStatusRequest.getReviewerComment())) {
                throw new ApplicationException("Comment must be provided for declining Transport");
            }
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                updateLandscapeItemApprovalData(transport, updateTransportStatusRequest, currentUserEmail, LandscapeItemStatus.DECLINED);
            } else {
                updateTransportApprovalData(transport, currentUserEmail, updateTransportStatusRequest.getReviewerComment(), TransportApprovalStatus.DECLINED);
            }
            transport.serializeAdditionalData();
        }
        return true;
    }

    /**
     * Maps the saved status to a webhook event type. A status with no mapping logs a warning and
     * sends no events at all, not even the IMPORTED progress event.
     */
    private void sendEventsAfterStatusUpdate(Transport transport, String currentUserName) {
        WebhookEventType webhookEventType = WebhookEventType.getByTransportStatus(transport.getStatus());
        if (webhookEventType == null) {
            log.warn("webhookEventType is not resolved for transport: {}", transport);
            return;
        }
        applicationEventPublisher.publishEvent(
            new WebhookTransportEvent(
                webhookEventType, transport.getOrganizationId(),
                currentUserName, transport.getId()
            )
        );
        // Imports also publish an organization progress event, after the webhook event.
        if (TransportStatus.IMPORTED.equals(transport.getStatus())) {
            organizationProgressNotifier.publishTransportImportedOrganizationProgressEvent(transport, false);
        }
    }

    /**
     * Posts a message with a null body to an in-memory Camel SEDA queue, so the e-mail check runs
     * away from this call. Headers carry the organization, group, transport id and status.
     * purgeWhenStopping drops messages still queued when the consumer stops.
     */
    private void checkAndSendTransportEmailNotificationIfNeeds(Transport transport) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", transport.getOrganizationId());
        headers.put("transportGroupId", transport.getGroupId());
        headers.put("transportId", transport.getId());
        headers.put("transportStatus", transport.getStatus());
        producerTemplate.sendBodyAndHeaders(
            "seda:checkAndSendTransportEmailNotificationIfNeeds?purgeWhenStopping=true",
            null,
            headers
        );
    }

    /**
     * Appends an entry dated now to the transport-wide approval history; entries are never
     * replaced. The caller must serialize additional data for the entry to be stored.
     */
    private void updateTransportApprovalData(
        Transport transport, String reviewer, String reviewerComment, TransportApprovalStatus transportApprovalStatus
    ) {
        transport.getDeserializedAdditionalData().getTransportApprovalDataList().add(
            TransportApprovalData.builder()
                .reviewer(reviewer)
                .reviewerComment(reviewerComment)
                .approvalDate(new Date())
                .transportApprovalStatus(transportApprovalStatus)
                .build()
        );
    }

    /**
     * For each source item that can have transport configuration, either creates a new snapshot
     * or, on CPI, refreshes an existing one. A new snapshot takes the item's tracked object,
     * reloaded on idempotent landscapes. It switches to the group's latest non-deleted object when
     * a newer version exists and allowNotLatestVersion or idempotency permits. It then fetches
     * that object's current configuration and stores it as a compressed JSON blob entry linked
     * from the item. A refresh overwrites the existing entry's payload. Serialization or
     * compression failures become ApplicationException.
     */
    private void storeCurrentTransportConfigurationForTransportItems(
        Transport transport, boolean allowNotLatestVersion, String organizationId, String currentUserName
    ) {
        log.debug(
            "#storeCurrentTransportConfigurationForTransportItems(Transport transport, boolean allowNotLatestVersion, String organizationId, String currentUserName): {}, {}, {}, {}",
            transport.getId(), allowNotLatestVersion, organizationId, currentUserName
        );
        Landscape landscape = transport.getLandscape();
        String landscapeId = landscape.getId();
        for (TransportItem transportItem : transport.getTransportItems()) {
            // An item qualifies when it has no non-blank stored id, or always on CPI. Example: a
            // non-CPI item with stored id "x" keeps its snapshot untouched, while a CPI item with
            // "x" is refreshed below.
            if (transportItem.isSourceTransportItem() && transportItem.getDeserializedAdditionalData().isCanHaveTransportConfiguration() &&
                (!StringUtils.isNotBlank(transportItem.getStoredTransportConfigurationId()) || landscape.getPlatform().equals(Platform.CPI))
            ) {
                if (transportItem.getStoredTransportConfigurationId() == null) {
                    TrackedObject trackedObject = transportItem.getTrackedObject();
                    if (trackedObject == null) {
                        log.warn("tracked object is null for transport item {} ({})", transportItem.getId(), transportItem.getDeserializedAdditionalData().getXiReferenceMetadata());
                        // Without a tracked object no configuration can be fetched, so the item is
                        // skipped with a warning and keeps no snapshot.
                        continue;
                    }
                    if (landscape.isIdempotent()) {
                        // Idempotent landscapes reread the tracked object from the database
                        // instead of using the attached one.
                        trackedObject = trackedObjectDao.getById(trackedObject.getId(), false);
                    }
                    // A set nextVersionId triggers a search for the group's last non-deleted
                    // object. The first result replaces the tracked object, so the snapshot
                    // describes that version.
                    if (trackedObject.getNextVersionId() != null && (allowNotLatestVersion || landscape.isIdempotent())) {
                        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
                        trackedObjectSearchCriteria.setIsLastObjects(true);
                        trackedObjectSearchCriteria.setIsDeleted(false);
                        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
                        trackedObject = trackedObjects.get(0);
                    }
                    // Validation checks, validation links and related-object info are switched
                    // off; only the configuration itself is stored.
                    CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                        GetCurrentTransportConfigurationRequest.builder()
                            .organizationId(organizationId)
                            .landscapeId(landscapeId)
                            .trackedObjectId(trackedObject.getId())
                            .trackedObjectType(trackedObject.getObjectType())
                            .replacePasswordsWithStub(false)
                            .checkValidationErrors(false)
                            .addLinksToValidationErrors(false)
                            .initRelatedObjectInfo(false)
                            .build()
                    );
                    try {
                        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
                        blobStoreEntry.setOrganizationId(organizationId);
                        blobStoreEntry.setEntryType(BlobStoreEntryType.TRANSPORT_CONFIGURATION);
                        blobStoreEntry.setPayload(jsonObjectMapper.writeValueAsBytes(currentTransportConfiguration));
                        // The JSON bytes are compressed before insert, so readers of this entry
                        // must decompress it.
                        blobStoreEntry.compress();
                        blobStoreEntry.setCreatedBy(currentUserName);
                        blobStoreEntry.setCreationDate(new Date());
                        blobStoreEntryDao.insert(blobStoreEntry);
                        // The item is linked through the id read after insert and saved right
                        // away, so later calls see the stored id and take the refresh or skip
                        // path.
                        transportItem.setStoredTransportConfigurationId(blobStoreEntry.getId());
                        transportDao.updateTransportItem(transportItem);
                    } catch (JsonProcessingException ex) {
                        log.error("Cannot serialize CurrentTransportConfiguration: ", ex);
                        throw new ApplicationException("Cannot serialize CurrentTransportConfiguration: ", ex);
                    } catch (IOException ex) {
                        log.error("Cannot compress CurrentTransportConfiguration: ", ex);
                        throw new ApplicationException("Cannot compress CurrentTransportConfiguration: ", ex);
                    }
                } else {
                    // A refresh stores the existing snapshot merged with related configuration,
                    // not a new read of the current configuration.
                    GetStoredTransportConfigurationResponse storedTransportConfigurationSearchResponse =
                        transportConfigurationSimpleService.getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
                            transportItem.getId(),
                            organizationId,
                            false,
                            false
                        );
                    try {
                        BlobStoreEntry storedConfigBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                            transportItem.getStoredTransportConfigurationId(), organizationId
                        );
                        if (storedConfigBlobStoreEntry == null) {
                            // A stored id with no entry in this organization stops the whole loop
                            // with ApplicationException.
                            throw new ApplicationException(String.format("Couldn't find stored transport configuration by id %s", transportItem.getStoredTransportConfigurationId()));
                        }
                        // The entry is decompressed, given fresh JSON, then compressed again, so
                        // the stored payload stays compressed like a newly inserted one.
                        storedConfigBlobStoreEntry.decompress();
                        storedConfigBlobStoreEntry.setPayload(jsonObjectMapper.writeValueAsBytes(storedTransportConfigurationSearchResponse.getCurrentTransportConfiguration()));
                        storedConfigBlobStoreEntry.compress();
                        blobStoreEntryDao.update(storedConfigBlobStoreEntry);
                    } catch (JsonProcessingException ex) {
                        log.error("Cannot serialize CurrentTransportConfiguration: ", ex);
                        throw new ApplicationException("Cannot serialize CurrentTransportConfiguration: ", ex);
                    } catch (IOException ex) {
                        log.error("Cannot compress CurrentTransportConfiguration: ", ex);
                        throw new ApplicationException("Cannot compress CurrentTransportConfiguration: ", ex);
                    }
                }
            }
        }
    }

    /**
     * Deletes each item's stored configuration entry one at a time and clears the item's stored id
     * on the object only. Items without a stored id are skipped.
     */
    private void deleteStoredCurrentTransportConfigurations(Transport transport, boolean batchMode) {
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.getStoredTransportConfigurationId() != null) {
                blobStoreEntryDao.deleteByIds(Collections.singletonList(transportItem.getStoredTransportConfigurationId()), batchMode);
                transportItem.setStoredTransportConfigurationId(null);
            }
        }
    }

    /**
     * Overwrites the single approval entry for the request's landscape item, replacing status,
     * reviewer, comment and date, unlike the appended transport-wide history. The entry must
     * already exist for that id. The caller serializes additional data afterwards.
     */
    private void updateLandscapeItemApprovalData(
        Transport transport,
        UpdateTransportStatusRequest updateTransportStatusRequest,
        String currentUserEmail,
        LandscapeItemStatus landscapeItemStatus
    ) {
        LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(
            updateTransportStatusRequest.getLandscapeItemId()
        );
        landscapeItemApprovalData.setLandscapeItemStatus(landscapeItemStatus);
        landscapeItemApprovalData.setReviewer(currentUserEmail);
        landscapeItemApprovalData.setReviewerComment(updateTransportStatusRequest.getReviewerComment());
        landscapeItemApprovalData.setApprovalDate(new Date());
    }
}
