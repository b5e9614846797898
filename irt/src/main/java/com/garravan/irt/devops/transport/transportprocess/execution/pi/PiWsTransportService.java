/*
 * Moves integration directory objects to a target agent through a changelist. The main method
 * first checks that every source object is its latest version and imports missing folders from an
 * export file. It then prepares a changelist and uploads the objects type by type in a fixed order
 * through the facade, then validates the changelist. What happens next depends on the process
 * type: the changelist is either left inactive for a later call to
 * activatePreviouslyCreatedChangelist, or activated at once. The TransportProcess carries the
 * shared state between steps: the ChangeListHolder, the result items and the progress log.
 * Failures are turned into ApplicationException, logged to the process and rethrown.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListValidationException;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportIcoResult;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.IcoXiModelUpdateService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequest;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequestFactory;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.sap.aii.ib.core.transport.api.results.ImportResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.irt.common.model.enumeration.RegistryType.INTEGRATION_DIRECTORY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CHANNEL;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.COMPONENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.ICO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PARTY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.RECEIVER_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SCENARIO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SENDER_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SYSTEM;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType.PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
import static java.lang.System.currentTimeMillis;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;

/**
 * The service bean is only created when both the transport and the changelist management client
 * beans exist in the context.
 */
@ConditionalOnBean({TransportServiceBeanClient.class, ChangeListMgmtBeanClient.class})
@Service
public class PiWsTransportService {

    private static final Logger log = LoggerFactory.getLogger(PiWsTransportService.class);

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TransportServiceBeanClient transportServiceBeanClient;
    private final PiWsTransportUtils piWsTransportUtils;
    private final PiFileTransportUtils piFileTransportUtils;
    private final ChangeListManager changeListManager;
    private final TargetTransportItemHandler targetTransportItemHandler;
    private final PiWsTransportFacade piWsTransportFacade;
    // May be null because it is injected with required = false; updateIcoXiModelIfNeeds checks for
    // null before using it.
    private final IcoXiModelUpdateService icoXiModelUpdateService;
    // Called once per source item in the finally block of the upload loop, so skipped and failed
    // items are traced too.
    private final TransportProgressTracer transportProgressTracer;

