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
import com.garravan.irt.devops.transport.event.ApprovalStartedOrCompleted;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    private final ChangeListManager changeListManager;
    private final OrganizationProgressNotifierFacade organizationProgressNotifier;
    /**
     * Used by storeCurrentTransportConfigurationForTransportItems to turn a
     * CurrentTransportConfiguration into bytes before compressing it into a blob store entry.
     */
    private final ObjectMapper jsonObjectMapper;

    private final ApplicationEventPublisher applicationEventPublisher;


    public TransportStatusTransitionService(
        AgentDao agentDao, TrackedObjectDao trackedObjectDao,
        TransportDao transportDao, PropertyDao propertyDao,
        BlobStoreEntryDao blobStoreEntryDao, TransportSearchService transportSearchService,
        TransportValidationService transportValidationService, TransportConfigurationSimpleService transportConfigurationSimpleService,
        @Autowired(required = false) ChangeListManager changeListManager,
        OrganizationProgressNotifierFacade organizationProgressNotifier, ObjectMapper jsonObjectMapper,
        ApplicationEventPublisher applicationEventPublisher) {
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
    }

    /**
     * Validates and applies a requested status change. Returns false when a transport fails
     * registry validation on approval; nothing is saved in that case. For a CTS root, every child
     * whose status differs is validated first and then updated, so a failing child stops the
     * change before any child or the root is written.
     */
    @Transactional
    public boolean updateTransportStatus(String id, UpdateTransportStatusRequest updateTransportStatusRequest, String organizationId,
                                         String currentUserEmail, String currentUserName, boolean batchMode) {
        log.debug("#updateTransportStatus: id={}, updateTransportStatusRequest={}, organizationId={}, currentUserEmail={}, currentUserName={}, batchMode={}",
            id, updateTransportStatusRequest, organizationId, currentUserEmail, currentUserName, batchMode
        );
        Transport transport = transportSearchService.getTransportByIdWithLinks(id, organizationId);
        if (transport == null) {
            throw new ApplicationException(String.format("Cannot find Transport by id %s", id));
        }
        Landscape landscape = transport.getLandscape();
        TransportStatus transportStatus = updateTransportStatusRequest.getTransportStatus();
        LandscapeItem targetLandscapeItem = null;
        // On CPI these four statuses are checked against a single landscape item's reviewer list,
        // so the target item must exist. On binary landscapes the first target item is always
        // used, and the item id in the request is ignored.
        if (Platform.CPI.equals(landscape.getPlatform())
            && (TransportStatus.IN_PROGRESS.equals(transportStatus)
            || TransportStatus.DECLINED.equals(transportStatus)
            || TransportStatus.CREATED.equals(transportStatus)
            || TransportStatus.CANCELED.equals(transportStatus))
        ) {
            Map<String, LandscapeItem> landscapeItemMap = Utils.buildIdToObjectMap(transport.getLandscape().getLandscapeItems(), AbstractEntity::getId);
            String targetLandscapeItemIdToCheck = landscape.isBinary() ? landscape.getFirstTargetLandscapeItemId() : updateTransportStatusRequest.getLandscapeItemId();
            targetLandscapeItem = landscapeItemMap.get(targetLandscapeItemIdToCheck);
            if (targetLandscapeItem == null) {
                throw new ApplicationException(String.format("Cannot find target landscape item by id %s", targetLandscapeItemIdToCheck));
            }
        }
        // The property defaults to "true", so creators may approve their own transports unless the
        // organization sets it otherwise.
        boolean transportCreatorCanApproveOwnTransports = Boolean.parseBoolean(
            propertyDao.getByOrganizationIdAndName(organizationId, "transportCreatorCanApproveOwnTransports", "true", batchMode).getValue()
        );

        validateTransportBeforeChangingStatus(transport, landscape, targetLandscapeItem, transportStatus, currentUserEmail, transportCreatorCanApproveOwnTransports);
        boolean validatedSuccessfully = doAdditionalActionsAndValidationsBeforeUpdatingStatus(
            transport, updateTransportStatusRequest, transportStatus,
            organizationId, currentUserEmail, currentUserName, landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval(), batchMode
        );
        if (!validatedSuccessfully) {
            return false;
        }

        // Children already in the requested status are skipped in validation only. The second loop
        // still writes and sends events for every child, including those skipped above.
        if (TransportType.CTS_ROOT.equals(transport.getTransportType())) {
            for (Transport childTransport : transport.getCtsChildTransports()) {
                if (transportStatus.equals(childTransport.getStatus())) {
                    continue;
                }
                validateTransportBeforeChangingStatus(childTransport, landscape, targetLandscapeItem, transportStatus, currentUserEmail, transportCreatorCanApproveOwnTransports);
                validatedSuccessfully = doAdditionalActionsAndValidationsBeforeUpdatingStatus(
                    childTransport, updateTransportStatusRequest, transportStatus,
                    organizationId, currentUserEmail, currentUserName, landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval(), batchMode
                );
                if (!validatedSuccessfully) {
                    return false;
                }
            }
            for (Transport childTransport : transport.getCtsChildTransports()) {
                childTransport.setStatus(transportStatus);
                transportDao.update(childTransport);
                sendEventsAfterStatusUpdate(childTransport, currentUserName);
            }
        }
        // The root is saved last. If the root is itself a CTS child, its parent root status is
        // recomputed in updateTransportAndItsParentStatusIfNecessary.
        transport.setStatus(transportStatus);
        updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
        applicationEventPublisher.publishEvent(new ApprovalStartedOrCompleted(transport));
        return true;
    }

    /**
     * Non-binary landscapes only. Marks the target item IMPORTED and, if the next landscape item
     * in list order has approval data, marks that item WAITING_FOR_APPROVAL and moves the whole
     * transport to WAITING_FOR_APPROVAL. If the target is the last item, only its own status
     * changes.
     */
    @Transactional
    public void moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(Transport transport, LandscapeItem targetLandscapeItem, String currentUserName) {
        log.trace("#moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary: transport={}, targetLandscapeItem={}, currentUserName-{}", transport, targetLandscapeItem, currentUserName);
        if(transport.getLandscape().isBinary()){ return; }

        Map<String, LandscapeItemApprovalData> landscapeItemIdToLandscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData();
        LandscapeItemApprovalData targetLandscapeItemApprovalData = landscapeItemIdToLandscapeItemApprovalData.get(targetLandscapeItem.getId());
        boolean needToUpdateTransport = false;
        if(targetLandscapeItemApprovalData != null) {
            needToUpdateTransport = true;
            targetLandscapeItemApprovalData.setLandscapeItemStatus(LandscapeItemStatus.IMPORTED);
        }
        List<LandscapeItem> landscapeItems = transport.getLandscape().getLandscapeItems();
        int indexOfTargetLandscapeItem = landscapeItems.indexOf(targetLandscapeItem);
        // The target must be one of the landscape's items (by equals), because its position
        // decides which item comes next.
        if(indexOfTargetLandscapeItem < 0) {
            throw new ApplicationException(String.format("Unexpected error: target landscape item %s is not found in landscape items list", targetLandscapeItem));
        }
        int indexOfNextLandscapeItem = indexOfTargetLandscapeItem + 1;
        if (indexOfNextLandscapeItem < landscapeItems.size()) {
            String nextLandscapeItemId = landscapeItems.get(indexOfNextLandscapeItem).getId();
            LandscapeItemApprovalData nextLandscapeItemApprovalData = landscapeItemIdToLandscapeItemApprovalData.get(nextLandscapeItemId);
            if(nextLandscapeItemApprovalData != null) {
                needToUpdateTransport = true;
                nextLandscapeItemApprovalData.setLandscapeItemStatus(LandscapeItemStatus.WAITING_FOR_APPROVAL);
                transport.setStatus(TransportStatus.WAITING_FOR_APPROVAL);
            }
        }
        // Additional data is serialized before the update so the changed item statuses are written
        // with the transport.
        if(needToUpdateTransport) {
            transport.serializeAdditionalData();
            updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
            if(TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())){
                applicationEventPublisher.publishEvent(new ApprovalStartedOrCompleted(transport));
            }
        }
    }

    /**
     * Reloads the items from the database instead of trusting the passed-in transport, then sets
     * IMPORTED when every non-source item is imported or skipped. It sets REVERTED when every
     * non-source item is reverted, imported, skipped or not yet imported, and at least one item
     * was reverted. With no non-source items and nothing reverted, the transport becomes IMPORTED.
     */
    @Transactional
    public void moveTransportToImportedOrRevertedIfNecessary(Transport transport, String currentUserName, String currentUserTechnicalId) {
        log.trace("#moveTransportToImportedOrRevertedIfNecessary: transport={}, currentUserName={}, currentUserTechnicalId={}", transport, currentUserName, currentUserTechnicalId);
        boolean allTransportItemsImportedSuccessfullyOrSkipped = true;
        boolean allTransportItemsRevertedSuccessfullyOrSkipped = true;
        boolean atLeastOneItemWasReverted = false;
        Set<TransportItemStatus> importedSuccessfullyStatuses = SetUtils.hashSet(
            TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST, TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT, TransportItemStatus.SKIPPED
        );
        Set<TransportItemStatus> revertedSuccessfullyStatuses = SetUtils.hashSet(
            TransportItemStatus.REVERTED, TransportItemStatus.IMPORTED_SUCCESSFULLY,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST, TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT, TransportItemStatus.SKIPPED,
            TransportItemStatus.NOT_IMPORTED_YET
        );
        List<TransportItem> transportItems = transportDao.getByIdAndOrganizationId(transport.getId(), transport.getOrganizationId()).getTransportItems();
        for (TransportItem transportItem : transportItems) {
            if (!transportItem.isSourceTransportItem() && !importedSuccessfullyStatuses.contains(transportItem.getStatus())) {
                allTransportItemsImportedSuccessfullyOrSkipped = false;
            }

            // Source items are counted here too, unlike the two status checks around this line.
            atLeastOneItemWasReverted |= TransportItemStatus.REVERTED.equals(transportItem.getStatus());

            if (!transportItem.isSourceTransportItem() && !revertedSuccessfullyStatuses.contains(transportItem.getStatus())) {
                allTransportItemsRevertedSuccessfullyOrSkipped = false;
            }
        }
        if (allTransportItemsImportedSuccessfullyOrSkipped) {
            Landscape landscape = transport.getLandscape();
            // When approval is required, the configuration is stored earlier in the flow, so here
            // it is stored only for landscapes without approval. Non-latest versions are allowed
            // on CPI and on PRO without integrated transport management.
            if(!transport.getLandscape().isRequireTransportApproval()) {
                storeCurrentTransportConfigurationForTransportItems(transport, Platform.CPI.equals(landscape.getPlatform())
                    || (Platform.PRO.equals(landscape.getPlatform()) && !landscape.isUseIntegratedTransportManagement())
                    , currentUserName);
            }
            transport.setStatus(TransportStatus.IMPORTED);
            transport.setImportedBy(currentUserTechnicalId);
            updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
        }
        // Both branches may run. When all items are REVERTED, both sets match, and the transport
        // is first saved as IMPORTED and then as REVERTED.
        if (allTransportItemsRevertedSuccessfullyOrSkipped && atLeastOneItemWasReverted) {
            transport.setStatus(TransportStatus.REVERTED);
            updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
        }
    }

    /**
     * Saves the transport and sends its events. For a CTS child, the root status is then
     * recomputed from all its children by priority: CREATED, then WAITING_FOR_APPROVAL, DECLINED,
     * IN_PROGRESS, IMPORTED. If no child has any of these, the root keeps its current status. For
     * example, children {IMPORTED, IN_PROGRESS} give the root IN_PROGRESS.
     */
    @Transactional
    public void updateTransportAndItsParentStatusIfNecessary(Transport transport, String currentUserName) {
        boolean batchMode = false;
        log.debug("#updateTransportAndItsParentStatusIfNecessary(Transport transport, String currentUserName): {}, {}", transport, currentUserName);
        transportDao.update(transport, batchMode);
        sendEventsAfterStatusUpdate(transport, currentUserName);
        if (TransportType.CTS_CHILD.equals(transport.getTransportType())) {
            Transport ctsRootTransport = transport.getRootTransport();
            if (ctsRootTransport == null) {
                // Falls back to a database lookup when the child was loaded without its root link.
                ctsRootTransport = transportDao.selectCtsRootTransportByChildId(transport.getId(), batchMode);
            }
            List<String> ctsChildTransportIds = transportDao.selectCtsChildTransportIdsByParentId(ctsRootTransport.getId(), batchMode);
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(ctsRootTransport.getOrganizationId());
            transportSearchCriteria.setTransportIds(ctsChildTransportIds);
            // Children are re-read from the database, so the child saved just above is seen with
            // its new status.
            List<Transport> ctsChildTransports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
            Set<TransportStatus> transportStatuses = Utils.getValuesSet(ctsChildTransports, Transport::getStatus);
            TransportStatus ctsRootTransportStatus = ctsRootTransport.getStatus();
            if (transportStatuses.contains(TransportStatus.CREATED)) {
                ctsRootTransportStatus = TransportStatus.CREATED;
            }
            else if (transportStatuses.contains(TransportStatus.WAITING_FOR_APPROVAL)) {
                ctsRootTransportStatus = TransportStatus.WAITING_FOR_APPROVAL;
            }
            else if (transportStatuses.contains(TransportStatus.DECLINED)) {
                ctsRootTransportStatus = TransportStatus.DECLINED;
            }
            else if (transportStatuses.contains(TransportStatus.IN_PROGRESS)) {
                ctsRootTransportStatus = TransportStatus.IN_PROGRESS;
            }
            else if (transportStatuses.contains(TransportStatus.IMPORTED)) {
                ctsRootTransportStatus = TransportStatus.IMPORTED;
            }
            ctsRootTransport.setStatus(ctsRootTransportStatus);
            if (TransportStatus.IMPORTED.equals(ctsRootTransportStatus)) {
                ctsRootTransport.setImportedBy(transport.getImportedBy());
            }
            transportDao.update(ctsRootTransport, batchMode);
            sendEventsAfterStatusUpdate(ctsRootTransport, currentUserName);
        }
    }

    /**
     * Skips inactive transports. Pending statuses become CANCELED. Active transports with items
     * get their current configurations stored and are then deactivated. CTS children are cancelled
     * recursively after their parent.
     */
    @Transactional
    public void cancelTransports(List<Transport> transports, String organizationId, String currentUserName, String currentUserEmail) {
        boolean batchMode = false;
        for (Transport transport : transports) {
            if (!transport.isActive()) {
                continue;
            }
            // The changelist is reverted before the status changes. Its cleared fields are
            // serialized only on the non-CPI or binary path below.
            revertChangelistCreatedDuringImportWithoutChangelistActivationIfNeeds(transport, batchMode);
            boolean transportUpdated = false;
            if (Arrays.asList(TransportStatus.CREATED, TransportStatus.WAITING_FOR_APPROVAL, TransportStatus.IN_PROGRESS).contains(transport.getStatus())) {
                transport.setStatus(TransportStatus.CANCELED);
                transportUpdated = true;
            }
            if (transport.isActive() && CollectionUtils.isNotEmpty(transport.getTransportItems())) {
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                // Only source items without a stored configuration need their tracked object
                // loaded. Items that already have one get null, which the storing step handles
                // through its overwrite branch on CPI or skips otherwise.
                trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>());
                for (TransportItem transportItem : transport.getTransportItems()) {
                    if (
                        transportItem.isSourceTransportItem()
                            && transportItem.getDeserializedAdditionalData().isCanHaveTransportConfiguration()
                            && StringUtils.isBlank(transportItem.getStoredTransportConfigurationId())
                    ) {
                        trackedObjectSearchCriteria.getTrackedObjectIds().add(transportItem.getTrackedObjectId());
                    }
                }
                Map<String, TrackedObject> idToTrackedObjectMap = Utils.buildIdToObjectMap(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode), AbstractEntity::getId);
                for (TransportItem transportItem : transport.getTransportItems()) {
                    transportItem.setTrackedObject(idToTrackedObjectMap.getOrDefault(transportItem.getTrackedObjectId(), null));
                }
                // Non-latest versions are allowed here, so an outdated tracked object is swapped
                // for the latest one in its group.
                storeCurrentTransportConfigurationForTransportItems(transport, true, currentUserName);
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
            if (CollectionUtils.isNotEmpty(transport.getCtsChildTransports())) {
                cancelTransports(transport.getCtsChildTransports(), organizationId, currentUserName, currentUserEmail);
            }
        }
    }

    /**
     * Best effort: any failure, including a missing agent, is logged as a warning and swallowed,
     * so cancellation goes on. The changelist fields are cleared only after a successful revert,
     * so a failed revert leaves them set.
     */
    private void revertChangelistCreatedDuringImportWithoutChangelistActivationIfNeeds(Transport transport, boolean batchMode) {
        Transport.AdditionalData transportAdditionalData = transport.getDeserializedAdditionalData();
        try {
            // Nothing to do when no ChangeListManager bean exists (it is injected with required =
            // false) or when the import left no changelist waiting for activation.
            if (changeListManager == null || transportAdditionalData.getCreatedChangelistToActivate() == null) {
                return;
            }
            changeListManager.revertChangeList(
                ChangeListHolder.create(transportAdditionalData.getCreatedChangelistToActivate()),
                agentDao.getBySystemIdAndOrganizationId(transportAdditionalData.getCreatedChangelistAgentSystemId(), transport.getOrganizationId(), batchMode).toConnectionProperties()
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
     * Allowed transitions: WAITING_FOR_APPROVAL to CREATED (soft decline, binary or non-CPI only),
     * CREATED to WAITING_FOR_APPROVAL, and WAITING_FOR_APPROVAL to IN_PROGRESS or DECLINED. Any
     * other target status throws. Reviewer checks use the landscape item's reviewers on CPI and
     * the landscape's transport reviewers elsewhere.
     */
    private void validateTransportBeforeChangingStatus(
        Transport transport, Landscape landscape, LandscapeItem landscapeItem, TransportStatus transportStatus, String currentUserEmail,
        boolean transportCreatorCanApproveOwnTransports
    ) {
        switch (transportStatus) {
            case CREATED:
                if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                    throw new ApplicationException("Transport cannot be soft declined if it is related with not binary CPI landscape");
                }
                if (!TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                    throw new ApplicationException(String.format(
                        "Transport can be soft declined only if it has status WAITING_FOR_APPROVAL but Transport %s is in %s status",
                        transport.getTechnicalTransportId(), transport.getStatus()
                    ));
                }
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    // && binds tighter than ||, so this throws when the user is a disallowed
                    // creator or when the user is not a reviewer. Being a reviewer never excuses
                    // self-approval once the property is false.
                    if (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)
                        || !landscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail)
                    ) {
                        throw new ApplicationException(String.format("User %s cannot decline Landscape item %s", currentUserEmail, landscapeItem.getSystemDescription()));
                    }
                }
                else {
                    if (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)
                        || !transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail)
                    ) {
                        throw new ApplicationException(String.format("User %s cannot decline Transport %s", currentUserEmail, transport.getTechnicalTransportId()));
                    }
                }
                break;
            // No reviewer check: any caller may send a CREATED transport to approval.
            case WAITING_FOR_APPROVAL:
                if (!TransportStatus.CREATED.equals(transport.getStatus())) {
                    throw new ApplicationException(String.format(
                        "Transport can be moved to WAITING_FOR_APPROVAL status only if it is in CREATED status but Transport %s is in %s status",
                        transport.getTechnicalTransportId(), transport.getStatus()));
                }
                break;
            case IN_PROGRESS:
                if (!TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                    throw new ApplicationException(String.format(
                        "Transport can be approved only if it has status WAITING_FOR_APPROVAL but Transport %s is in %s status",
                        transport.getTechnicalTransportId(), transport.getStatus()
                    ));
                }
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    if (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)
                        || !landscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail)
                    ) {
                        throw new ApplicationException(String.format("User %s cannot approve Landscape item %s", currentUserEmail, landscapeItem.getSystemDescription()));
                    }
                }
                else {
                    if (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)
                        || !transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail)
                    ) {
                        throw new ApplicationException(String.format("User %s cannot approve Transport %s", currentUserEmail, transport.getTechnicalTransportId()));
                    }
                }
                break;
            case DECLINED:
                if (!TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                    throw new ApplicationException(String.format(
                        "Transport can be declined only if it has status WAITING_FOR_APPROVAL but Transport %s is in %s status",
                        transport.getTechnicalTransportId(), transport.getStatus()
                    ));
                }
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    if (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)
                        || !landscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail)
                    ) {
                        throw new ApplicationException(String.format("User %s cannot decline Landscape item %s", currentUserEmail, landscapeItem.getSystemDescription()));
                    }
                }
                else {
                    if (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)
                        || !transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail)
                    ) {
                        throw new ApplicationException(String.format("User %s cannot decline Transport %s", currentUserEmail, transport.getTechnicalTransportId()));
                    }
                }
                break;
            default:
                throw new ApplicationException(String.format("Status change %s to %s is not allowed", transport.getStatus(), transportStatus));
        }
    }

    /**
     * Performs side effects for the target status before it is saved: approval history,
     * configuration snapshots, and blob deletion on soft decline. Returns false only when registry
     * validation fails during approval.
     */
    private boolean doAdditionalActionsAndValidationsBeforeUpdatingStatus(
        Transport transport, UpdateTransportStatusRequest updateTransportStatusRequest, TransportStatus transportStatus,
        String organizationId, String currentUserEmail, String currentUserName, boolean saveTransportConfigurationBeforeApproval,
        boolean batchMode
    ) {
        Landscape landscape = transport.getLandscape();
        // Non-binary CPI is left out here: its WAITING_FOR_APPROVAL state is tracked per landscape
        // item and not in the transport approval history.
        if (TransportStatus.WAITING_FOR_APPROVAL.equals(transportStatus)
            && (!Platform.CPI.equals(landscape.getPlatform()) || landscape.isBinary())
        ) {
            updateTransportApprovalData(transport, currentUserEmail, null, TransportApprovalStatus.SENT_TO_APPROVAL);
            transport.serializeAdditionalData();
            if (saveTransportConfigurationBeforeApproval) {
                storeCurrentTransportConfigurationForTransportItems(transport, false, currentUserName);
            }
        }
        else if (TransportStatus.IN_PROGRESS.equals(transportStatus)) {
            // The configuration is stored before approval data and validation, so it is written
            // even if validation then returns false.
            storeCurrentTransportConfigurationForTransportItems(transport, false, currentUserName);
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                updateLandscapeItemApprovalData(transport, updateTransportStatusRequest, currentUserEmail, LandscapeItemStatus.IN_PROGRESS);
            }
            else {
                updateTransportApprovalData(transport, currentUserEmail, updateTransportStatusRequest.getReviewerComment(), TransportApprovalStatus.APPROVED);
            }
            transport.serializeAdditionalData();

            if (RegistryType.getRegistryTypesThatSupportTransportValidation().contains(transport.getDeserializedAdditionalData().getRegistryType())) {
                boolean validationPassed = transportValidationService.validateTransport(transport, false, batchMode);
                if (!validationPassed) {
                    return false;
                }
            }
        }
        // The soft-decline comment is checked before any change. On hard decline the configuration
        // is stored first, so a missing comment throws only after that write.
        if (TransportStatus.CREATED.equals(transportStatus)) {
            if (StringUtils.isEmpty(updateTransportStatusRequest.getReviewerComment())) {
                throw new ApplicationException("Comment must be provided for declining Transport");
            }
            updateTransportApprovalData(transport, currentUserEmail, updateTransportStatusRequest.getReviewerComment(), TransportApprovalStatus.DECLINED);
            // Soft decline returns the transport to CREATED, so the stored snapshots are dropped
            // and taken again on the next approval.
            deleteStoredCurrentTransportConfigurations(transport, batchMode);
            transport.serializeAdditionalData();
        }
        else if (TransportStatus.DECLINED.equals(transportStatus)) {
            storeCurrentTransportConfigurationForTransportItems(transport, false, currentUserName);
            if (StringUtils.isEmpty(updateTransportStatusRequest.getReviewerComment())) {
                throw new ApplicationException("Comment must be provided for declining Transport");
            }
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                updateLandscapeItemApprovalData(transport, updateTransportStatusRequest, currentUserEmail, LandscapeItemStatus.DECLINED);
            }
            else {
                updateTransportApprovalData(transport, currentUserEmail, updateTransportStatusRequest.getReviewerComment(), TransportApprovalStatus.DECLINED);
            }
            transport.serializeAdditionalData();
        }
        return true;
    }

    /**
     * A status with no webhook event type sends nothing, not even the organization progress event
     * for IMPORTED.
     */
    private void sendEventsAfterStatusUpdate(Transport transport, String currentUserName) {
        WebhookEventType webhookEventType = WebhookEventType.getByTransportStatus(transport.getStatus());
        if (webhookEventType == null) {
            log.warn("webhookEventType is not resolved for transport: {}", transport);
            return;
        }
        applicationEventPublisher.publishEvent(new WebhookTransportEvent(
            webhookEventType, transport.getOrganizationId(), currentUserName, transport.getId()
        ));
        if (TransportStatus.IMPORTED.equals(transport.getStatus())) {
            organizationProgressNotifier.publishTransportImportedOrganizationProgressEvent(transport, false);
        }
    }

    /**
     * Appends a new entry to the history and never replaces one. The caller must serialize the
     * additional data for it to be saved.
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

    private void storeCurrentTransportConfigurationForTransportItems(Transport transport, boolean allowNotLatestVersion, String currentUserName) {
        log.debug("#storeCurrentTransportConfigurationForTransportItems: transportId={}, allowNotLatestVersion ={}, currentUserName ={}", transport.getId(), allowNotLatestVersion, currentUserName);
        Landscape landscape = transport.getLandscape();
        String landscapeId = landscape.getId();
        for (TransportItem transportItem : transport.getTransportItems()) {
            // Only source items that can carry a transport configuration qualify. On CPI, items
            // that already have a stored configuration also qualify, and their stored blob is
            // rewritten below. On other platforms such items are skipped.
            if (
                transportItem.isSourceTransportItem()
                    && transportItem.getDeserializedAdditionalData().isCanHaveTransportConfiguration()
                    && (
                    !StringUtils.isNotBlank(transportItem.getStoredTransportConfigurationId())
                        || landscape.getPlatform().equals(Platform.CPI)
                )
            ) {
                // A null id means nothing has been stored yet, so a new blob entry is created.
                // Otherwise the existing entry is overwritten. A blank but non-null id falls into
                // the overwrite branch.
                if (transportItem.getStoredTransportConfigurationId() == null) {
                    TrackedObject trackedObject = transportItem.getTrackedObject();
                    // Items whose tracked object was not loaded are skipped with a warning instead
                    // of failing the whole transport.
                    if (trackedObject == null) {
                        log.warn("tracked object is null for transport item {} ({})", transportItem.getId(), transportItem.getDeserializedAdditionalData().getXiReferenceMetadata());
                        continue;
                    }
                    // For idempotent landscapes the tracked object is reloaded from the database,
                    // so the version check below sees the current next-version link.
                    if (landscape.isIdempotent()) {
                        trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObject.getId(), trackedObject.getOrganizationId(), false);
                    }
                    // A non-null next version means this tracked object is no longer the latest.
                    // Its group is then searched for the latest non-deleted object, and the first
                    // result is used. The search is expected to return at least one object; an
                    // empty list throws at get(0).
                    if (trackedObject.getNextVersionId() != null && (allowNotLatestVersion || landscape.isIdempotent())) {
                        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
                        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
                        trackedObjectSearchCriteria.setIsLastObjects(true);
                        trackedObjectSearchCriteria.setIsDeleted(false);
                        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
                        trackedObject = trackedObjects.get(0);
                    }
                    // Passwords are not replaced with stubs here, so the stored blob holds the
                    // configuration as returned.
                    CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                        GetCurrentTransportConfigurationRequest.builder()
                            .organizationId(trackedObject.getOrganizationId())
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
                        blobStoreEntry.setOrganizationId(trackedObject.getOrganizationId());
                        blobStoreEntry.setEntryType(BlobStoreEntryType.TRANSPORT_CONFIGURATION);
                        // Serialize, then compress. The blob is written before the item is updated
                        // with its id, so the item never points at a blob that was not inserted.
                        blobStoreEntry.setPayload(jsonObjectMapper.writeValueAsBytes(currentTransportConfiguration));
                        blobStoreEntry.compress();
                        blobStoreEntry.setCreatedBy(currentUserName);
                        blobStoreEntry.setCreationDate(new Date());
                        blobStoreEntryDao.insert(blobStoreEntry);
                        // The id assigned by the insert is written back to the item and saved, so
                        // later calls take the overwrite branch for this item.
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
                    // The fresh configuration is fetched before the stored entry is loaded. Its
                    // payload replaces the old one; decompressing first is needed before
                    // setPayload and compress.
                    GetStoredTransportConfigurationResponse storedTransportConfigurationSearchResponse = transportConfigurationSimpleService.getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
                        transportItem.getId(), transport.getOrganizationId(), false, false);
                    try {
                        BlobStoreEntry storedConfigBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(transportItem.getStoredTransportConfigurationId(), transport.getOrganizationId());
                        if (storedConfigBlobStoreEntry == null) {
                            throw new ApplicationException(String.format("Couldn't find stored transport configuration by id %s", transportItem.getStoredTransportConfigurationId()));
                        }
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
     * Deletes each stored configuration blob and clears the id on the in-memory item only. The
     * item row is not updated here.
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
     * Assumes the transport already has approval data for the request's landscape item. A missing
     * entry throws NullPointerException on the first setter.
     */
    private void updateLandscapeItemApprovalData(
        Transport transport, UpdateTransportStatusRequest updateTransportStatusRequest, String currentUserEmail, LandscapeItemStatus landscapeItemStatus
    ) {
        // The lookup uses the landscape item id from the request, even though
        // updateTransportStatus may have resolved the target from the landscape's first target
        // item on binary landscapes. This method is only reached on non-binary CPI landscapes,
        // where the two ids are the same.
        LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(updateTransportStatusRequest.getLandscapeItemId());
        landscapeItemApprovalData.setLandscapeItemStatus(landscapeItemStatus);
        landscapeItemApprovalData.setReviewer(currentUserEmail);
        landscapeItemApprovalData.setReviewerComment(updateTransportStatusRequest.getReviewerComment());
        landscapeItemApprovalData.setApprovalDate(new Date());
    }
}
