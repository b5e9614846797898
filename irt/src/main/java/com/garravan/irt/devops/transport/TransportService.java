/*
 * Creates, lists and edits transports, which carry tracked objects from a landscape's source item
 * through each of its target items and are linked to tickets. Creation runs in stages keyed by a
 * request id: a register method stores a CreateTransportResult in the Hazelcast map
 * "createTransportResultMap", createOrUpdateTransport reads that entry and builds the transport
 * for its platform, and the synchronization methods and completeTransportUpdate later update the
 * same entry. The list queries load an organization's transports and landscapes, filter them by
 * status and by what the current user may act on, then attach landscapes, tickets and importer
 * names. Technical transport ids are numbered per organization while a Hazelcast lock is held.
 */
package com.garravan.irt.devops.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.MissingDependenciesForTransportFunctionalityException;
import com.garravan.irt.common.exception.TransportCreationValidationException;
import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportResult;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.request.SkipImportRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.PiTransportService;
import com.garravan.irt.devops.transport.validation.TransportValidationService;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;
import com.garravan.irt.devops.webhook.event.WebhookTransportEvent;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.sap.aii.ib.core.transport.api.results.ExportResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring service. The mappers and DAOs it uses but does not declare (transportMapper,
 * batchTransportMapper, ticketDao, trackedObjectDao, transportDao, agentDao, blobStoreEntryMapper,
 * trackedObjectsServiceFacade, transportConfigurationSimpleService) are inherited from
 * AbstractTransportService, which gets them through the super call in the constructor.
 */
@Service
public class TransportService extends AbstractTransportService {

    private static final Logger log = LoggerFactory.getLogger(TransportService.class);

    private final LandscapeDao landscapeDao;
    private final TransportSearchService transportSearchService;
    private final LandscapeSearchService landscapeSearchService;
    /**
     * Injected with required = false, so this can be null.
     * createProTransportUsingInternalTransportManagement checks for null before using it and
     * throws MissingDependenciesForTransportFunctionalityException with the agent URL.
     */
    private final PiTransportService piTransportService;
    private final CpiSecurityContentReferenceService cpiSecurityContentReferenceService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final TransportStatusTransitionService transportStatusTransitionService;
    private final TransportValidationService transportValidationService;
    private final UserServiceFacade userServiceFacade;
    /**
     * Also optional, so this can be null. It is checked for null, and the same exception thrown,
     * before any export in the integrated-transport-management branch.
     */
    private final TransportServiceBeanClient transportServiceBeanClient;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final OrganizationProgressNotifierFacade organizationProgressNotifier;
    /**
     * Supplies the two distributed maps used here: "createTransportResultMap", which holds
     * creation progress per request id, and "operationLocks", which guards per-organization
     * transport numbering in insertTransport.
     */
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;
    /**
     * Comes from the property irt.config.transport-id-prefix. insertTransport uses it to build
     * technical ids of the form prefix-N and to look up the current highest N.
     */
    private final String transportIdPrefix;
    private final TransportHistoryEdgeService transportHistoryEdgeService;

    public TransportService(
        TransportMapper transportMapper,
        @Qualifier("batchTransportMapper") TransportMapper batchTransportMapper,
        TicketMapper ticketMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        LandscapeDao landscapeDao,
        AgentMapper agentMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        LandscapeService landscapeService,
        ObjectMapper jsonObjectMapper,
        TransportSearchService transportSearchService,
        LandscapeSearchService landscapeSearchService,
        TrackedObjectDao trackedObjectDao,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        @Autowired(required = false) PiTransportService piTransportService,
        CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TransportConfigurationServiceLocator transportConfigurationServiceLocator,
        TicketModelInitializationService ticketModelInitializationService,
        TransportModelInitializationService transportModelInitializationService,
        TransportStatusTransitionService transportStatusTransitionService,
        TransportValidationService transportValidationService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        LandscapeAccessValidator landscapeAccessValidator,
        UserServiceFacade userServiceFacade,
        @Autowired(required = false) TransportServiceBeanClient transportServiceBeanClient,
        ApplicationEventPublisher applicationEventPublisher,
        OrganizationProgressNotifierFacade organizationProgressNotifier,
        HazelcastInstance hazelcastInstance,
        ProducerTemplate producerTemplate,
        @Value("${irt.config.transport-id-prefix}") String transportIdPrefix,
        TransportHistoryEdgeService transportHistoryEdgeService
    ) {
        // The argument order must match the AbstractTransportService constructor. Several
        // arguments share a type (the two TransportMappers), so swapping them would still compile
        // but would wire the wrong mapper.
        super(
            ticketMapper,
            transportMapper,
            batchTransportMapper,
            trackedObjectsMapper,
            blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            landscapeService,
            jsonObjectMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            transportConfigurationSimpleService,
            trackedObjectsServiceFacade,
            agentDao
        );
        this.landscapeDao = landscapeDao;
        this.transportSearchService = transportSearchService;
        this.landscapeSearchService = landscapeSearchService;
        this.piTransportService = piTransportService;
        this.cpiSecurityContentReferenceService = cpiSecurityContentReferenceService;
        this.transportConfigurationServiceLocator = transportConfigurationServiceLocator;
        this.ticketModelInitializationService = ticketModelInitializationService;
        this.transportModelInitializationService = transportModelInitializationService;
        this.transportStatusTransitionService = transportStatusTransitionService;
        this.transportValidationService = transportValidationService;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.userServiceFacade = userServiceFacade;
        this.transportServiceBeanClient = transportServiceBeanClient;
        this.applicationEventPublisher = applicationEventPublisher;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.hazelcastInstance = hazelcastInstance;
        this.producerTemplate = producerTemplate;
        this.transportIdPrefix = transportIdPrefix;
        this.transportHistoryEdgeService = transportHistoryEdgeService;
    }

    /**
     * Returns the organization's root transports with landscape, tickets and importer display name
     * filled in. CTS child transports of PRO landscapes are left out by
     * getRootTransportsWithTicketsInfo.
     */
    public List<Transport> getTransports(String organizationId) {
        log.debug("#getTransports(String organizationId): {}", organizationId);
        boolean batchMode = false;
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        // Transports are loaded without landscapes. All landscapes of the organization are loaded
        // once below and joined to the transports by id in getRootTransportsWithTicketsInfo.
        List<Transport> allTransports = transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria, batchMode);
        // Removes, in place, transports that have no landscape id. The join that follows reads the
        // platform of each transport's landscape, so a transport without one could not be joined.
        CollectionUtils.filter(allTransports, transport -> transport.getLandscapeId() != null);

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        List<Landscape> allLandscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        // Builds a map from landscape id to landscape. It is the only lookup the join uses.
        Map<String, Landscape> landscapeMap = Utils.buildIdToObjectMap(allLandscapes, AbstractEntity::getId);

