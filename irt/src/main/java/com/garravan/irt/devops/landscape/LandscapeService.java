/*
 * Manages landscapes: creating them from a request, updating their approval, reviewer and
 * additional-data settings, supplying default parameter mapping rules, and adding or deleting
 * predecessor-to-successor links between binary landscapes. Creation and update do their checks
 * first, then write through LandscapeDao (and, on creation, TrackedObjectNameMappingDao), and
 * publish application events last. Adding links inserts them first and then checks the whole
 * chain. It climbs predecessor links to the root landscapes and then walks successors down,
 * refusing any loop. The service holds only final injected collaborators and one configured
 * prefix, and forwards the batchMode flag unchanged to the DAO and search calls.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.events.LandscapeUpdatedEvent;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.event.AbstractEvent;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.devops.landscape.domain.CreateLandscapeCommand;
import com.garravan.irt.devops.landscape.domain.LandscapeManager;
import com.garravan.irt.devops.landscape.domain.LandscapeValidator;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.DeleteBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LandscapeService {

    private static final Logger log = LoggerFactory.getLogger(LandscapeService.class);

    private final AgentMapper agentMapper;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final LandscapeDao landscapeDao;
    private final ReleaseDao releaseDao;
    private final AgentDao agentDao;
    private final TagDao tagDao;
    private final UserDao userDao;
    private final IrtOauthClientDao irtOauthClientDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final LandscapeSearchService landscapeSearchService;
    private final LandscapeManager landscapeManager;
    private final LandscapeValidator landscapeValidator;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Prefix handed to the API management default mapping rules. It is read from the
     * irt.ctt.api-mgmt.virtual-object-prefix property, and is Z_ when the property is not set.
     */
    private final String apiManagementVirtualObjectPrefix;

    /**
     * Single constructor, so Spring injects every collaborator through it; it only stores them.
     */
    public LandscapeService(
        AgentMapper agentMapper,
        TicketDao ticketDao,
        TransportDao transportDao,
        LandscapeDao landscapeDao,
        ReleaseDao releaseDao,
        AgentDao agentDao,
        TagDao tagDao,
        UserDao userDao,
        IrtOauthClientDao irtOauthClientDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        LandscapeSearchService landscapeSearchService,
        LandscapeManager landscapeManager,
        LandscapeValidator landscapeValidator,
        LandscapeAccessValidator landscapeAccessValidator,
        ApplicationEventPublisher eventPublisher,
        @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String apiManagementVirtualObjectPrefix
    ) {
        this.agentMapper = agentMapper;
        this.ticketDao = ticketDao;
        this.transportDao = transportDao;
        this.landscapeDao = landscapeDao;
        this.releaseDao = releaseDao;
        this.agentDao = agentDao;
        this.tagDao = tagDao;
        this.userDao = userDao;
        this.irtOauthClientDao = irtOauthClientDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.landscapeSearchService = landscapeSearchService;
        this.landscapeManager = landscapeManager;
        this.landscapeValidator = landscapeValidator;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.eventPublisher = eventPublisher;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    /**
     * Creates a standalone landscape in one transaction and returns the entity that was inserted.
     * The manager builds the landscape, its items, any tracked object name mapping groups and the
     * events to send; this method only writes them in order and publishes the events afterwards.
     */
    @Transactional
    public Landscape createLandscape(CreateLandscapeRequest createLandscapeRequest) {
        log.debug("#createLandscape(CreateLandscapeRequest createLandscapeRequest): {}", createLandscapeRequest);

        // Creation always uses batch mode; this same true value is forwarded to the manager and to
        // every DAO call below.
        boolean batchMode = true;

        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, false, "");
        // Only PRO landscapes, or landscapes that are not binary, may be created here. A binary
        // CPI or API management request fails this check before anything is prepared or written.
        requestValidator.requireObjectMatchesCriteria(createLandscapeRequest, request -> request.getPlatform().equals(Platform.PRO) || !request.isBinary(),
            "Creation of CPI/API mgmt binary landscapes is not allowed out of composite landscape management functionality. Use composite landscape creation instead.");

        // Validation and preparation happen in the manager before any insert, so a request it
        // rejects leaves nothing written.
        CreateLandscapeCommand createLandscapeCommand = landscapeManager.prepareAndValidateLandscapeForCreation(createLandscapeRequest, batchMode);
        Landscape landscapeToCreate = createLandscapeCommand.getLandscapeToCreate();

        // The landscape is inserted first; its items and mapping rows follow in the loops below.
        landscapeDao.insert(landscapeToCreate, batchMode);

        // Items are inserted one at a time, in the order the prepared landscape lists them.
        for (LandscapeItem landscapeItem : landscapeToCreate.getLandscapeItems()) {
            landscapeDao.addLandscapeItem(landscapeItem, batchMode);
        }

        // Each group contributes two rows, its source mapping and its target mapping.
        for (TrackedObjectNameMappingGroup trackedObjectNameMappingGroup : createLandscapeCommand.getObjectNameMappingGroupsToCreate()) {
            trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getSourceMapping(), batchMode);
            trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getTargetMapping(), batchMode);
        }

        // Events are published only after all inserts have been issued, inside the same
        // transaction.
        for (AbstractEvent event : createLandscapeCommand.getEventsToSend()) {
            eventPublisher.publishEvent(event);
        }

        // Returns the prepared entity as the manager built it, without reading it back from the
        // database.
        return landscapeToCreate;
    }

    /**
     * Returns four entries in a fixed order: CPI non-binary, CPI binary, API management
     * non-binary, API management binary.
     */
    public List<DefaultParameterMappingRules> getDefaultParameterMappingRules() {
        log.debug("#getDefaultParameterMappingRules()");

        List<DefaultParameterMappingRules> defaultParameterMappingRulesList = new ArrayList<>();
        // CPI rules get a null prefix; only the API management entries receive the configured
        // virtual object prefix.
        addDefaultMappingRules(Platform.CPI, null, false, defaultParameterMappingRulesList);
        addDefaultMappingRules(Platform.CPI, null, true, defaultParameterMappingRulesList);
        addDefaultMappingRules(Platform.API_MANAGEMENT, apiManagementVirtualObjectPrefix, false, defaultParameterMappingRulesList);
        addDefaultMappingRules(Platform.API_MANAGEMENT, apiManagementVirtualObjectPrefix, true, defaultParameterMappingRulesList);
        return defaultParameterMappingRulesList;
    }

    /**
     * Updates an existing landscape of the given organization. All checks run first and any failed
     * check throws before anything is written. The landscape and items are then changed in memory
     * and written, and events are published last. requestedBy is recorded in both events.
     */
    @Transactional
    public void updateLandscape(UpdateLandscapeRequest updateLandscapeRequest, String organizationId, String requestedBy) {
        log.debug("#updateLandscape(UpdateLandscapeRequest updateLandscapeRequest, String organizationId, String requestedBy): {}, {}, {}",
            updateLandscapeRequest, organizationId, requestedBy);

        // Updates run outside batch mode; this false value is forwarded to every DAO and validator
        // call that takes it.
        boolean batchMode = false;

        Landscape landscape = landscapeDao.getByIdAndOrganizationId(updateLandscapeRequest.getLandscapeId(), organizationId, batchMode);

        // The lookup is given the organization id as well as the landscape id; a null result stops
        // the update here.
        if (landscape == null) {
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", updateLandscapeRequest.getLandscapeId()));
        }

        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, false, "");
        // Same rule as on creation: only PRO or non-binary landscapes pass, so binary CPI or API
        // management landscapes cannot be updated here.
        operationValidator.requireObjectMatchesCriteria(landscape, landscapeToCheck -> landscapeToCheck.getPlatform().equals(Platform.PRO) || !landscapeToCheck.isBinary(),
            "Update of CPI/API mgmt binary landscapes is not allowed out of the composite landscape management functionality");

        // Replacement strategy parameters are checked against the system description of the first
        // landscape item.
        landscapeValidator.validateReplacementStrategyParameters(updateLandscapeRequest.getReplacementStrategyParameters(), landscape.getLandscapeItems().get(0).getSystemDescription());
        landscapeValidator.validateTransportDenyingRules(updateLandscapeRequest.getTransportDenyingRules());
        landscapeValidator.validateTransportReviewers(updateLandscapeRequest.isRestrictAccess(), updateLandscapeRequest.isRequireTransportApproval(),
            updateLandscapeRequest.getTransportReviewerEmails(), updateLandscapeRequest.getLandscapeDevelopers());
        ParameterMappingRules parameterMappingRules = updateLandscapeRequest.getParameterMappingRules();
        if (landscape.isBinary() && (landscape.getPlatform().equals(Platform.CPI) || landscape.getPlatform().equals(Platform.API_MANAGEMENT)) && parameterMappingRules != null) {
            landscapeValidator.validateTrackedObjectNameMappingRules(parameterMappingRules, organizationId, landscape.getSourceLandscapeItem().getAgentSystemId(), batchMode);
            landscape.getDeserializedAdditionalData().setCommonObjectNameMappingRules(parameterMappingRules);
        }
        // Starts true when the landscape-level approval flag changes; the item loop below may also
        // set it.
        boolean needToCheckTransports = !Objects.equals(landscape.isRequireTransportApproval(), updateLandscapeRequest.isRequireTransportApproval());

        // Existing items keyed by id. The request items are matched against this map, and the same
        // item objects are later read from it again for the order check.
        Map<String, LandscapeItem> landscapeItemMap = Utils.buildIdToObjectMap(landscape.getLandscapeItems(), AbstractEntity::getId);
        List<LandscapeItem> landscapeItemsForUpdate = new ArrayList<>();
        List<LandscapeUpdatedEvent.CpiLandscapeItemData> cpiLandscapeItemDataList = new ArrayList<>();
        for (UpdateLandscapeRequest.UpdateLandscapeItemRequest updateLandscapeItemRequest : updateLandscapeRequest.getLandscapeItems()) {
            // Every item in the request must already belong to this landscape, and an unknown id
            // aborts the whole update. Items not named in the request keep their current settings
            // and are not written.
            LandscapeItem landscapeItem = landscapeItemMap.get(updateLandscapeItemRequest.getId());
            if (landscapeItem == null) {
                throw new ApplicationException(String.format("Cannot find Landscape Item with id %s", updateLandscapeItemRequest.getId()));
            }

            if (Platform.CPI.equals(landscape.getPlatform())) {
                // The change data is built before the item is modified below, because it compares
                // the request with the item's stored values.
                createAndAddToListCpiLandscapeItemDataIfLandscapeItemUpdated(
                    cpiLandscapeItemDataList, updateLandscapeItemRequest, landscapeItem
                );
                // For CPI, each item's own approval flag and reviewers are validated in addition
                // to the landscape-level check above.
                landscapeValidator.validateTransportReviewers(
                    updateLandscapeRequest.isRestrictAccess(), updateLandscapeItemRequest.isRequireApproval(),
                    updateLandscapeItemRequest.getReviewerEmails(), updateLandscapeRequest.getLandscapeDevelopers()
                );
            }

            // Any item whose approval flag changes also forces the open-transport check.
            if (!Objects.equals(landscapeItem.isRequireApproval(), updateLandscapeItemRequest.isRequireApproval())) {
                needToCheckTransports = true;
            }

            landscapeItem.setRequireApproval(updateLandscapeItemRequest.isRequireApproval());
            landscapeItem.getDeserializedAdditionalData().setReviewerEmails(updateLandscapeItemRequest.getReviewerEmails());
            landscapeItem.getDeserializedAdditionalData().setDeployAfterTransport(updateLandscapeItemRequest.isDeployAfterTransport());
            // The edited additional data is serialized back onto the item before it is queued, so
            // the update writes the new reviewers and deploy flag.
            landscapeItem.serializeAdditionalData();
            landscapeItemsForUpdate.add(landscapeItem);
        }

        // Checks the approval order on the updated values, since the map holds the same objects
        // edited above. Sorted by orderNum, once an item requires approval every later item must
        // too. For example orderNum 1 false, 2 true, 3 true passes, but 1 false, 2 true, 3 false
        // fails at item 3.
        List<LandscapeItem> landscapeItems = new ArrayList<>(landscapeItemMap.values());
        landscapeItems.sort(Comparator.comparing(LandscapeItem::getOrderNum));
        boolean foundLandscapeItemWithApprovalRequirement = false;
        for (LandscapeItem landscapeItem : landscapeItems) {
            // The flag stays true once any item has set it, so the check below applies to every
            // later item.
            foundLandscapeItemWithApprovalRequirement |= landscapeItem.isRequireApproval();
            if (foundLandscapeItemWithApprovalRequirement && !landscapeItem.isRequireApproval()) {
                throw new ApplicationException("All landscape items after landscape item with approval requirement should be with approval requirement");
            }
        }

        // Changing approval is refused while the landscape has transports in WAITING_FOR_APPROVAL,
        // IN_PROGRESS or CREATED. The error lists their technical transport ids, joined by commas.
        if (needToCheckTransports) {
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
            transportSearchCriteria.setLandscapeId(updateLandscapeRequest.getLandscapeId());
            transportSearchCriteria.setTransportStatuses(new HashSet<>(Arrays.asList(TransportStatus.WAITING_FOR_APPROVAL, TransportStatus.IN_PROGRESS, TransportStatus.CREATED)));
            // The search is limited to this landscape and organization and to the three open
            // statuses.
            List<Transport> transports = transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria, batchMode);

            if (CollectionUtils.isNotEmpty(transports)) {
                throw new ApplicationException(
                    String.format(
                        "It is not possible to change transport approval value because the following transports are in WAITING_FOR_APPROVAL, IN_PROGRESS or CREATED state:\n%s",
                        StringUtils.join(Utils.getValuesList(transports, Transport::getTechnicalTransportId), ", ")
                    )
                );
            }
        }

        // The audit event is built before the setters below because it compares the request with
        // the landscape's current values. If it were built afterwards it would see no differences.
        LandscapeUpdatedEvent landscapeUpdatedEvent = createLandscapeUpdatedEvent(updateLandscapeRequest, landscape, cpiLandscapeItemDataList, organizationId, requestedBy);
        landscape.setRequireTransportApproval(updateLandscapeRequest.isRequireTransportApproval());
        landscape.setLookupTransportsAutomatically(updateLandscapeRequest.isLookupTransportsAutomatically());
        landscape.setEnableNamingValidation(updateLandscapeRequest.isEnableNamingValidation());
        landscape.getDeserializedAdditionalData().setTransportReviewerEmails(updateLandscapeRequest.getTransportReviewerEmails());
        landscape.getDeserializedAdditionalData().setRestrictAccess(updateLandscapeRequest.isRestrictAccess());
        landscape.getDeserializedAdditionalData().setLandscapeDevelopers(updateLandscapeRequest.getLandscapeDevelopers());
        landscape.getDeserializedAdditionalData().setReplacementStrategyParameters(updateLandscapeRequest.getReplacementStrategyParameters());
        landscape.getDeserializedAdditionalData().setTransportDenyingRules(updateLandscapeRequest.getTransportDenyingRules());
        landscape.getDeserializedAdditionalData().setWebhookIntegrations(updateLandscapeRequest.getWebhookIntegrations());
        landscape.getDeserializedAdditionalData().setOnlyReviewersCanImportObjects(updateLandscapeRequest.isOnlyReviewersCanImportObjects());
        landscape.getDeserializedAdditionalData().setSaveTransportConfigurationBeforeApproval(updateLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        // Serializes the edited additional data back onto the landscape before the update, as was
        // done for each item.
        landscape.serializeAdditionalData();
        // The landscape is written before its items; only items named in the request are updated.
        landscapeDao.update(landscape, batchMode);
        for (LandscapeItem landscapeItem : landscapeItemsForUpdate) {
            landscapeDao.updateLandscapeItem(landscapeItem, batchMode);
        }
        // The audit event is published only when it carries a change. The model
        // LandscapeUpdatedEvent on the next line is published on every successful update.
        publishLandscapeUpdatedEvent(landscapeUpdatedEvent, landscape.getPlatform());
        eventPublisher.publishEvent(new com.garravan.irt.common.model.event.LandscapeUpdatedEvent(requestedBy, new Date(), landscape, batchMode));
    }

    /**
     * Inserts all requested predecessor-to-successor links, then validates the chains they belong
     * to. Validation runs after the inserts, so it sees the new links together with the existing
     * ones. ApplicationException is unchecked here, so a failed check rolls the inserts back with
     * the transaction. An empty list inserts nothing and validates nothing.
     */
    @Transactional
    public void addBinaryLandscapeLinks(List<AddBinaryLandscapeLinkRequest> addBinaryLandscapeLinkRequests, String organizationId, boolean batchMode) {
        log.debug("#addBinaryLandscapeLink(AddBinaryLandscapeLinkRequest addBinaryLandscapeLinkRequests, String organizationId, boolean batchMode): {}, {}, {}",
            addBinaryLandscapeLinkRequests, organizationId, batchMode);

        Set<String> predecessorIds = new HashSet<>();
        for (AddBinaryLandscapeLinkRequest addBinaryLandscapeLinkRequest : addBinaryLandscapeLinkRequests) {
            // A link from a landscape to itself is refused at once; longer loops are found by the
            // chain validation.
            if (addBinaryLandscapeLinkRequest.getPredecessorLandscapeId().equals(addBinaryLandscapeLinkRequest.getSuccessorLandscapeId())) {
                throw new ApplicationException("It is not possible to add a link to the same landscape");
            }
            // Only predecessor ids are collected. The chain validation climbs from them to their
            // roots and walks down again from there, which reaches the new successors too.
            predecessorIds.add(addBinaryLandscapeLinkRequest.getPredecessorLandscapeId());
            landscapeDao.addBinaryLandscapeLink(addBinaryLandscapeLinkRequest.getPredecessorLandscapeId(), addBinaryLandscapeLinkRequest.getSuccessorLandscapeId(), batchMode);
        }

        validateBinaryLandscapesChain(predecessorIds, organizationId, batchMode);
    }

    /**
     * Deletes a single link; no chain validation follows a deletion.
     */
    @Transactional
    public void deleteBinaryLandscapeLink(DeleteBinaryLandscapeLinkRequest deleteBinaryLandscapeLinkRequest, String organizationId, boolean batchMode) {
        log.debug("#deleteBinaryLandscapeLink(DeleteBinaryLandscapeLinkRequest deleteBinaryLandscapeLinkRequest, String organizationId): {}, {}, {}",
            deleteBinaryLandscapeLinkRequest, organizationId, batchMode);

        landscapeDao.deleteBinaryLandscapeLink(deleteBinaryLandscapeLinkRequest.getPredecessorLandscapeId(), deleteBinaryLandscapeLinkRequest.getSuccessorLandscapeId(), batchMode);
    }

    /**
     * Records what the update changes, for the audit event. For CPI it carries the per-item change
     * list; for other platforms it compares landscape-level approval, automatic lookup and
     * reviewer emails. Two flags from additional data are compared for every platform.
     */
    private LandscapeUpdatedEvent createLandscapeUpdatedEvent(UpdateLandscapeRequest updateLandscapeRequest, Landscape landscape,
        List<LandscapeUpdatedEvent.CpiLandscapeItemData> cpiLandscapeItemDataList, String organizationId, String requestedBy) {
        LandscapeUpdatedEvent landscapeUpdatedEvent = new LandscapeUpdatedEvent(this, requestedBy, organizationId)
            .withLandscapeName(landscape.getName())
            .withPlatform(landscape.getPlatform());
        if (Platform.CPI.equals(landscape.getPlatform())) {
            landscapeUpdatedEvent.withCpiLandscapeItemDataList(cpiLandscapeItemDataList);
        } else {
            // Each field is set only when it differs, so a null value in the event means
            // unchanged; the publish check relies on that.
            if (updateLandscapeRequest.isRequireTransportApproval() != landscape.isRequireTransportApproval()) {
                landscapeUpdatedEvent.withTransportApprovalRequiredNewValue(updateLandscapeRequest.isRequireTransportApproval());
            }
            if (updateLandscapeRequest.isLookupTransportsAutomatically() != landscape.isLookupTransportsAutomatically()) {
                landscapeUpdatedEvent.withLookupTransportAutomaticallyNewValue(updateLandscapeRequest.isLookupTransportsAutomatically());
            }
            // Reviewer changes are set differences; for example old {a, b} and new {b, c} give
            // added {c} and deleted {a}. A null request list counts as empty, so every old
            // reviewer is then reported as deleted.
            Set<String> oldReviewersSet = new HashSet<>(landscape.getDeserializedAdditionalData().getTransportReviewerEmails());
            Set<String> newReviewersSet = updateLandscapeRequest.getTransportReviewerEmails() != null ? new HashSet<>(updateLandscapeRequest.getTransportReviewerEmails()) : new HashSet<>();
            Set<String> addedReviewers = SetUtils.difference(newReviewersSet, oldReviewersSet);
            Set<String> deletedReviewers = SetUtils.difference(oldReviewersSet, newReviewersSet);
            landscapeUpdatedEvent.withAddedReviewers(addedReviewers).withDeletedReviewers(deletedReviewers);
        }
        if (updateLandscapeRequest.isOnlyReviewersCanImportObjects() != landscape.getDeserializedAdditionalData().isOnlyReviewersCanImportObjects()) {
            landscapeUpdatedEvent.withOnlyReviewersCanImportObjectsNewValue(updateLandscapeRequest.isOnlyReviewersCanImportObjects());
        }

        if (updateLandscapeRequest.isSaveTransportConfigurationBeforeApproval() != landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval()) {
            landscapeUpdatedEvent.withSaveTransportConfigurationBeforeApprovalNewValue(updateLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        }
        return landscapeUpdatedEvent;
    }

    /**
     * Publishes the audit event only if at least one change was recorded in it, so an update that
     * leaves these fields alone produces no audit entry.
     */
    private void publishLandscapeUpdatedEvent(LandscapeUpdatedEvent landscapeUpdatedEvent, Platform platform) {
        boolean isLandscapeUpdated;
        if (Platform.CPI.equals(platform)) {
            // For CPI, a change counts only if some item produced change data; the landscape-level
            // approval, lookup and reviewer fields are not consulted for this platform.
            isLandscapeUpdated = !landscapeUpdatedEvent.getCpiLandscapeItemDataList().isEmpty();
        } else {
            isLandscapeUpdated = landscapeUpdatedEvent.getTransportApprovalRequiredNewValue() != null
                || landscapeUpdatedEvent.getTransportAutoLookupEnabledNewValue() != null
                || !landscapeUpdatedEvent.getAddedReviewers().isEmpty()
                || !landscapeUpdatedEvent.getDeletedReviewers().isEmpty();
        }
        // These two additional-data flags count for every platform.
        isLandscapeUpdated |= landscapeUpdatedEvent.getSaveTransportConfigurationBeforeApprovalNewValue() != null ||
            landscapeUpdatedEvent.getOnlyReviewersCanImportObjectsNewValue() != null;

        if (isLandscapeUpdated) {
            eventPublisher.publishEvent(landscapeUpdatedEvent);
        }
    }

    /**
     * Compares one request item with the stored item. It appends an entry to the list only when
     * approval, deploy-after-transport or the reviewer set differs. The entry is labeled with the
     * item's system description.
     */
    private void createAndAddToListCpiLandscapeItemDataIfLandscapeItemUpdated(
        List<LandscapeUpdatedEvent.CpiLandscapeItemData> cpiLandscapeItemDataList,
        UpdateLandscapeRequest.UpdateLandscapeItemRequest updateLandscapeItemRequest,
        LandscapeItem landscapeItem
    ) {
        boolean isLandscapeItemUpdated = false;
        LandscapeUpdatedEvent.CpiLandscapeItemData cpiLandscapeItemData = new LandscapeUpdatedEvent.CpiLandscapeItemData();
        cpiLandscapeItemData.setTransportItemDescription(landscapeItem.getSystemDescription());
        // As in the landscape-level event, a null new value means that field is unchanged.
        if (updateLandscapeItemRequest.isRequireApproval() != landscapeItem.isRequireApproval()) {
            cpiLandscapeItemData.setApprovalRequiredNewValue(updateLandscapeItemRequest.isRequireApproval());
            isLandscapeItemUpdated = true;
        }
        if (updateLandscapeItemRequest.isDeployAfterTransport() != landscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
            cpiLandscapeItemData.setDeployedAfterTransportNewValue(updateLandscapeItemRequest.isDeployAfterTransport());
            isLandscapeItemUpdated = true;
        }
        // Reviewers are compared as sets, so reordering or duplicates in the request count as no
        // change. A null request list means all old reviewers are deleted.
        Set<String> oldReviewersSet = new HashSet<>(landscapeItem.getDeserializedAdditionalData().getReviewerEmails());
        Set<String> newReviewersSet = updateLandscapeItemRequest.getReviewerEmails() != null ? new HashSet<>(updateLandscapeItemRequest.getReviewerEmails()) : new HashSet<>();
        Set<String> addedReviewers = SetUtils.difference(newReviewersSet, oldReviewersSet);
        Set<String> deletedReviewers = SetUtils.difference(oldReviewersSet, newReviewersSet);
        cpiLandscapeItemData.getAddedReviewers().addAll(addedReviewers);
        cpiLandscapeItemData.getDeletedReviewers().addAll(deletedReviewers);
        isLandscapeItemUpdated |= !addedReviewers.isEmpty() || !deletedReviewers.isEmpty();
        if (isLandscapeItemUpdated) {
            cpiLandscapeItemDataList.add(cpiLandscapeItemData);
        }
    }

    /**
     * Finds the root landscapes above the given predecessors, then walks each root's successors
     * downward. Each root starts with an empty set of seen agents, so roots do not affect each
     * other.
     */
    private void validateBinaryLandscapesChain(Set<String> predecessorIds, String organizationId, boolean batchMode) {
        Set<String> rootLandscapeIds = new HashSet<>();
        findRootLandscapeIds(rootLandscapeIds, predecessorIds, batchMode);

        for (String rootLandscapeId : rootLandscapeIds) {
            validateBinaryLandscapesChain(rootLandscapeId, organizationId, new HashSet<>(), batchMode);
        }
    }

    /**
     * Follows predecessor links upward from every id and collects the ids that have no
     * predecessors. For example, links A->B and B->C with predecessorIds {B} return {A}. A
     * landscape that appears again on its own predecessor path is reported as a loop.
     */
    private void findRootLandscapeIds(Set<String> rootLandscapeIds, Set<String> predecessorIds, boolean batchMode) {
        findRootLandscapeIds(rootLandscapeIds, predecessorIds, new HashSet<>(), batchMode);
    }

    /**
     * pathIds holds the landscapes on the current upward path only, and each branch gets its own
     * copy. Two paths that meet at the same ancestor are therefore not taken for a loop. The roots
     * set is shared across branches and holds each root once. For example links A->C and B->C with
     * predecessorIds {C} give roots {A, B}.
     */
    private void findRootLandscapeIds(Set<String> rootLandscapeIds, Set<String> predecessorIds, Set<String> pathIds, boolean batchMode) {
        for (String predecessorId : predecessorIds) {
            if (pathIds.contains(predecessorId)) {
                throw new ApplicationException(String.format("A loop is identified in the binary landscapes chain for landscape %s", predecessorId));
            }
            // A landscape with no predecessors is itself a root; otherwise the search continues
            // from its predecessors with it added to the path.
            Set<String> newPredecessorIds = landscapeDao.selectPredecessorIds(predecessorId, batchMode);
            if (CollectionUtils.isEmpty(newPredecessorIds)) {
                rootLandscapeIds.add(predecessorId);
                continue;
            }
            Set<String> newPathIds = new HashSet<>(pathIds);
            newPathIds.add(predecessorId);
            findRootLandscapeIds(rootLandscapeIds, newPredecessorIds, newPathIds, batchMode);
        }
    }

    /**
     * Walks down from one landscape, tracking agent ids seen on the current path. The first item
     * is read as the source and the second as the target, so every landscape reached here is
     * expected to have at least two items. A successor whose target agent is already on the path
     * is a loop unless the successor is idempotent. For example X->Y then Y->Z passes, but a
     * further non-idempotent Z->X fails because X was seen.
     */
    private void validateBinaryLandscapesChain(String landscapeId, String organizationId, Set<String> processedAgentIds, boolean batchMode) {
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);
        processedAgentIds.add(landscape.getLandscapeItems().get(0).getAgentId());
        processedAgentIds.add(landscape.getLandscapeItems().get(1).getAgentId());
        for (Landscape successor : landscape.getSuccessors()) {
            LandscapeItem targetLandscapeItem = successor.getLandscapeItems().get(1);
            String targetAgentId = targetLandscapeItem.getAgentId();
            if (!successor.isIdempotent() && processedAgentIds.contains(targetAgentId)) {
                throw new ApplicationException(String.format("A loop is identified in the binary landscapes chain for agent %s", targetLandscapeItem.getAgentSystemId()));
            }
            // Each successor gets its own copy of the set, so agents seen on one branch do not
            // count against a sibling branch.
            Set<String> processedAgentIdsForTheCurrentSuccessor = new HashSet<>(processedAgentIds);
            processedAgentIdsForTheCurrentSuccessor.add(targetAgentId);
            validateBinaryLandscapesChain(successor.getId(), organizationId, processedAgentIdsForTheCurrentSuccessor, batchMode);
        }
    }

    /**
     * The prefix parameter shadows the field of the same name, so the CPI calls pass null rather
     * than the configured prefix.
     */
    private void addDefaultMappingRules(Platform platform,
                                        String apiManagementVirtualObjectPrefix,
                                        boolean binary,
                                        List<DefaultParameterMappingRules> defaultParameterMappingRulesList) {
        // Pairs the platform and binary flag with the default rules that ParameterMappingRules
        // builds for them.
        defaultParameterMappingRulesList.add(new DefaultParameterMappingRules(
            platform,
            binary,
            ParameterMappingRules.createDefaultParameterMappingRules(platform, apiManagementVirtualObjectPrefix, binary)
        ));
    }
}
