/*
 * Helpers for a PI transport process that record changelist state in the transport's additional
 * data, set transport item statuses after upload and after changelist activation, and turn
 * failures into ApplicationException. A failure can also revert the changelist when that is
 * allowed. Every method works on a TransportProcess, whose StartTransportProcessRequest supplies
 * the transport, target agent, target items and batch flag, and whose result items
 * (ObjectTransportContext) are read and updated. Each change to additional data is followed by
 * serializeAdditionalData before any DAO update, so the stored form includes the change.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListValidationException;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportedProObject;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.simplequery.dto.ScenarioObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Service;

/**
 * The bean is registered only when both EJB client beans exist in the context.
 */
@ConditionalOnBean({TransportServiceBeanClient.class, ChangeListMgmtBeanClient.class})
@Slf4j
@Service
class PiWsTransportUtils {

    private final TransportDao transportDao;
    private final ProSimpleQueryClient proSimpleQueryClient;
    // Used only by handleTransportException, to revert a changelist after a failure.
    private final ChangeListManager changeListManager;

    public PiWsTransportUtils(
        TransportDao transportDao,
        ProSimpleQueryClient proSimpleQueryClient,
        ChangeListManager changeListManager
    ) {
        this.transportDao = transportDao;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.changeListManager = changeListManager;
    }

    // Reads the last change date stored for this object type as a GMT string and rewrites it in
    // the same pattern in the agent's time zone. For example, a stored time of T10:00:00.000
    // becomes T12:00:00.000 for an agent zone of GMT+02:00. The result is null when nothing is
    // stored or the value cannot be parsed. An unknown zone id makes TimeZone.getTimeZone fall
    // back to GMT.
    public String defineLastChangeDate(Agent targetAgent, TrackedObjectType trackedObjectType) {
        String changeOnLeftBoundInGmt = targetAgent.getDeserializedAdditionalData().getLastChangeDateByObjectType(trackedObjectType);
        FastDateFormat dateFormatWithAgentTimeZone = FastDateFormat.getInstance(
                "yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone(targetAgent.getDeserializedAdditionalData().getTimezone())
        );
        FastDateFormat dateFormatWithGmtTimezone = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone("GMT"));
        Date lastChangeOnDate = null;
        // Any exception while parsing is only logged, so the method returns null instead of
        // failing.
        try {
            lastChangeOnDate = changeOnLeftBoundInGmt == null ? null : dateFormatWithGmtTimezone.parse(changeOnLeftBoundInGmt);
        } catch (Exception ex) {
            log.error(String.format("Couldn't parse lastChangeOnDate property for organization %s and object type %s: %s",
                targetAgent.getOrganizationId(), trackedObjectType.getTitle(), ex.getMessage()), ex
            );
        }

