/*
 * Turns a create-landscape request into a CreateLandscapeCommand without saving anything. It
 * checks the request, loads the organization's agents named by its items, and runs the
 * LandscapeValidator checks. It then builds an unsaved Landscape with its items and serialized
 * additional data, and pairs it with a LandscapeCreatedEvent. The overload that takes an agent map
 * lets a caller that already holds the agents skip the lookup. For binary PRO landscapes the
 * command also carries object name mapping groups prepared by TrackedObjectNameMappingManager.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.event.LandscapeCreatedEvent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.landscape.domain.CreateLandscapeCommand.CreateLandscapeCommandBuilder;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest.CreateLandscapeItemRequest;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * After construction the only state is the injected collaborators and the prefix, all final, so
 * calls share nothing.
 */
@Slf4j
@DomainService
public class LandscapeManager {

    private final AgentDao agentDao;
    private final LandscapeValidator landscapeValidator;
    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;
    /**
     * Holds the configured property, or "Z_" when the property is absent. It is read only when
     * default parameter mapping rules are built for non-binary CPI or API management landscapes.
     */
    private final String apiManagementVirtualObjectPrefix;

    public LandscapeManager(
        AgentDao agentDao,
        LandscapeValidator landscapeValidator,
        TrackedObjectNameMappingManager trackedObjectNameMappingManager,
        @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String apiManagementVirtualObjectPrefix
    ) {
        this.agentDao = agentDao;
        this.landscapeValidator = landscapeValidator;
        this.trackedObjectNameMappingManager = trackedObjectNameMappingManager;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    /**
     * request.validate() runs before any DAO query, so structural errors surface without touching
     * storage. loadAgentsForRequest also rejects agents of the wrong platform before the main
     * checks run.
     */
    public CreateLandscapeCommand prepareAndValidateLandscapeForCreation(CreateLandscapeRequest createLandscapeRequest, boolean batchMode) {
        log.debug("#prepareAndValidateLandscapeForCreation(CreateLandscapeRequest createLandscapeRequest, boolean batchMode): {}, {}", createLandscapeRequest, batchMode);
        createLandscapeRequest.validate();

        Map<String, Agent> agents = loadAgentsForRequest(createLandscapeRequest, batchMode);

        return prepareAndValidateLandscapeForCreation(createLandscapeRequest, agents, batchMode);
    }

    /**
     * Checks run in a fixed order and the first failure throws, so a request with several problems
     * reports only the earliest one. Uniqueness of the name comes first, then replication,
     * replacement parameters, denying rules, reviewers and executors, and finally the binary item
     * count.
     */
    public CreateLandscapeCommand prepareAndValidateLandscapeForCreation(
        CreateLandscapeRequest createLandscapeRequest,
        Map<String, Agent> agentsRelatedToRequest,
        boolean batchMode
    ) {
        log.debug("#prepareAndValidateLandscapeForCreation(CreateLandscapeRequest createLandscapeRequest, Map<String, Agent> agentsRelatedToRequest, boolean batchMode): {}, ..., {}", createLandscapeRequest, batchMode);
        log.trace("Agents: {}", agentsRelatedToRequest);

        landscapeValidator.validateIfLandscapeAlreadyExists(createLandscapeRequest.getName(), createLandscapeRequest.getOrganizationId(), batchMode);

        landscapeValidator.validateReplicationOption(
            createLandscapeRequest.isEnableReplication(),
            createLandscapeRequest.getPlatform(),
            createLandscapeRequest.isBinary(),
            createLandscapeRequest.getLandscapeItems().stream()
                .map(CreateLandscapeItemRequest::getAgentId)
                .toList()
        );

        // get(0) is the first item in request order, because sorting by orderNum happens later in
        // createLandscapeItems. An empty item list fails here with an index exception.
        landscapeValidator.validateReplacementStrategyParameters(
            createLandscapeRequest.getReplacementStrategyParameters(),
            createLandscapeRequest.getLandscapeItems().get(0).getSystemDescription()
        );

        landscapeValidator.validateTransportDenyingRules(createLandscapeRequest.getTransportDenyingRules());
        landscapeValidator.validateTransportReviewers(
            createLandscapeRequest.isRestrictAccess(),
            createLandscapeRequest.isRequireTransportApproval(),
            createLandscapeRequest.getTransportReviewerEmails(),
            createLandscapeRequest.getLandscapeDevelopers()
        );
        landscapeValidator.validateTransportExecutors(
            createLandscapeRequest.isRestrictAccess(),
            createLandscapeRequest.isRestrictExecution(),
            createLandscapeRequest.getTransportExecutorEmails(),
            createLandscapeRequest.getLandscapeDevelopers()
        );

        // CollectionUtils.size counts a null list as 0. For example, a binary request with 3 items
        // throws "...but this landscape has 3 landscape items".
        if (createLandscapeRequest.isBinary() && CollectionUtils.size(createLandscapeRequest.getLandscapeItems()) != 2) {
            throw new ApplicationException(
                String.format(
                    "Binary landscape should have 2 landscape items but this landscape has %d landscape items",
                    CollectionUtils.size(createLandscapeRequest.getLandscapeItems())
                )
            );
        }

        Landscape landscape = new Landscape();
        landscape.setEnableNamingValidation(createLandscapeRequest.isEnableNamingValidation());
        landscape.setScheduledTransportsExecutionTime(createLandscapeRequest.getScheduledTransportsExecutionTime());
        landscape.setPlatform(createLandscapeRequest.getPlatform());
        landscape.setOrganizationId(createLandscapeRequest.getOrganizationId());
        landscape.setName(createLandscapeRequest.getName());
        landscape.setUseIntegratedTransportManagement(createLandscapeRequest.isUseIntegratedTransportManagement());
        landscape.setRequireTransportApproval(createLandscapeRequest.isRequireTransportApproval());
        landscape.setLookupTransportsAutomatically(createLandscapeRequest.isLookupTransportsAutomatically());
        landscape.setBinary(createLandscapeRequest.isBinary());
        landscape.setEnableReplication(createLandscapeRequest.isEnableReplication());
        // Reviewer emails are stored only when approval is required, and executor emails only when
        // execution is restricted. Otherwise the request lists are dropped.
        if (createLandscapeRequest.isRequireTransportApproval()) {
            landscape.getDeserializedAdditionalData().setTransportReviewerEmails(createLandscapeRequest.getTransportReviewerEmails());
        }
        landscape.getDeserializedAdditionalData().setRestrictExecution(createLandscapeRequest.isRestrictExecution());
        if (createLandscapeRequest.isRestrictExecution()) {
            landscape.getDeserializedAdditionalData().setTransportExecutorEmails(createLandscapeRequest.getTransportExecutorEmails());
        }
        // Manual virtual-item definition is forced off for binary landscapes, whatever the request
        // says.
        landscape.getDeserializedAdditionalData().setDefineVirtualLandscapeItemsManually(
            !createLandscapeRequest.isBinary() && createLandscapeRequest.isDefineVirtualLandscapeItemsManually()
        );
        landscape.getDeserializedAdditionalData().setRestrictAccess(createLandscapeRequest.isRestrictAccess());
        landscape.getDeserializedAdditionalData().setLandscapeDevelopers(createLandscapeRequest.getLandscapeDevelopers());
        landscape.getDeserializedAdditionalData().setSaveTransportConfigurationBeforeApproval(createLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        landscape.getDeserializedAdditionalData().setAllowTransportOfOlderVersions(createLandscapeRequest.isAllowTransportOfOlderVersions());
        landscape.getDeserializedAdditionalData().setReplacementStrategyParameters(createLandscapeRequest.getReplacementStrategyParameters());
        landscape.getDeserializedAdditionalData().setTransportValidationTags(createLandscapeRequest.getTransportValidationTags());
        landscape.getDeserializedAdditionalData().setTransportDenyingRules(createLandscapeRequest.getTransportDenyingRules());
        landscape.getDeserializedAdditionalData().setWebhookIntegrations(createLandscapeRequest.getWebhookIntegrations());
        landscape.getDeserializedAdditionalData().setEmailNotificationConfig(createLandscapeRequest.getEmailNotificationConfig());
        // Must be an empty mutable list, because createLandscapeItems appends to it.
        landscape.setLandscapeItems(new ArrayList<>());

        // Idempotent means both items use the same agent, for example agent ids "a1" and "a1". The
        // check uses request order, but with exactly two items the order does not change the
        // result.
        if (landscape.isBinary()) {
            landscape.setIdempotent(
                createLandscapeRequest.getLandscapeItems().get(0).getAgentId()
                    .equals(createLandscapeRequest.getLandscapeItems().get(1).getAgentId())
            );
        }

        createLandscapeItems(landscape, createLandscapeRequest, agentsRelatedToRequest);

        Platform platform = landscape.getSourceAgentPlatform();
        // Only CPI and API management sources get common name mapping rules. A binary landscape
        // takes the request's rules and checks them against existing tracked objects. A non-binary
        // landscape gets defaults built with the configured prefix. Other platforms leave the
        // rules unset.
        if (Platform.CPI.equals(platform) || Platform.API_MANAGEMENT.equals(platform)) {
            ParameterMappingRules parameterMappingRules;
            if (createLandscapeRequest.isBinary()) {
                parameterMappingRules = createLandscapeRequest.getParameterMappingRules();
                landscapeValidator.validateTrackedObjectNameMappingRules(parameterMappingRules, landscape.getOrganizationId(), landscape.getSourceAgentId(), batchMode);
            } else {
                parameterMappingRules = ParameterMappingRules.createDefaultParameterMappingRules(
                    platform,
                    apiManagementVirtualObjectPrefix,
                    false
                );
            }
            landscape.getDeserializedAdditionalData().setCommonObjectNameMappingRules(parameterMappingRules);
        }

        // Must follow every change to the deserialized additional data above, including the
        // mapping rules, so that they end up in the serialized form.
        landscape.serializeAdditionalData();

        // The event is stamped with the current time and the requesting user. It is sent only when
        // the caller executes the command.
        LandscapeCreatedEvent landscapeCreatedEvent = new LandscapeCreatedEvent(
            createLandscapeRequest.getRequestedBy(),
            new Date(),
            landscape,
            batchMode
        );

        CreateLandscapeCommandBuilder createLandscapeCommandBuilder = CreateLandscapeCommand.builder()
            .landscapeToCreate(landscape)
            .eventsToSend(Collections.singletonList(landscapeCreatedEvent));

        // Mapping groups are added only for binary PRO landscapes. For any other landscape the
        // builder's default for that field is kept.
        if (landscape.isBinary() && landscape.getPlatform().equals(Platform.PRO)) {
            createLandscapeCommandBuilder.objectNameMappingGroupsToCreate(
                trackedObjectNameMappingManager.prepareTrackedObjectNameMappingsForTheLandscape(
                    landscape,
                    false,
                    batchMode
                )
            );
        }

        return createLandscapeCommandBuilder.build();
    }


    /**
     * Agent ids are de-duplicated, because several items may share one agent, and the search is
     * scoped to the request's organization. The result is keyed by entity id for lookup in
     * createLandscapeItems. Ids that match no agent are not reported here; they fail later with
     * "Agent with id ... doesn't exist". allMatch is true for an empty result, so zero agents pass
     * the platform check.
     */
    protected Map<String, Agent> loadAgentsForRequest(CreateLandscapeRequest createLandscapeRequest, boolean batchMode) {
        Map<String, Agent> agents = agentDao.searchByCriteria(
            AgentSearchCriteria
                .builder(createLandscapeRequest.getOrganizationId())
                .agentIds(createLandscapeRequest
                    .getLandscapeItems()
                    .stream()
                    .map(CreateLandscapeItemRequest::getAgentId)
                    .distinct()
                    .collect(Collectors.toList()))
                .build(),
            batchMode
        ).stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        if (!agents.values().stream().allMatch(agent -> agent.getPlatform().equals(createLandscapeRequest.getPlatform()))) {
            throw new IllegalArgumentException("Not all agent ids in request have specified platform " + createLandscapeRequest.getPlatform());
        }

        return agents;
    }

    /**
     * Validates the item list as a whole, then builds one LandscapeItem per request item in
     * orderNum order and appends it to the landscape. Any failure throws before the loop finishes,
     * leaving the landscape partly filled.
     */
    private void createLandscapeItems(Landscape result, CreateLandscapeRequest createLandscapeRequest, Map<String, Agent> agents) {
        List<CreateLandscapeItemRequest> landscapeItems = createLandscapeRequest.getLandscapeItems();
        // Sorts the request's own list in place, so the caller sees the new order afterwards.
        // List.sort is stable, so equal orderNum values keep their request order.
        landscapeItems.sort(Comparator.comparing(CreateLandscapeItemRequest::getOrderNum));

        // A set smaller than the list means duplicates. For example, DEV, QA, DEV gives a set of 2
        // against 3 items and is rejected.
        Set<String> systemDescriptionsSet = Utils.getValuesSet(landscapeItems, CreateLandscapeItemRequest::getSystemDescription);
        if (landscapeItems.size() != systemDescriptionsSet.size()) {
            throw new ApplicationException("All system descriptions must be unique");
        }

        // Approval must be monotonic along orderNum: once an item requires approval, every later
        // item must too. For example, false, true, true passes, while false, true, false fails at
        // the third item.
        boolean foundLandscapeItemWithApprovalRequirement = false;
        for (CreateLandscapeItemRequest createLandscapeItemRequest : landscapeItems) {
            foundLandscapeItemWithApprovalRequirement |= createLandscapeItemRequest.isRequireApproval();
            if (foundLandscapeItemWithApprovalRequirement && !createLandscapeItemRequest.isRequireApproval()) {
                throw new ApplicationException("All landscape items after landscape item with approval requirement should be with approval requirement");
            }
        }

        // handledAgentIds holds agents used by earlier items and drives automatic virtual marking.
        // The second set makes sure each agent backs at most one non-virtual item.
        Set<String> handledAgentIds = new HashSet<>();
        Set<String> agentIdsRelatedToNotVirtualLandscapeItems = new HashSet<>();
        for (CreateLandscapeItemRequest landscapeRequestItem : landscapeItems) {
            Agent agent = agents.get(landscapeRequestItem.getAgentId());
            if (agent == null) {
                throw new ApplicationException(String.format("Agent with id %s doesn't exist", landscapeRequestItem.getAgentId()));
            }

            if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                throw new ApplicationException(
                    String.format("Agent %s cannot be used for Landscape creation because it is Decentral Adapter Engine", agent.getSystemId())
                );
            }

            // For CPI agents the reviewer rule is checked again per item, using that item's
            // approval flag and reviewer emails.
            if (Platform.CPI.equals(agent.getPlatform())) {
                landscapeValidator.validateTransportReviewers(
                    createLandscapeRequest.isRestrictAccess(),
                    landscapeRequestItem.isRequireApproval(),
                    landscapeRequestItem.getReviewerEmails(),
                    createLandscapeRequest.getLandscapeDevelopers()
                );
            }

            LandscapeItem landscapeItem = new LandscapeItem();
            landscapeItem.setAgentId(agent.getId());
            landscapeItem.setAgent(agent);
            landscapeItem.setAgentSystemId(agent.getSystemId());
            // The landscape has not been saved yet; it has its id from creation.
            landscapeItem.setLandscapeId(result.getId());

            // matches() needs the whole string to be letters and digits. An empty description
            // fails because of the + quantifier.
            Pattern pattern = Pattern.compile("[a-zA-Z0-9]+");
            Matcher matcher = pattern.matcher(landscapeRequestItem.getSystemDescription());
            if (!matcher.matches()) {
                throw new ApplicationException("System description must contain only letters and digits");
            }

            landscapeItem.setSystemDescription(landscapeRequestItem.getSystemDescription());
            landscapeItem.setOrderNum(landscapeRequestItem.getOrderNum());
            // In manual mode the request's flag is used. In automatic mode an item is virtual when
            // its agent appeared in an earlier item, so agents A, B, A make the third item
            // virtual. For binary landscapes setVirtual is not called and the item keeps its
            // default.
            if (!result.isBinary() && createLandscapeRequest.isDefineVirtualLandscapeItemsManually())
                landscapeItem.setVirtual(landscapeRequestItem.isVirtual());
            else if (!result.isBinary())
                landscapeItem.setVirtual(handledAgentIds.contains(landscapeRequestItem.getAgentId()));

            // In automatic mode this cannot fail, since a repeated agent is already marked
            // virtual. Only manual mode can produce two non-virtual items for one agent.
            if (!landscapeItem.isVirtual() && !result.isBinary()) {
                if (agentIdsRelatedToNotVirtualLandscapeItems.contains(landscapeRequestItem.getAgentId())) {
                    throw new ApplicationException(
                        String.format(
                            "Incorrect configuration of the Landscape: it has more than one non-virtual landscape item related to Agent %s",
                            landscapeRequestItem.getAgentId()
                        )
                    );
                }
                agentIdsRelatedToNotVirtualLandscapeItems.add(landscapeRequestItem.getAgentId());
            }

            landscapeItem.setRequireApproval(landscapeRequestItem.isRequireApproval());
            landscapeItem.getDeserializedAdditionalData().setReviewerEmails(landscapeRequestItem.getReviewerEmails());
            landscapeItem.getDeserializedAdditionalData().setDeployAfterTransport(landscapeRequestItem.isDeployAfterTransport());
            // Serializes after the reviewer emails and deploy flag are set, so both are included.
            landscapeItem.serializeAdditionalData();

            result.getLandscapeItems().add(landscapeItem);
            // Added only after the virtual decision, so an item never counts itself as a previous
            // use of its agent.
            handledAgentIds.add(landscapeRequestItem.getAgentId());
        }
    }
}
