/*
 * Runs one step of a transport process delivered as a Camel message: the process body and two
 * headers are bound to executeTransport, which performs either a completion step or an import or
 * rollback on the target agent's platform. Import and rollback first mark and sync the process
 * stage. They then hand the process to a platform-specific transport or rollback service, chosen
 * by the target platform and, for PRO, by the landscape's transport management setting and the
 * transport's registry type. Before a PRO binary import, the stored changes overviews of transport
 * items are replaced with compressed JSON blob entries. The three PI services are optional beans,
 * checked for null before use, and syncResult sits in finally blocks so it runs whether a step
 * finishes or throws.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.MissingDependenciesForTransportFunctionalityException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.pro.ObjectChangesOverviewService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportItemChangesOverviewResult;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.execution.apimgmt.ApiManagementRollbackService;
import com.garravan.irt.devops.transport.transportprocess.execution.apimgmt.ApiManagementTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiRollbackService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.PiRollbackService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.PiTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.PiWsTransportService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TransportExecutionService {

    private static final Logger log = LoggerFactory.getLogger(TransportExecutionService.class);

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final TransportDao transportDao;

    private final PiTransportService piTransportService;

    private final PiWsTransportService piWsTransportService;

    private final PiRollbackService piRollbackService;

    private final CpiTransportService cpiTransportService;

    private final CpiRollbackService cpiRollbackService;

    private final ApiManagementTransportService apiManagementTransportService;

    private final ApiManagementRollbackService apiManagementRollbackService;

    private final ObjectChangesOverviewService objectChangesOverviewService;

    private final ObjectMapper jsonObjectMapper;

    /**
     * The PI transport, PI web service transport and PI rollback services are injected with
     * required = false and stay null when no such bean exists; every other collaborator is
     * required. The null checks further down turn a missing PI bean into
     * MissingDependenciesForTransportFunctionalityException carrying the source agent URL, instead
     * of a NullPointerException.
     */
    public TransportExecutionService(
        BlobStoreEntryDao blobStoreEntryDao,
        TransportDao transportDao,
        @Autowired(required = false) PiTransportService piTransportService,
        @Autowired(required = false) PiWsTransportService piWsTransportService,
        @Autowired(required = false) PiRollbackService piRollbackService,
        CpiTransportService cpiTransportService,
        CpiRollbackService cpiRollbackService,
        ApiManagementTransportService apiManagementTransportService,
        ApiManagementRollbackService apiManagementRollbackService,
        ObjectChangesOverviewService objectChangesOverviewService,
        ObjectMapper jsonObjectMapper) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportDao = transportDao;
        this.piTransportService = piTransportService;
        this.piWsTransportService = piWsTransportService;
        this.piRollbackService = piRollbackService;
        this.cpiTransportService = cpiTransportService;
        this.cpiRollbackService = cpiRollbackService;
        this.apiManagementTransportService = apiManagementTransportService;
        this.apiManagementRollbackService = apiManagementRollbackService;
        this.objectChangesOverviewService = objectChangesOverviewService;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * Camel binds the message body to transportProcess and the named headers to the map arguments.
     * The whole step runs in one Spring transaction, so an unchecked exception from any platform
     * service marks it for rollback under Spring's default rules. processedObjectIdsPerTypeMap,
     * keyed by object type and then by object id, is passed unchanged to the import services.
     */
    @Transactional
    public void executeTransport(
        @Body TransportProcess transportProcess,
        @Header(value = "postSynchronizationRequests") List<CttSynchronizationRequest> postSynchronizationRequests,
        @Header(value = "processedObjectIdsPerTypeMap") Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap
    ) {
        log.debug(
            "#executeTransport(TransportProcess transportProcess, List<CttSynchronizationRequest> postSynchronizationRequests, Map<TrackedObjectType, Set<String>> processedObjectIdsPerTypeMap): {},...,{}",
            transportProcess.getStartTransportProcessRequest(), processedObjectIdsPerTypeMap
        );
        log.trace("Transport process: {}", transportProcess);

        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        try {
            // Completion and import/rollback are exclusive branches: a completion request never
            // reaches the platform import or rollback services.
            if (startTransportProcessRequest.getTransportProcessType().isTransportProcessCompletion()) {
                executeTransportCompletion(transportProcess);
            } else {
                executeImportOrRollback(transportProcess, processedObjectIdsPerTypeMap);
            }
        } finally {
            // Runs even when a step throws, so the process result is synced on both success and
            // failure.
            transportProcess.syncResult();
        }
    }

    /**
     * Sets and syncs the stage, then dispatches on the target agent's platform. For imports the
     * changes overviews are stored before the platform service runs, so a failure while storing
     * them stops the import before any object is transported.
     */
    private void executeImportOrRollback(
        TransportProcess transportProcess,
        Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap
    ) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        log.debug("Executing {}", startTransportProcessRequest.isRollback() ? "rollback" : "import");

        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        Transport transport = startTransportProcessRequest.getTransport();
        Landscape landscape = transport.getLandscape();

        // The stage is synced right after it is set, before the platform work starts.
        if (!startTransportProcessRequest.isRollback()) {
            transportProcess.setStage(TransportProcessStage.IMPORT_IN_PROGRESS);
            transportProcess.syncResult();
            // Called only for imports; it returns at once unless the landscape is binary and PRO.
            storeObjectsChangesOverviewForTransportItems(transportProcess);
        } else {
            transportProcess.setStage(TransportProcessStage.ROLLBACK_IN_PROGRESS);
            transportProcess.syncResult();
        }

        switch (targetAgent.getPlatform()) {
            case CPI:
                if (startTransportProcessRequest.isRollback()) {
                    cpiRollbackService.rollback(transportProcess);
                } else {
                    cpiTransportService.transport(transportProcess, processedObjectIdsPerTypeMap);
                }
                break;
            case API_MANAGEMENT:
                if (startTransportProcessRequest.isRollback()) {
                    apiManagementRollbackService.rollback(transportProcess);
                } else {
                    apiManagementTransportService.transport(transportProcess, processedObjectIdsPerTypeMap);
                }
                break;
            // A PRO rollback needs the PI rollback service, integrated transport management and a
            // transport whose registry type is INTEGRATION_DIRECTORY, otherwise it throws before
            // touching the target. A PRO import needs both PI import services, even though each
            // branch uses only one.
            case PRO:
                if (startTransportProcessRequest.isRollback()) {
                    if (piRollbackService == null) {
                        throw new MissingDependenciesForTransportFunctionalityException(startTransportProcessRequest.getSourceAgent().getUrl());
                    }
                    // Either failed condition rejects the rollback; for example, an integrated
                    // landscape with a REPOSITORY transport throws here.
                    if (!landscape.isUseIntegratedTransportManagement() || !RegistryType.INTEGRATION_DIRECTORY.equals(transport.getDeserializedAdditionalData().getRegistryType())) {
                        throw new ApplicationException("It is possible to perform rollback for PRO system only " +
                            "if landscape uses integrated transport management and transport contains integration directory objects");
                    }
                    piRollbackService.rollbackTransportedIntegrationDirectoryObjects(transportProcess);
                } else {
                    if (piTransportService == null || piWsTransportService == null) {
                        throw new MissingDependenciesForTransportFunctionalityException(startTransportProcessRequest.getSourceAgent().getUrl());
                    }
                    // Without integrated transport management the import goes only through
                    // checkImportForPiFileOrCtsTransport. With it, REPOSITORY transports use the
                    // PI transport service and any other registry type, a null one included, takes
                    // the web service path.
                    if (!landscape.isUseIntegratedTransportManagement()) {
                        piTransportService.checkImportForPiFileOrCtsTransport(transportProcess);
                    } else {
                        if (RegistryType.REPOSITORY.equals(transport.getDeserializedAdditionalData().getRegistryType())) {
                            piTransportService.transportRepositoryObjects(transportProcess);
                        } else {
                            piWsTransportService.transportIntegrationDirectoryObjects(transportProcess, processedObjectIdsPerTypeMap);
                        }
                    }
                }
                break;
            // Any platform other than CPI, API_MANAGEMENT and PRO fails the step with an
            // ApplicationException naming the platform.
            default:
                throw new ApplicationException(String.format(
                    "Unexpected state has been determined during transport processing. Transport for %s platform is not supported",
                    targetAgent.getPlatform()
                ));
        }
    }

    /**
     * Marks and syncs the completion stage. Only the PI integration directory changelist
     * activation type does further work; every other completion type ends after the stage change.
     */
    private void executeTransportCompletion(TransportProcess transportProcess) {
        log.debug("Executing transport completion");
        transportProcess.setStage(TransportProcessStage.COMPLETION_IN_PROGRESS);
        transportProcess.syncResult();
        if (transportProcess.getType().isPiIntegrationDirectoryImportChangelistActivation()) {
            log.debug("Transport type is PiIntegrationDirectoryImportChangelistActivation");
            // The web service bean is optional, so its absence is reported with the source agent
            // URL rather than failing on null.
            if (piWsTransportService == null) {
                throw new MissingDependenciesForTransportFunctionalityException(transportProcess.getStartTransportProcessRequest().getSourceAgent().getUrl());
            }
            piWsTransportService.activatePreviouslyCreatedChangelist(transportProcess);
        }
    }

    /**
     * Refreshes the stored changes overview of each source item whose target item still has to be
     * imported, replacing any previous overview blob. The finally block syncs the process result
     * on every exit, including the early return and a thrown ApplicationException.
     */
    private void storeObjectsChangesOverviewForTransportItems(TransportProcess transportProcess) {
        log.debug("#storeObjectsChangesOverviewForTransportItems(TransportProcess transportProcess): {}", transportProcess.getRequestId());

        try {
            StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
            boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
            Transport transport = startTransportProcessRequest.getTransport();
            Landscape landscape = transport.getLandscape();
            String creatorUserName = startTransportProcessRequest.getCreatorUserName();
            // Only binary landscapes on PRO get overviews; a binary CPI landscape, for example,
            // returns here with nothing stored.
            if (!landscape.isBinary() || !landscape.getPlatform().equals(Platform.PRO)) {
                return;
            }
            // Index of all items by id, used to find the source item that a target item refers to.
            // Collectors.toMap throws IllegalStateException if two items share an id.
            Map<String, TransportItem> transportItemIdToTransportItemMap = transport
                .getTransportItems()
                .stream()
                .collect(Collectors.toMap(TransportItem::getId, Function.identity()));
            // Keeps target items (not source items) whose status is neither IMPORTED_SUCCESSFULLY
            // nor SKIPPED_BECAUSE_ALREADY_EXIST and whose source item id resolves to an item of
            // this transport. Target items whose source id does not resolve are skipped without a
            // log line.
            transport
                .getTransportItems()
                .stream()
                .filter(transportItem -> !transportItem.isSourceTransportItem()
                    && !SetUtils.hashSet(TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST).contains(transportItem.getStatus())
                    && transportItemIdToTransportItemMap.get(transportItem.getSourceTransportItemId()) != null)
                .forEach(transportItem -> {
                    // The overview is computed from, and stored on, the source item, not the
                    // target item that passed the filter.
                    TransportItem sourceTransportItem = transportItemIdToTransportItemMap.get(transportItem.getSourceTransportItemId());
                    Optional<TransportItemChangesOverviewResult> changesOverviewResult = objectChangesOverviewService.prepareTransportItemChangesOverview(
                        sourceTransportItem,
                        landscape,
                        batchMode
                    );
                    // An empty result skips only this item; the return leaves the lambda, not the
                    // method.
                    if (!changesOverviewResult.isPresent()) {
                        return;
                    }
                    try {
                        // The payload is the JSON bytes of the overview, compressed before the
                        // insert.
                        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
                        blobStoreEntry.setOrganizationId(startTransportProcessRequest.getOrganizationId());
                        blobStoreEntry.setEntryType(BlobStoreEntryType.TRANSPORT_ITEM_CHANGES_OVERVIEW);
                        blobStoreEntry.setPayload(jsonObjectMapper.writeValueAsBytes(changesOverviewResult.get()));
                        blobStoreEntry.compress();
                        blobStoreEntry.setCreatedBy(creatorUserName);
                        blobStoreEntry.setCreationDate(new Date());
                        // The insert comes first because the new entry's id is read from it
                        // afterwards and written to the source item.
                        blobStoreEntryDao.insert(blobStoreEntry, batchMode);
                        String oldStoredObjectChangesOverviewId = sourceTransportItem.getStoredObjectChangesOverviewId();
                        sourceTransportItem.setStoredObjectChangesOverviewId(blobStoreEntry.getId());
                        transportDao.updateTransportItem(sourceTransportItem, batchMode);
                        // The old blob is deleted only after the item points at the new one, and
                        // only when the previous id was not blank.
                        if (StringUtils.isNotBlank(oldStoredObjectChangesOverviewId)) {
                            blobStoreEntryDao.deleteByIds(Collections.singletonList(oldStoredObjectChangesOverviewId), batchMode);
                        }
                    } catch (JsonProcessingException ex) {
                        log.error("Cannot serialize TransportItemChangesOverviewResult: ", ex);
                        throw new ApplicationException("Cannot serialize TransportItemChangesOverviewResult: ", ex);
                    } catch (IOException ex) {
                        log.error("Cannot compress TransportItemChangesOverviewResult: ", ex);
                        throw new ApplicationException("Cannot compress TransportItemChangesOverviewResult: ", ex);
                    }
                });
        } finally {
            transportProcess.syncResult();
        }
    }
}