    // Constructor injection; every dependency except icoXiModelUpdateService is mandatory.
    public PiWsTransportService(
        BlobStoreEntryDao blobStoreEntryDao,
        TransportServiceBeanClient transportServiceBeanClient,
        PiWsTransportUtils piWsTransportUtils,
        PiFileTransportUtils piFileTransportUtils,
        ChangeListManager changeListManager,
        TargetTransportItemHandler targetTransportItemHandler,
        PiWsTransportFacade piWsTransportFacade,
        @Autowired(required = false) IcoXiModelUpdateService icoXiModelUpdateService,
        TransportProgressTracer transportProgressTracer
    ) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportServiceBeanClient = transportServiceBeanClient;
        this.piWsTransportUtils = piWsTransportUtils;
        this.piFileTransportUtils = piFileTransportUtils;
        this.changeListManager = changeListManager;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.piWsTransportFacade = piWsTransportFacade;
        this.icoXiModelUpdateService = icoXiModelUpdateService;
        this.transportProgressTracer = transportProgressTracer;
    }

    // The caller owns processedObjectsPerTypeMap and this method mutates it. An entry is created
    // for each of the eight processed types. Objects uploaded in this call are added only after
    // the changelist has passed validation. Any exception, including validation and version
    // failures, ends up as the ApplicationException returned by handleTransportException, after
    // the result has been synced.
    @Transactional
    public void transportIntegrationDirectoryObjects(
        TransportProcess transportProcess,
        Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectsPerTypeMap) {
        // Start time used for the elapsed milliseconds reported in the final progress messages of
        // both branches and the failure path.
        long methodProcessingStartTime = currentTimeMillis();

        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();

        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        List<TransportItem> sourceTransportItems = startTransportProcessRequest.getSourceTransportItems();
        // Lookup from a source item id to its target item, used in the upload loop to pair each
        // source item with the target it will write.
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap = buildIdToObjectMap(
            startTransportProcessRequest.getTargetTransportItems(),
            TransportItem::getSourceTransportItemId
        );
        // Lookup by target item id, used only to print target object names in the split-process
        // summary message.
        Map<String, TransportItem> targetTransportItemsMap = buildIdToObjectMap(
            startTransportProcessRequest.getTargetTransportItems(),
            AbstractEntity::getId
        );

        try {
            // Runs before any folder import or changelist work, so stale source versions abort the
            // transport with IllegalStateException before anything is written to the target.
            requireThatSourceTrackedObjectVersionsAreLatest(transportProcess);

            // Does nothing unless the transport has an export file id; a folder import that
            // reports errors throws and aborts the whole transport.
            transportFolderIfNeeds(transportProcess);

            // Captured once before uploading, so both the split and the full branch pass the same
            // upload timestamp to the transport update methods.
            Date objectsUploadExecutionDate = new Date();

            // The holder is stored on the process so that the upload, validation, activation,
            // revert and exception handling all refer to the same changelist.
            transportProcess.setChangeListHolder(
                changeListManager.initChangeListHolder(startTransportProcessRequest)
            );

            // Whether a changelist is actually created is decided by the manager;
            // validateChangelist later checks hasChangelist and skips validation when none exists.
            changeListManager.createChangeListAndMakeItDefaultForAgentUserIfNeeds(
                transportProcess.getChangeListHolder(),
                targetAgent
            );

            // Types are uploaded one after another in this order, so every party has been uploaded
            // before any component, and so on down to scenarios. A type missing from this list is
            // never uploaded, even if source items of that type exist.
            List<TrackedObjectType> objectTypesToProcess = Arrays.asList(
                PARTY, COMPONENT, SYSTEM, CHANNEL, ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, SCENARIO
            );
            Map<TrackedObjectType, Map<String, ObjectTransportContext>> newProcessedObjectsPerTypeMap = new HashMap<>();
            // Each type gets the caller's map for that type as its already-processed set, created
            // empty if absent, plus only the source items of that type. The new results are kept
            // aside.
            for (TrackedObjectType objectTypeToProcess : objectTypesToProcess) {
                Map<String, ObjectTransportContext> newProcessedObjects = uploadIntegrationDirectoryObjectsToChangelist(
                    transportProcess,
                    processedObjectsPerTypeMap.computeIfAbsent(objectTypeToProcess, key -> new HashMap<>()),
                    sourceTransportItems
                        .stream()
                        .filter(transportItem -> transportItem.getTrackedObjectType().equals(objectTypeToProcess))
                        .collect(Collectors.toList()),
                    objectTypeToProcess,
                    sourceTransportItemIdToTargetTransportItemMap
                );
                // New results are held here rather than merged at once, so an invalid changelist
                // leaves the caller's map unchanged when validateChangelist throws.
                newProcessedObjectsPerTypeMap.put(objectTypeToProcess, newProcessedObjects);
            }

            // Throws ChangeListValidationException when the changelist is invalid, which is caught
            // below and rethrown as the prepared ApplicationException.
            validateChangelist(transportProcess, targetAgent);

            // get(type) cannot return null here because computeIfAbsent in the loop above created
            // an entry for every processed type.
            newProcessedObjectsPerTypeMap.forEach((type, processedObjectsMap) ->
                processedObjectsPerTypeMap.get(type).putAll(processedObjectsMap)
            );

            // Split mode: the changelist is not activated now; activatePreviouslyCreatedChangelist
            // completes the transport later.
            if (transportProcess.getType().isPiIntegrationDirectoryImportWithoutChangelistActivation()) {
                // Collected only to count and name the uploaded objects in the success message
                // below.
                List<ObjectTransportContext> transportContextsOfObjectsAddedToChangelist = transportProcess.getResultItems()
                    .stream()
                    .filter(objectTransportContext -> objectTransportContext.getStatus() == OBJECT_ADDED_TO_THE_CHANGELIST)
                    .collect(Collectors.toList());

                // Looks at result items of all types: when none reached
                // OBJECT_ADDED_TO_THE_CHANGELIST, for example when every item was skipped or
                // already existed, the changelist is reverted instead of being kept for later
                // activation.
                if (transportProcess.getResultItems().stream().noneMatch(objectTransportContext -> (objectTransportContext.getStatus() == OBJECT_ADDED_TO_THE_CHANGELIST))) {
                    //no objects were uploaded to changelist: do revert
                    changeListManager.revertChangeList(
                        transportProcess.getChangeListHolder(),
                        targetAgent.toConnectionProperties()
                    );
                    transportProcess.logProgress(String.format(
                        "Upload stage for %d directory objects is completed in %d ms. Changelist %s was reverted because no objects were uploaded to it.",
                        sourceTransportItems.size(),
                        currentTimeMillis() - methodProcessingStartTime,
                        transportProcess.getChangeListHolder()
                            .getChangeListID()
                            .getName()
                    ));
                } else {
                    // Records on the transport that the first part of the split process has
                    // finished, stamped with the upload date captured before the loop.
                    piWsTransportUtils.updateTransportAfterTheFirstPartOfTransportSplitProcess(
                        transportProcess,
                        objectsUploadExecutionDate
                    );

                    // Marks the transport items as uploaded to the changelist so that the
                    // completion step can pick them up.
                    piWsTransportUtils.updateTransportItemsWithUploadedToChangelistStatus(
                        transportProcess
                    );

                    // Each added object is printed as its type title and target object name on its
                    // own tab-indented line. For example, two added objects give a header with the
                    // count 2 followed by "\n\t<type> <name>" twice.
                    transportProcess.logProgress(String.format(
                        "Upload stage for %d directory objects is completed in %d ms. %d objects were uploaded to changelist %s:\n\t%s\nProcess import completion to do activation and finish transport.",
                        sourceTransportItems.size(),
                        currentTimeMillis() - methodProcessingStartTime,
                        transportContextsOfObjectsAddedToChangelist.size(),
                        transportProcess.getChangeListHolder()
                            .getChangeListID()
                            .getName(),
                        transportContextsOfObjectsAddedToChangelist
                            .stream()
                            .map(objectTransportContext ->
                                String.format(
                                    "%s %s",
                                    objectTransportContext.getSourceTrackedObject()
                                        .getObjectType()
                                        .getTitle(),
                                    targetTransportItemsMap.get(objectTransportContext.getTransportItemId()).getObjectName())
                            ).collect(Collectors.joining("\n\t"))
                    ));
                }
            } else {
                // Activation result decides only whether the transport info is updated; the
                // transport items are updated below either way.
                boolean activated = changeListManager.activateChangeList(transportProcess, targetAgent);

                if (activated) {
                    piWsTransportUtils.updateTransportInfoAfterTheFullProcess(
                        transportProcess,
                        objectsUploadExecutionDate
                    );
                }

                // Runs whether or not activation succeeded, passing the upload date captured
                // before the loop.
                piWsTransportUtils.updateTransportItemsAfterChangelistActivation(
                    transportProcess,
                    objectsUploadExecutionDate
                );

                transportProcess.logProgress(String.format(
                    "Transport of %d directory objects is completed in %d ms",
                    sourceTransportItems.size(),
                    currentTimeMillis() - methodProcessingStartTime
                ));
            }
            // Persists the final state of the result items on success; the catch block syncs again
            // before rethrowing.
            transportProcess.syncResult();
        } catch (Exception ex) {
            // Given the changelist holder and target connection, the utility builds the
            // ApplicationException that is rethrown. This is the path for version, folder,
            // upload-level and validation failures.
            ApplicationException preparedException = piWsTransportUtils.handleTransportException(
                ex,
                transportProcess.getChangeListHolder(),
                targetAgent.toConnectionProperties()
            );

            transportProcess.logProgress(String.format(
                "Transport of %d directory objects failed: %s",
                sourceTransportItems.size(),
                preparedException.getMessage()
            ));
            transportProcess.syncResult();
            throw preparedException;
        }
    }

    // Second part of the split process: activates the changelist held by the transport process
    // from the first part, clears the stored changelist info and updates the items. The finally
    // block syncs the result on success and on failure.
    @Transactional
    public void activatePreviouslyCreatedChangelist(TransportProcess transportProcess) {
        long methodProcessingStartTime = currentTimeMillis();

        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();

        Agent targetAgent = startTransportProcessRequest.getTargetAgent();

        try {
            transportProcess.logProgress("Started changelist activation during directory object completion");

            // The boolean result is not checked here, unlike the full process; the cleanup and
            // item update below run regardless.
            changeListManager.activateChangeList(transportProcess, targetAgent);

            // Removes the changelist information that the first part saved on the transport.
            piWsTransportUtils.removeCreatedChangeListInfoForTransportSplitFromTransport(
                transportProcess
            );

            // No upload timestamp exists in this phase, so null is passed where the full process
            // passes the upload date.
            piWsTransportUtils.updateTransportItemsAfterChangelistActivation(
                transportProcess,
                null
            );

            transportProcess.logProgress(String.format(
                "Changelist activation during directory object completion is done in %d ms",
                currentTimeMillis() - methodProcessingStartTime
            ));
        } catch (Exception ex) {
            // Uses the overload without a changelist holder.
            ApplicationException preparedException = piWsTransportUtils.handleTransportException(
                ex,
                targetAgent.toConnectionProperties()
            );

            transportProcess.logProgress(String.format(
                "Changelist activation during directory object completion failed: %s",
                preparedException.getMessage()
            ));
            throw preparedException;
        } finally {
            // Runs on both paths, so the result is persisted before the exception propagates to
            // the caller.
            transportProcess.syncResult();
        }
    }

    // Uploads the items of one type and returns the newly processed contexts keyed by target
    // object name. Failures of single items are caught, recorded on their context and do not stop
    // the remaining items. Only the ICO model update after the loop can throw out of this method.
    // The already-processed map is only read here.
    private Map<String, ObjectTransportContext> uploadIntegrationDirectoryObjectsToChangelist(
        TransportProcess transportProcess,
        Map<String, ObjectTransportContext> alreadyProcessedPiObjectsMap,
        List<TransportItem> sourceTransportItems,
        TrackedObjectType trackedObjectType,
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap
    ) throws Exception {
        // Always false in this method; it is only forwarded to the blob store lookup.
        boolean batchMode = false;
        long methodProcessingStartTime = currentTimeMillis();

        Map<String, ObjectTransportContext> processedPiObjectsMap = new HashMap<>();

        // An empty or null item list returns an empty map without logging or syncing anything.
        if (isEmpty(sourceTransportItems)) {
            return processedPiObjectsMap;
        }

        transportProcess.logProgress(String.format(
            "Processing upload of %d %s objects to changelist for transport",
            sourceTransportItems.size(),
            trackedObjectType.getTitle()
        ));

        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();

        // Filled only in the ICO case and handed to the XI model update after the loop.
        List<ConfigurationObjectModifyOut> wsExecutionResults = new ArrayList<>();
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution = new ArrayList<>();

        LandscapeItem sourceLandscapeItem = startTransportProcessRequest.getSourceLandscapeItem();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        Transport transport = startTransportProcessRequest.getTransport();
        ChangeListHolder changeListHolder = transportProcess.getChangeListHolder();

        // Zero-based counter shown one-based in messages. It is incremented in finally, so items
        // left through continue or an exception still advance the count.
        int indexOfTransportItemInTheList = 0;
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            long iterationStartTime = currentTimeMillis();
            ObjectTransportContext objectTransportContext = null;
            try {
                TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItemMap.get(sourceTransportItem.getId());

                TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
                transportProcess.logProgress(String.format(
                    "%d/%d: processing transport of %s %s",
                    indexOfTransportItemInTheList + 1,
                    sourceTransportItems.size(),
                    trackedObjectType.getTitle(),
                    sourceTrackedObject.getName()
                ));

                // Syncs before each item so the per-item progress message is persisted before the
                // facade call.
                transportProcess.syncResult();

                // The facade updates this context in place; if anything above throws, it is still
                // null when the catch block receives it.
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());

                // Objects that have a newer version are marked SKIPPED, with the same message on
                // the context and on the source item. The continue still runs the finally block,
                // so the item is traced and counted.
                if (sourceTrackedObject.getNextVersionId() != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    String errorMessage = "It is possible to import only the latest Tracked Objects, but this Tracked Object has newer versions";
                    objectTransportContext.setErrorMessage(errorMessage);
                    sourceTransportItem.setErrorMessage(errorMessage);
                    continue;
                }

                // Items whose import was already handled, or whose object already exists on the
                // target, are skipped before their payload is loaded.
                boolean shouldTransportOfThisObjectBeIgnored = targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem);
                if (shouldTransportOfThisObjectBeIgnored) {
                    continue;
                }

                // The payload is loaded and decompressed only for items that are actually
                // transported.
                initSourceObjectPayload(sourceTrackedObject, batchMode);

                // Preset to the source name so the check after the switch can detect a name the
                // facade mapped to something else.
                targetTransportItem.setObjectName(sourceTrackedObject.getName());

                // One facade call per type; there is no default branch, but the caller only passes
                // the eight types handled here. Only the ICO call returns a result that is used.
                switch (trackedObjectType) {
                    case PARTY:
                        piWsTransportFacade.transportParty(
                            objectTransportContext,
                            alreadyProcessedPiObjectsMap,
                            transport,
                            sourceTrackedObject,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            targetTransportItem,
                            changeListHolder,
                            targetAgent
                        );
                        break;
                    case COMPONENT:
                        piWsTransportFacade.transportComponent(
                            objectTransportContext,
                            alreadyProcessedPiObjectsMap,
                            transport,
                            sourceTrackedObject,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            targetTransportItem,
                            changeListHolder,
                            targetAgent
                        );
                        break;
                    case SYSTEM:
                        piWsTransportFacade.transportSystem(
                            objectTransportContext,
                            alreadyProcessedPiObjectsMap,
                            transport,
                            sourceTrackedObject,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            targetTransportItem,
                            changeListHolder,
                            targetAgent
                        );
                        break;
                    case CHANNEL:
                        piWsTransportFacade.transportChannel(
                            objectTransportContext,
                            alreadyProcessedPiObjectsMap,
                            transport,
                            sourceTrackedObject,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            targetTransportItem,
                            changeListHolder,
                            targetAgent
                        );
                        break;
                    case ICO:
                        TransportIcoResult icoTransportResult = piWsTransportFacade.transportIco(
                            objectTransportContext,
                            alreadyProcessedPiObjectsMap,
                            transport,
                            sourceTrackedObject,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            targetTransportItem,
                            changeListHolder,
                            targetAgent
                        );
                        // The web service update result is optional and the prepared ICO state may
                        // be null; each is collected only when present.
                        icoTransportResult.getIcoWsUpdateResult().ifPresent(wsExecutionResults::add);

                        if (icoTransportResult.getIcoStatePreparedForTransport() != null) {
                            icosStateBeforeTransportExecution.add(icoTransportResult.getIcoStatePreparedForTransport());
                        }
                        break;
                    case SENDER_AGREEMENT:
                        piWsTransportFacade.transportSenderAgreement(
                            objectTransportContext,
                            alreadyProcessedPiObjectsMap,
                            transport,
                            sourceTrackedObject,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            targetTransportItem,
                            changeListHolder,
                            targetAgent
                        );
                        break;
                    case RECEIVER_AGREEMENT:
                        piWsTransportFacade.transportReceiverAgreement(
                            objectTransportContext,
                            alreadyProcessedPiObjectsMap,
                            transport,
                            sourceTrackedObject,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            targetTransportItem,
                            changeListHolder,
                            targetAgent
                        );
                        break;
                    case SCENARIO:
                        piWsTransportFacade.transportScenario(
                            objectTransportContext,
                            alreadyProcessedPiObjectsMap,
                            transport,
                            sourceTrackedObject,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            targetTransportItem,
                            changeListHolder,
                            targetAgent
                        );
                        break;
                }
                // Logs a rename done by the facade. For example, item 3 of 10 whose source name A
                // became B logs "3/10: <type> A has been mapped to B during transport".
                if (!targetTransportItem.getObjectName().equals(sourceTrackedObject.getName())) {
                    transportProcess.logProgress(String.format(
                        "%d/%d: %s %s has been mapped to %s during transport",
                        indexOfTransportItemInTheList + 1,
                        sourceTransportItems.size(),
                        trackedObjectType.getTitle(),
                        sourceTrackedObject.getName(),
                        targetTransportItem.getObjectName()
                    ));
                }


                // A target item that ended with SKIPPED_BECAUSE_ALREADY_EXIST overrides whatever
                // status the facade left on the context.
                if (TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST.equals(targetTransportItem.getStatus())) {
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                }

                // Objects handled by another transport, or whose target name is already in the
                // caller's set, are not returned. If two items map to the same target name, the
                // later one replaces the earlier one in the returned map.
                if (!objectTransportContext.getStatus().equals(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT) && !alreadyProcessedPiObjectsMap.containsKey(targetTransportItem.getObjectName())) {
                    processedPiObjectsMap.put(targetTransportItem.getObjectName(), objectTransportContext);
                }
            } catch (Exception ex) {
                // Logged here as well as recorded on the context, because the exception is not
                // rethrown.
                log.error("Transport error: ", ex);
                // Records the failure on the item's context; the context is still null when the
                // failure happened before the lookup by target item id.
                piWsTransportUtils.handleProcessingTransportItemException(ex, objectTransportContext);
            } finally {
                // Runs for every item, including skipped, ignored and failed ones, with the
                // one-based position and the item's own start time.
                transportProgressTracer.traceTransportProgressForItem(
                    transportProcess,
                    objectTransportContext,
                    indexOfTransportItemInTheList + 1,
                    sourceTransportItems.size(),
                    iterationStartTime
                );
                indexOfTransportItemInTheList++;
            }
        }

        // Runs once after all ICO items, so the XI model update sees every collected web service
        // result and prepared state together.
        if (trackedObjectType.equals(TrackedObjectType.ICO)) {
            updateIcoXiModelIfNeeds(
                wsExecutionResults,
                icosStateBeforeTransportExecution,
                changeListHolder.getChangeListID(),
                targetAgent,
                transportProcess
            );
        }

        transportProcess.logProgress(String.format(
            "Upload of %d %s objects to changelist is completed in %d ms",
            sourceTransportItems.size(),
            trackedObjectType.getTitle(),
            currentTimeMillis() - methodProcessingStartTime
        ));
        // Persists the statuses set during this type's loop before the next type starts.
        transportProcess.syncResult();
        return processedPiObjectsMap;
    }

    // Validates the changelist only when the holder has one; otherwise it logs and returns. On
    // failure it updates the transport model and throws ChangeListValidationException, whose flag
    // tells later handling whether the changelist should be reverted.
    private void validateChangelist(TransportProcess transportProcess, Agent targetAgent) {
        transportProcess.logProgress("Started changelist validation after upload");
        if (!transportProcess.getChangeListHolder().hasChangelist()) {
            transportProcess.logProgress("Changelist wasn't created");
        } else {
            ChangeListHolder changeListHolder = transportProcess.getChangeListHolder();
            try {
                changeListManager.validateChangelist(changeListHolder, targetAgent.toConnectionProperties());
                transportProcess.logProgress(String.format(
                    "Changelist %s (id: %s) is valid",
                    changeListHolder.getChangeListName(),
                    changeListHolder.getChangeListID().getChangeListID()
                ));
            } catch (Exception ex) {
                // True only for the import-without-activation process type; the message then says
                // the changelist is kept for inspection instead of being reverted.
                boolean dontRevertChangelist = transportProcess.getStartTransportProcessRequest()
                    .getTransportProcessType() == PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
                // The message embeds the changelist name, its id and the validation exception's
                // message.
                String errorMessage = String.format(
                    "It's not possible to perform import of current transport because the state of objects in changelist is not valid. %s\nChangelist %s (id: %s) is not valid. Details:\n%s\n",
                    dontRevertChangelist ?
                        "Changelist won't be reverted automatically. Take it over from user configured in target PI agent for debug and review." :
                        "Changelist will be reverted automatically.",
                    changeListHolder.getChangeListName(),
                    changeListHolder.getChangeListID().getChangeListID(),
                    ex.getMessage()
                );
                ChangeListValidationException changeListValidationException = new ChangeListValidationException(errorMessage, dontRevertChangelist);
                // The transport model is updated before throwing, so the error state is recorded
                // even though the caller only sees the exception.
                piWsTransportUtils.updateTransportModelAfterChangelistValidationError(transportProcess);
                throw changeListValidationException;
            }
        }
    }

    // Loads the payload by payload id and organization id, decompresses it in place and attaches
    // it to the tracked object for the facade. An IOException here is caught by the item loop and
    // recorded on that item.
    private void initSourceObjectPayload(TrackedObject sourceTrackedObject, boolean batchMode) throws IOException {
        BlobStoreEntry sourceObjectPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(sourceTrackedObject.getPayloadId(), sourceTrackedObject.getOrganizationId(), batchMode);
        sourceObjectPayloadEntry.decompress();
        sourceTrackedObject.setPayloadEntry(sourceObjectPayloadEntry);
    }

    // Runs only when the optional service is present, at least one ICO web service result was
    // collected and a changelist id exists. The list of prepared ICO states may be empty.
    private void updateIcoXiModelIfNeeds(
        List<ConfigurationObjectModifyOut> icoWsExecutionResults,
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution,
        ChangeListID changeListID,
        Agent targetAgent,
        ProgressLogger progressLogger
    ) {
        if (icoXiModelUpdateService != null && !icoWsExecutionResults.isEmpty() && changeListID != null) {
            UpdateIcoXiModelRequest icoXiModelUpdateRequest = UpdateIcoXiModelRequestFactory.prepareXiModelUpdateRequest(
                icoWsExecutionResults,
                icosStateBeforeTransportExecution,
                changeListID,
                targetAgent
            );
            icoXiModelUpdateService.updateIcoXiModelIfNeeds(
                icoXiModelUpdateRequest,
                progressLogger
            );
        }
    }

    // Does nothing when the transport has no export file id. Otherwise it imports the export
    // file's payload into the integration directory of the target agent and throws
    // ApplicationException when the import reports errors.
    private void transportFolderIfNeeds(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Transport transport = startTransportProcessRequest.getTransport();
        if (transport.getExportFileId() == null) {
            return;
        }
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        transportProcess.logProgress("Processing import of missing directory folders");
        // Syncs before and after the import so the start and completion messages are persisted
        // around the remote call.
        transportProcess.syncResult();
        BlobStoreEntry exportFile = piFileTransportUtils.getExportFile(startTransportProcessRequest, transport.getExportFileId());
        ImportResult importResult = transportServiceBeanClient.importXiObjects(exportFile.getPayload(), INTEGRATION_DIRECTORY, targetAgent, true);
        // An import counts as failed only when the error list exists, its message list exists and
        // the message list's text is not empty.
        if (importResult.getErrorList() != null && importResult.getErrorList().getMessageList() != null && StringUtils.isNotEmpty(importResult.getErrorList().getMessageList().toString())) {
            throw new ApplicationException(String.format("Import of folder wasn't successful: %s", importResult.getErrorList().getMessageList().toString()));
        }
        transportProcess.logProgress("Import of missing directory folders is completed");
        transportProcess.syncResult();
    }

    // Checks the source object of every result item before anything is written. If any has a newer
    // version, it throws with all of them listed as "<type> <name> (rev n)" joined by ", ", e.g.
    // two stale objects give "<type> A (rev 3), <type> B (rev 1)".
    private void requireThatSourceTrackedObjectVersionsAreLatest(TransportProcess transportProcess) {
        List<TrackedObject> sourceObjectsWithNotLatestState = transportProcess.getResultItems().stream()
            .map(ObjectTransportContext::getSourceTrackedObject)
            .filter(sourceTrackedObject -> sourceTrackedObject.getNextVersionId() != null)
            .collect(toList());

        if (sourceObjectsWithNotLatestState.isEmpty()) {
            return;
        }

        throw new IllegalStateException(String.format(
            "The following source objects versions attached to the ticket are not latest: %s",
            sourceObjectsWithNotLatestState.stream()
                .map(trackedObject -> String.format(
                    "%s %s (rev %d)", trackedObject.getObjectType().getTitle(), trackedObject.getName(), trackedObject.getRevision()
                )).collect(Collectors.joining(", "))
        ));
    }

}