        return lastChangeOnDate != null ? dateFormatWithAgentTimeZone.format(lastChangeOnDate) : null;
    }

    // Sets each result item's matching transport item from the target system's objects found after
    // a lookup bound. The bound is the argument if it is given. Otherwise it is the transport's
    // recorded upload execution date, and failing that, the transport's creation date.
    public void updateTransportItemsAfterChangelistActivation(TransportProcess transportProcess, Date objectsLookupLeftBoundDate) {

        // Items are keyed by id so each result context can find its item. Collectors.toMap throws
        // IllegalStateException if two target items share an id.
        Map<String, TransportItem> transportItemsMap = transportProcess.getStartTransportProcessRequest().getTargetTransportItems().stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        Date resolvedObjectsLookupLeftBoundDate = objectsLookupLeftBoundDate != null
            ? objectsLookupLeftBoundDate
            : ((transport.getDeserializedAdditionalData().getObjectsUploadExecutionDate() == null)
            ? transport.getCreationDate() : transport.getDeserializedAdditionalData().getObjectsUploadExecutionDate()
        );
        // The rollback flag is passed on so that each updated item records whether synchronization
        // became required after a rollback.
        transportProcess.getResultItems().forEach(resultItem ->
            updateTransportItemAfterChangelistActivation(
                resultItem,
                targetAgent,
                transportItemsMap,
                resolvedObjectsLookupLeftBoundDate,
                transportProcess.getStartTransportProcessRequest().isRollback()
            )
        );
    }

    // Persists state after the first part of a split process, and does nothing when no changelist
    // was created. It stores the upload date and the target agent's system id. It stores the
    // changelist id twice: once as the changelist to activate and once as the related changelist.
    public void updateTransportAfterTheFirstPartOfTransportSplitProcess(TransportProcess transportProcess, Date objectsUploadExecutionDate) {
        if (!transportProcess.getChangeListHolder().hasChangelist()) {
            return;
        }
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Transport transport = startTransportProcessRequest.getTransport();

        Transport.AdditionalData existingAdditionalData = transport.getDeserializedAdditionalData();
        existingAdditionalData.setObjectsUploadExecutionDate(objectsUploadExecutionDate);
        existingAdditionalData.setCreatedChangelistToActivate(transportProcess.getChangeListHolder().getChangeListID());
        existingAdditionalData.setCreatedChangelistAgentSystemId(startTransportProcessRequest.getTargetAgent().getSystemId());
        existingAdditionalData.setRelatedChangelist(transportProcess.getChangeListHolder().getChangeListID());
        // Serialization must happen before the update, or the persisted additional data would miss
        // the fields set above.
        transport.serializeAdditionalData();

        transportDao.update(transport, startTransportProcessRequest.isUseBatchSqlSession());
    }

    // Like the split variant, but only the upload date and the related changelist are stored. Any
    // recorded changelist to activate and its agent system id are left as they are.
    public void updateTransportInfoAfterTheFullProcess(TransportProcess transportProcess, Date objectsUploadExecutionDate) {
        if (!transportProcess.getChangeListHolder().hasChangelist()) {
            return;
        }
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        transport.getDeserializedAdditionalData().setObjectsUploadExecutionDate(objectsUploadExecutionDate);
        transport.getDeserializedAdditionalData().setRelatedChangelist(transportProcess.getChangeListHolder().getChangeListID());
        transport.serializeAdditionalData();

        transportDao.update(transport, transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession());
    }

    // Clears the changelist to activate and its agent system id that the split variant recorded.
    // It returns without writing when no changelist to activate is recorded.
    public void removeCreatedChangeListInfoForTransportSplitFromTransport(TransportProcess transportProcess) {
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        if (transport.getDeserializedAdditionalData().getCreatedChangelistToActivate() == null) {
            return;
        }
        transport.getDeserializedAdditionalData().setCreatedChangelistToActivate(null);
        transport.getDeserializedAdditionalData().setCreatedChangelistAgentSystemId(null);
        transport.serializeAdditionalData();
        transportDao.update(transport, transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession());
    }

    // Marks as UPLOADED_TO_CHANGELIST each target item whose context reports
    // OBJECT_ADDED_TO_THE_CHANGELIST, with one DAO update per item. Contexts without a transport
    // item id are ignored.
    public void updateTransportItemsWithUploadedToChangelistStatus(TransportProcess transportProcess) {
        Map<String, TransportItem> transportItemsMap = transportProcess.getStartTransportProcessRequest().getTargetTransportItems().stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        transportProcess.getResultItems().forEach(objectTransportContext -> {
            if (objectTransportContext.getTransportItemId() != null &&
                objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST)) {

                TransportItem targetTransportItem = transportItemsMap.get(objectTransportContext.getTransportItemId());
                targetTransportItem.setStatus(TransportItemStatus.UPLOADED_TO_CHANGELIST);
                transportDao.updateTransportItem(targetTransportItem, transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession());
            }
        });
    }

    // Marks the transport invalid. For imports that skip changelist activation, it also records
    // the changelist id to activate, the related changelist and the target agent's system id. Only
    // serialization happens here and nothing is written through the DAO, so persisting the
    // transport is left to the caller.
    public void updateTransportModelAfterChangelistValidationError(TransportProcess transportProcess) {
        boolean isPiIntegrationDirectoryImportWithoutChangelistActivation = transportProcess.getType().isPiIntegrationDirectoryImportWithoutChangelistActivation();

        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        Transport.AdditionalData transportAdditionalData = transport.getDeserializedAdditionalData();
        if (isPiIntegrationDirectoryImportWithoutChangelistActivation) {
            transportAdditionalData.setCreatedChangelistToActivate(transportProcess.getChangeListHolder().getChangeListID());
            transportAdditionalData.setCreatedChangelistAgentSystemId(transportProcess.getStartTransportProcessRequest().getTargetAgent().getSystemId());
            transportAdditionalData.setRelatedChangelist(transportProcess.getChangeListHolder().getChangeListID());
        }
        transport.setValid(false);
        transport.serializeAdditionalData();
    }

    // Passes a null holder, so the delegate never tries to revert a changelist.
    public ApplicationException handleTransportException(Exception ex, ConnectionProperties connectionProperties) {
        return handleTransportException(ex, null, connectionProperties);
    }

    // Builds one newline-separated message from the failure and logs it. It reverts the holder's
    // changelist unless the exception is a ChangeListValidationException that asks to keep it. The
    // original exception is returned, not thrown, as the cause.
    public ApplicationException handleTransportException(Exception ex, ChangeListHolder changeListHolder, ConnectionProperties connectionProperties) {
        StringBuilder errorMessage = new StringBuilder();
        boolean dontRevertChangelist = false;
        if (ex instanceof DirectoryOperationException) {
            String message = ExceptionHandler.handleDirectoryOperationException(
                    (DirectoryOperationException) ex, "Error occurred while activating changelists:"
            );
            log.error(message);
            errorMessage.append(message);
            // Ensures a separator exists before any revert error message is appended after this
            // one.
            if (!message.endsWith("\n")) {
                errorMessage.append("\n");
            }
        } else if (ex instanceof ChangeListValidationException) {
            log.error(ex.getMessage());
            dontRevertChangelist = ((ChangeListValidationException) ex).isDontRevertChangelist();
            errorMessage.append(ex.getMessage()).append("\n");
        } else {
            log.error("Error occurred while processing transport/rollback of directory objects: ", ex);
            errorMessage.append("Error occurred while processing transport/rollback directory objects: ").append(ExceptionUtils.getMessage(ex)).append("\n");
        }
        // A revert happens only when a holder is present and holds a changelist, and the
        // validation exception did not forbid it.
        if (!dontRevertChangelist && changeListHolder != null && changeListHolder.hasChangelist()) {
            try {
                changeListManager.revertChangeList(changeListHolder, connectionProperties);
            } catch (ApplicationException revertEx) {
                errorMessage.append(revertEx.getMessage()).append("\n");
            }
        }
        // Removes one trailing newline, so the message ends with its last line of text.
        String errorMessageAsString = StringUtils.removeEnd(errorMessage.toString(), "\n");
        return new ApplicationException(errorMessageAsString, ex);
    }

    // Always rethrows the original exception. Before that, a non-null context is marked SKIPPED
    // and given the error text. A null context means only the rethrow happens.
    public void handleProcessingTransportItemException(Exception ex, ObjectTransportContext objectTransportContext) throws Exception {
        if (objectTransportContext != null) {
            String errorMessage;
            if (ex instanceof DirectoryOperationException) {
                // An empty prefix leaves only the handler's own rendering of the directory error.
                errorMessage = ExceptionHandler.handleDirectoryOperationException((DirectoryOperationException) ex, "");
                log.error(errorMessage);
            } else {
                errorMessage = ExceptionUtils.getMessage(ex);
            }
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(errorMessage);
        }
        throw ex;
    }

    private void updateTransportItemAfterChangelistActivation(
            ObjectTransportContext objectTransportContext,
            Agent targetAgent,
            Map<String, TransportItem> transportItems,
            Date objectsLookupLeftBoundDate,
            boolean isRollback
    ) {
        boolean batchMode = false;
        // Contexts that are not tied to a transport item are left untouched.
        if (objectTransportContext.getTransportItemId() == null) {
            return;
        }
        TransportItem targetTransportItem = transportItems.get(objectTransportContext.getTransportItemId());
        // The item is left alone when the object already existed on the target, or when another
        // transport handles the item. It is also left alone when the context was SKIPPED and the
        // item is not already SYNCHRONIZATION_REQUIRED. For example, a SKIPPED context whose item
        // is SYNCHRONIZATION_REQUIRED still goes on to the query below.
        if (objectTransportContext.getStatus() == TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM ||
                (objectTransportContext.getStatus() == TransportProcessStatus.SKIPPED &&
                        targetTransportItem.getStatus() != TransportItemStatus.SYNCHRONIZATION_REQUIRED) ||
                targetTransportItem.getStatus() == TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT
        ) {
            return;
        }

        ConnectionProperties targetAgentConnectionProperties = targetAgent.toConnectionProperties();
        TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();

        String trackedObjectName = targetTransportItem.getObjectName();
        TrackedObjectType trackedObjectType = sourceTrackedObject.getObjectType();
        try {
            // The bound is formatted in the agent's time zone because the query is also given that
            // zone.
            FastDateFormat dateFormatWithAgentTimeZone = FastDateFormat.getInstance(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone(targetAgent.getDeserializedAdditionalData().getTimezone())
            );
            String objectsLookupLeftBoundDateString = dateFormatWithAgentTimeZone.format(objectsLookupLeftBoundDate);
            // The query runs against the target agent's connection with the object type, the
            // formatted bound and the agent zone. The remaining arguments are fixed as false, null
            // and null.
            List<ProObject> proObjects = proSimpleQueryClient.query(
                    targetAgentConnectionProperties,
                    trackedObjectType,
                    objectsLookupLeftBoundDateString,
                    targetAgent.getDeserializedAdditionalData().getTimezone(),
                    false,
                    null,
                    null
            );
            // Scenarios are keyed by scenario id and other objects by name, so for a scenario the
            // item's object name is matched against its scenario id. Two returned objects with the
            // same key make toMap throw, which the catch below wraps.
            Map<String, ProObject> proObjectMap = proObjects.stream()
                    .collect(
                            Collectors.toMap(
                                    proObject -> {
                                        String key;
                                        if (proObject.getObjectType().equals(TrackedObjectType.SCENARIO)) {
                                            key = proObject.as(ScenarioObject.class).getScenarioId();
                                        } else {
                                            key = proObject.getName();
                                        }
                                        return key;
                                    },
                                    Function.identity()
                            )
                    );
            // If no object matches, the modification date stays null and the context is reported
            // as deleted from the target.
            ProObject proObject = proObjectMap.get(trackedObjectName);
            Date targetObjectLastChangeDate = null;
            if (proObject != null) {
                targetObjectLastChangeDate = proObject.getLastChangeDate();
            }
            // The item becomes SYNCHRONIZATION_REQUIRED whether or not the object was found.
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(targetObjectLastChangeDate);
            targetTransportItem.getDeserializedAdditionalData().setSynchronizationRequiredAfterRollback(isRollback);
            targetTransportItem.serializeAdditionalData();

            TransportedProObject transportedProObject = new TransportedProObject(
                    trackedObjectName,
                    trackedObjectType
            );

            objectTransportContext.setTransportedObject(transportedProObject);
            objectTransportContext.setStatus(proObject != null ?
                    TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM
                    : TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM
            );
            // The batch flag is fixed at false here, while the other updates use the request's
            // flag.
            transportDao.updateTransportItem(targetTransportItem, false);
        } catch (Exception ex) {
            throw new ApplicationException("Couldn't update transport item after changelist activation: " + ex.getMessage(), ex);
        }
    }
}
