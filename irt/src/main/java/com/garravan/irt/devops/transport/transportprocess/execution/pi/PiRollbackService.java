/*
 * Reverts objects that an earlier transport wrote to an integration directory, either by deleting
 * an object that had no recorded pre-import ID or by writing an earlier stored or read-back state
 * over it. The public rollback method filters and validates the target transport items, groups
 * them by object type, puts a change list holder on the TransportProcess, and walks the types in a
 * fixed order. For each type, processTransportItem reverts every item through the matching
 * directory client into that change list. The change list is activated only after all types have
 * run; then the transport items are updated and the result is synced. The TransportProcess carries
 * the shared state: the change list holder, the per-item ObjectTransportContext results and the
 * progress log.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.pro.ConfigurationScenarioTransportService;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProChannelSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProComponentSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProPartySourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProReceiverAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProScenarioSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSenderAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportIcoResult;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.IcoXiModelUpdateService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequest;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequestFactory;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;

/**
 * Spring registers this service only when a ChangeListMgmtBeanClient bean exists in the context,
 * so the code here does not guard against that client being absent.
 */
@ConditionalOnBean(ChangeListMgmtBeanClient.class)
@Service
public class PiRollbackService extends AbstractProTransportService {

    private static final Logger log = LoggerFactory.getLogger(PiRollbackService.class);

    /**
     * Opens, creates and activates the change list that receives every directory write of one
     * rollback; the same instance is also handed to the superclass.
     */
    private final ChangeListManager changeListManager;
    /**
     * Helpers for the steps around the directory calls: updating transport items after activation
     * and turning exceptions into ApplicationException results, both for the whole run and for
     * single items.
     */
    private final PiWsTransportUtils piWsTransportUtils;
    /**
     * Records per-item rollback progress; it is called from a finally block, so every item is
     * traced whatever its outcome.
     */
    private final TransportProgressTracer transportProgressTracer;
    /**
     * Decides which target transport items can be rolled back and validates them, once as a group
     * before any write and again for each item.
     */
    private final TargetTransportItemHandler targetTransportItemHandler;
    /**
     * Optional dependency that stays null when no such bean exists, in which case the XI model
     * update after ICO rollback is skipped.
     */
    private final IcoXiModelUpdateService icoXiModelUpdateService;

    /**
     * Nearly all dependencies go straight to AbstractProTransportService; besides the inherited
     * directory clients and DAOs, the rollback code directly uses only the five fields kept below.
     */
    public PiRollbackService(TrackedObjectsMapper trackedObjectsMapper,
                             TransportConfigurationMapper transportConfigurationMapper,
                             LandscapeService landscapeService,
                             BlobStoreEntryMapper blobStoreEntryMapper,
                             AgentMapper agentMapper,
                             TicketMapper ticketMapper,
                             TransportMapper transportMapper,
                             @Qualifier("batchTransportMapper") TransportMapper batchTransportMapper,
                             TrackedObjectDao trackedObjectDao,
                             TransportDao transportDao,
                             TicketDao ticketDao,
                             BlobStoreEntryDao blobStoreEntryDao,
                             AgentDao agentDao,
                             ChangeListMgmtBeanClient changeListMgmtBeanClient,
                             CommunicationChannelClient communicationChannelClient,
                             CommunicationPartyClient communicationPartyClient,
                             BusinessComponentClient businessComponentClient,
                             BusinessSystemClient businessSystemClient,
                             ProSimpleQueryClient proSimpleQueryClient,
                             IntegratedConfiguration750Client integratedConfiguration750Client,
                             IntegratedConfigurationClient integratedConfigurationClient,
                             ConfigurationScenarioClient configurationScenarioClient,
                             SenderAgreementClient senderAgreementClient,
                             ReceiverAgreementClient receiverAgreementClient,
                             ChangeListClient changeListClient,
                             @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
                             TransportConfigurationSimpleService transportConfigurationSimpleService,
                             @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                             @Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller,
                             ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
                             ConfigurationScenarioTransportService configurationScenarioTransportService,
                             ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor,
                             ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor,
                             ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor,
                             ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor,
                             ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor,
                             ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor,
                             ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor,
                             ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor,
                             ChangeListManager changeListManager,
                             PiWsTransportUtils piWsTransportUtils,
                             TransportProgressTracer transportProgressTracer,
                             TargetTransportItemHandler targetTransportItemHandler,
                             @Autowired(required = false) IcoXiModelUpdateService icoXiModelUpdateService
    ) {
        super(
            trackedObjectsMapper,
            transportConfigurationMapper,
            landscapeService,
            blobStoreEntryMapper,
            agentMapper,
            ticketMapper,
            transportMapper,
            batchTransportMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            agentDao,
            changeListMgmtBeanClient,
            communicationChannelClient,
            communicationPartyClient,
            businessComponentClient,
            businessSystemClient,
            proSimpleQueryClient,
            changeListManager,
            integratedConfiguration750Client,
            integratedConfigurationClient,
            configurationScenarioClient,
            senderAgreementClient,
            receiverAgreementClient,
            changeListClient,
            jsonObjectMapper,
            transportConfigurationSimpleService,
            trackedObjectsServiceFacade,
            integrationDirectoryMarshaller,
            receiversAndInterfacesProjectionService,
            configurationScenarioTransportService,
            proPartySourceObjectStateProcessor,
            proComponentSourceObjectStateProcessor,
            proSystemSourceObjectStateProcessor,
            proChannelSourceObjectStateProcessor,
            proIcoSourceObjectStateProcessor,
            proSenderAgreementSourceObjectStateProcessor,
            proReceiverAgreementSourceObjectStateProcessor,
            proScenarioSourceObjectStateProcessor
        );
        this.changeListManager = changeListManager;
        this.piWsTransportUtils = piWsTransportUtils;
        this.transportProgressTracer = transportProgressTracer;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.icoXiModelUpdateService = icoXiModelUpdateService;
    }

