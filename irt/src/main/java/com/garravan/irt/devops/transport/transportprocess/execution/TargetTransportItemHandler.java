package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The steps on the target transport item that the transports and rollbacks of every platform
 * share: skipping items that were handled before, recording the result of an import or rollback,
 * and checking that imported objects can still be rolled back.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TargetTransportItemHandler {

    /**
     * Items in these states were handled by an earlier run of the transport.
     */
    private static final List<TransportItemStatus> ALREADY_PROCESSED_STATUSES = Arrays.asList(
        TransportItemStatus.IMPORTED_SUCCESSFULLY,
        TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
        TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT,
        TransportItemStatus.UPLOADED_TO_CHANGELIST
    );

    /**
     * Items in these states have an object on the target that a rollback concerns.
     */
    private static final List<TransportItemStatus> ROLLBACK_CANDIDATE_STATUSES = Arrays.asList(
        TransportItemStatus.IMPORTED_SUCCESSFULLY,
        TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
        TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT
    );

    /**
     * Items in these states did not change the target, so a rollback leaves them as they are.
     */
    private static final List<TransportItemStatus> ROLLBACK_WITHOUT_CHANGES_STATUSES = Arrays.asList(
        TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
        TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT
    );

    private final TransportDao transportDao;

    private final TrackedObjectDao trackedObjectDao;

    /**
     * True when the item was already imported, found existing, handed to another transport or
     * uploaded to a change list by an earlier run; the context is then linked to the item and
     * nothing is sent again. An item waiting for synchronization counts as processed unless it
     * waits after a rollback, in which case it can be imported again.
     */
    public boolean checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem
    ) {
        TransportItemStatus status = targetTransportItem.getStatus();
        boolean alreadyProcessed = ALREADY_PROCESSED_STATUSES.contains(status)
            || (TransportItemStatus.SYNCHRONIZATION_REQUIRED.equals(status)
            && !targetTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback());
        if (alreadyProcessed) {
            log.debug("Transport item {} was already processed before, status: {}", targetTransportItem.getId(), status);
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
        }
        return alreadyProcessed;
    }

    /**
     * True when another transport of the same run already imported the target object with the
     * given id. The item then waits for synchronization like that one, records which item handled
     * it, and the context takes the other one's transported object with the status
     * HANDLED_BY_ANOTHER_TRANSPORT.
     */
    public boolean checkIfImportWasAlreadyProcessedInAnotherTransport(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem,
        Map<String, ObjectTransportContext> alreadyProcessedObjectsMap,
        String newObjectId
    ) {
        ObjectTransportContext handlingObjectTransportContext = alreadyProcessedObjectsMap.get(newObjectId);
        if (handlingObjectTransportContext == null) {
            return false;
        }
        log.debug("Object {} of transport item {} was already handled by transport item {}",
            newObjectId, targetTransportItem.getId(), handlingObjectTransportContext.getTransportItemId());

        targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
        targetTransportItem.setObjectName(newObjectId);
        targetTransportItem.getDeserializedAdditionalData().setTransportItemIdThatHandledTransportForCurrentItem(
            handlingObjectTransportContext.getTransportItemId()
        );
        targetTransportItem.serializeAdditionalData();
        transportDao.updateTransportItem(targetTransportItem);

        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        objectTransportContext.setTransportedObject(handlingObjectTransportContext.getTransportedObject());
        objectTransportContext.setStatus(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT);
        return true;
    }

    /**
     * Records that the object was written to (or, in a rollback, restored on or deleted from) the
     * target system. The item waits for the next synchronization, which links it to the object's
     * new version; the context gets the transported object and the outcome. A null modification
     * date in a rollback means the object was deleted, since it did not exist before the import.
     */
    public void updateTransportItemAndResultItem(
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        Date objectModificationDate,
        String objectName,
        Supplier<TransportedObject> transportedObjectSupplier,
        boolean isRollback,
        boolean batchMode
    ) {
        targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
        targetTransportItem.setObjectModificationDate(objectModificationDate);
        targetTransportItem.setObjectName(objectName);
        targetTransportItem.getDeserializedAdditionalData().setSynchronizationRequiredAfterRollback(isRollback);
        targetTransportItem.serializeAdditionalData();
        if (isRollback) {
            // the version that the transport imported is no longer the state of the target
            targetTransportItem.setTrackedObjectId(null);
        }
        transportDao.updateTransportItem(targetTransportItem, batchMode);

        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        objectTransportContext.setTransportedObject(transportedObjectSupplier.get());
        objectTransportContext.setStatus(isRollback && objectModificationDate == null
            ? TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM
            : TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM
        );
    }

    /**
     * The items a rollback concerns: those the transport imported, found existing or handed to
     * another transport, which have a tracked object on the target. The tracked objects are loaded
     * where the items don't hold them yet. For items that replaced an earlier state of the object,
     * that state is set as the item's object for reverting and put into the given map under the
     * item's id.
     */
    public List<TransportItem> filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
        List<TransportItem> targetTransportItems,
        Agent targetAgent,
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap,
        boolean batchMode
    ) {
        List<TransportItem> transportItemsToRollback = new ArrayList<>();
        for (TransportItem targetTransportItem : targetTransportItems) {
            if (!ROLLBACK_CANDIDATE_STATUSES.contains(targetTransportItem.getStatus())) {
                continue;
            }
            if (targetTransportItem.getTrackedObject() == null && StringUtils.isNotBlank(targetTransportItem.getTrackedObjectId())) {
                targetTransportItem.setTrackedObject(
                    trackedObjectDao.getByIdAndOrganizationId(targetTransportItem.getTrackedObjectId(), targetAgent.getOrganizationId(), batchMode)
                );
            }
            if (targetTransportItem.getTrackedObject() == null) {
                log.debug("Transport item {} has no tracked object on the target and is not rolled back", targetTransportItem.getId());
                continue;
            }

            String objectIdOfStateBeforeImport = targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport();
            if (StringUtils.isNotBlank(objectIdOfStateBeforeImport)) {
                TrackedObject previousVersion = trackedObjectDao.getByIdAndOrganizationId(
                    objectIdOfStateBeforeImport, targetAgent.getOrganizationId(), batchMode
                );
                targetTransportItem.setTrackedObjectForReverting(previousVersion);
                if (previousVersion != null) {
                    previousVersionsOfTrackedObjectsMap.put(targetTransportItem.getId(), previousVersion);
                }
            }
            transportItemsToRollback.add(targetTransportItem);
        }
        return transportItemsToRollback;
    }

    /**
     * False, with the reasons in the process log, when any of the items can't be rolled back: a
     * rollback either reverts all objects of the transport or none.
     */
    public boolean validateTargetTransportItemsBeforeRollback(
        List<TransportItem> targetTransportItems,
        TransportProcess transportProcess,
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        boolean valid = true;
        for (TransportItem targetTransportItem : targetTransportItems) {
            String validationError = validateTargetTransportItem(targetTransportItem, previousVersionsOfTrackedObjectsMap);
            if (validationError != null) {
                transportProcess.logProgress(validationError);
                valid = false;
            }
        }
        if (!valid) {
            transportProcess.logProgress("Rollback is not possible, no object was changed");
        }
        return valid;
    }

    /**
     * Throws when the item can't be rolled back; the message tells why.
     */
    public void validateTargetTransportItemBeforeRollback(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem,
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        String validationError = validateTargetTransportItem(targetTransportItem, previousVersionsOfTrackedObjectsMap);
        if (validationError != null) {
            throw new ApplicationException(validationError);
        }
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
    }

    /**
     * An imported object can be rolled back while its version from the transport is still the
     * latest one on the target, and while the state it replaced is known. Items that didn't change
     * the target need no check.
     */
    private String validateTargetTransportItem(TransportItem targetTransportItem, Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap) {
        if (ROLLBACK_WITHOUT_CHANGES_STATUSES.contains(targetTransportItem.getStatus())) {
            return null;
        }
        TrackedObject trackedObject = targetTransportItem.getTrackedObject();
        if (trackedObject == null) {
            return String.format("Transport item %s has no tracked object on the target system", targetTransportItem.getId());
        }
        if (trackedObject.getNextVersionId() != null) {
            return String.format(
                "%s %s was changed on the target system after the transport, so rolling it back would discard these changes",
                trackedObject.getObjectType().getTitle(), trackedObject.getName()
            );
        }
        if (StringUtils.isNotBlank(targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())
            && !previousVersionsOfTrackedObjectsMap.containsKey(targetTransportItem.getId())) {
            return String.format(
                "The state of %s %s before the transport wasn't found",
                trackedObject.getObjectType().getTitle(), trackedObject.getName()
            );
        }
        return null;
    }
}
