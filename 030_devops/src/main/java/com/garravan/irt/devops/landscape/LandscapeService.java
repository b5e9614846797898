/*
 * Spring service that creates and updates landscapes, links binary landscapes into chains and
 * lists the default parameter mapping rules. Creation saves the landscape, items and name mappings
 * that LandscapeManager prepares, then publishes the events it prepared. Update checks the request
 * against the stored landscape, enforces the approval order of items and blocks approval changes
 * while transports are active, then saves and publishes an audit event built from the differences.
 * Adding links inserts them first, then climbs predecessor links to the chain roots and walks
 * successors from each root to reject loops. The write methods are @Transactional, and the
 * exceptions thrown here are unchecked, so a failed check rolls back writes already made in the
 * same call.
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
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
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

    private final TransportDao transportDao;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final LandscapeSearchService landscapeSearchService;
    private final LandscapeManager landscapeManager;
    private final LandscapeValidator landscapeValidator;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Read from the property irt.ctt.api-mgmt.virtual-object-prefix, with Z_ when it is unset;
     * only the API management defaults receive it.
     */
    private final String apiManagementVirtualObjectPrefix;

    public LandscapeService(TransportDao transportDao,
                            LandscapeDao landscapeDao,
                            TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                            LandscapeSearchService landscapeSearchService,
                            LandscapeManager landscapeManager,
                            LandscapeValidator landscapeValidator,
                            ApplicationEventPublisher eventPublisher,
                            @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String apiManagementVirtualObjectPrefix) {
        this.transportDao = transportDao;
        this.landscapeDao = landscapeDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.landscapeSearchService = landscapeSearchService;
        this.landscapeManager = landscapeManager;
        this.landscapeValidator = landscapeValidator;
        this.eventPublisher = eventPublisher;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    @Transactional
    public Landscape createLandscape(CreateLandscapeRequest createLandscapeRequest) {
        log.debug("#createLandscape(CreateLandscapeRequest createLandscapeRequest): {}", createLandscapeRequest);

        boolean batchMode = true;

        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, false, "");
        // The predicate passes for a PRO request of either kind and for any non-binary request. So
        // a binary CPI or API management request fails with an IllegalArgumentException before
        // anything is prepared or written.
        requestValidator.requireObjectMatchesCriteria(
            createLandscapeRequest,
            request -> request.getPlatform().equals(Platform.PRO) || !request.isBinary(),
            "Creation of CPI/API mgmt binary landscapes is not allowed out of composite landscape management functionality. Use composite landscape creation instead."
        );

        // The returned command carries three things: the landscape to insert, the name mapping
        // groups to insert and the events to publish. Everything below only persists or publishes
        // what it holds.
        CreateLandscapeCommand createLandscapeCommand = landscapeManager.prepareAndValidateLandscapeForCreation(createLandscapeRequest, true);
        Landscape landscapeToCreate = createLandscapeCommand.getLandscapeToCreate();

        // The landscape row is inserted before its items, and all the writes share the one
        // transaction. If a later insert throws, the earlier rows are rolled back.
        landscapeDao.insert(landscapeToCreate, true);
        for (LandscapeItem landscapeItem : landscapeToCreate.getLandscapeItems()) {
            landscapeDao.addLandscapeItem(landscapeItem, true);
        }

        // Each group is stored as two separate mapping records: first its source side, then its
        // target side.
        for (TrackedObjectNameMappingGroup trackedObjectNameMappingGroup : createLandscapeCommand.getObjectNameMappingGroupsToCreate()) {
            trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getSourceMapping(), true);
            trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getTargetMapping(), true);
        }

        // Events go out only after every insert has been issued without an exception. So a failure
        // earlier in the method publishes nothing.
        for (AbstractEvent event : createLandscapeCommand.getEventsToSend()) {
            eventPublisher.publishEvent(event);
        }

        return landscapeToCreate;
    }

    /**
     * Always returns four entries in a fixed order: CPI non-binary, CPI binary, API management
     * non-binary, API management binary. CPI gets a null prefix. API management gets the
     * configured virtual object prefix.
     */
    public List<DefaultParameterMappingRules> getDefaultParameterMappingRules() {
        log.debug("#getDefaultParameterMappingRules()");

        List<DefaultParameterMappingRules> defaultParameterMappingRulesList = new ArrayList<>();

        addDefaultMappingRules(Platform.CPI, null, false, defaultParameterMappingRulesList);
        addDefaultMappingRules(Platform.CPI, null, true, defaultParameterMappingRulesList);
        addDefaultMappingRules(Platform.API_MANAGEMENT, apiManagementVirtualObjectPrefix, false, defaultParameterMappingRulesList);
        addDefaultMappingRules(Platform.API_MANAGEMENT, apiManagementVirtualObjectPrefix, true, defaultParameterMappingRulesList);

        return defaultParameterMappingRulesList;
    }

    @Transactional
    public void updateLandscape(UpdateLandscapeRequest updateLandscapeRequest, String organizationId, String requestedBy) {
        log.debug(
            "#updateLandscape(UpdateLandscapeRequest updateLandscapeRequest, String organizationId, String requestedBy): {}, {}, {}",
            updateLandscapeRequest, organizationId, requestedBy
        );

        boolean batchMode = false;

        // The lookup is scoped to the organization, so an id that belongs to another organization
        // also ends in the not-found exception.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(updateLandscapeRequest.getLandscapeId(), organizationId, false);
        if (landscape == null) {
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", updateLandscapeRequest.getLandscapeId()));
        }

        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, false, "");
        // Same platform rule as creation. Only PRO or non-binary landscapes can be changed through
        // this method.
        operationValidator.requireObjectMatchesCriteria(
            landscape,
            landscapeToCheck -> landscapeToCheck.getPlatform().equals(Platform.PRO) || !landscapeToCheck.isBinary(),
            "Update of CPI/API mgmt binary landscapes is not allowed out of the composite landscape management functionality"
        );

        // Replication is checked against the stored platform, the stored binary flag and the agent
        // ids of the stored items, not against anything in the request.
        landscapeValidator.validateReplicationOption(
            updateLandscapeRequest.isEnableReplication(),
            landscape.getPlatform(),
            landscape.isBinary(),
            landscape.getLandscapeItems().stream().map(LandscapeItem::getAgentId).toList()
        );
        // Uses the system description of the first stored item, so the landscape must have at
        // least one item, or get(0) throws.
        landscapeValidator.validateReplacementStrategyParameters(
            updateLandscapeRequest.getReplacementStrategyParameters(),
            landscape.getLandscapeItems().get(0).getSystemDescription()
        );
        landscapeValidator.validateTransportDenyingRules(updateLandscapeRequest.getTransportDenyingRules());
        landscapeValidator.validateTransportReviewers(
            updateLandscapeRequest.isRestrictAccess(),
            updateLandscapeRequest.isRequireTransportApproval(),
            updateLandscapeRequest.getTransportReviewerEmails(),
            updateLandscapeRequest.getLandscapeDevelopers()
        );
        landscapeValidator.validateTransportExecutors(
            updateLandscapeRequest.isRestrictAccess(),
            updateLandscapeRequest.isRestrictExecution(),
            updateLandscapeRequest.getTransportExecutorEmails(),
            updateLandscapeRequest.getLandscapeDevelopers()
        );

        ParameterMappingRules parameterMappingRules = updateLandscapeRequest.getParameterMappingRules();
        if (
            landscape.isBinary() &&
                (landscape.getPlatform().equals(Platform.CPI) || landscape.getPlatform().equals(Platform.API_MANAGEMENT)) &&
                parameterMappingRules != null
        ) {
            landscapeValidator.validateTrackedObjectNameMappingRules(parameterMappingRules, organizationId, landscape.getSourceLandscapeItem().getAgentSystemId(), false);
            landscape.getDeserializedAdditionalData().setCommonObjectNameMappingRules(parameterMappingRules);
        }

        // Starts true only when the landscape-level approval flag changes. The item loop can also
        // set it when any single item's approval flag flips.
        boolean needToCheckTransports = !Objects.equals(landscape.isRequireTransportApproval(), updateLandscapeRequest.isRequireTransportApproval());

        // The map holds the same item objects as the landscape. Items changed in the loop below
        // are therefore seen with their new values by the ordering check, and items the request
        // leaves out keep their stored values.
        Map<String, LandscapeItem> landscapeItemMap = Utils.buildIdToObjectMap(landscape.getLandscapeItems(), AbstractEntity::getId);
        List<LandscapeItem> landscapeItemsForUpdate = new ArrayList<>();
        List<LandscapeUpdatedEvent.CpiLandscapeItemData> cpiLandscapeItemDataList = new ArrayList<>();
        for (UpdateLandscapeRequest.UpdateLandscapeItemRequest updateLandscapeItemRequest : updateLandscapeRequest.getLandscapeItems()) {
            LandscapeItem landscapeItem = landscapeItemMap.get(updateLandscapeItemRequest.getId());
            // Every item in the request must belong to this landscape. The first unknown id aborts
            // the update, and nothing has been saved at that point.
            if (landscapeItem == null) {
                throw new ApplicationException(String.format("Cannot find Landscape Item with id %s", updateLandscapeItemRequest.getId()));
            }
            // For CPI this runs before the item is changed below, because it compares the request
            // with the item's current values. Moving it after the setters would record no changes.
            if (Platform.CPI.equals(landscape.getPlatform())) {
                //to create LandscapeUpdatedEvent
                createAndAddToListCpiLandscapeItemDataIfLandscapeItemUpdated(cpiLandscapeItemDataList, updateLandscapeItemRequest, landscapeItem);

                // CPI items also carry their own reviewers, so each item's approval flag and
                // reviewer list are checked with the same rule as the landscape-level ones.
                landscapeValidator.validateTransportReviewers(
                    updateLandscapeRequest.isRestrictAccess(),
                    updateLandscapeItemRequest.isRequireApproval(),
                    updateLandscapeItemRequest.getReviewerEmails(),
                    updateLandscapeRequest.getLandscapeDevelopers()
                );
            }
            if (!Objects.equals(landscapeItem.isRequireApproval(), updateLandscapeItemRequest.isRequireApproval())) {
                needToCheckTransports = true;
            }
            landscapeItem.setRequireApproval(updateLandscapeItemRequest.isRequireApproval());
            landscapeItem.getDeserializedAdditionalData().setReviewerEmails(updateLandscapeItemRequest.getReviewerEmails());
            landscapeItem.getDeserializedAdditionalData().setDeployAfterTransport(updateLandscapeItemRequest.isDeployAfterTransport());
            // Writes the changed additional data back into the item before it is queued. Only the
            // queued items are saved at the end.
            landscapeItem.serializeAdditionalData();
            landscapeItemsForUpdate.add(landscapeItem);
        }

        // Items are checked in orderNum order: once one item requires approval, every later item
        // must too. For example, flags false, true, true pass. Flags false, true, false fail at
        // the third item, because the |= keeps the found flag set from the second item on.
        List<LandscapeItem> landscapeItems = new ArrayList<>(landscapeItemMap.values());
        landscapeItems.sort(Comparator.comparing(LandscapeItem::getOrderNum));
        boolean foundLandscapeItemWithApprovalRequirement = false;
        for (LandscapeItem landscapeItem : landscapeItems) {
            foundLandscapeItemWithApprovalRequirement |= landscapeItem.isRequireApproval();
            if (foundLandscapeItemWithApprovalRequirement && !landscapeItem.isRequireApproval()) {
                throw new ApplicationException("All landscape items after landscape item with approval requirement should be with approval requirement");
            }
        }

        // When any approval setting changed, the update is refused if the landscape has any
        // transport in WAITING_FOR_APPROVAL, IN_PROGRESS or CREATED. The message lists their
        // technical ids joined with ", ".
        if (needToCheckTransports) {
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
            transportSearchCriteria.setLandscapeId(updateLandscapeRequest.getLandscapeId());
            transportSearchCriteria.setTransportStatuses(new HashSet<>(Arrays.asList(TransportStatus.WAITING_FOR_APPROVAL, TransportStatus.IN_PROGRESS, TransportStatus.CREATED)));
            List<Transport> transports = transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria, false);
            if (CollectionUtils.isNotEmpty(transports)) {
                throw new ApplicationException(
                    String.format(
                        "It is not possible to change transport approval value because the following transports are in WAITING_FOR_APPROVAL, IN_PROGRESS or CREATED state:\n%s",
                        StringUtils.join(Utils.getValuesList(transports, Transport::getTechnicalTransportId), ", ")
                    )
                );
            }
        }

        // Built before the setters below run, because it diffs the request against the landscape's
        // current values. After the setters the two would match and the event would record no
        // changes.
        LandscapeUpdatedEvent landscapeUpdatedEvent = createLandscapeUpdatedEvent(updateLandscapeRequest, landscape,
            cpiLandscapeItemDataList, organizationId, requestedBy);

        landscape.setRequireTransportApproval(updateLandscapeRequest.isRequireTransportApproval());
        landscape.setLookupTransportsAutomatically(updateLandscapeRequest.isLookupTransportsAutomatically());
        landscape.setEnableNamingValidation(updateLandscapeRequest.isEnableNamingValidation());
        landscape.setEnableReplication(updateLandscapeRequest.isEnableReplication());
        landscape.setScheduledTransportsExecutionTime(updateLandscapeRequest.getScheduledTransportsExecutionTime());
        landscape.getDeserializedAdditionalData().setTransportReviewerEmails(updateLandscapeRequest.getTransportReviewerEmails());
        landscape.getDeserializedAdditionalData().setTransportValidationTags(updateLandscapeRequest.getTransportValidationTags());
        landscape.getDeserializedAdditionalData().setTransportExecutorEmails(updateLandscapeRequest.getTransportExecutorEmails());
        landscape.getDeserializedAdditionalData().setRestrictAccess(updateLandscapeRequest.isRestrictAccess());
        landscape.getDeserializedAdditionalData().setLandscapeDevelopers(updateLandscapeRequest.getLandscapeDevelopers());
        landscape.getDeserializedAdditionalData().setReplacementStrategyParameters(updateLandscapeRequest.getReplacementStrategyParameters());
        landscape.getDeserializedAdditionalData().setTransportDenyingRules(updateLandscapeRequest.getTransportDenyingRules());
        landscape.getDeserializedAdditionalData().setWebhookIntegrations(updateLandscapeRequest.getWebhookIntegrations());
        landscape.getDeserializedAdditionalData().setEmailNotificationConfig(updateLandscapeRequest.getEmailNotificationConfig());
        landscape.getDeserializedAdditionalData().setRestrictExecution(updateLandscapeRequest.isRestrictExecution());
        landscape.getDeserializedAdditionalData().setSaveTransportConfigurationBeforeApproval(updateLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        landscape.getDeserializedAdditionalData().setAllowTransportOfOlderVersions(updateLandscapeRequest.isAllowTransportOfOlderVersions());
        // The deserialized additional data is serialized back before the landscape is saved. Then
        // each changed item is saved in its turn.
        landscape.serializeAdditionalData();
        landscapeDao.update(landscape, false);

        for (LandscapeItem landscapeItem : landscapeItemsForUpdate) {
            landscapeDao.updateLandscapeItem(landscapeItem, false);
        }

        // The audit event is published only when it holds a relevant change. The common-model
        // LandscapeUpdatedEvent, fully qualified because its simple name matches the imported
        // audit event, is published on every successful update.
        publishLandscapeUpdatedEvent(landscapeUpdatedEvent, landscape.getPlatform());
        eventPublisher.publishEvent(new com.garravan.irt.common.model.event.LandscapeUpdatedEvent(requestedBy, new Date(), landscape, false));
    }

    @Transactional
    public void addBinaryLandscapeLinks(List<AddBinaryLandscapeLinkRequest> addBinaryLandscapeLinkRequests,
                                        String organizationId,
                                        boolean batchMode) {
        log.debug("#addBinaryLandscapeLink(AddBinaryLandscapeLinkRequest addBinaryLandscapeLinkRequests, String organizationId, boolean batchMode): {}, {}, {}",
                addBinaryLandscapeLinkRequests, organizationId, batchMode);
        // Collects the distinct predecessor ids, so a predecessor used by several links is climbed
        // only once during validation.
        Set<String> predecessorIds = new HashSet<>();
        for (AddBinaryLandscapeLinkRequest addBinaryLandscapeLinkRequest : addBinaryLandscapeLinkRequests) {
            // A self-link is rejected before it is inserted. Links from earlier requests in the
            // list are already inserted and are rolled back with the transaction.
            if (addBinaryLandscapeLinkRequest.getPredecessorLandscapeId().equals(addBinaryLandscapeLinkRequest.getSuccessorLandscapeId())) {
                throw new ApplicationException("It is not possible to add a link to the same landscape");
            }
            predecessorIds.add(addBinaryLandscapeLinkRequest.getPredecessorLandscapeId());
            landscapeDao.addBinaryLandscapeLink(
                addBinaryLandscapeLinkRequest.getPredecessorLandscapeId(),
                addBinaryLandscapeLinkRequest.getSuccessorLandscapeId(),
                batchMode
            );
        }
        // Validation runs only after all links are inserted, so loops made by the combination of
        // new links are found too. An empty request list inserts nothing, and the empty id set
        // validates nothing.
        validateBinaryLandscapesChain(predecessorIds, organizationId, batchMode);
    }

    @Transactional
    public void deleteBinaryLandscapeLink(DeleteBinaryLandscapeLinkRequest deleteBinaryLandscapeLinkRequest, String organizationId, boolean batchMode) {
        log.debug(
            "#deleteBinaryLandscapeLink(DeleteBinaryLandscapeLinkRequest deleteBinaryLandscapeLinkRequest, String organizationId): {}, {}, {}",
            deleteBinaryLandscapeLinkRequest, organizationId, batchMode
        );
        // Only removes the link; unlike adding, no chain validation follows.
        landscapeDao.deleteBinaryLandscapeLink(
            deleteBinaryLandscapeLinkRequest.getPredecessorLandscapeId(),
            deleteBinaryLandscapeLinkRequest.getSuccessorLandscapeId(),
            batchMode
        );
    }

    /**
     * The fields set on the event depend on the platform. CPI gets the item-level changes and a
     * replication change. Other platforms get changes to approval, automatic lookup and landscape
     * reviewers. Every platform gets changes to executors, restricted execution, saving
     * configuration before approval and allowing older versions. A with-value is set only when the
     * request differs from the stored value, so a null value means "unchanged".
     */
    private LandscapeUpdatedEvent createLandscapeUpdatedEvent(UpdateLandscapeRequest updateLandscapeRequest,
                                                              Landscape landscape,
                                                              List<LandscapeUpdatedEvent.CpiLandscapeItemData> cpiLandscapeItemDataList,
                                                              String organizationId,
                                                              String requestedBy) {
        LandscapeUpdatedEvent landscapeUpdatedEvent = new LandscapeUpdatedEvent(this, requestedBy, organizationId)
            .withLandscapeName(landscape.getName())
            .withPlatform(landscape.getPlatform());

        if (Platform.CPI.equals(landscape.getPlatform())) {
            landscapeUpdatedEvent.withCpiLandscapeItemDataList(cpiLandscapeItemDataList);
            if (updateLandscapeRequest.isEnableReplication() != landscape.isEnableReplication()) {
                landscapeUpdatedEvent.withEnableReplicationNewValue(updateLandscapeRequest.isEnableReplication());
            }
        } else {
            if (updateLandscapeRequest.isRequireTransportApproval() != landscape.isRequireTransportApproval()) {
                landscapeUpdatedEvent.withTransportApprovalRequiredNewValue(updateLandscapeRequest.isRequireTransportApproval());
            }
            if (updateLandscapeRequest.isLookupTransportsAutomatically() != landscape.isLookupTransportsAutomatically()) {
                landscapeUpdatedEvent.withLookupTransportAutomaticallyNewValue(updateLandscapeRequest.isLookupTransportsAutomatically());
            }

            // Reviewer changes are two set differences. For example, old {a, b} and new {b, c}
            // give added {c} and deleted {a}. A null request list counts as empty, so every old
            // reviewer is reported as deleted.
            Set<String> oldReviewersSet = new HashSet<>(landscape.getDeserializedAdditionalData().getTransportReviewerEmails());
            Set<String> newReviewersSet = updateLandscapeRequest.getTransportReviewerEmails() != null ?
                new HashSet<>(updateLandscapeRequest.getTransportReviewerEmails()) : new HashSet<>();
            Set<String> addedReviewers = SetUtils.difference(newReviewersSet, oldReviewersSet);
            Set<String> deletedReviewers = SetUtils.difference(oldReviewersSet, newReviewersSet);
            landscapeUpdatedEvent
                .withAddedReviewers(addedReviewers)
                .withDeletedReviewers(deletedReviewers);
        }

        // Executors are diffed the same way as reviewers, for every platform.
        Set<String> oldExecutorsSet = new HashSet<>(landscape.getDeserializedAdditionalData().getTransportExecutorEmails());
        Set<String> newExecutorsSet = updateLandscapeRequest.getTransportExecutorEmails() != null ?
            new HashSet<>(updateLandscapeRequest.getTransportExecutorEmails()) : new HashSet<>();
        Set<String> addedExecutors = SetUtils.difference(newExecutorsSet, oldExecutorsSet);
        Set<String> deletedExecutors = SetUtils.difference(oldExecutorsSet, newExecutorsSet);
        landscapeUpdatedEvent
            .withAddedExecutors(addedExecutors)
            .withDeletedExecutors(deletedExecutors);
        if (updateLandscapeRequest.isRestrictExecution() != landscape.getDeserializedAdditionalData().isRestrictExecution()){
            landscapeUpdatedEvent.withRestrictExecutionNewValue(updateLandscapeRequest.isRestrictExecution());
        }
        if (updateLandscapeRequest.isSaveTransportConfigurationBeforeApproval() != landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval()) {
            landscapeUpdatedEvent.withSaveTransportConfigurationBeforeApprovalNewValue(updateLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        }
        if (updateLandscapeRequest.isAllowTransportOfOlderVersions() != landscape.getDeserializedAdditionalData().isAllowTransportOfOlderVersions()) {
            landscapeUpdatedEvent.withAllowTransportOfOlderVersionsNewValue(updateLandscapeRequest.isAllowTransportOfOlderVersions());
        }
        return landscapeUpdatedEvent;
    }

    /**
     * Decides whether the audit event has anything to report. For CPI that means changed items or
     * executors. For other platforms it means approval, automatic lookup, reviewers or executors.
     * On any platform, a change to saving configuration before approval or to restricted execution
     * also counts.
     */
    private void publishLandscapeUpdatedEvent(LandscapeUpdatedEvent landscapeUpdatedEvent, Platform platform) {
        boolean isLandscapeUpdated;
        if (Platform.CPI.equals(platform)) {
            isLandscapeUpdated = !landscapeUpdatedEvent.getCpiLandscapeItemDataList().isEmpty()
                || !landscapeUpdatedEvent.getAddedExecutors().isEmpty()
                || !landscapeUpdatedEvent.getDeletedExecutors().isEmpty();
        } else {
            isLandscapeUpdated = landscapeUpdatedEvent.getTransportApprovalRequiredNewValue() != null
                || landscapeUpdatedEvent.getTransportAutoLookupEnabledNewValue() != null
                || !landscapeUpdatedEvent.getAddedReviewers().isEmpty()
                || !landscapeUpdatedEvent.getDeletedReviewers().isEmpty()
                || !landscapeUpdatedEvent.getAddedExecutors().isEmpty()
                || !landscapeUpdatedEvent.getDeletedExecutors().isEmpty();
        }
        isLandscapeUpdated |= landscapeUpdatedEvent.getSaveTransportConfigurationBeforeApprovalNewValue() != null
            || landscapeUpdatedEvent.getRestrictExecutionNewValue() != null;
        if (isLandscapeUpdated) {
            eventPublisher.publishEvent(landscapeUpdatedEvent);
        }
    }

    /**
     * Builds one audit entry for a CPI item, named by its system description. It records only what
     * differs: the approval flag, deploy-after-transport, and reviewers added or removed. The
     * entry is appended only if at least one of these differs, so unchanged items add nothing to
     * the list.
     */
    private void createAndAddToListCpiLandscapeItemDataIfLandscapeItemUpdated(List<LandscapeUpdatedEvent.CpiLandscapeItemData> cpiLandscapeItemDataList, UpdateLandscapeRequest.UpdateLandscapeItemRequest updateLandscapeItemRequest, LandscapeItem landscapeItem) {
        boolean isLandscapeItemUpdated = false;
        LandscapeUpdatedEvent.CpiLandscapeItemData cpiLandscapeItemData = new LandscapeUpdatedEvent.CpiLandscapeItemData();
        cpiLandscapeItemData.setTransportItemDescription(landscapeItem.getSystemDescription());

        if (updateLandscapeItemRequest.isRequireApproval() != landscapeItem.isRequireApproval()) {
            cpiLandscapeItemData.setApprovalRequiredNewValue(updateLandscapeItemRequest.isRequireApproval());
            isLandscapeItemUpdated = true;
        }
        if (updateLandscapeItemRequest.isDeployAfterTransport() != landscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
            cpiLandscapeItemData.setDeployedAfterTransportNewValue(updateLandscapeItemRequest.isDeployAfterTransport());
            isLandscapeItemUpdated = true;
        }

        Set<String> oldReviewersSet = new HashSet<>(landscapeItem.getDeserializedAdditionalData().getReviewerEmails());
        Set<String> newReviewersSet = updateLandscapeItemRequest.getReviewerEmails() != null ?
            new HashSet<>(updateLandscapeItemRequest.getReviewerEmails()) : new HashSet<>();
        // Same set diff as for landscape reviewers. For example, old {x} and new {x, y} give added
        // {y} and nothing deleted, which still marks the item as updated.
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
     * First finds every root reachable by climbing predecessors from the given ids. Then it walks
     * successors from each root, starting each walk with an empty set of agents.
     */
    private void validateBinaryLandscapesChain(Set<String> predecessorIds, String organizationId, boolean batchMode) {
        Set<String> rootLandscapeIds = new HashSet<>();
        findRootLandscapeIds(rootLandscapeIds, predecessorIds, batchMode);
        for (String rootLandscapeId : rootLandscapeIds) {
            validateBinaryLandscapesChain(rootLandscapeId, organizationId, new HashSet<>(), batchMode);
        }
    }

    /**
     * Climbs predecessor links until it reaches a landscape that has none, and collects those as
     * roots. A landscape seen again on the current climb path means the predecessor graph has a
     * loop, which is reported as an error.
     */
    private void findRootLandscapeIds(Set<String> rootLandscapeIds, Set<String> predecessorIds, boolean batchMode) {
        // The climb starts with an empty path.
        findRootLandscapeIds(rootLandscapeIds, predecessorIds, new HashSet<>(), batchMode);
    }

    /**
     * pathIds holds only the landscapes on the current climb path, because each id is removed
     * after its branch is done. So two predecessors that share one ancestor D are not a loop: D is
     * added, removed, then added again. A landscape that reaches itself, by contrast, is found
     * already on the path and raises the error.
     */
    private void findRootLandscapeIds(Set<String> rootLandscapeIds, Set<String> predecessorIds, Set<String> pathIds, boolean batchMode) {
        for (String predecessorId : predecessorIds) {
            if (!pathIds.add(predecessorId)) {
                throw new ApplicationException(String.format("A loop is identified in the binary landscapes chain for landscape %s", predecessorId));
            }
            Set<String> newPredecessorIds = landscapeDao.selectPredecessorIds(predecessorId, batchMode);
            // A landscape with no predecessors (an empty or null set) is a root.
            if (CollectionUtils.isEmpty(newPredecessorIds)) {
                rootLandscapeIds.add(predecessorId);
            } else {
                findRootLandscapeIds(rootLandscapeIds, newPredecessorIds, pathIds, batchMode);
            }
            pathIds.remove(predecessorId);
        }
    }

    /**
     * Depth-first walk down successor links. processedAgentIds holds the agents of every landscape
     * on the path from the root to here. Items 0 and 1 are read, so each landscape on the chain
     * must have at least two items. The exact false argument passed to the search service is left
     * as it stands.
     */
    private void validateBinaryLandscapesChain(String landscapeId, String organizationId, Set<String> processedAgentIds, boolean batchMode) {
        //process loopback connections for a chain of binary landscapes
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);
        processedAgentIds.add(landscape.getLandscapeItems().get(0).getAgentId());
        processedAgentIds.add(landscape.getLandscapeItems().get(1).getAgentId());
        for (Landscape successor : landscape.getSuccessors()) {
            LandscapeItem targetLandscapeItem = successor.getLandscapeItems().get(1);
            String targetAgentId = targetLandscapeItem.getAgentId();
            // A non-idempotent successor whose target agent (item 1) already appears on the path
            // closes a loop. For example, a root with agents X and Y, followed by a successor that
            // targets X, fails. An idempotent successor is exempt from this check.
            if (!successor.isIdempotent() && processedAgentIds.contains(targetAgentId)) {
                throw new ApplicationException(String.format("A loop is identified in the binary landscapes chain for agent %s", targetLandscapeItem.getAgentSystemId()));
            }
            // Each successor gets its own copy of the set, so agents met under one sibling branch
            // do not cause false loops in another.
            Set<String> processedAgentIdsForTheCurrentSuccessor = new HashSet<>(processedAgentIds);
            processedAgentIdsForTheCurrentSuccessor.add(targetAgentId);
            validateBinaryLandscapesChain(successor.getId(), organizationId, processedAgentIdsForTheCurrentSuccessor, batchMode);
        }
    }

    /**
     * Wraps the platform's default rules from the ParameterMappingRules factory together with the
     * platform and binary flag, and appends them, so the list keeps the order of the calls.
     */
    private void addDefaultMappingRules(Platform platform,
                                        String apiManagementVirtualObjectPrefix,
                                        boolean binary,
                                        List<DefaultParameterMappingRules> defaultParameterMappingRulesList) {
        defaultParameterMappingRulesList.add(
            new DefaultParameterMappingRules(
                platform,
                binary,
                ParameterMappingRules.createDefaultParameterMappingRules(platform, apiManagementVirtualObjectPrefix, binary)
            )
        );
    }
}