    public void rollbackTransportedIntegrationDirectoryObjects(TransportProcess transportProcess) {
        // Start time for the total duration reported in the completion message.
        long methodProcessingStartTime = System.currentTimeMillis();

        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        List<TransportItem> targetTransportItems = startTransportProcessRequest.getTargetTransportItems();
        // Starts empty and is passed to the filter and to both validation steps, so all three work
        // on the same map of earlier tracked-object versions keyed by string.
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap = new HashMap<>();

        // Only the items returned here are grouped and processed; the rest of targetTransportItems
        // is left out of the rollback, although the completion and failure messages still count
        // the full list.
        List<TransportItem> targetTransportItemsWithTrackedObjects = targetTransportItemHandler
            .filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
                targetTransportItems,
                targetAgent,
                previousVersionsOfTrackedObjectsMap,
                startTransportProcessRequest.isUseBatchSqlSession()
            );

        // groupingBy yields a map with no defined key order; the processing order comes from the
        // explicit type list below, not from this map.
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems = targetTransportItemsWithTrackedObjects.stream()
            .collect(Collectors.groupingBy(TransportItem::getTrackedObjectType));

        // Checks the filtered items as a group against the process before any directory call is
        // made.
        boolean isValid = targetTransportItemHandler.validateTargetTransportItemsBeforeRollback(
            targetTransportItemsWithTrackedObjects,
            transportProcess,
            previousVersionsOfTrackedObjectsMap
        );
        // At this point no change list holder has been set and no connection properties have been
        // read, so returning here makes no directory call.
        if (!isValid) {
            return;
        }

