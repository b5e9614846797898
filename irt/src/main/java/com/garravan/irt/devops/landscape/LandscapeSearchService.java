/*
 * Searches and loads landscapes for an organization, then fills each result with agent, user and
 * OAuth client data pulled from the DAOs. Most methods run one landscape query with a
 * LandscapeSearchCriteria, filter the results in memory, and may change the returned objects, for
 * example by setting agent system ids on items. Single-landscape lookups go through the private
 * five-argument getLandscapeByIdAndOrganizationId, which throws when nothing is found and hands
 * deeper setup to LandscapeModelInitializationService. Binary landscapes are read by position:
 * item 0 is the source and item 1 is the target, which is how the successor and predecessor
 * searches match landscapes to each other. The batchMode flag is passed unchanged to every DAO
 * call.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Assert;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.UserDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.Platform.CPI;
import static java.util.stream.Collectors.toList;

@Service
public class LandscapeSearchService {

    private static final Logger log = LoggerFactory.getLogger(LandscapeSearchService.class);

    /**
     * DAOs and helper services injected through the constructor. The service keeps no other state,
     * so calls do not depend on each other's order.
     */
    private final AgentDao agentDao;
    private final LandscapeDao landscapeDao;
    private final UserDao userDao;
    private final IrtOauthClientDao irtOauthClientDao;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final LandscapeModelInitializationService landscapeModelInitializationService;


    public List<Landscape> getLandscapes(boolean excludeLandscapesWithIntegratedTransportManagement,
                                         boolean excludeCompositeLandscapes,
                                         String organizationId) {
        return getLandscapes(excludeLandscapesWithIntegratedTransportManagement, excludeCompositeLandscapes, false, false, false, organizationId);
    }

    /**
     * Filters the organization's landscapes by the given flags and sorts them by name. It then
     * loads users and OAuth clients once for the whole result and sets up the user info lists of
     * each landscape with them. Only the item filter and the sort depend on the flags; all
     * returned landscapes get the user info step.
     */
    public List<Landscape> getLandscapes(boolean excludeLandscapesWithIntegratedTransportManagement,
                                         boolean excludeCompositeLandscapes,
                                         boolean excludeLandscapesWithEnabledReplication,
                                         boolean initSuccessorsAndPredecessors,
                                         boolean fetchOnlyAllowedForCurrentUser,
                                         String organizationId) {
        log.debug("#getLandscapes: excludeLandscapesWithIntegratedTransportManagement={}, excludeCompositeLandscapes={}, excludeLandscapesWithEnabledReplication={}, fetchOnlyAllowedForCurrentUser={}, organizationId={}",
                excludeLandscapesWithIntegratedTransportManagement, excludeCompositeLandscapes, excludeLandscapesWithEnabledReplication, fetchOnlyAllowedForCurrentUser, organizationId);
        // Every DAO call in this method runs outside batch mode.
        boolean batchMode = false;
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setExcludeLandscapesWithIntegratedTransportManagement(excludeLandscapesWithIntegratedTransportManagement);
        // Agent properties are requested here because this listing does not call
        // initLandscapeRecursivelyIfNeeds, which loads agents for the single-landscape lookups.
        landscapeSearchCriteria.setInitAgentProperties(true);
        // Each filter is a no-op when its flag is false, because "!flag ||" short-circuits to
        // true. The access check runs only for landscapes left after the first two filters. peek
        // sets up successors and predecessors only for landscapes that pass all filters, and it
        // runs before sorting.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode)
            .stream()
            .filter(landscape -> !excludeCompositeLandscapes || Objects.isNull(landscape.getCompositeLandscapeId()))
            .filter(landscape -> !excludeLandscapesWithEnabledReplication || !landscape.isEnableReplication())
            .filter(landscape -> !fetchOnlyAllowedForCurrentUser || landscapeAccessValidator.checkIfUserCanWorkWithLandscape(landscape))
            .peek(landscape -> landscapeModelInitializationService.initSuccessorsAndPredecessorsIfNecessary(landscape, initSuccessorsAndPredecessors, batchMode))
            .sorted(Comparator.comparing(Landscape::getName))
            .collect(toList());
        // Must run after filtering: it reads the approval and restriction settings of the kept
        // landscapes only, and for CPI landscapes it resets every item's reviewers list before
        // initUserInfoLists is called below.
        Map<String, User> emailToUserMap = getEmailToUserMap(landscapes, organizationId, batchMode);
        IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
        // Clients are keyed by client name. One query covers all landscapes, so the number of DAO
        // calls does not grow with the number of landscapes.
        Map<String, IrtOauthClient> clientNameToClientMap = buildIdToObjectMap(irtOauthClientDao.searchByCriteria(irtOauthClientSearchCriteria, batchMode),
            IrtOauthClient::getClientName);
        for (Landscape landscape : landscapes) {
            landscapeModelInitializationService.initUserInfoLists(landscape, emailToUserMap, clientNameToClientMap);
        }
        return landscapes;
    }


    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria, boolean batchMode) {
        log.debug("#searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria, boolean batchMode): {}, {}", landscapeSearchCriteria, batchMode);
        return landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
    }

    /**
     * Returns landscapes that are not composite, that have a non-virtual item bound to agentId at
     * any position, and that have at least one non-virtual item after index 0. Both ids must be
     * non-null; Assert rejects null before any query is made.
     */
    public List<Landscape> getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(String agentId, String organizationId) {
        log.debug("#getLandscapesWithAtLeastOneNonVirtualItem(String agentId, String organizationId): {}, {}", organizationId, agentId);
        Assert.notNull(organizationId, "Organization Id must be not null!");
        Assert.notNull(agentId, "Agent Id must be not null!");
        boolean batchMode = false;
        // The criteria holds only the organization, so filtering happens in memory over every
        // landscape of the organization.
        LandscapeSearchCriteria landscapeSearchCriteria = LandscapeSearchCriteria.builder(organizationId).build();
        return landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode)
            .stream()
            .filter(this::isNotCompositeLandscape)
            .filter(landscape -> landscapeHasNonVirtualItemsWithSpecifiedAgent(landscape, agentId))
            .filter(this::landscapeHasAtLeastOneNonVirtualTargetItem)
            .collect(toList());
    }

    /**
     * Collects the virtual items of non-binary landscapes whose agent is a CPI agent with one of
     * the given system ids. Each collected item gets its agent's system id written onto it, so the
     * landscapes that own these items change as well. If there are no landscapes, the agent query
     * is skipped and an empty list is returned.
     */
    public List<LandscapeItem> getVirtualLandscapeItems(String organizationId,
                                                        List<String> agentSystemIds) {
        log.debug("#getVirtualLandscapeItems(String organizationId, List<String> agentSystemIds): {}, {}", organizationId, agentSystemIds);
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(false);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria);
        List<LandscapeItem> virtualLandscapeItems = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(landscapes)) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentSystemIds(agentSystemIds);
            agentSearchCriteria.setPlatforms(Collections.singletonList(CPI));
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
            Map<String, Agent> idToAgentMap = buildIdToObjectMap(agents, Agent::getId);
            for (Landscape landscape : landscapes) {
                for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                    // An item counts only when both hold. A non-virtual item bound to a matching
                    // agent is skipped, and so is a virtual item whose agent is not a CPI agent or
                    // has another system id.
                    if (idToAgentMap.containsKey(landscapeItem.getAgentId()) && landscapeItem.isVirtual()) {
                        landscapeItem.setAgentSystemId(idToAgentMap.get(landscapeItem.getAgentId()).getSystemId());
                        virtualLandscapeItems.add(landscapeItem);
                    }
                }
            }
        }
        return virtualLandscapeItems;
    }

    /**
     * Returns the organization's binary landscapes whose target item (index 1) is bound to a CPI
     * agent with one of the given system ids, and writes that agent's system id onto the target
     * item. Non-matching landscapes are dropped, and when there are no binary landscapes the agent
     * query is skipped.
     */
    public List<Landscape> getBinaryLandscapesWhichContainTargetItemLinkedWithAgentWithCurrentSystemIds(String organizationId,
                                                                                                        List<String> agentSystemIds,
                                                                                                        boolean batchMode) {
        List<Landscape> landscapes = landscapeDao.searchByCriteria(
            LandscapeSearchCriteria.builder(organizationId).binaryLandscape(true).build(),
            batchMode
        );
        if (CollectionUtils.isNotEmpty(landscapes)) {
            List<Agent> agents = agentDao.searchByCriteria(
                AgentSearchCriteria.builder(organizationId)
                    .agentSystemIds(agentSystemIds)
                    .platforms(Collections.singletonList(CPI))
                    .build(),
                batchMode
            );
            // Collectors.toMap throws IllegalStateException if two agents share an id. Unlike
            // buildIdToObjectMap used elsewhere, it does not tolerate duplicate keys.
            Map<String, Agent> idToAgentMap = agents.stream().collect(Collectors.toMap(
                Agent::getId,
                Function.identity()
            ));
            landscapes = landscapes
                .stream()
                .filter(landscape -> idToAgentMap.containsKey(landscape.getLandscapeItems().get(1).getAgentId()))
                .collect(Collectors.toList());
            // Runs only on the filtered list, so the lookup below always finds the agent for the
            // target item.
            landscapes.forEach(landscape -> {
                LandscapeItem landscapeItem = landscape.getLandscapeItems().get(1);
                landscapeItem.setAgentSystemId(idToAgentMap.get(landscapeItem.getAgentId()).getSystemId());
            });
        }
        return landscapes;
    }


    /**
     * Adds a caller-supplied label to the not-found message, e.g. label "Source landscape" and id
     * "42" give "Source landscape wasn't found by id 42".
     */
    public Landscape getLandscapeByIdAndOrganizationIdOrFailIfNotFound(String landscapeId, String organizationId, String landscapeLabel, boolean batchMode) {
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        Assert.notNull(landscape, landscapeLabel + " wasn't found by id " + landscapeId);
        return landscape;
    }

    /**
     * Plain lookup: it throws if the landscape is missing but loads no successors, predecessors,
     * users or clients.
     */
    public Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getLandscapeByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        return getLandscapeByIdAndOrganizationId(id, organizationId, false, false, false);
    }

    /**
     * With initRecursively set, the successor and predecessor setup is asked to go beyond the
     * direct neighbours, as decided inside LandscapeModelInitializationService.
     */
    public Landscape getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String id,
                                                                                    String organizationId,
                                                                                    boolean initRecursively, boolean batchMode) {
        log.debug("#getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String id, String organizationId, boolean initRecursively, boolean batchMode): {}, {}, {}, {}",
                id, organizationId, initRecursively, batchMode);
        return getLandscapeByIdAndOrganizationId(id, organizationId, true, initRecursively, batchMode);
    }


    /**
     * Loads the landscape with all extra collections set up recursively, then throws
     * ApplicationException unless some item's agent id equals agentId. The check uses |= over
     * every item, so any item counts, virtual or not, and the loop does not stop at the first
     * match.
     */
    public Landscape getAndValidateThatLandscapeContainsItemWithAgentId(String landscapeId,
                                                                        String organizationId,
                                                                        String agentId,
                                                                        boolean batchMode) {
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, true, true, batchMode);
        boolean doesContainLandscapeIdWithCurrentAgentId = false;
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            doesContainLandscapeIdWithCurrentAgentId |= landscapeItem.getAgentId().equals(agentId);
        }
        if (!doesContainLandscapeIdWithCurrentAgentId) {
            throw new ApplicationException(String.format("Landscape with name %s doesn't contain non virtual landscape item for agent with id %s", landscape.getName(), agentId));
        }
        return landscape;
    }


    /**
     * Chooses the batch-mode or normal loader. Both end in the private lookup without extra
     * collections and throw if the landscape is missing.
     */
    public Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        log.debug("#getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);
        if (batchMode) {
            return getLandscapeByIdAndOrganizationIdBatchMode(id, organizationId);
        }
        return getLandscapeByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Names are not treated as unique here: if several landscapes match, the first one returned by
     * the DAO wins. An empty result throws ApplicationException.
     */
    public Landscape getLandscapeByNameAndOrganizationId(String name, String organizationId, boolean batchMode) {
        log.debug("#getLandscapeByNameAndOrganizationId(String name, String organizationId, boolean batchMode): {}, {}, {}", name, organizationId, batchMode);
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setName(name);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(landscapes)) {
            throw new ApplicationException(String.format("Can't find landscape by name %s", name));
        }
        return landscapes.get(0);
    }

    public Landscape getLandscapeByIdAndOrganizationIdBatchMode(String id, String organizationId) {
        log.debug("#getLandscapeByIdAndOrganizationIdBatchMode(String id, String organizationId): {}, {}", id, organizationId);
        return getLandscapeByIdAndOrganizationId(id, organizationId, false, false, true);
    }

    /**
     * Finds binary landscapes that could follow this one. A candidate qualifies when its source
     * item (index 0) uses the same agent as this landscape's target item (index 1), it is not
     * already a successor, and it is not the landscape itself. Example: this landscape goes A→B,
     * so candidates B→C and B→D qualify, while C→B does not.
     */
    public List<Landscape> getPotentialSuccessorsForLandscape(String landscapeId,
                                                              String organizationId) {
        log.debug("#getPotentialSuccessorsForLandscape(String landscapeId, String organizationId): {}, {}", landscapeId, organizationId);
        boolean batchMode = false;
        // Successors must be loaded so that existing ones can be excluded, but only one level is
        // needed, so initRecursively is false.
        Landscape landscape = getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);
        if (!landscape.isBinary()) {
            throw new ApplicationException("This operation is possible only for binary landscapes");
        }
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(true);
        List<Landscape> potentialSuccessorsOrPredecessors = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        LandscapeItem targetLandscapeItem = landscape.getLandscapeItems().get(1);
        List<String> alreadyAssignedSuccessors = getValuesList(landscape.getSuccessors(), Landscape::getId);
        return potentialSuccessorsOrPredecessors
            .stream()
            .filter(currentLandscape -> currentLandscape.getLandscapeItems().get(0).getAgentId().equals(targetLandscapeItem.getAgentId())
                && !alreadyAssignedSuccessors.contains(currentLandscape.getId())
                && !currentLandscape.getId().equals(landscapeId)
            )
            .collect(toList());
    }

    /**
     * Mirror of the successor search. A candidate qualifies when its target item (index 1) uses
     * the same agent as this landscape's source item (index 0), it is not already a predecessor,
     * and it is not the landscape itself. Example: for B→C, candidates A→B and D→B qualify.
     */
    public List<Landscape> getPotentialPredecessorsForLandscape(String landscapeId,
                                                                String organizationId) {
        log.debug("#getPotentialPredecessorsForLandscape(String landscapeId, String organizationId): {}, {}", landscapeId, organizationId);
        boolean batchMode = false;
        Landscape landscape = getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);
        if (!landscape.isBinary()) {
            throw new ApplicationException("This operation is possible only for binary landscapes");
        }
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(true);
        List<Landscape> potentialSuccessorsOrPredecessors = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        List<String> alreadyAssignedPredecessors = getValuesList(landscape.getPredecessors(), Landscape::getId);
        return potentialSuccessorsOrPredecessors
            .stream()
            .filter(currentLandscape -> currentLandscape.getLandscapeItems().get(1).getAgentId().equals(sourceLandscapeItem.getAgentId())
                && !alreadyAssignedPredecessors.contains(currentLandscape.getId())
                && !currentLandscape.getId().equals(landscapeId)
            )
            .collect(toList());
    }

    /**
     * Shared loader. It fetches the landscape and throws when it is null, then loads the
     * organization's agents on the platforms that landscapes support and passes them to the
     * recursive setup. That setup may fill landscapesToFindAdditionalCollections. Only when
     * initAdditionalCollections is true are users and OAuth clients fetched, in one query each,
     * for every landscape in that list.
     */
    private Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean initAdditionalCollections, boolean initRecursively, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Couldn't find Landscape by id %s", id));
        }
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForLandscape());
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        // Starts empty; initLandscapeRecursivelyIfNeeds decides which landscapes go into it, and
        // the user info step below works only on those.
        List<Landscape> landscapesToFindAdditionalCollections = new ArrayList<>();
        landscapeModelInitializationService.initLandscapeRecursivelyIfNeeds(
                landscape,
                landscapesToFindAdditionalCollections,
                agents,
                initAdditionalCollections,
                initRecursively,
                true,
                true,
                batchMode
        );
        if (initAdditionalCollections) {
            Map<String, User> emailToUserMap = getEmailToUserMap(landscapesToFindAdditionalCollections, organizationId, batchMode);
            IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
            Map<String, IrtOauthClient> clientNameToClientMap = buildIdToObjectMap(irtOauthClientDao.searchByCriteria(irtOauthClientSearchCriteria, batchMode),
                IrtOauthClient::getClientName);
            for (Landscape landscapesToFindReviewer : landscapesToFindAdditionalCollections) {
                landscapeModelInitializationService.initUserInfoLists(landscapesToFindReviewer, emailToUserMap, clientNameToClientMap);
            }
        }
        return landscape;
    }

    /**
     * Blank counts as not composite, so both null and an empty or whitespace id pass.
     */
    private boolean isNotCompositeLandscape(Landscape landscape) {
        return StringUtils.isBlank(landscape.getCompositeLandscapeId());
    }

    private boolean landscapeHasNonVirtualItemsWithSpecifiedAgent(Landscape landscape, String agentId) {
        return landscape.getLandscapeItems().stream().anyMatch(landscapeItem -> agentId.equals(landscapeItem.getAgentId()) && !landscapeItem.isVirtual());
    }

    /**
     * Skips index 0, the source item, and looks for any non-virtual item after it. Example: items
     * [source, virtual, real] give true, and [source, virtual] give false.
     */
    private boolean landscapeHasAtLeastOneNonVirtualTargetItem(Landscape landscape) {
        return landscape.getLandscapeItems().subList(1, landscape.getLandscapeItems().size())
            .stream().anyMatch(landscapeItem -> !landscapeItem.isVirtual());
    }

    /**
     * Gathers every email the landscapes refer to and resolves them with a single user query,
     * keyed by email. Reviewer emails are read only when transport approval is required, executor
     * emails only when execution is restricted, and developer emails only when access is
     * restricted. The HashSet drops duplicates across landscapes.
     */
    private Map<String, User> getEmailToUserMap(List<Landscape> landscapes, String organizationId, boolean batchMode) {
        Set<String> userEmails = new HashSet<>();
        for (Landscape landscape : landscapes) {
            if (landscape.isRequireTransportApproval()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getTransportReviewerEmails());
            }
            if (landscape.getDeserializedAdditionalData().isRestrictExecution()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getTransportExecutorEmails());
            }
            if (landscape.getDeserializedAdditionalData().isRestrictAccess()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getLandscapeDevelopers());
            }
            // For CPI landscapes every item's reviewers list is replaced with a new empty list,
            // even when the item needs no approval. Item reviewer emails are collected only for
            // items that require approval.
            if (CPI.equals(landscape.getPlatform())) {
                for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                    landscapeItem.setReviewers(new ArrayList<>());
                    if (landscapeItem.isRequireApproval()) {
                        userEmails.addAll(landscapeItem.getDeserializedAdditionalData().getReviewerEmails());
                    }
                }
            }
        }
        return buildIdToObjectMap(userDao.getByOrganizationIdAndEmails(organizationId, new ArrayList<>(userEmails), batchMode), User::getEmail);
    }

    /**
     * Constructor injection: Spring supplies all six collaborators, and the fields are final.
     */
    public LandscapeSearchService(
            final AgentDao agentDao,
            final LandscapeDao landscapeDao,
            final UserDao userDao,
            final IrtOauthClientDao irtOauthClientDao,
            final LandscapeAccessValidator landscapeAccessValidator,
            final LandscapeModelInitializationService landscapeModelInitializationService
    ) {
        this.agentDao = agentDao;
        this.landscapeDao = landscapeDao;
        this.userDao = userDao;
        this.irtOauthClientDao = irtOauthClientDao;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.landscapeModelInitializationService = landscapeModelInitializationService;
    }
}