        return getRootTransportsWithTicketsInfo(organizationId, allTransports, landscapeMap, batchMode);
    }

    /**
     * Lists WAITING_FOR_APPROVAL transports whose next reviewer list, chosen by
     * filterTransportsThatRequireApprovalByCurrentUser, contains the given email. Only landscapes
     * the user may work with are considered.
     */
    public List<Transport> getTransportsThatRequireApprovalFromCurrentUser(String organizationId, String currentUserEmail) {
        log.debug("#getTransportsThatRequireApprovalFromCurrentUser(String organizationId, String currentUserEmail): {}, {}", organizationId, currentUserEmail);
        boolean batchMode = false;
        // Only landscapes that require approval are loaded, and their landscape items come with
        // them. Items are needed because the CPI non-binary check walks the item list to find the
        // next waiting target.
        List<Landscape> landscapes = landscapeDao.selectLandscapesThatRequireApprovalWithLandscapeItemsByOrganizationId(organizationId, batchMode);
        Map<String, Landscape> landscapeMap = Utils.buildIdToObjectMap(landscapes, AbstractEntity::getId);

        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        // The status filter is applied in the query, so only transports waiting for approval reach
        // the reviewer check.
        transportSearchCriteria.setTransportStatuses(Collections.singleton(TransportStatus.WAITING_FOR_APPROVAL));
        List<Transport> transportsWithStatusWaitingForApproval = transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria, batchMode);
        // Keeps a transport only if it has a landscape id and landscapeAccessValidator lets the
        // current user work with that landscape. The id check runs first because of the
        // short-circuit &&.
        CollectionUtils.filter(
            transportsWithStatusWaitingForApproval,
            transport -> (
                transport.getLandscapeId() != null
                    && landscapeAccessValidator.checkIfUserCanWorkWithLandscape(transport.getLandscapeId())
            )
        );

        // Checks reviewer emails per transport against landscapeMap, which holds only the
        // approval-requiring landscapes loaded above.
        List<Transport> transportsThatRequireApprovalFromCurrentUser = filterTransportsThatRequireApprovalByCurrentUser(
            landscapeMap,
            transportsWithStatusWaitingForApproval,
            currentUserEmail
        );
        return getRootTransportsWithTicketsInfo(organizationId, transportsThatRequireApprovalFromCurrentUser, landscapeMap, batchMode);
    }

    /**
     * Builds the user's to-do list from active transports in three disjoint groups. CREATED
     * transports count when the user created them. WAITING_FOR_APPROVAL transports count when the
     * user is the next reviewer. IN_PROGRESS or IMPORTED transports count when the user may run
     * the next import, rollback or completion.
     */
    public List<Transport> getTransportsThatHaveNextActionAvailableForCurrentUser(String organizationId, String currentUserEmail) {
        log.debug(
            "#getTransportsThatHaveNextActionAvailableForCurrentUser(String organizationId, String currentUserEmail): {}, {}",
            organizationId,
            currentUserEmail
        );
        boolean batchMode = false;
        Map<String, Landscape> landscapeMap = Utils.buildIdToObjectMap(
            landscapeDao.searchByCriteria(new LandscapeSearchCriteria(organizationId), batchMode),
            AbstractEntity::getId
        );

        // Asks for active transports in the four statuses that can still have a next action. Later
        // grouping by status expects exactly these values.
        List<Transport> transports = transportDao.searchByCriteriaWithoutLandscapes(
            TransportSearchCriteria.builder(organizationId).transportStatuses(
                SetUtils.hashSet(
                    TransportStatus.WAITING_FOR_APPROVAL,
                    TransportStatus.IN_PROGRESS,
                    TransportStatus.IMPORTED,
                    TransportStatus.CREATED
                )
            )
                .active(true)
                .build(),
            batchMode
        );
        // Drops transports on landscapes the current user may not work with, before any per-status
        // check is made.
        transports = transports.stream()
            .filter(transport -> landscapeAccessValidator.checkIfUserCanWorkWithLandscape(transport.getLandscapeId()))
            .collect(Collectors.toList());
        // Groups the transports by status. getOrDefault with an empty list is used below because a
        // status with no transports has no key in this map.
        Map<TransportStatus, List<Transport>> transportStatusToTransportsMap = Utils.buildMultiValueMapFromList(transports, Transport::getStatus, Transport::getSelf);

        // A CREATED transport is listed only for its creator. createNewTransport stores the
        // creating user's email in createdBy, so an email comparison is correct here.
        List<Transport> transportsThatCreatedByCurrentUser = filterTransportsThatCreatedByCurrentUser(
            transportStatusToTransportsMap.getOrDefault(TransportStatus.CREATED, new ArrayList<>()),
            currentUserEmail
        );
        List<Transport> transportsThatRequireApprovalFromCurrentUser = filterTransportsThatRequireApprovalByCurrentUser(
            landscapeMap,
            transportStatusToTransportsMap.getOrDefault(TransportStatus.WAITING_FOR_APPROVAL, new ArrayList<>()),
            currentUserEmail
        );

        // IN_PROGRESS and IMPORTED transports go through the same import, rollback or completion
        // filter, so they are pooled first.
        List<Transport> transportsThatAreInProgressOrImported = new ArrayList<>();
        transportsThatAreInProgressOrImported.addAll(transportStatusToTransportsMap.getOrDefault(TransportStatus.IN_PROGRESS, new ArrayList<>()));
        transportsThatAreInProgressOrImported.addAll(transportStatusToTransportsMap.getOrDefault(TransportStatus.IMPORTED, new ArrayList<>()));

        List<Transport> transportsThatCanBeImportedByCurrentUser = filterTransportsThatCanBeImportedOrRolledBackOrCompletedByCurrentUser(
            landscapeMap,
            transportsThatAreInProgressOrImported,
            currentUserEmail
        );

        // Concatenates the three groups. Each transport has one status and each group is a subset
        // of one status, so no transport is added twice.
        List<Transport> filteredTransports = new ArrayList<>(transportsThatCreatedByCurrentUser);
        filteredTransports.addAll(transportsThatRequireApprovalFromCurrentUser);
        filteredTransports.addAll(transportsThatCanBeImportedByCurrentUser);
        return getRootTransportsWithTicketsInfo(organizationId, filteredTransports, landscapeMap, batchMode);
    }

    /**
     * Keeps CREATED transports whose createdBy equals currentUserEmail exactly. The comparison is
     * case-sensitive.
     */
    private List<Transport> filterTransportsThatCreatedByCurrentUser(List<Transport> transportsWithStatusCreated, String currentUserEmail) {
        return transportsWithStatusCreated.stream()
            .filter(transport -> transport.getCreatedBy().equals(currentUserEmail))
            .collect(Collectors.toList());
    }

    /**
     * Decides, per transport, whose approval is awaited and keeps the transport if
     * currentUserEmail is on that list. Each transport's landscape must be present in
     * landscapeMap.
     */
    private List<Transport> filterTransportsThatRequireApprovalByCurrentUser(
        Map<String, Landscape> landscapeMap,
        List<Transport> transportsWithStatusWaitingForApproval,
        String currentUserEmail
    ) {
        List<Transport> transportsThatRequireApprovalFromCurrentUser = new ArrayList<>();
        for (Transport transport : transportsWithStatusWaitingForApproval) {
            Landscape landscape = landscapeMap.get(transport.getLandscapeId());
            boolean requireApprovalFromCurrentUser;
            // CPI non-binary landscapes track approval per target item in the transport's
            // additional data. The next reviewer is the first target item still marked
            // WAITING_FOR_APPROVAL. For items [S, A, B], with A approved and B waiting, B's
            // reviewer emails decide.
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
                //We skip the first landscape item since it's the source one
                LandscapeItem nextLandscapeItem = null;
                for (int i = 1; i < landscapeItems.size(); i++) {
                    LandscapeItem currentLandscapeItem = landscapeItems.get(i);
                    LandscapeItemApprovalData landscapeItemApprovalData =
                        transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(currentLandscapeItem.getId());
                    if (landscapeItemApprovalData != null && LandscapeItemStatus.WAITING_FOR_APPROVAL.equals(landscapeItemApprovalData.getLandscapeItemStatus())) {
                        nextLandscapeItem = currentLandscapeItem;
                        break;
                    }
                }
                // If no target item is waiting, nextLandscapeItem stays null and the transport
                // does not require approval from anyone.
                requireApprovalFromCurrentUser = nextLandscapeItem != null
                    && nextLandscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail);
            } else if (Platform.CPI.equals(landscape.getPlatform()) && landscape.isBinary()) {
                LandscapeItem nextLandscapeItem = landscape.getTargetLandscapeItems().get(0);
                requireApprovalFromCurrentUser = nextLandscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail);
            } else {
                // Every other platform uses one landscape-wide list of transport reviewer emails,
                // whatever the item.
                requireApprovalFromCurrentUser = landscape.getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail);
            }
            if (requireApprovalFromCurrentUser) {
                transportsThatRequireApprovalFromCurrentUser.add(transport);
            }
        }
        return transportsThatRequireApprovalFromCurrentUser;
    }

    /**
     * Keeps transports for which the model service reports a possible import, rollback or
     * completion with a concrete target item. When the landscape restricts execution, the current
     * user must also be a listed executor.
     */
    private List<Transport> filterTransportsThatCanBeImportedOrRolledBackOrCompletedByCurrentUser(
        Map<String, Landscape> landscapeMap,
        List<Transport> transportsWithStatusInProgress,
        String currentUserEmail
    ) {
        List<Transport> filteredTransports = new ArrayList<>();
        for (Transport transport : transportsWithStatusInProgress) {
            Landscape landscape = landscapeMap.get(transport.getLandscapeId());
            // This call sets the possibility flags and target item ids directly on the transport.
            // The checks below read what it has just filled in, so it must run first.
            transportModelInitializationService.detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(landscape, transport, false);
            String landscapeItemIdToPerformImportRollbackOrCompletion = null;
            // Import is checked first, then rollback, then completion. Only one non-null target is
            // needed to list the transport; which one is found does not change the outcome.
            if (transport.isPossibleToImport() && transport.getLandscapeItemIdToImportTo() != null) {
                landscapeItemIdToPerformImportRollbackOrCompletion = transport.getLandscapeItemIdToImportTo();
            } else if (transport.isPossibleToRollback() && transport.getLandscapeItemIdToRollback() != null) {
                landscapeItemIdToPerformImportRollbackOrCompletion = transport.getLandscapeItemIdToRollback();
            } else if (transport.isPossibleToCompleteTransport() && transport.getLandscapeItemIdToCompleteTransport() != null) {
                landscapeItemIdToPerformImportRollbackOrCompletion = transport.getLandscapeItemIdToCompleteTransport();
            }
            if (landscapeItemIdToPerformImportRollbackOrCompletion != null) {
                // With restrictExecution set, users whose email is not in transportExecutorEmails
                // are skipped. With it unset, anyone who passed the landscape access filter
                // qualifies.
                if (landscape.getDeserializedAdditionalData().isRestrictExecution()
                    && !landscape.getDeserializedAdditionalData().getTransportExecutorEmails().contains(currentUserEmail)) {
                    continue;
                }
                filteredTransports.add(transport);
            }
        }
        return filteredTransports;
    }

    /**
     * Attaches each transport's landscape and tickets, chooses the transports to return as roots,
     * and sets importer display names on those roots. The transports passed in are changed in
     * place as well as returned.
     */
    private List<Transport> getRootTransportsWithTicketsInfo(String organizationId, List<Transport> transports, Map<String, Landscape> landscapeMap, boolean batchMode) {
        // Holds every input transport by id, CTS children included. initCtsTransportRequestItems
        // resolves children of a CTS root through this map, so children must be among the
        // transports passed in.
        Map<String, Transport> idToTransportMap = Utils.buildMapFromList(transports, AbstractEntity::getId, Transport::getSelf);
        List<Transport> rootTransports = new ArrayList<>();
        Map<String, List<Transport>> ticketIdToTransports = new HashMap<>();
        for (Transport transport : transports) {
            Landscape landscape = landscapeMap.get(transport.getLandscapeId());
            transport.setLandscape(landscape);
            //Child CTS transports of PRO landscapes are not added to the root transports
            if (!Platform.PRO.equals(landscape.getPlatform()) || !TransportType.CTS_CHILD.equals(transport.getTransportType())) {
                rootTransports.add(transport);
            }
            if (Platform.PRO.equals(landscape.getPlatform()) && TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                transportModelInitializationService.initCtsTransportRequestItems(idToTransportMap, transport);
            }

            // Reads ticket ids with one mapper call per transport. The tickets themselves are
            // loaded together further down.
            List<String> ticketIds = transportMapper.getTicketIdsByTransportId(transport.getId());
            // Every transport gets a fresh empty ticket list before the empty check, so transports
            // without links come back with an empty list, never a stale or null one.
            transport.setTickets(new ArrayList<>());
            if (CollectionUtils.isEmpty(ticketIds)) {
                continue;
            }
            // Builds an index from ticket id to all transports linked to it. One ticket search
            // then serves every transport, and a ticket shared by two transports is added to both.
            for (String ticketId : ticketIds) {
                if (!ticketIdToTransports.containsKey(ticketId)) {
                    ticketIdToTransports.put(ticketId, new ArrayList<>());
                }
                ticketIdToTransports.get(ticketId).add(transport);
            }
        }

        //in case transport list is empty map will be empty as well so there is no magic calculations
        if (!ticketIdToTransports.isEmpty()) {
            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIdToTransports.keySet()));
            // Searches only the collected ticket ids. Every ticket returned therefore has an entry
            // in ticketIdToTransports for the lookup below.
            List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
            //Display tickets info
            tickets.forEach(
                ticket -> ticketIdToTransports.get(ticket.getId()).forEach(ticketTransport -> ticketTransport.getTickets().add(ticket))
            );
        }

        //Display usernames instead of technical ids
        Map<String, String> userTechnicalIdToUserName =
            userServiceFacade.getUsersAndClients(organizationId, batchMode).stream()
                .collect(Collectors.toMap(AuthorizedUser::getTechnicalId, AuthorizedUser::getName));
        rootTransports.forEach(
            rootTransport -> {
                // Only root transports get a display name. When importedBy is absent or unknown,
                // the display name is left as it was.
                if (userTechnicalIdToUserName.containsKey(rootTransport.getImportedBy())) {
                    rootTransport.setImportedByDisplayedName(userTechnicalIdToUserName.get(rootTransport.getImportedBy()));
                }
            }
        );
        return rootTransports;
    }

    /**
     * First step of new-transport creation, called with Camel headers and body. It records who
     * asked and what was asked under requestId, at stage PREPARE_DATA_FOR_CREATION, for
     * createOrUpdateTransport to read later.
     */
    public void registerNewTransportCreationProcess(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("currentUserName") String currentUserName,
        @Header("currentUserEmail") String currentUserEmail,
        @Body CreateTransportRequest createTransportRequest
    ) {
        log.debug(
            "#registerNewTransportCreationProcess(String requestId, String organizationId, String currentUserName, String currentUserEmail, CreateTransportRequest createTransportRequest): {}, {}, {}, {}, {}",
            requestId,
            organizationId,
            currentUserName,
            currentUserEmail,
            createTransportRequest
        );
        CreateTransportResult createTransportResult = new CreateTransportResult(requestId, organizationId);
        createTransportResult.setCurrentUserName(currentUserName);
        createTransportResult.setCurrentUserEmail(currentUserEmail);
        createTransportResult.setInitialRequest(createTransportRequest);
        createTransportResult.setMode(CreateTransportResult.Mode.NEW_TRANSPORT);
        createTransportResult.setStage(CreateTransportResult.Stage.PREPARE_DATA_FOR_CREATION);
        // The map name must match the one used by createOrUpdateTransport, the synchronization
        // methods and completeTransportUpdate. A different name would make their lookups return
        // null.
        IMap<String, CreateTransportResult> createProTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        // put replaces any earlier entry under the same requestId, so a reused request id restarts
        // that request's progress record.
        createProTransportResultMap.put(requestId, createTransportResult);
    }

    /**
     * Registers the APPEND_TO_EXISTENT_TRANSPORT mode by rebuilding a CTS_ROOT creation request
     * from an existing transport. createOrUpdateTransport throws an ApplicationException for any
     * entry in this mode.
     */
    @Deprecated
    public void registerAppendToExistentTransportCreationProcess(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("currentUserName") String currentUserName,
        @Header("currentUserEmail") String currentUserEmail,
        @Header("transportId") String transportId
    ) {
        log.debug(
            "#registerAppendToExistentTransportCreationProcess(String requestId, String organizationId, String currentUserName, String currentUserEmail, String transportId): {}, {}, {}, {}, {}",
            requestId,
            organizationId,
            currentUserName,
            currentUserEmail,
            transportId
        );
        // This lookup throws if nothing is found. The Assert below gives a second, explicit
        // message for a null result.
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportId, organizationId, false);
        Assert.notNull(transport, String.format("Cannot find Transport by id %s", transportId));
        // Spring Assert throws IllegalArgumentException unless the found transport is a CTS root.
        Assert.isTrue(
            TransportType.CTS_ROOT.equals(transport.getTransportType()),
            String.format("Transport %s (%s) was found but it's not a CTS root transport", transport.getTechnicalTransportId(), transport.getId())
        );
        // The existing ticket links are copied into the rebuilt request, so the append keeps the
        // same tickets.
        List<String> ticketIds = transportMapper.getTicketIdsByTransportId(transport.getId());
        CreateTransportRequest createTransportRequest = new CreateTransportRequest();
        createTransportRequest.setName(transport.getName());
        createTransportRequest.setExternalId(transport.getExternalId());
        createTransportRequest.setLandscapeId(transport.getLandscape().getId());
        createTransportRequest.setType(TransportType.CTS_ROOT);
        createTransportRequest.setTicketIds(ticketIds);

        CreateTransportResult createTransportResult = new CreateTransportResult(requestId, organizationId);
        createTransportResult.setCurrentUserName(currentUserName);
        createTransportResult.setCurrentUserEmail(currentUserEmail);
        createTransportResult.setInitialRequest(createTransportRequest);
        createTransportResult.setMode(CreateTransportResult.Mode.APPEND_TO_EXISTENT_TRANSPORT);
        createTransportResult.setStage(CreateTransportResult.Stage.PREPARE_DATA_FOR_UPDATE);
        createTransportResult.setExistentTransportId(transportId);
        IMap<String, CreateTransportResult> createProTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        createProTransportResultMap.put(requestId, createTransportResult);
    }

    /**
     * Runs in a Spring transaction, so a runtime exception rolls back the rows inserted here.
     * Precondition: a register method has stored an entry under requestId. The method builds and
     * persists the transport, then writes CREATED_SUCCESSFULLY and the new id back to the map.
     */
    @Transactional
    public Transport createOrUpdateTransport(
        @Header("requestId") String requestId
    ) {
        log.debug("createOrUpdateTransport(String requestId): {}", requestId);
        boolean batchMode = false;
        IMap<String, CreateTransportResult> createProTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        CreateTransportResult createTransportResult = createProTransportResultMap.get(requestId);
        // Only NEW_TRANSPORT entries are accepted. The mode check comes before any database work.
        boolean newTransportCreationMode = createTransportResult.getMode().equals(CreateTransportResult.Mode.NEW_TRANSPORT);
        if (!newTransportCreationMode) {
            throw new ApplicationException("APPEND_TO_EXISTENT_TRANSPORT mode is not allowed anymore");
        }

        if (newTransportCreationMode) {
            createTransportResult.setStage(CreateTransportResult.Stage.CREATION_IN_PROGRESS);
        } else {
            createTransportResult.setStage(CreateTransportResult.Stage.UPDATE_IN_PROGRESS);
        }
        CreateTransportRequest createTransportRequest = createTransportResult.getInitialRequest();
        String organizationId = createTransportResult.getOrganizationId();
        String currentUserName = createTransportResult.getCurrentUserName();
        String currentUserEmail = createTransportResult.getCurrentUserEmail();
        // Spring Assert failures surface as IllegalArgumentException, unlike the
        // ApplicationException thrown for the ticket and management-flag rules below.
        Assert.notNull(createTransportRequest.getName(), "Name is required");
        Assert.notNull(createTransportRequest.getLandscapeId(), "Landscape Id is required");
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(createTransportRequest.getLandscapeId(), organizationId);
        Assert.notNull(landscape, String.format("Couldn't find Landscape with id %s", createTransportRequest.getLandscapeId()));
        // At least two landscape items are required. Index 0 is always treated as the source and
        // later indexes as targets, so one item would leave nothing to transport to.
        Assert.isTrue(
            CollectionUtils.isNotEmpty(landscape.getLandscapeItems()) && landscape.getLandscapeItems().size() > 1,
            String.format("Landscape with id %s must have at least 2 items!", createTransportRequest.getLandscapeId())
        );
        // A transport must link to at least one ticket. An empty or null ticket id list stops
        // creation here.
        if (CollectionUtils.isEmpty(createTransportRequest.getTicketIds())) {
            throw new ApplicationException("It is not possible to create a Transport without linking to tickets");
        }

        // Use Integrated Transport Management flag is used only for regular transports but not for start transports
        if (createTransportResult.getInitialRequest().getStartTransportRequestId() == null && landscape.isUseIntegratedTransportManagement()) {
            throw new ApplicationException(
                String.format("Landscape %s has 'Use Integrated Transport Management' flag enabled so it's impossible to create a Transport", landscape.getName())
            );
        }

        String transportGroupId = null;
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(createTransportRequest.getTicketIds());
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        // Fills each ticket's active transports, which the group id search below reads.
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);

        //Group id from one of the request tickets is taken as the group id for new transport
        //Otherwise generate unique group id
        for (Ticket ticket : tickets) {
            if (CollectionUtils.isNotEmpty(ticket.getTransports())) {
                transportGroupId = ticket.getTransports().get(0).getGroupId();
            }
            if (transportGroupId != null) {
                break;
            }
        }
        if (transportGroupId == null) {
            transportGroupId = StringUtils.isNotBlank(createTransportRequest.getGroupId()) ? createTransportRequest.getGroupId() : UUID.randomUUID().toString();
        }
        // Written back onto the request because createNewTransport copies the group id from the
        // request, not from this local.
        createTransportRequest.setGroupId(transportGroupId);

        Transport transport;
        // Dispatches on platform and the integrated-management flag. PRO without the flag builds a
        // CTS_ROOT or FILE transport, and any other type is rejected. PRO with the flag uses
        // internal management. Every other platform goes to the CPI or API management path.
        if (landscape.getPlatform().equals(Platform.PRO) && !landscape.isUseIntegratedTransportManagement()) {
            if (TransportType.CTS_ROOT.equals(createTransportRequest.getType())) {
                transport = createProCtsTransport(createTransportRequest, landscape, currentUserEmail, organizationId);
            } else if (TransportType.FILE.equals(createTransportRequest.getType())) {
                transport = createProFileTransportUsingExternalTransportManagement(
                    createTransportRequest,
                    landscape,
                    currentUserEmail,
                    organizationId
                );
            } else {
                throw new ApplicationException(String.format("Transport Type %s is not expected", createTransportRequest.getType()));
            }
        } else if (landscape.getPlatform().equals(Platform.PRO)) {
            // Only start transports reach this call, because landscapes with the flag and no
            // startTransportRequestId were rejected above.
            transport = createProTransportUsingInternalTransportManagement(
                createTransportRequest,
                landscape,
                currentUserName,
                currentUserEmail,
                organizationId
            );
        } else {
            transport = createCpiOrApiMgmtTransport(createTransportRequest, landscape, currentUserEmail, organizationId, batchMode);
            // History edges are added only when exactly one ticket is linked; with several tickets
            // no edge is added.
            if (createTransportRequest.getTicketIds().size() == 1) {
                transportHistoryEdgeService.addEdgesToGraphBasedOnTriggeredTransport(
                    transport.getId(),
                    createTransportRequest.getTicketIds().get(0),
                    organizationId,
                    batchMode
                );
            }
        }
        // saveTransportConfigurationsForObjectVersionsInTransport reads transport.getLandscape(),
        // so the landscape is attached before the transport is returned.
        transport.setLandscape(landscape);
        createTransportResult.setStage(CreateTransportResult.Stage.CREATED_SUCCESSFULLY);
        createTransportResult.setCreatedTransportId(transport.getId());
        // Writes the updated stage and created transport id back under the same key, so later
        // readers of the map see the success.
        createProTransportResultMap.put(requestId, createTransportResult);
        return transport;
    }

    /**
     * Marks the current transport configuration of each eligible source item as used for a
     * particular version. It applies only to CLOUD_INTEGRATION transports on non-binary
     * landscapes; others return at once.
     */
    public void saveTransportConfigurationsForObjectVersionsInTransport(
        @Body Transport transport,
        @Header("currentUserName") String currentUserName
    ) {
        log.debug("#saveTransportConfigurationsForObjectVersionsInTransport(Transport transport, String currentUserName): {}, {}", transport, currentUserName);
        if (!RegistryType.CLOUD_INTEGRATION.equals(transport.getDeserializedAdditionalData().getRegistryType()) || transport.getLandscape().isBinary()) {
            return;
        }
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem() && transportItem.getDeserializedAdditionalData().isCanHaveTransportConfiguration()) {
                // Reads the stored configuration with real passwords (no stub) and with
                // validation, links and related-object info all turned off, since only the usage
                // flag is changed.
                CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService
                    .getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                        GetCurrentTransportConfigurationRequest.builder()
                            .organizationId(transport.getOrganizationId())
                            .landscapeId(transport.getLandscapeId())
                            .trackedObjectId(transportItem.getTrackedObjectId())
                            .trackedObjectType(transportItem.getTrackedObjectType())
                            .replacePasswordsWithStub(false)
                            .checkValidationErrors(false)
                            .addLinksToValidationErrors(false)
                            .initRelatedObjectInfo(false)
                            .build()
                    );

                // For CLOUD_INTEGRATION source items the configuration data is cast to the CPI
                // iFlow type. Any other type here would throw ClassCastException.
                CpiIflowTransportConfigurationData transportConfigurationData =
                    (CpiIflowTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();
                // Configurations already marked as used are skipped, so each one is saved at most
                // once across calls.
                if (transportConfigurationData.isUsedForParticularVersion()) {
                    continue;
                }
                //Previously unused version becomes used now
                transportConfigurationData.setUsedForParticularVersion(true);
                transportConfigurationServiceLocator.saveTransportConfiguration(
                    transport.getLandscapeId(),
                    transportItem.getTrackedObjectId(),
                    transportConfigurationData,
                    null,
                    true,
                    true,
                    transport.getOrganizationId(),
                    currentUserName
                );
            }
        }
    }

    /**
     * Returns at most one synchronization request. On the first call it moves the entry to
     * SOURCE_SYSTEM_SYNCHRONIZATION and targets the agent of the landscape's source item. Once
     * processSynchronizationResult has set alreadyTriedToPerformSynchronization, it instead ends
     * the request with an error and returns an empty list, so synchronization is attempted only
     * once.
     */
    public List<CttSynchronizationRequest> createSynchronizationRequests(
        @Header("requestId") String requestId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("createSynchronizationRequests(String requestId): {}", requestId);
        boolean batchMode = false;
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        CreateTransportResult createTransportResult = createTransportResultMap.get(requestId);
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        if (!createTransportResult.isAlreadyTriedToPerformSynchronization()) {
            CreateTransportRequest createTransportRequest = createTransportResult.getInitialRequest();
            Landscape landscape = landscapeDao.getByIdAndOrganizationId(createTransportRequest.getLandscapeId(), createTransportResult.getOrganizationId(), batchMode);
            // Index 0 is the source landscape item, whose agent holds the objects that need
            // synchronizing.
            LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
            Agent agent = agentDao.getByIdAndOrganizationId(sourceLandscapeItem.getAgentId(), createTransportResult.getOrganizationId(), batchMode);

            createTransportResult.setStage(CreateTransportResult.Stage.SOURCE_SYSTEM_SYNCHRONIZATION);
            // The stage is stored before the request is built, so the map shows synchronization as
            // started even while the request is being prepared.
            createTransportResultMap.put(requestId, createTransportResult);

            CttSynchronizationRequest cttSynchronizationRequest = prepareCttSynchronizationRequestForAgent(requestId, createTransportResult, agent);
            cttSynchronizationRequests.add(cttSynchronizationRequest);
        } else {
            // The second pass ends the creation as FAILED. The caller's errorMessage is added
            // after a fixed explanation, so the result is never blank.
            completeTransportUpdate(
                requestId,
                "Some source objects were determined as missing in CTT, synchronization has been processed, but new object versions were not found:\n" +
                    errorMessage
            );
        }

        return cttSynchronizationRequests;
    }

    /**
     * Handles the finished event of one synchronization. It finds the creation entry through the
     * request id header set in prepareCttSynchronizationRequestForAgent, records the event and its
     * synchronization id, and sets the flag that makes the next createSynchronizationRequests call
     * stop instead of synchronizing again.
     */
    public CreateTransportResult processSynchronizationResult(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#processSynchronizationResult(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        // The header key is the enum constant's name(). prepareCttSynchronizationRequestForAgent
        // stores the request id under the same key.
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(
            SynchronizationFinishedEvent.EventHeader.CREATE_TRANSPORT_REQUEST_ID.name()
        );
        CreateTransportResult createTransportResult = createTransportResultMap.get(requestId);
        createTransportResult.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
        createTransportResult.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
        createTransportResult.setAlreadyTriedToPerformSynchronization(true);
        createTransportResultMap.put(requestId, createTransportResult);
        return createTransportResult;
    }

    /**
     * Marks a creation request finished and records its end time and duration. A non-blank
     * errorMessage also sets stage FAILED. A blank or null one leaves the stage as it was, for
     * example CREATED_SUCCESSFULLY.
     */
    public void completeTransportUpdate(
        @Header("requestId") String requestId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#completeTransportUpdate(String requestId, String errorMessage): {}, {}", requestId, errorMessage);
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        CreateTransportResult createOrUpdateTransportResult = createTransportResultMap.get(requestId);
        createOrUpdateTransportResult.setFinished(true);
        createOrUpdateTransportResult.setEndTime(new Date());
        // Duration in milliseconds is end minus start. A start of 1000 ms and an end of 3500 ms
        // store 2500. A start time is required here.
        createOrUpdateTransportResult.setDuration(createOrUpdateTransportResult.getEndTime().getTime() - createOrUpdateTransportResult.getStartTime().getTime());
        if (StringUtils.isNotBlank(errorMessage)) {
            createOrUpdateTransportResult.setErrorMessage(errorMessage);
            createOrUpdateTransportResult.setStage(CreateTransportResult.Stage.FAILED);
        }
        createTransportResultMap.put(requestId, createOrUpdateTransportResult);
        // Results of start transports are sent on to the seda queue that finishes the
        // start-transports operation. Regular creations stop after the map update.
        if (createOrUpdateTransportResult.getInitialRequest().getStartTransportRequestId() != null) {
            producerTemplate.sendBody(
                "seda:finishStartTransportsOperationAfterTransportsCreation?purgeWhenStopping=true",
                createOrUpdateTransportResult
            );
        }
    }

    /**
     * Marks every transport item of one target landscape item as SKIPPED. This is allowed only for
     * CPI transports created with the import-only-iFlow-configuration option; anything else gets
     * an ApplicationException.
     */
    @Transactional
    public void skipImport(SkipImportRequest skipImportRequest, String organizationId, String currentUserName, String currentUserTechnicalId) {
        log.debug(
            "#skipImport(SkipImportRequest skipImportRequest, String organizationId, String currentUserName, String currentUserTechnicalId): {} {}, {}, {}",
            skipImportRequest,
            organizationId,
            currentUserName,
            currentUserTechnicalId
        );
        boolean batchMode = false;
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
            skipImportRequest.getTransportId(),
            organizationId,
            batchMode
        );
        Landscape landscape = transport.getLandscape();
        if (transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration() && Platform.CPI.equals(landscape.getPlatform())) {
            List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
            Map<String, LandscapeItem> landscapeItemMap = Utils.buildIdToObjectMap(landscapeItems, AbstractEntity::getId);
            LandscapeItem targetLandscapeItem = landscapeItemMap.get(skipImportRequest.getTargetLandscapeItemId());
            //changing transport item status to skipped
            for (TransportItem transportItem : transport.getTransportItems()) {
                if (transportItem.getLandscapeItemId().equals(skipImportRequest.getTargetLandscapeItemId())) {
                    transportItem.setStatus(TransportItemStatus.SKIPPED);
                    transportDao.updateTransportItem(transportItem, batchMode);
                }
            }
            //moving transport to waiting for approval if necessary
            transportStatusTransitionService.moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(transport, targetLandscapeItem, currentUserName);
            //if the last target system is skipped the whole transport get status imported
            LandscapeItem lastLandscapeItem = landscapeItems.get(landscapeItems.size() - 1);
            // The comparison is with the last landscape item in list order. Skipping an earlier
            // target only triggers the approval transition above.
            if (skipImportRequest.getTargetLandscapeItemId().equals(lastLandscapeItem.getId())) {
                transportStatusTransitionService.moveTransportToImportedOrRevertedIfNecessary(transport, currentUserName, currentUserTechnicalId);
            }
        } else {
            throw new ApplicationException("It is possible to skip import only for CPI transports created with \"only configuration\" option");
        }
    }

    /**
     * Re-encrypts, from their open values, the password parameters of every source channel in a
     * PRO INTEGRATION_DIRECTORY transport linked to a MIGRATION ticket. The checks run in order,
     * each throwing ApplicationException, before any configuration is touched.
     */
    @Transactional
    public void migratePasswordsIfPossible(String id, String organizationId, String currentUserName) {
        log.debug("#migratePasswordsIfPossible(String id, String organizationId): {}, {}", id, organizationId);
        Transport transport = transportSearchService.getTransportByIdWithLinks(id, organizationId);
        if (transport == null) {
            throw new ApplicationException(String.format("Cannot find Transport by id %s", id));
        }

        Landscape landscape = transport.getLandscape();
        if (!Platform.PRO.equals(landscape.getPlatform())) {
            throw new ApplicationException("This operation is available only for PRO Landscapes");
        }
        if (!RegistryType.INTEGRATION_DIRECTORY.equals(transport.getDeserializedAdditionalData().getRegistryType())) {
            throw new ApplicationException("This operation is available only for Transports with INTEGRATION_DIRECTORY registry type");
        }
        transportValidationService.validateIfItIsPossibleToPerformOperation(transport, "'Migrate passwords if possible'");

        // At least one linked ticket must be of type MIGRATION. The loop stops at the first such
        // ticket.
        boolean transportIsLinkedWithMigrationProTicket = false;
        for (Ticket ticket : transport.getTickets()) {
            if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
                transportIsLinkedWithMigrationProTicket = true;
                break;
            }
        }
        if (!transportIsLinkedWithMigrationProTicket) {
            throw new ApplicationException("This operation is available only for Transports linked with Migration Tickets");
        }

        boolean channelsFound = false;
        for (TransportItem sourceTransportItem : transport.getTransportItems()) {
            // Source items whose tracked object is missing are logged with their XI reference
            // metadata and skipped, so they count neither as channels nor as failures.
            if (sourceTransportItem.getTrackedObject() == null) {
                log.warn("tracked object is null for source transport item {} ({})", sourceTransportItem.getId(), sourceTransportItem.getDeserializedAdditionalData().getXiReferenceMetadata());
                continue;
            }
            if (
                sourceTransportItem.isSourceTransportItem() && TrackedObjectType.CHANNEL.equals(sourceTransportItem.getTrackedObject().getObjectType())
            ) {
                channelsFound = true;
                TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
                // Unlike the usage-flag path, validation errors are checked here. Passwords are
                // read without stubs so their open values are available.
                CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService
                    .getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                        GetCurrentTransportConfigurationRequest.builder()
                            .organizationId(organizationId)
                            .landscapeId(landscape.getId())
                            .trackedObjectId(sourceTrackedObject.getId())
                            .trackedObjectType(sourceTrackedObject.getObjectType())
                            .replacePasswordsWithStub(false)
                            .checkValidationErrors(true)
                            .addLinksToValidationErrors(false)
                            .initRelatedObjectInfo(false)
                            .build()
                    );

                TransportConfigurationData transportConfigurationData = currentTransportConfiguration.getTransportConfigurationData();
                // For a CHANNEL source item on a PRO landscape the configuration is cast to the
                // PRO channel type; any other type would throw ClassCastException.
                ProChannelTransportConfigurationData proChannelTransportConfigurationData =
                    (ProChannelTransportConfigurationData) transportConfigurationData;

                // Password parameters can sit in either list, so adapter-specific attributes and
                // module parameters both go through the same replacement.
                for (TransportConfigurationParameterData transportConfigurationParameterData : proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters()) {
                    replacePasswordsIfPossible(sourceTransportItem, transportConfigurationParameterData);
                }
                for (TransportConfigurationParameterData transportConfigurationParameterData : proChannelTransportConfigurationData.getModuleParameters()) {
                    replacePasswordsIfPossible(sourceTransportItem, transportConfigurationParameterData);
                }

                // The changed data object is saved back. replacePasswordsIfPossible edited its
                // parameter entries in place.
                transportConfigurationServiceLocator.saveTransportConfiguration(
                    landscape.getId(),
                    sourceTrackedObject.getId(),
                    transportConfigurationData,
                    null,
                    false,
                    true,
                    organizationId,
                    currentUserName
                );
            }
        }
        // If no source CHANNEL item exists, nothing was saved and the operation fails with the
        // transport's technical id.
        if (!channelsFound) {
            throw new ApplicationException(String.format("Transport %s doesn't have any channels", transport.getTechnicalTransportId()));
        }
    }

    /**
     * Re-checks the security content references recorded as not found on one transport item
     * against the storage of its landscape item's agent. It then saves the references that are
     * still missing, so the list can shrink to empty.
     */
    @Transactional
    public void checkSecurityContent(String transportItemId, String organizationId) {
        boolean batchMode = false;
        TransportItem transportItem = transportMapper.getTransportItemByIdAndOrganizationId(transportItemId, organizationId);
        if (transportItem == null) {
            throw new ApplicationException(String.format("Cannot find TransportItem by id %s", transportItemId));
        }
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportItem.getTransportId(), organizationId, batchMode);
        Landscape landscape = transport.getLandscape();
        Map<String, LandscapeItem> landscapeItemsMap = Utils.buildIdToObjectMap(landscape.getLandscapeItems(), AbstractEntity::getId);

        List<SecurityContentReference> securityContentReferences = transportItem.getDeserializedAdditionalData().getNotFoundSecurityContentReferences();
        // The agent comes from the landscape item the transport item belongs to, looked up in the
        // map of the transport's own landscape.
        SecurityContentReferenceStorage securityContentReferenceStorage = cpiSecurityContentReferenceService.getSecurityContentReferenceStorage(
            landscapeItemsMap.get(transportItem.getLandscapeItemId()).getAgentId(), false
        );

        List<SecurityContentReference> notFoundSecurityContentReferences = cpiSecurityContentReferenceService.checkSecurityContentReferences(
            securityContentReferences, securityContentReferenceStorage
        );

        transportItem.getDeserializedAdditionalData().setNotFoundSecurityContentReferences(notFoundSecurityContentReferences);
        // The additional data is serialized before the update, so the mapper writes the new
        // not-found list and not the old serialized form.
        transportItem.serializeAdditionalData();
        transportMapper.updateTransportItem(transportItem);
    }

    /**
     * Builds a PRO CTS root transport plus one child transport per CTS child id. The root is
     * inserted first; each child is then inserted with its items; every child and the root are
     * linked to every request ticket; finally the root is linked to each child.
     */
    private Transport createProCtsTransport(CreateTransportRequest createTransportRequest, Landscape landscape, String currentUserEmail, String organizationId) {
        Assert.isTrue(StringUtils.isNotBlank(createTransportRequest.getExternalId()), "CTS Transport Request is required");
        Transport rootCtsTransportEntry = createNewTransport(createTransportRequest, landscape, currentUserEmail, organizationId);
        // The root is numbered and inserted before any child, so it always gets the lower
        // technical number.
        insertTransport(rootCtsTransportEntry, transportIdPrefix, false);
        List<String> childCtsTransportIds = new ArrayList<>();

        // The children are the union of keys from both request maps. A child can contribute
        // tracked objects, XI reference metadata or both, and a child in both maps is handled
        // once.
        Set<String> ctsChildIds = new HashSet<>();
        ctsChildIds.addAll(createTransportRequest.getCtsChildIdToTrackedObjectIds().keySet());
        ctsChildIds.addAll(createTransportRequest.getCtsChildIdToXiReferenceMetadataList().keySet());

        for (String ctsChildId : ctsChildIds) {
            TrackedObject ctsChild = trackedObjectDao.getById(ctsChildId, false);
            // This is null when the child appears only in the XI metadata map. isNotEmpty below
            // then skips tracked-object items for it.
            List<String> trackedObjectIds = createTransportRequest.getCtsChildIdToTrackedObjectIds().get(ctsChildId);

            CreateTransportRequest createCtsTransportItemRequest = new CreateTransportRequest();
            createCtsTransportItemRequest.setName(ctsChild.getName());
            createCtsTransportItemRequest.setType(TransportType.CTS_CHILD);
            createCtsTransportItemRequest.setGroupId(createTransportRequest.getGroupId());
            createCtsTransportItemRequest.setTicketIds(createTransportRequest.getTicketIds());
            createCtsTransportItemRequest.setExternalId(ctsChild.getDeserializedAdditionalData().getExternalVersionId());
            createCtsTransportItemRequest.setLandscapeId(createTransportRequest.getLandscapeId());
            createCtsTransportItemRequest.setTrackedObjectIds(trackedObjectIds);
            Transport childCtsTransportEntry = createNewTransport(createCtsTransportItemRequest, landscape, currentUserEmail, organizationId);

            List<TransportItem> childCtsTransportEntryItems = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(trackedObjectIds)) {
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                trackedObjectSearchCriteria.setTrackedObjectIds(createCtsTransportItemRequest.getTrackedObjectIds());
                // Items read childCtsTransportEntry.getId() while they are built, before the child
                // row is inserted further down.
                childCtsTransportEntryItems.addAll(createTransportItems(trackedObjectSearchCriteria, childCtsTransportEntry, landscape));
            }

            List<XiReferenceMetadata> xiReferenceMetadataList = createTransportRequest.getCtsChildIdToXiReferenceMetadataList().get(ctsChildId);
            if (CollectionUtils.isNotEmpty(xiReferenceMetadataList)) {
                childCtsTransportEntryItems.addAll(createTransportItems(xiReferenceMetadataList, childCtsTransportEntry, landscape));
            }
            // The child is inserted after its items are built but before they are added, so the
            // items' rows follow the transport row.
            insertTransport(childCtsTransportEntry, transportIdPrefix, false);

            // Each child transport is linked to every ticket of the request, the same set the root
            // gets below.
            for (String ticketId : createTransportRequest.getTicketIds()) {
                transportMapper.addLinkBetweenTransportAndTicket(childCtsTransportEntry.getId(), ticketId);
            }
            childCtsTransportIds.add(childCtsTransportEntry.getId());

            for (TransportItem childCtsTransportEntryItem : childCtsTransportEntryItems) {
                transportMapper.addTransportItem(childCtsTransportEntryItem);
            }
        }
        for (String ticketId : createTransportRequest.getTicketIds()) {
            transportMapper.addLinkBetweenTransportAndTicket(rootCtsTransportEntry.getId(), ticketId);
        }

        // Root-to-child links are added only after every child exists.
        for (String childCtsTransportId : childCtsTransportIds) {
            transportDao.addCtsTransportLink(rootCtsTransportEntry.getId(), childCtsTransportId, false);
        }
        return rootCtsTransportEntry;
    }

    /**
     * Builds a PRO FILE transport whose items come from tracked object ids and from XI reference
     * metadata, either or both. Unlike createAndSaveTransportWithTransportItems, it neither checks
     * ticket status nor requires at least one item.
     */
    private Transport createProFileTransportUsingExternalTransportManagement(
        CreateTransportRequest createTransportRequest,
        Landscape landscape,
        String currentUserEmail,
        String organizationId
    ) {
        Transport transport = createNewTransport(createTransportRequest, landscape, currentUserEmail, organizationId);
        List<TransportItem> transportItems = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(createTransportRequest.getTrackedObjectIds())) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setTrackedObjectIds(createTransportRequest.getTrackedObjectIds());
            transportItems.addAll(createTransportItems(trackedObjectSearchCriteria, transport, landscape));
        }
        if (CollectionUtils.isNotEmpty(createTransportRequest.getXiReferenceMetadataList())) {
            transportItems.addAll(createTransportItems(createTransportRequest.getXiReferenceMetadataList(), transport, landscape));
        }

        // Inserted after the items are built and before they are added. Ticket links and item rows
        // follow the transport row.
        insertTransport(transport, transportIdPrefix, false);
        for (String ticketId : createTransportRequest.getTicketIds()) {
            transportMapper.addLinkBetweenTransportAndTicket(transport.getId(), ticketId);
        }

        for (TransportItem transportItem : transportItems) {
            transportMapper.addTransportItem(transportItem);
        }
        return transport;
    }

    /**
     * Builds a PRO transport, first filling the request from the source system. Without integrated
     * management it copies the object versions of an existing file transport. With integrated
     * management and a REPOSITORY or INTEGRATION_DIRECTORY registry, it exports the selected
     * objects and keeps the export file as a blob.
     */
    private Transport createProTransportUsingInternalTransportManagement(
        CreateTransportRequest createTransportRequest,
        Landscape landscape,
        String currentUserName,
        String currentUserEmail,
        String organizationId
    ) {
        // The agent of the source item (index 0) is used for every source-system call and for the
        // missing-dependency message.
        Agent agent = landscape.getLandscapeItems().get(0).getAgent();
        if (!landscape.isUseIntegratedTransportManagement()) {
            Assert.isTrue(StringUtils.isNotBlank(createTransportRequest.getExternalId()), "External Transport ID is required");
            if (piTransportService == null) {
                throw new MissingDependenciesForTransportFunctionalityException(agent.getUrl());
            }

            ProTransport proFileTransport = piTransportService.findFileTransportOnSourceSystem(landscape, createTransportRequest.getExternalId());
            // Replaces any tracked object ids in the request with the versions found in the
            // external file transport.
            createTransportRequest.setTrackedObjectIds(proFileTransport.getTrackedObjectVersionIds());
        } else {
            if (RegistryType.REPOSITORY.equals(createTransportRequest.getRegistryType())
                || RegistryType.INTEGRATION_DIRECTORY.equals(createTransportRequest.getRegistryType())) {
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                trackedObjectSearchCriteria.setTrackedObjectIds(createTransportRequest.getTrackedObjectIds());
                // Deleted tracked objects are left out of the export, even if their ids were
                // requested.
                trackedObjectSearchCriteria.setIsDeleted(false);
                List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
                if (transportServiceBeanClient == null) {
                    throw new MissingDependenciesForTransportFunctionalityException(agent.getUrl());
                }
                ExportResult exportResult = null;
                if (RegistryType.REPOSITORY.equals(createTransportRequest.getRegistryType())) {
                    Map<String, TrackedObject> trackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);

                    //validating that parent objects of the selected objects are selected as well
                    Set<String> notAddedTrackedObjectNamesWithType = new HashSet<>();
                    for (TrackedObject trackedObject : trackedObjects) {
                        // Objects whose type has no parent type need no parent check.
                        TrackedObjectType parentObjectType = TrackedObjectType.getParentTypeByChildType(trackedObject.getObjectType());
                        if (parentObjectType != null) {
                            validateRelatedObjectsPresence(agent, trackedObjectMap, trackedObject, parentObjectType, notAddedTrackedObjectNamesWithType);
                        }
                    }
                    // Every missing parent is collected before throwing, so one message names all
                    // the objects that must be added to the ticket.
                    if (CollectionUtils.isNotEmpty(notAddedTrackedObjectNamesWithType)) {
                        throw new TransportCreationValidationException(
                            String.format(
                                "The following Tracked Objects should be added to the Ticket:\n%s.\nOtherwise Transport will not be successful\n",
                                StringUtils.join(notAddedTrackedObjectNamesWithType, ",\n")
                            )
                        );
                    }
                    exportResult = transportServiceBeanClient.exportRepositoryXiObjectsByTrackedObjectsHavingUnifiedSoftwareComponentId(agent, trackedObjects);
                } else {
                    List<String> folderNames = new ArrayList<>();
                    for (TrackedObject trackedObject : trackedObjects) {
                        // Folder names come from swcName, skipping empty values and the root "/".
                        // If none remain, no export runs and exportResult stays null.
                        if (StringUtils.isNotEmpty(trackedObject.getSwcName()) && !"/".equals(trackedObject.getSwcName())) {
                            folderNames.add(trackedObject.getSwcName());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(folderNames)) {
                        exportResult = transportServiceBeanClient.exportIntegrationDirectoryFolders(agent, folderNames);
                    }
                }
                if (exportResult != null) {
                    try {
                        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
                        blobStoreEntry.setEntryType(BlobStoreEntryType.PRO_EXPORT_FILE);
                        blobStoreEntry.setPayload(exportResult.getExportFile());
                        blobStoreEntry.setCreationDate(new Date());
                        blobStoreEntry.setCreatedBy(currentUserName);
                        blobStoreEntry.setOrganizationId(organizationId);
                        // The payload is compressed before the insert, so the stored blob is the
                        // compressed form.
                        blobStoreEntry.compress();
                        blobStoreEntryMapper.insert(blobStoreEntry);
                        // Stored on the request because createNewTransport copies the export file
                        // id from the request onto the transport.
                        createTransportRequest.setExportFileId(blobStoreEntry.getId());
                        if (RegistryType.REPOSITORY.equals(createTransportRequest.getRegistryType())) {
                            // Only REPOSITORY exports set the external id, taken from the export's
                            // transport id. INTEGRATION_DIRECTORY transports keep the request's
                            // external id.
                            createTransportRequest.setExternalId(exportResult.getTransportId().toString());
                        }
                    } catch (IOException ex) {
                        log.error("Cannot create Blob Store Entry: ", ex);
                        throw new ApplicationException(ex);
                    }
                }
            }
        }
        Transport transport = createAndSaveTransportWithTransportItems(createTransportRequest, landscape, currentUserEmail, organizationId);
        // Only INTEGRATION_DIRECTORY transports are validated. The status must be CREATED on a
        // landscape that requires approval, or IN_PROGRESS on one that does not.
        if (
            RegistryType.INTEGRATION_DIRECTORY.equals(transport.getDeserializedAdditionalData().getRegistryType())
                && (
                (TransportStatus.CREATED.equals(transport.getStatus()) && landscape.isRequireTransportApproval())
                    || (TransportStatus.IN_PROGRESS.equals(transport.getStatus()) && !landscape.isRequireTransportApproval())
            )
        ) {
            transportValidationService.validateTransport(transport.getId(), organizationId, false);
        }
        return transport;
    }

    /**
     * Adds "name (type)" for each parent of the expected type that is not among the selected
     * objects. The set means a parent shared by several children is reported once.
     */
    private void validateRelatedObjectsPresence(
        Agent agent,
        Map<String, TrackedObject> trackedObjectMap,
        TrackedObject trackedObject,
        TrackedObjectType parentTrackedObjectType,
        Set<String> notAddedTrackedObjectNamesWithType
    ) {
        // The organization id comes from the agent, not from the request.
        List<TrackedObject> parentObjects = trackedObjectsServiceFacade.getAllParentObjects(Collections.singletonList(trackedObject.getId()), agent.getOrganizationId(), false);
        for (TrackedObject parentObject : parentObjects) {
            if (parentTrackedObjectType.equals(parentObject.getObjectType())) {
                TrackedObject parentTrackedObject = trackedObjectMap.get(parentObject.getId());
                if (parentTrackedObject == null) {
                    notAddedTrackedObjectNamesWithType.add(String.format("%s (%s)", parentObject.getName(), parentObject.getObjectType()));
                }
            }
        }
    }

    /**
     * Builds a transport for CPI or any other non-PRO platform. For CPI it first rejects Draft
     * objects and computes a warning about external resources (non-binary) or unsupported
     * references (binary). The warning is stored on the transport but does not stop creation.
     */
    private Transport createCpiOrApiMgmtTransport(CreateTransportRequest createTransportRequest, Landscape landscape, String currentUserEmail, String organizationId, boolean batchMode) {
        Assert.notEmpty(createTransportRequest.getTrackedObjectIds(), "At least one Tracked Object is required");
        String warningMessage = null;
        if (Platform.CPI.equals(landscape.getPlatform())) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setTrackedObjectIds(createTransportRequest.getTrackedObjectIds());
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

            List<TrackedObject> iFlows = new ArrayList<>();
            Set<TrackedObject> externalResourcesFromTransport = new HashSet<>();
            for (TrackedObject trackedObject : trackedObjects) {
                // The match is case-sensitive on the exact version string "Draft". Any such object
                // stops creation before anything is saved.
                if ("Draft".equals(trackedObject.getVersion())) {
                    throw new TransportCreationValidationException(
                        String.format("Tracked Object %s is in Draft state. So it is not possible to create a Transport.", trackedObject.getName())
                    );
                }
                if (TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
                    iFlows.add(trackedObject);
                } else if (TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType())) {
                    // External resources already selected for the transport are collected so the
                    // non-binary check can leave them out of the missing list.
                    externalResourcesFromTransport.add(trackedObject);
                }
            }

            if (!landscape.isBinary()) {
                warningMessage = validateThatTransportContainsAllExternalResources(iFlows, externalResourcesFromTransport, landscape, batchMode);
            } else {
                warningMessage = validateThatTransportDoesNotHaveObjectsWithNotSupportedReferences(iFlows);
            }
        }

        Transport transport = createAndSaveTransportWithTransportItems(createTransportRequest, landscape, currentUserEmail, organizationId);

        // With a single argument, isNoneBlank behaves like isNotBlank. The empty string returned
        // when nothing is missing therefore stores no warning.
        if (StringUtils.isNoneBlank(warningMessage)) {
            transport.getDeserializedAdditionalData().setWarningMessage(warningMessage);
            transport.serializeAdditionalData();
            // The warning is written after insertion, so an update of the already inserted
            // transport is needed.
            transportDao.update(transport, batchMode);
        }
        if (
            (TransportStatus.CREATED.equals(transport.getStatus()) && landscape.isRequireTransportApproval())
                || (TransportStatus.IN_PROGRESS.equals(transport.getStatus()) && !landscape.isRequireTransportApproval())
        ) {
            transportValidationService.validateTransport(transport.getId(), organizationId, false);
        }

        return transport;
    }

    /**
     * Builds a warning listing external resources that iFlows in the transport reference but that
     * are not in the transport. It gives their current names and the names they would get on the
     * first target landscape item, then lists the affected iFlows. Returns "" when no iFlow has
     * such a reference.
     */
    private String validateThatTransportContainsAllExternalResources(
        List<TrackedObject> iFlows,
        Set<TrackedObject> externalResourcesFromTransport,
        Landscape landscape,
        boolean batchMode
    ) {
        Map<TrackedObjectType, Set<String>> objectTypeToOldResourcesNamesMap = new HashMap<>();
        objectTypeToOldResourcesNamesMap.put(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>());
        objectTypeToOldResourcesNamesMap.put(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>());
        objectTypeToOldResourcesNamesMap.put(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>());

        Map<TrackedObjectType, Set<String>> objectTypeToNewResourcesNamesMap = new HashMap<>();
        objectTypeToNewResourcesNamesMap.put(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>());
        objectTypeToNewResourcesNamesMap.put(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>());
        objectTypeToNewResourcesNamesMap.put(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>());
        objectTypeToNewResourcesNamesMap.put(TrackedObjectType.CPI_IFLOW, new HashSet<>());

        for (TrackedObject iFlow : iFlows) {
            // Only first-level children are inspected. A child counts when it is an
            // external-resource type and not one of the objects selected for the transport.
            List<TrackedObject> referenceResources = trackedObjectsServiceFacade.getChildObjects1stLevel(
                iFlow.getAgentId(), iFlow.getId(), iFlow.getOrganizationId(), batchMode
            ).stream().filter(
                trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType())
                    && !externalResourcesFromTransport.contains(trackedObject)
            ).collect(Collectors.toList());
            if (referenceResources.isEmpty()) {
                continue;
            }

            Map<TrackedObjectType, Set<String>> objectTypeToNamesMap = referenceResources.stream().collect(
                Collectors.groupingBy(
                    TrackedObject::getObjectType,
                    Collectors.mapping(TrackedObject::getName, Collectors.toSet())
                )
            );
            // Old names are the resources' current names. They are collected per type across all
            // iFlows, so a resource shared by two iFlows is listed once.
            objectTypeToOldResourcesNamesMap.get(TrackedObjectType.SCRIPT_COLLECTION).addAll(
                objectTypeToNamesMap.getOrDefault(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>())
            );
            objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_MESSAGE_MAPPING).addAll(
                objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>())
            );
            objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_FUNCTION_LIBRARIES).addAll(
                objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>())
            );

            // New names come from CpiTransportConfigurationUtils for the first target landscape
            // item. These are the names the target agent would need to have.
            objectTypeToNamesMap = referenceResources.stream().collect(
                Collectors.groupingBy(
                    TrackedObject::getObjectType,
                    Collectors.mapping(
                        trackedObject -> CpiTransportConfigurationUtils.createNewTechnicalName(
                            trackedObject.getName(),
                            landscape.getFirstTargetLandscapeItem(),
                            trackedObject.getObjectType(),
                            landscape
                        ),
                        Collectors.toSet()
                    )
                )
            );
            objectTypeToNewResourcesNamesMap.get(TrackedObjectType.SCRIPT_COLLECTION).addAll(
                objectTypeToNamesMap.getOrDefault(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>())
            );
            objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_MESSAGE_MAPPING).addAll(
                objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>())
            );
            objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_FUNCTION_LIBRARIES).addAll(
                objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>())
            );
            // An iFlow name is added only when it has at least one missing resource, so an empty
            // set here means nothing is missing.
            objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_IFLOW).add(iFlow.getName());
        }
        if (objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_IFLOW).isEmpty()) {
            return "";
        }
        // %n in String.format gives the platform line separator. Each set is joined with ", ", so
        // an empty type prints an empty list.
        return String.format(
            "Transport doesn't contain the following external resources.%n" +
                "Script collections: %s%n" +
                " Message mappings: %s%n" +
                " Function libraries: %s%n" +
                "So if target agent doesn't contain the following external resources.%n" +
                "Script collections: %s%n" +
                " Message mappings: %s%n" +
                " Function libraries: %s%n" +
                "Then the following iFlows won't work after transport:%n%s.",
            StringUtils.join(objectTypeToOldResourcesNamesMap.get(TrackedObjectType.SCRIPT_COLLECTION), ", "),
            StringUtils.join(objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_MESSAGE_MAPPING), ", "),
            StringUtils.join(objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_FUNCTION_LIBRARIES), ", "),
            StringUtils.join(objectTypeToNewResourcesNamesMap.get(TrackedObjectType.SCRIPT_COLLECTION), ", "),
            StringUtils.join(objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_MESSAGE_MAPPING), ", "),
            StringUtils.join(objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_FUNCTION_LIBRARIES), ", "),
            StringUtils.join(objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_IFLOW), ", ")
        );
    }

    /**
     * For binary landscapes, returns one line per iFlow with unsupported references, each
     * reference written as type:name. Returns "" when no iFlow has any.
     */
    private String validateThatTransportDoesNotHaveObjectsWithNotSupportedReferences(List<TrackedObject> iFlows) {
        return iFlows.stream().filter(
            iFlow -> !iFlow.getDeserializedAdditionalData().getNotSupportedArtifactReferences().isEmpty()
        ).map(
            iFlow -> String.format(
                "IFlow %s has references that are not supported: %s",
                iFlow.getName(),
                iFlow.getDeserializedAdditionalData()
                    .getNotSupportedArtifactReferences()
                    .stream().map(
                        (CpiArtifactReference reference) -> String.format(
                            "%s:%s",
                            reference.getType(),
                            reference.getName()
                        )
                    ).collect(Collectors.joining(", "))
            )
        ).collect(Collectors.joining("\n"));
    }

    /**
     * Shared creation for non-CTS paths. It requires every request ticket to be IN_TRANSPORT,
     * builds items from the tracked object ids, then inserts the transport, its items and its
     * ticket links in that order.
     */
    private Transport createAndSaveTransportWithTransportItems(CreateTransportRequest createTransportRequest, Landscape landscape, String currentUserEmail, String organizationId) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(createTransportRequest.getTicketIds());
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
        // Keeps, in place, only tickets that are not IN_TRANSPORT. A non-empty remainder is
        // exactly the list the error message names.
        CollectionUtils.filter(tickets, ticket -> !TicketStatus.IN_TRANSPORT.equals(ticket.getStatus()));
        if (CollectionUtils.isNotEmpty(tickets)) {
            throw new ApplicationException(
                String.format(
                    "The following Tickets are not in IN_TRANSPORT status:\n%s.\nSo it's impossible to create Transports",
                    StringUtils.join(tickets, ",")
                )
            );
        }

        Transport transport = createNewTransport(createTransportRequest, landscape, currentUserEmail, organizationId);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(createTransportRequest.getTrackedObjectIds());
        List<TransportItem> transportItems = createTransportItems(trackedObjectSearchCriteria, transport, landscape);
        // Fails when every object was filtered out by type or agent in createTransportItems. The
        // message lists the allowed types.
        Assert.notEmpty(
            transportItems,
            String.format(
                "At least one Transport Item is required. Check that you've selected at least one object of types %s.",
                StringUtils.join(TrackedObjectType.getAllowedForTransport(), ", ")
            )
        );

        insertTransport(transport, transportIdPrefix, false);

        for (TransportItem transportItem : transportItems) {
            transportMapper.addTransportItem(transportItem);
        }
        // Items are attached to the returned transport, so later steps such as
        // saveTransportConfigurationsForObjectVersionsInTransport can iterate them without
        // reloading.
        transport.setTransportItems(transportItems);

        for (String ticketId : createTransportRequest.getTicketIds()) {
            transportMapper.addLinkBetweenTransportAndTicket(transport.getId(), ticketId);
        }
        return transport;
    }

    /**
     * Builds an unsaved, active transport from the request. Status defaults to CREATED when the
     * landscape requires approval and IN_PROGRESS otherwise. CPI landscapes then override it from
     * the approval flag of the first target item.
     */
    private Transport createNewTransport(CreateTransportRequest createTransportRequest, Landscape landscape, String currentUserEmail, String organizationId) {
        Transport transport = new Transport();
        transport.setName(createTransportRequest.getName());
        transport.setLandscapeId(landscape.getId());
        transport.setCreationDate(new Date());
        transport.setCreatedBy(currentUserEmail);
        transport.setOrganizationId(organizationId);
        transport.setExportFileId(createTransportRequest.getExportFileId());
        transport.setGroupId(createTransportRequest.getGroupId());
        transport.setStatus(landscape.isRequireTransportApproval() ? TransportStatus.CREATED : TransportStatus.IN_PROGRESS);
        transport.setActive(true);

        Transport.AdditionalData deserializedAdditionalData = transport.getDeserializedAdditionalData();
        // PRO transports take their type and external id from the request. Registry type and SWC
        // name are kept only under integrated management.
        if (landscape.getPlatform().equals(Platform.PRO)) {
            transport.setTransportType(createTransportRequest.getType());
            transport.setExternalId(createTransportRequest.getExternalId());
            if (landscape.isUseIntegratedTransportManagement()) {
                deserializedAdditionalData.setRegistryType(createTransportRequest.getRegistryType());
                deserializedAdditionalData.setSwcName(createTransportRequest.getSwcName());
            }
        } else if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
            deserializedAdditionalData.setRegistryType(createTransportRequest.getRegistryType());
            // Also resets the status from the first target item, replacing the landscape-level
            // default set above.
            fillLandscapeItemIdToLandscapeItemApprovalData(landscape, transport);
            deserializedAdditionalData.setImportOnlyIFlowConfiguration(createTransportRequest.isImportOnlyIFlowConfiguration());
        } else if (Platform.CPI.equals(landscape.getPlatform())) {
            deserializedAdditionalData.setRegistryType(createTransportRequest.getRegistryType());
            deserializedAdditionalData.setImportOnlyIFlowConfiguration(createTransportRequest.isImportOnlyIFlowConfiguration());
            LandscapeItem secondLandscapeItem = landscape.getLandscapeItems().get(1);
            // Binary CPI uses the same first-target rule for status but keeps no per-item approval
            // data.
            transport.setStatus(secondLandscapeItem.isRequireApproval() ? TransportStatus.CREATED : TransportStatus.IN_PROGRESS);
        } else {
            deserializedAdditionalData.setRegistryType(createTransportRequest.getRegistryType());
        }
        // Serialization runs after every additional-data change, so the serialized form matches
        // what was set.
        transport.serializeAdditionalData();
        return transport;
    }

    /**
     * Creates a WAITING_FOR_APPROVAL entry for every landscape item that requires approval; the
     * source item is included if it is flagged. For items [S, A requiring approval, B], the map is
     * {A: waiting} and the status is CREATED. If only B required approval, the status would be
     * IN_PROGRESS.
     */
    private void fillLandscapeItemIdToLandscapeItemApprovalData(Landscape landscape, Transport transport) {
        Map<String, LandscapeItemApprovalData> landscapeItemIdToLandscapeItemApprovalData = new HashMap<>();
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            if (landscapeItem.isRequireApproval()) {
                LandscapeItemApprovalData landscapeItemApprovalData = new LandscapeItemApprovalData();
                landscapeItemApprovalData.setLandscapeItemId(landscapeItem.getId());
                landscapeItemApprovalData.setLandscapeItemStatus(LandscapeItemStatus.WAITING_FOR_APPROVAL);
                landscapeItemIdToLandscapeItemApprovalData.put(landscapeItem.getId(), landscapeItemApprovalData);
            }
        }
        transport.getDeserializedAdditionalData().setLandscapeItemIdToLandscapeItemApprovalData(landscapeItemIdToLandscapeItemApprovalData);
        // Index 1 is the first target. Landscapes reaching here have at least two items, as
        // checked in createOrUpdateTransport.
        LandscapeItem secondLandscapeItem = landscape.getLandscapeItems().get(1);
        transport.setStatus(secondLandscapeItem.isRequireApproval() ? TransportStatus.CREATED : TransportStatus.IN_PROGRESS);
    }

    /**
     * For each accepted tracked object, builds a chain of one source item plus one target item per
     * later landscape item, each target pointing to the item before it. Two objects on a
     * three-item landscape give six items: S1, T1a, T1b, S2, T2a, T2b.
     */
    private List<TransportItem> createTransportItems(
        TrackedObjectSearchCriteria trackedObjectSearchCriteria,
        Transport transport,
        Landscape landscape
    ) {
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);
        List<TransportItem> transportItems = new ArrayList<>();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        for (TrackedObject trackedObject : trackedObjects) {
            // Objects of types not allowed for transport are logged and skipped rather than
            // failing the request.
            if (!trackedObject.getObjectType().allowedForTransport()) {
                log.warn("Object Type {} is not allowed for Transport creation", trackedObject.getObjectType());
                continue;
            }
            // An object must belong to the source landscape item's agent. Objects from other
            // agents are logged and skipped.
            if (!trackedObject.getAgentId().equals(sourceLandscapeItem.getAgentId())) {
                log.warn(
                    "Source Tracked Object must have agentId which is equal to source Landscape Item's agentId: {} != {}",
                    trackedObject.getAgentId(),
                    sourceLandscapeItem.getAgentId()
                );
                continue;
            }

            TransportItem sourceTransportItem = createSourceTransportItem(transport, landscape, sourceLandscapeItem, trackedObject);
            transportItems.add(sourceTransportItem);

            // The chain uses item ids before anything is inserted, so getId must already return a
            // value on a new item.
            String prevTransportItemId = sourceTransportItem.getId();
            //We skip the first landscape item since it's the source one
            for (int i = 1; i < landscapeItems.size(); i++) {
                LandscapeItem currentLandscapeItem = landscapeItems.get(i);
                TransportItem transportItem = createTargetTransportItem(transport, landscape, sourceTransportItem, prevTransportItemId, currentLandscapeItem);
                prevTransportItemId = transportItem.getId();
                transportItems.add(transportItem);
            }
        }
        return transportItems;
    }

    /**
     * Same chain construction as the tracked-object overload, but driven by XI reference metadata.
     * Its source items carry the metadata in additional data instead of a tracked object id.
     */
    private List<TransportItem> createTransportItems(
        List<XiReferenceMetadata> xiReferenceMetadataList,
        Transport transport,
        Landscape landscape
    ) {
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);
        List<TransportItem> transportItems = new ArrayList<>();
        for (XiReferenceMetadata xiReferenceMetadata : xiReferenceMetadataList) {
            if (!xiReferenceMetadata.getTrackedObjectType().allowedForTransport()) {
                log.warn("Object Type {} is not allowed for Transport creation", xiReferenceMetadata.getTrackedObjectType());
                continue;
            }
            // The same agent rule applies: metadata from an agent other than the source item's is
            // logged and skipped.
            if (!xiReferenceMetadata.getAgentId().equals(sourceLandscapeItem.getAgentId())) {
                log.warn(
                    "Source Tracked Object must have agentId which is equal to source Landscape Item's agentId: {} != {}",
                    xiReferenceMetadata.getAgentId(),
                    sourceLandscapeItem.getAgentId()
                );
                continue;
            }

            TransportItem sourceTransportItem = createSourceTransportItem(transport, landscape, sourceLandscapeItem, xiReferenceMetadata);
            transportItems.add(sourceTransportItem);

            String prevTransportItemId = sourceTransportItem.getId();
            //We skip the first landscape item since it's the source one
            for (int i = 1; i < landscapeItems.size(); i++) {
                LandscapeItem currentLandscapeItem = landscapeItems.get(i);
                TransportItem transportItem = createTargetTransportItem(transport, landscape, sourceTransportItem, prevTransportItemId, currentLandscapeItem);
                prevTransportItemId = transportItem.getId();
                transportItems.add(transportItem);
            }
        }
        return transportItems;
    }

    private TransportItem createSourceTransportItem(
        Transport transport,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        TrackedObject trackedObject
    ) {
        // Marks whether the object's type may have a transport configuration.
        // saveTransportConfigurationsForObjectVersionsInTransport reads this flag.
        TransportItem sourceTransportItem = createSourceTransportItemAndSetCommonFields(transport, landscape, sourceLandscapeItem);
        sourceTransportItem.getDeserializedAdditionalData()
            .setCanHaveTransportConfiguration(TrackedObjectType.getAllowedForTransportConfiguration().contains(trackedObject.getObjectType()));
        sourceTransportItem.setTrackedObjectId(trackedObject.getId());
        sourceTransportItem.setTrackedObject(trackedObject);
        // Serialized last, after both additional-data fields are set.
        sourceTransportItem.serializeAdditionalData();
        return sourceTransportItem;
    }

    private TransportItem createSourceTransportItem(
        Transport transport,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        XiReferenceMetadata xiReferenceMetadata
    ) {
        TransportItem sourceTransportItem = createSourceTransportItemAndSetCommonFields(transport, landscape, sourceLandscapeItem);
        sourceTransportItem.getDeserializedAdditionalData()
            .setCanHaveTransportConfiguration(TrackedObjectType.getAllowedForTransportConfiguration().contains(xiReferenceMetadata.getTrackedObjectType()));
        // The metadata is kept in additional data. migratePasswordsIfPossible logs it when a
        // source item has no tracked object.
        sourceTransportItem.getDeserializedAdditionalData().setXiReferenceMetadata(xiReferenceMetadata);
        sourceTransportItem.serializeAdditionalData();
        return sourceTransportItem;
    }

    /**
     * Sets the fields shared by both source-item kinds: status SOURCE, the source flag, the
     * external-management flag, and the import-only-configuration flag copied from the transport.
     * Serialization is left to the caller.
     */
    private TransportItem createSourceTransportItemAndSetCommonFields(
        Transport transport,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem
    ) {
        TransportItem sourceTransportItem = new TransportItem();
        sourceTransportItem.setTransportId(transport.getId());
        sourceTransportItem.setLandscapeItemId(sourceLandscapeItem.getId());
        sourceTransportItem.setStatus(TransportItemStatus.SOURCE);
        sourceTransportItem.setSourceTransportItem(true);
        sourceTransportItem.getDeserializedAdditionalData()
            .setProTransportWithExternalTransportManagement(Platform.PRO.equals(landscape.getPlatform()) && !landscape.isUseIntegratedTransportManagement());
        // Reads the transport's already set import-only flag, so createNewTransport must run
        // before items are built.
        sourceTransportItem.getDeserializedAdditionalData().setImportOnlyIFlowConfiguration(transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration());
        return sourceTransportItem;
    }

    /**
     * Builds a NOT_IMPORTED_YET item for one target landscape item. It links back to both the
     * chain's source item and the previous item in the chain.
     */
    private TransportItem createTargetTransportItem(
        Transport transport,
        Landscape landscape,
        TransportItem sourceTransportItem,
        String prevTransportItemId,
        LandscapeItem currentLandscapeItem
    ) {
        TransportItem transportItem = new TransportItem();
        transportItem.setTransportId(transport.getId());
        transportItem.setLandscapeItemId(currentLandscapeItem.getId());
        transportItem.setStatus(TransportItemStatus.NOT_IMPORTED_YET);
        transportItem.setSourceTransportItemId(sourceTransportItem.getId());
        transportItem.setSourceTransportItem(false);
        transportItem.setPrevTransportItemId(prevTransportItemId);
        transportItem.getDeserializedAdditionalData()
            .setProTransportWithExternalTransportManagement(Platform.PRO.equals(landscape.getPlatform()) && !landscape.isUseIntegratedTransportManagement());
        transportItem.serializeAdditionalData();
        return transportItem;
    }

    /**
     * Builds a transport-type synchronization request for the agent's platform. Its finished-event
     * headers name the seda endpoint to call afterwards and carry the creation request id. The
     * synchronization id is also recorded on the creation result.
     */
    private CttSynchronizationRequest prepareCttSynchronizationRequestForAgent(
        String requestId,
        CreateTransportResult createTransportResult,
        Agent agent
    ) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTransport(agent.getPlatform());
        synchronizationRequest.setAgentId(agent.getId());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), "seda:performTransportCreationAgainAfterSynchronization?purgeWhenStopping=true");
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.CREATE_TRANSPORT_REQUEST_ID.name(), requestId);
        // This changes the result object passed in. In createSynchronizationRequests that object
        // was already put in the map before this call.
        createTransportResult.getRelatedSynchronizationRequests().add(synchronizationRequest.getSynchronizationId());
        return synchronizationRequest;
    }

    /**
     * Numbers and inserts a transport while holding a Hazelcast lock keyed per organization,
     * waiting up to 5 minutes. Two concurrent inserts for one organization cannot read the same
     * maximum. Different organizations do not block each other.
     */
    private void insertTransport(Transport transport, String transportPrefix, boolean batchMode) {
        IMap<String, Object> operationLocks = hazelcastInstance.getMap("operationLocks");
        String keyToLock = String.format("maxTransportNumber-%s", transport.getOrganizationId());
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            operationLocks,
            keyToLock,
            (elem, synchronizedMap) -> {
                TransportMapper transportMapperToUse = batchMode ? batchTransportMapper : transportMapper;
                String transportPrefixWithHyphen = String.format("%s-", transportPrefix);
                // The start position passed is the prefix length plus the hyphen plus one; for
                // prefix "TR" that is "TR-" and position 4. Only ids with this prefix are
                // considered.
                Integer maxTransportNumber = transportMapperToUse.getMaxTransportNumberByOrganizationIdAndPrefix(
                    transport.getOrganizationId(),
                    transportPrefixWithHyphen,
                    transportPrefixWithHyphen.length() + 1
                );
                // An organization with no numbered transports gets null, which becomes 0, so its
                // first id is prefix-1.
                if (maxTransportNumber == null) {
                    maxTransportNumber = 0;
                }
                maxTransportNumber++;
                // With prefix "TR" and a current maximum of 41, the new technical id is "TR-42".
                transport.setTechnicalTransportId(String.format("%s-%s", transportPrefix, maxTransportNumber));
                transportMapperToUse.insert(transport);
                // The webhook and progress events are published inside the lock, right after the
                // insert.
                applicationEventPublisher.publishEvent(
                    new WebhookTransportEvent(WebhookEventType.TRANSPORT_CREATED, transport.getOrganizationId(), transport.getCreatedBy(), transport.getId())
                );
                organizationProgressNotifier.publishTransportCreatedOrganizationProgressEvent(transport, batchMode);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock while getting max transport number for organization %s", transport.getOrganizationId()),
            String.format("Interrupted exception occurred while getting max transport number for organization %s", transport.getOrganizationId())
        );
    }

    /**
     * Re-encrypts one password parameter from its open value for the source landscape item and
     * writes that value for every landscape item. Non-password parameters are left as they are. A
     * missing open value throws, while a blank one leaves the values unchanged.
     */
    private void replacePasswordsIfPossible(
        TransportItem sourceTransportItem,
        TransportConfigurationParameterData transportConfigurationParameterData
    ) {
        ProChannelTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
            (ProChannelTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
        if (!transportConfigurationParameterMetadata.isPassword()) {
            //Replace passwords is applicable only for passwords
            return;
        }
        String passwordInOpenFormat = transportConfigurationParameterData.getLandscapeItemIdToEncryptedValueInOpenFormat().get(sourceTransportItem.getLandscapeItemId());
        if (passwordInOpenFormat == null) {
            // A null open value means it could not be read, which stops the whole migration. An
            // empty string is allowed and only skips re-encryption.
            throw new ApplicationException("Cannot retrieve passwords in open format");
        }
        if (StringUtils.isNotBlank(passwordInOpenFormat)) {
            String encryptedPassword = GarravanCipher.create().encrypt(passwordInOpenFormat);
            // The same encrypted value is written under every existing landscape item key, so all
            // targets get the source password.
            for (String landscapeItemId : transportConfigurationParameterData.getLandscapeItemIdToValue().keySet()) {
                transportConfigurationParameterData.getLandscapeItemIdToValue().put(landscapeItemId, encryptedPassword);
            }
        }
        // This runs for blank open values too, so the parameter stops inheriting from target even
        // when no value was replaced.
        transportConfigurationParameterMetadata.setInheritFromTarget(false);
    }
}