        // Read before the try block so the catch can pass them to the exception handler.
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent);
        // The holder is stored on the process, so processTransportItem, the activation step and
        // the exception handler all work with the same change list.
        transportProcess.setChangeListHolder(changeListManager.initChangeListHolder(startTransportProcessRequest));

        try {
            // Types are reverted in exactly this order, finishing all items of one type before the
            // next: scenarios first, then ICOs, agreements and channels, with components, systems
            // and parties last. A type not in this list would be grouped but never processed.
            List<TrackedObjectType> typesToProcessInExactOrder = Arrays.asList(
                TrackedObjectType.SCENARIO,
                TrackedObjectType.ICO,
                TrackedObjectType.SENDER_AGREEMENT,
                TrackedObjectType.RECEIVER_AGREEMENT,
                TrackedObjectType.CHANNEL,
                TrackedObjectType.COMPONENT,
                TrackedObjectType.SYSTEM,
                TrackedObjectType.PARTY
            );

            // Taken before the first directory write and passed to the post-activation update as
            // the left bound for looking up objects.
            Date objectsLookupLeftBoundDate = new Date();

            // A type with no eligible items returns at once inside
            // processIntegrationDirectoryObjects and logs nothing.
            for (TrackedObjectType objectType : typesToProcessInExactOrder) {
                processIntegrationDirectoryObjects(transportProcess, trackedObjectTypeToTransportItems, objectType, previousVersionsOfTrackedObjectsMap);
            }

            // Activation is called once, after every type has been processed; if any earlier step
            // throws, it is not reached.
            changeListManager.activateChangeList(transportProcess, targetAgent);

            // Runs only after a successful activation, using the date taken before processing
            // began.
            piWsTransportUtils.updateTransportItemsAfterChangelistActivation(transportProcess, objectsLookupLeftBoundDate);

            // The count is the size of the full request list, not of the filtered items; for
            // example, 10 requested items of which 7 are eligible still report 10.
            transportProcess.logProgress(String.format("Rollback of %d directory objects is completed in %d ms", targetTransportItems.size(), (System.currentTimeMillis() - methodProcessingStartTime)));

            transportProcess.syncResult();

        } catch (Exception ex) {
            // The handler gets the current change list holder and the target connection properties
            // and returns the exception that is finally thrown.
            ApplicationException preparedException = piWsTransportUtils.handleTransportException(ex, transportProcess.getChangeListHolder(), connectionProperties);

            transportProcess.logProgress(String.format("Transport of %d directory objects failed: %s", targetTransportItems.size(), preparedException.getMessage()));

            // Synced before rethrowing, so the failure line is recorded on the process even though
            // the caller receives an exception.
            transportProcess.syncResult();

            throw preparedException;
        }
    }

    /**
     * Reverts all items of one type in list order, collecting ICO web-service results and ICO
     * states across the items so that the XI model update runs once for the whole type afterwards.
     * Each item goes through processTransportItem, which catches its own failures.
     */
    private void processIntegrationDirectoryObjects(TransportProcess transportProcess,
                                                    Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems,
                                                    TrackedObjectType trackedObjectType,
                                                    Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap) throws Exception {
        long methodProcessingStartTime = System.currentTimeMillis();

        // get returns null for a type that had no eligible items; CollectionUtils.isEmpty covers
        // both null and an empty list.
        List<TransportItem> transportItems = trackedObjectTypeToTransportItems.get(trackedObjectType);
        if (CollectionUtils.isEmpty(transportItems)) {
            return;
        }

        transportProcess.logProgress(String.format("Processing upload of %d %s objects to changelist for rollback", transportItems.size(), trackedObjectType.getTitle()));

        // Only the ICO branch of processTransportItem fills these; for every other type both lists
        // stay empty.
        List<ConfigurationObjectModifyOut> wsExecutionResults = new ArrayList<>();
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution = new ArrayList<>();

        // The index is passed along to build 1-based progress text; for example, the third of five
        // items logs 3/5.
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < transportItems.size(); indexOfTransportItemInTheList++) {
            TransportItem transportItem = transportItems.get(indexOfTransportItemInTheList);

            processTransportItem(
                transportProcess, transportItem, trackedObjectType, previousVersionsOfTrackedObjectsMap, wsExecutionResults, icosStateBeforeTransportExecution,
                indexOfTransportItemInTheList, transportItems.size()
            );
        }

        // Runs after the last ICO item, so a single request covers all ICOs written to this change
        // list.
        if (trackedObjectType.equals(TrackedObjectType.ICO)) {
            updateIcoXiModelIfNeeds(
                wsExecutionResults,
                icosStateBeforeTransportExecution,
                transportProcess.getChangeListHolder().getChangeListID(),
                transportProcess.getStartTransportProcessRequest().getTargetAgent(),
                transportProcess
            );
        }

        transportProcess.logProgress(String.format("Upload of %d %s objects to changelist is completed in %d ms", transportItems.size(),
            trackedObjectType.getTitle(),
            (System.currentTimeMillis() - methodProcessingStartTime)
        ));

        // Synced after each type, so the per-type completion line is recorded before the next type
        // starts.
        transportProcess.syncResult();
    }

    /**
     * Reverts one transport item into the shared change list and records the outcome on its
     * ObjectTransportContext. Skipped items return early, the type-specific methods choose between
     * delete and restore, and the item row is then persisted. An exception is logged and passed to
     * the per-item handler rather than rethrown by this catch, and the finally block traces
     * progress on every path.
     */
    private void processTransportItem(TransportProcess transportProcess,
                                      TransportItem transportItem,
                                      TrackedObjectType trackedObjectType,
                                      Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap,
                                      List<ConfigurationObjectModifyOut> wsExecutionResults,
                                      List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution,
                                      int indexOfTransportItemInTheList,
                                      int totalCountOfTransportItems) throws Exception {
        // Selects the batch SQL session for every DAO call made for this item.
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();

        long methodStartTime = System.currentTimeMillis();
        // Declared outside the try so the catch and finally blocks can use it; it is still null
        // there if the lookup below throws.
        ObjectTransportContext objectTransportContext = null;
        try {
            objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(transportItem.getId());
            // Per-item check against the map of earlier versions; a failure here goes to the catch
            // like any directory error.
            targetTransportItemHandler.validateTargetTransportItemBeforeRollback(objectTransportContext, transportItem, previousVersionsOfTrackedObjectsMap);

            transportProcess.logProgress(
                String.format(
                    "%d/%d: processing rollback for %s %s",
                    (indexOfTransportItemInTheList + 1),
                    totalCountOfTransportItems,
                    trackedObjectType.getTitle(),
                    transportItem.getTrackedObject().getName()
                )
            );
            // Synced right after the per-item log line, so the line is recorded before the
            // directory call starts.
            transportProcess.syncResult();

            // A context already marked SKIPPED still gets its item row saved, but no directory
            // call is made; the finally block still traces it.
            if (TransportProcessStatus.SKIPPED.equals(objectTransportContext.getStatus())) {
                transportDao.updateTransportItem(transportItem, batchMode);
                return;
            }

            // Items that already exist in the target or are owned by another transport are only
            // linked to their context; neither the directory nor the item row is touched.
            if (Arrays.asList(
                TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
                TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT
            ).contains(transportItem.getStatus())) {
                objectTransportContext.setTransportItemId(transportItem.getId());
                return;
            }

            // Read only by the scenario branch, as the fallback source of a payload.
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            byte[] payloadForRollback = null;
            // channels are reverted through HMI, so no stored payload is needed for them
            if (!TrackedObjectType.CHANNEL.equals(trackedObjectType)) {
                // Loads the stored payload that is written back on restore. It may be null, which
                // the scenario branch checks for; the delete branches of the other types never
                // read it.
                payloadForRollback = getPayloadOfObjectThatBeingRevertedIfItExists(TrackedObject::getPayloadId, transportItem, batchMode);
            }

            ChangeListHolder changeListHolder = transportProcess.getChangeListHolder();
            Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();

            // Called before each item's directory write, with the shared holder; items that
            // returned early above never reach this call.
            changeListManager.createChangeListAndMakeItDefaultForAgentUserIfNeeds(changeListHolder, targetAgent);
            ConnectionProperties targetAgentConnectionProperties = targetAgent.toConnectionProperties();

            // Each branch sets OBJECT_ADDED_TO_THE_CHANGELIST only after its client call returns;
            // when the call throws, the status is left unchanged and the catch takes over.
            switch (trackedObjectType) {
                case PARTY:
                    rollbackTransportedParty(transportItem, payloadForRollback, changeListHolder.getChangeListID(), targetAgentConnectionProperties);
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;

                case COMPONENT:
                    rollbackTransportedComponent(transportItem, payloadForRollback, changeListHolder.getChangeListID(), targetAgentConnectionProperties);
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;

                case SYSTEM:
                    rollbackTransportedSystem(transportItem, payloadForRollback,changeListHolder.getChangeListID(), targetAgentConnectionProperties);
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;

                case CHANNEL:
                    rollbackTransportedChannel(transportItem, changeListHolder.getChangeListID(), targetAgentConnectionProperties);
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;

                case ICO:
                    // ICO is the only type whose results feed a later step: the web-service result
                    // and the deserialized state are kept for updateIcoXiModelIfNeeds.
                    TransportIcoResult icoTransportResult = rollbackTransportedIco(transportItem, payloadForRollback, changeListHolder.getChangeListID(), targetAgentConnectionProperties);
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    icoTransportResult.getIcoWsUpdateResult().ifPresent(wsExecutionResults::add);
                    // The delete branch builds its result without a prepared state, so this check
                    // keeps nulls out of the list.
                    if (icoTransportResult.getIcoStatePreparedForTransport() != null) {
                        icosStateBeforeTransportExecution.add(icoTransportResult.getIcoStatePreparedForTransport());
                    }
                    break;

                case SENDER_AGREEMENT:
                    rollbackTransportedSenderAgreement(transportItem, payloadForRollback, changeListHolder.getChangeListID(), targetAgentConnectionProperties);
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;

                case RECEIVER_AGREEMENT:
                    rollbackTransportedReceiverAgreement(transportItem, payloadForRollback, changeListHolder.getChangeListID(), targetAgentConnectionProperties);
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;

                case SCENARIO:
                    // Scenario rollback deserializes the payload even to delete, because the
                    // scenario ID comes from it; when no stored payload was found, the payload of
                    // the source tracked object's current state is used instead.
                    if (payloadForRollback == null) {
                        payloadForRollback = getPayloadById(
                            currentStateOfTrackedObject.getOrganizationId(),
                            currentStateOfTrackedObject.getPayloadId(),
                            batchMode
                        );
                    }
                    rollbackTransportedScenario(transportItem, payloadForRollback, changeListHolder.getChangeListID(), targetAgentConnectionProperties);
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;

                // Types without a branch make no directory call and leave the status unchanged,
                // but the item row is still saved below.
                default:
            }

            // Any status other than REVERTED unlinks the item from its tracked object before the
            // row is saved.
            if (!TransportItemStatus.REVERTED.equals(transportItem.getStatus())) {
                transportItem.setTrackedObjectId(null);
            }
            // Saved for every item that reaches this point, whether it was deleted, restored or
            // matched by no branch of the switch.
            transportDao.updateTransportItem(transportItem, batchMode);

            objectTransportContext.setTransportItemId(transportItem.getId());
            // REVERTED overrides the OBJECT_ADDED_TO_THE_CHANGELIST status set in the switch.
            if (TransportItemStatus.REVERTED.equals(transportItem.getStatus())) {
                objectTransportContext.setStatus(TransportProcessStatus.REVERTED);
            }
        } catch (Exception ex) {
            log.error("Rollback error: ", ex);
            // The context may still be null here if getResultItemByTargetTransportItemId failed.
            piWsTransportUtils.handleProcessingTransportItemException(ex, objectTransportContext);
        } finally {
            // Runs on every path, including the early returns and failures, with the same 1-based
            // position used in the log line above.
            transportProgressTracer.traceRollbackProgressForItem(
                transportProcess, objectTransportContext, indexOfTransportItemInTheList + 1, totalCountOfTransportItems, methodStartTime
            );
        }
    }

    /**
     * Deletes the party by its object name when no pre-import object ID is recorded, and otherwise
     * writes the stored payload back; both operations go into the given change list.
     */
    private void rollbackTransportedParty(TransportItem transportItem,
                                          byte[] payload,
                                          ChangeListID changeListId,
                                          ConnectionProperties targetAgentConnectionProperties) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            communicationPartyClient.delete(targetAgentConnectionProperties, Collections.singletonList(transportItem.getObjectName()), changeListId);
        } else {
            CommunicationParty communicationParty = IntegrationDirectoryUtils.deserializeCommunicationParty(payload);
            communicationPartyClient.saveOrUpdate(targetAgentConnectionProperties,
                Collections.singletonList(communicationParty), changeListId, false);
        }
    }

    /**
     * Follows the same delete-or-restore rule as parties, with the component ID derived from the
     * object name for the delete.
     */
    private void rollbackTransportedComponent(TransportItem transportItem,
                                              byte[] payload,
                                              ChangeListID changeListId,
                                              ConnectionProperties targetAgentConnectionProperties) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            businessComponentClient.delete(targetAgentConnectionProperties, Collections.singletonList(
                TrackedObject.getCommunicationComponentIDFromName(transportItem.getObjectName())), changeListId);
        } else {
            BusinessComponent businessComponent = IntegrationDirectoryUtils.deserializeBusinessComponent(payload);
            businessComponentClient.saveOrUpdate(targetAgentConnectionProperties,
                Collections.singletonList(businessComponent), changeListId, false);
        }
    }

    /**
     * Follows the same rule; systems use the same name-to-ID conversion as components.
     */
    private void rollbackTransportedSystem(TransportItem transportItem,
                                           byte[] payload,
                                           ChangeListID changeListId,
                                           ConnectionProperties targetAgentConnectionProperties) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            businessSystemClient.delete(targetAgentConnectionProperties,
                Collections.singletonList(TrackedObject.getCommunicationComponentIDFromName(transportItem.getObjectName())), changeListId);
        } else {
            BusinessSystem businessSystem = IntegrationDirectoryUtils.deserializeBusinessSystem(payload);
            businessSystemClient.saveOrUpdate(targetAgentConnectionProperties,
                Collections.singletonList(businessSystem), changeListId, false);
        }
    }

    /**
     * Channels work differently from the other types: the earlier state is read from the target
     * itself through HMI, at the external version ID of the tracked object kept for reverting. The
     * update call takes no change list ID, so only the delete branch uses changeListId.
     */
    private void rollbackTransportedChannel(TransportItem transportItem,
                                            ChangeListID changeListId,
                                            ConnectionProperties targetAgentConnectionProperties) throws DirectoryOperationException, IOException, JAXBException {
        CommunicationChannelID communicationChannelID = TrackedObject.getCommunicationChannelIDFromName(transportItem.getObjectName());
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            communicationChannelClient.delete(targetAgentConnectionProperties,
                Collections.singletonList(communicationChannelID), changeListId);
        } else {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();

            // The HMI read returns a string, which is encoded as UTF-8 bytes so the shared
            // deserializer can parse it.
            byte[] payload = communicationChannelClient.readByHmi(
                targetAgentConnectionProperties, communicationChannelID, trackedObjectForReverting.getExternalVersionId()
            ).getBytes(StandardCharsets.UTF_8);

            CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload);
            communicationChannelClient.updateChannelsModuleChainThroughHmi(targetAgentConnectionProperties, Collections.singletonList(communicationChannel));
        }
    }

    /**
     * Deletes the ICO when no pre-import object ID is recorded and returns a result marked as
     * skipped. Otherwise it restores the payload through whichever service the target offers and
     * returns both the write result and the deserialized state for the XI model update.
     */
    private TransportIcoResult rollbackTransportedIco(TransportItem transportItem,
                                                      byte[] payload,
                                                      ChangeListID changeListId,
                                                      ConnectionProperties targetAgentConnectionProperties) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            integratedConfigurationClient.delete(targetAgentConnectionProperties,
                Collections.singletonList(TrackedObject.getMessageHeaderIdFromName(transportItem.getObjectName())), changeListId);
            return TransportIcoResult.builder().transportSkipped(true).build();
        } else {
            CommonIntegratedConfiguration commonIntegratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload);
            ConfigurationObjectModifyOut saveOrUpdateResult;
            // The 750 service is used when the target reports it available; the matching getter of
            // the deserialized wrapper supplies the object sent to the chosen service.
            if (integratedConfiguration750Client.isServiceAvailable(targetAgentConnectionProperties)) {
                saveOrUpdateResult = integratedConfiguration750Client.saveOrUpdate(targetAgentConnectionProperties,
                    Collections.singletonList(commonIntegratedConfiguration.getIntegratedConfiguration750()), changeListId, false);
            } else {
                saveOrUpdateResult = integratedConfigurationClient.saveOrUpdate(targetAgentConnectionProperties,
                    Collections.singletonList(commonIntegratedConfiguration.getIntegratedConfiguration()), changeListId, false);
            }

            return TransportIcoResult.builder().icoStatePreparedForTransport(commonIntegratedConfiguration).icoWsUpdateResult(saveOrUpdateResult).build();
        }
    }

    /**
     * Follows the delete-or-restore rule of the other types, with the delete keyed by a message
     * header ID derived from the object name.
     */
    private void rollbackTransportedSenderAgreement(TransportItem transportItem,
                                                    byte[] payload,
                                                    ChangeListID changeListId,
                                                    ConnectionProperties targetAgentConnectionProperties) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            senderAgreementClient.delete(targetAgentConnectionProperties,
                Collections.singletonList(TrackedObject.getMessageHeaderIdFromName(transportItem.getObjectName())), changeListId);
        } else {
            SenderAgreement senderAgreement = IntegrationDirectoryUtils.deserializeSenderAgreement(payload);
            senderAgreementClient.saveOrUpdate(targetAgentConnectionProperties,
                Collections.singletonList(senderAgreement), changeListId, false);
        }
    }

    /**
     * Mirrors the sender agreement method, using the receiver agreement client.
     */
    private void rollbackTransportedReceiverAgreement(TransportItem transportItem,
                                                      byte[] payload,
                                                      ChangeListID changeListId,
                                                      ConnectionProperties targetAgentConnectionProperties) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            receiverAgreementClient.delete(targetAgentConnectionProperties,
                Collections.singletonList(TrackedObject.getMessageHeaderIdFromName(transportItem.getObjectName())), changeListId);
        } else {
            ReceiverAgreement receiverAgreement = IntegrationDirectoryUtils.deserializeReceiverAgreement(payload);
            receiverAgreementClient.saveOrUpdate(targetAgentConnectionProperties,
                Collections.singletonList(receiverAgreement), changeListId, false);
        }
    }

    /**
     * Unlike the other types, the payload is deserialized before the branch, because the delete
     * needs the scenario ID it contains, so both branches depend on a payload being present.
     */
    private void rollbackTransportedScenario(TransportItem transportItem,
                                             byte[] payload,
                                             ChangeListID changeListId,
                                             ConnectionProperties targetAgentConnectionProperties) throws DirectoryOperationException {
        ConfigurationScenario configurationScenario = IntegrationDirectoryUtils.deserializeConfigurationScenario(payload);

        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            configurationScenarioClient.delete(targetAgentConnectionProperties,
                Collections.singletonList(configurationScenario.getConfigurationScenarioID()), changeListId);
        } else {
            configurationScenarioClient.saveOrUpdate(targetAgentConnectionProperties,
                Collections.singletonList(configurationScenario), changeListId, false);
        }
    }

    /**
     * Runs the XI model update only when the optional service bean exists, at least one ICO write
     * produced a result and a change list ID is known; otherwise it does nothing.
     */
    private void updateIcoXiModelIfNeeds(
        List<ConfigurationObjectModifyOut> icoWsExecutionResults,
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution,
        ChangeListID changeListID,
        Agent targetAgent,
        ProgressLogger progressLogger
    ) {
        if (icoXiModelUpdateService != null && !icoWsExecutionResults.isEmpty() && changeListID != null) {
            // The two lists can differ in length, because a result is added only when present and
            // a state only when it is non-null.
            UpdateIcoXiModelRequest icoXiModelUpdateRequest = UpdateIcoXiModelRequestFactory.prepareXiModelUpdateRequest(
                icoWsExecutionResults,
                icosStateBeforeTransportExecution,
                changeListID,
                targetAgent
            );

            // The TransportProcess is passed in as the progress logger, so messages from the
            // update land in the same transport log.
            icoXiModelUpdateService.updateIcoXiModelIfNeeds(icoXiModelUpdateRequest, progressLogger);
        }
    }
}
