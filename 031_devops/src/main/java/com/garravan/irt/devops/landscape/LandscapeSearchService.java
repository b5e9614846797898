/*
 * Answers landscape lookups for one organization: it loads landscapes through LandscapeDao,
 * narrows them in memory by composite, binary, virtual-item, agent and access rules, and fills in
 * agent system ids, reviewers and successor or predecessor links on the returned objects. Every
 * lookup by id goes through the private five-argument getLandscapeByIdAndOrganizationId, which
 * throws when the DAO finds nothing, loads the organization's agents and hands initialization to
 * LandscapeModelInitializationService. Reviewers are set in two steps: getEmailToUserMap resets
 * reviewer lists and gathers emails, then initReviewers runs per landscape with user and OAuth
 * client maps. Binary landscapes are read as item lists where index 0 is the source and index 1
 * the target.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class LandscapeSearchService {

    private final AgentDao agentDao;
    private final LandscapeDao landscapeDao;
    private final UserDao userDao;
    private final IrtOauthClientDao irtOauthClientDao;
    /**
     * Consulted only by getLandscapes when fetchOnlyAllowedForCurrentUser is true.
     */
    private final LandscapeAccessValidator landscapeAccessValidator;
    /**
     * Does the successor/predecessor, recursive and reviewer initialization that the search
     * methods request.
     */
    private final LandscapeModelInitializationService landscapeModelInitializationService;

    /**
     * Same as the five-argument overload with successor/predecessor initialization and the
     * per-user access filter both turned off.
     */
    public List<Landscape> getLandscapes(boolean excludeLandscapesWithIntegratedTransportManagement, boolean excludeCompositeLandscapes, String organizationId) {
        return getLandscapes(excludeLandscapesWithIntegratedTransportManagement, excludeCompositeLandscapes, false, false, organizationId);
    }

    /**
     * Loads all landscapes of the organization, drops composite ones and ones the current user may
     * not use when the matching flags are set, sorts the rest by name and then resolves reviewers
     * for exactly the returned list.
     */
    public List<Landscape> getLandscapes(boolean excludeLandscapesWithIntegratedTransportManagement,
                                         boolean excludeCompositeLandscapes,
                                         boolean initSuccessorsAndPredecessors,
                                         boolean fetchOnlyAllowedForCurrentUser,
                                         String organizationId) {
        log.debug("#getLandscapes(boolean excludeLandscapesWithIntegratedTransportManagement, boolean excludeCompositeLandscapes, boolean fetchOnlyAllowedForCurrentUser, String organizationId): {}, {}, {}, {}",
                excludeLandscapesWithIntegratedTransportManagement, excludeCompositeLandscapes, fetchOnlyAllowedForCurrentUser, organizationId);
        // Fixed to false, so every DAO and initialization call in this method runs outside batch
        // mode.
        boolean batchMode = false;
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setExcludeLandscapesWithIntegratedTransportManagement(excludeLandscapesWithIntegratedTransportManagement);
        landscapeSearchCriteria.setInitAgentProperties(true);

        // The filters run before peek, so successors and predecessors are initialized only for
        // landscapes that survive; Comparator.comparing throws on a null name, so every returned
        // landscape needs a name.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode).stream()
            .filter(landscape -> !excludeCompositeLandscapes || Objects.isNull(landscape.getCompositeLandscapeId()))
            .filter(landscape -> !fetchOnlyAllowedForCurrentUser || landscapeAccessValidator.checkIfUserCanWorkWithLandscape(landscape))
            .peek(landscape -> landscapeModelInitializationService.initSuccessorsAndPredecessorsIfNecessary(landscape, initSuccessorsAndPredecessors, batchMode))
            .sorted(Comparator.comparing(Landscape::getName))
            .collect(Collectors.toList());

        // Must run before the initReviewers loop, because it also clears each landscape's reviewer
        // list and collects the emails that loop resolves.
        Map<String, User> emailToUserMap = getEmailToUserMap(landscapes, organizationId, batchMode);
        IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
        // Keyed by client name, so initReviewers can match reviewer entries by client name rather
        // than id.
        Map<String, IrtOauthClient> clientNameToClientMap = Utils.buildIdToObjectMap(
            irtOauthClientDao.searchByCriteria(irtOauthClientSearchCriteria, batchMode),
            IrtOauthClient::getClientName
        );

        for (Landscape landscape : landscapes) {
            landscapeModelInitializationService.initReviewers(landscape, emailToUserMap, clientNameToClientMap);
        }

        return landscapes;
    }

    /**
     * Pass-through to the DAO with no filtering, sorting or extra initialization.
     */
    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria, boolean batchMode) {
        log.debug("#searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria, boolean batchMode): {}, {}", landscapeSearchCriteria, batchMode);
        return landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
    }

    /**
     * Returns landscapes of the organization that are not composite, hold a non-virtual item bound
     * to agentId, and have at least one non-virtual item after index 0; a landscape whose only
     * non-virtual item is its first item is dropped.
     */
    public List<Landscape> getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(String agentId, String organizationId) {
        log.debug("#getLandscapesWithAtLeastOneNonVirtualItem(String agentId, String organizationId): {}, {}", agentId, organizationId);
        Assert.notNull(organizationId, "Organization Id must be not null!");
        Assert.notNull(agentId, "Agent Id must be not null!");

        boolean batchMode = false;
        // The builder sets no criteria other than the organization, so all its landscapes are
        // loaded and narrowed in memory.
        LandscapeSearchCriteria landscapeSearchCriteria = LandscapeSearchCriteria.builder(organizationId).build();

        return landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode).stream()
            .filter(this::isNotCompositeLandscape)
            .filter(landscape -> landscapeHasNonVirtualItemsWithSpecifiedAgent(landscape, agentId))
            .filter(this::landscapeHasAtLeastOneNonVirtualTargetItem)
            .collect(Collectors.toList());
    }

    /**
     * Collects virtual items from the non-binary landscape search whose agent is a CPI agent with
     * one of agentSystemIds, writing that agent's system id onto each item; with no landscapes
     * found the agent query is skipped and an empty list returns.
     */
    public List<LandscapeItem> getVirtualLandscapeItems(String organizationId, List<String> agentSystemIds) {
        log.debug("#getVirtualLandscapeItems(String organizationId, List<String> agentSystemIds): {}, {}", organizationId, agentSystemIds);
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(false);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria);

        List<LandscapeItem> virtualLandscapeItems = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(landscapes)) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentSystemIds(agentSystemIds);
            // Only CPI agents enter the map, so virtual items bound to agents of other platforms
            // are never returned.
            agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
            Map<String, Agent> idToAgentMap = Utils.buildIdToObjectMap(agents, Agent::getId);

            for (Landscape landscape : landscapes) {
                for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                    // Both conditions are needed: an item bound to a matching agent is skipped
                    // unless it is virtual. The items added are the loaded objects themselves, now
                    // carrying the agent system id.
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
     * Keeps binary landscapes whose target item (index 1) is bound to a CPI agent with one of
     * agentSystemIds and copies that agent's system id onto the target item; other items are left
     * untouched.
     */
    public List<Landscape> getBinaryLandscapesWhichContainTargetItemLinkedWithAgentWithCurrentSystemIds(String organizationId, List<String> agentSystemIds, boolean batchMode) {
        List<Landscape> landscapes = landscapeDao.searchByCriteria(
            LandscapeSearchCriteria.builder(organizationId)
                .binaryLandscape(true)
                .build(),
            batchMode
        );

        // An empty search result is returned as is, without querying agents.
        if (CollectionUtils.isNotEmpty(landscapes)) {
            Map<String, Agent> idToAgentMap = agentDao.searchByCriteria(
                AgentSearchCriteria.builder(organizationId)
                    .agentSystemIds(agentSystemIds)
                    .platforms(Collections.singletonList(Platform.CPI))
                    .build(),
                batchMode
            ).stream().collect(Collectors.toMap(Agent::getId, Function.identity()));

            // the second item of a binary landscape is its target item
            landscapes = landscapes.stream()
                .filter(landscape -> idToAgentMap.containsKey(landscape.getLandscapeItems().get(1).getAgentId()))
                .collect(Collectors.toList());

            // After the filter above, every remaining target item's agent id is a key of
            // idToAgentMap, so the lookup here returns an agent.
            landscapes.forEach(landscape -> {
                LandscapeItem landscapeItem = landscape.getLandscapeItems().get(1);
                landscapeItem.setAgentSystemId(idToAgentMap.get(landscapeItem.getAgentId()).getSystemId());
            });
        }

        return landscapes;
    }

    /**
     * landscapeLabel only shapes the failure message, for example "Source landscape wasn't found
     * by id 42" when the label is "Source landscape".
     */
    public Landscape getLandscapeByIdAndOrganizationIdOrFailIfNotFound(String landscapeId, String organizationId, String landscapeLabel, boolean batchMode) {
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        Assert.notNull(landscape, landscapeLabel + " wasn't found by id " + landscapeId);
        return landscape;
    }

    /**
     * Plain load: no additional collections, no recursion, not in batch mode.
     */
    public Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getLandscapeByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        return getLandscapeByIdAndOrganizationId(id, organizationId, false, false, false);
    }

    /**
     * Loads with additional collections (successors, predecessors, reviewers); initRecursively
     * decides whether linked landscapes are initialized too.
     */
    public Landscape getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String id, String organizationId, boolean initRecursively, boolean batchMode) {
        log.debug(
            "#getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String id, String organizationId, boolean initRecursively, boolean batchMode): {}, {}, {}, {}",
            id, organizationId, initRecursively, batchMode
        );
        return getLandscapeByIdAndOrganizationId(id, organizationId, true, initRecursively, batchMode);
    }

    /**
     * Loads the landscape fully and recursively, then throws unless one of its items has agentId.
     * Items bound to agents A and B with agentId B pass; with agentId C the exception names the
     * landscape.
     */
    public Landscape getAndValidateThatLandscapeContainsItemWithAgentId(String landscapeId, String organizationId, String agentId, boolean batchMode) {
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, true, true, batchMode);
        boolean doesContainLandscapeIdWithCurrentAgentId = false;
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // Uses |= so every item is inspected; the outcome is the same as stopping at the first
            // match.
            doesContainLandscapeIdWithCurrentAgentId |= landscapeItem.getAgentId().equals(agentId);
        }
        if (!doesContainLandscapeIdWithCurrentAgentId) {
            throw new ApplicationException(String.format(
                "Landscape with name %s doesn't contain non virtual landscape item for agent with id %s",
                landscape.getName(),
                agentId
            ));
        }
        return landscape;
    }

    /**
     * Picks the batch or non-batch plain load; neither variant initializes additional collections.
     */
    public Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        log.debug("#getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);
        if (batchMode) {
            return getLandscapeByIdAndOrganizationIdBatchMode(id, organizationId);
        }
        return getLandscapeByIdAndOrganizationId(id, organizationId);
    }

    /**
     * When several landscapes share the name the DAO's first result is returned; an empty result
     * throws instead of returning null.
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

    /**
     * Same plain load as the two-argument variant, but with batchMode true passed down to every
     * DAO call.
     */
    public Landscape getLandscapeByIdAndOrganizationIdBatchMode(String id, String organizationId) {
        log.debug("#getLandscapeByIdAndOrganizationIdBatchMode(String id, String organizationId): {}, {}", id, organizationId);
        return getLandscapeByIdAndOrganizationId(id, organizationId, false, false, true);
    }

    /**
     * Finds binary landscapes that can follow this one. With this landscape going from agent A
     * (source) to agent B (target), a candidate B→C qualifies, C→D does not, and candidates
     * already among the successors or equal to this landscape are removed.
     */
    public List<Landscape> getPotentialSuccessorsForLandscape(String landscapeId, String organizationId) {
        log.debug("#getPotentialSuccessorsForLandscape(String landscapeId, String organizationId): {}, {}", landscapeId, organizationId);

        boolean batchMode = false;
        // Loaded with successors so that getSuccessors is filled for the exclusion below;
        // initRecursively false keeps linked landscapes uninitialized.
        Landscape landscape = getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);

        // Only binary landscapes have the fixed source/target positions the index 0 and 1 lookups
        // below rely on.
        if (!landscape.isBinary()) {
            throw new ApplicationException("This operation is possible only for binary landscapes");
        }

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(true);
        List<Landscape> potentialSuccessorsOrPredecessors = landscapeDao.searchByCriteria(landscapeSearchCriteria, false);
        LandscapeItem targetLandscapeItem = landscape.getLandscapeItems().get(1);

        // Ids of current successors; candidates with these ids are filtered out so none is offered
        // twice.
        List<String> alreadyAssignedSuccessors = Utils.getValuesList(landscape.getSuccessors(), AbstractEntity::getId);

        // all binary landscapes from list, whose source item agent id equals the current landscape target item agent id
        List<Landscape> filteredPotentialSuccessors = potentialSuccessorsOrPredecessors.stream()
            .filter(currentLandscape -> currentLandscape.getLandscapeItems().get(0).getAgentId().equals(targetLandscapeItem.getAgentId()))
            .filter(currentLandscape -> !alreadyAssignedSuccessors.contains(currentLandscape.getId()))
            .filter(currentLandscape -> !currentLandscape.getId().equals(landscapeId))
            .collect(Collectors.toList());

        return filteredPotentialSuccessors;
    }

    /**
     * Mirror of getPotentialSuccessorsForLandscape: with this landscape going A→B, a candidate C→A
     * qualifies because its target agent equals this landscape's source agent, while already
     * assigned predecessors and this landscape itself are removed.
     */
    public List<Landscape> getPotentialPredecessorsForLandscape(String landscapeId, String organizationId) {
        log.debug("#getPotentialPredecessorsForLandscape(String landscapeId, String organizationId): {}, {}", landscapeId, organizationId);

        boolean batchMode = false;
        Landscape landscape = getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);

        if (!landscape.isBinary()) {
            throw new ApplicationException("This operation is possible only for binary landscapes");
        }

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(true);
        List<Landscape> potentialSuccessorsOrPredecessors = landscapeDao.searchByCriteria(landscapeSearchCriteria, false);
        // The source item of this landscape is matched against each candidate's target item at
        // index 1.
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);

        List<String> alreadyAssignedPredecessors = Utils.getValuesList(landscape.getPredecessors(), AbstractEntity::getId);

        // all binary landscapes from list, whose target item agent id equals the current landscape source item agent id
        List<Landscape> filteredPotentialPredecessors = potentialSuccessorsOrPredecessors.stream()
            .filter(currentLandscape -> currentLandscape.getLandscapeItems().get(1).getAgentId().equals(sourceLandscapeItem.getAgentId()))
            .filter(currentLandscape -> !alreadyAssignedPredecessors.contains(currentLandscape.getId()))
            .filter(currentLandscape -> !currentLandscape.getId().equals(landscapeId))
            .collect(Collectors.toList());

        return filteredPotentialPredecessors;
    }

    /**
     * Core load by id: throws when the DAO returns null, then loads the organization's agents for
     * landscape platforms and passes them to the initialization service together with an empty
     * list to collect landscapes that need reviewers. Reviewers are resolved only when
     * initAdditionalCollections is true.
     */
    private Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean initAdditionalCollections, boolean initRecursively, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Couldn't find Landscape by id %s", id));
        }

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Agents are limited to the platforms Platform.getAvailablePlatformsForLandscape returns,
        // so items bound to other agents find no match during initialization.
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForLandscape());
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        List<Landscape> landscapesToFindReviewers = new ArrayList<>();
        // The two hard-coded true arguments are passed for every lookup by id;
        // initAdditionalCollections, initRecursively and batchMode come from the caller.
        landscapeModelInitializationService.initLandscapeRecursivelyIfNeeds(landscape, landscapesToFindReviewers, agents, initAdditionalCollections, initRecursively, true, true, batchMode);
        // Reviewer resolution works on landscapesToFindReviewers as filled by the call above, so
        // linked landscapes initialized recursively can receive reviewers as well as this one.
        if (initAdditionalCollections) {
            Map<String, User> emailToUserMap = getEmailToUserMap(landscapesToFindReviewers, organizationId, batchMode);
            IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
            Map<String, IrtOauthClient> clientNameToClientMap = Utils.buildIdToObjectMap(
                irtOauthClientDao.searchByCriteria(irtOauthClientSearchCriteria, batchMode),
                IrtOauthClient::getClientName
            );
            for (Landscape landscapesToFindReviewer : landscapesToFindReviewers) {
                landscapeModelInitializationService.initReviewers(landscapesToFindReviewer, emailToUserMap, clientNameToClientMap);
            }
        }
        return landscape;
    }

    /**
     * Blank means null, empty or whitespace, so an empty compositeLandscapeId counts as not
     * composite here, whereas getLandscapes checks only for null.
     */
    private boolean isNotCompositeLandscape(Landscape landscape) {
        return StringUtils.isBlank(landscape.getCompositeLandscapeId());
    }

    private boolean landscapeHasNonVirtualItemsWithSpecifiedAgent(Landscape landscape, String agentId) {
        return landscape.getLandscapeItems().stream()
            .anyMatch(landscapeItem -> agentId.equals(landscapeItem.getAgentId()) && !landscapeItem.isVirtual());
    }

    /**
     * Skips index 0, the source item; a landscape with a single item yields an empty sublist and
     * therefore false.
     */
    private boolean landscapeHasAtLeastOneNonVirtualTargetItem(Landscape landscape) {
        return landscape.getLandscapeItems().subList(1, landscape.getLandscapeItems().size()).stream()
            .anyMatch(landscapeItem -> !landscapeItem.isVirtual());
    }

    /**
     * Clears reviewers on every landscape, and on items only for CPI landscapes, then gathers
     * transport reviewer emails from landscapes requiring transport approval and item reviewer
     * emails from CPI items requiring approval. Because of the resets, callers must run it before
     * initReviewers.
     */
    private Map<String, User> getEmailToUserMap(List<Landscape> landscapes, String organizationId, boolean batchMode) {
        // A set, so an email named on several landscapes or items is sent to the user query once.
        Set<String> userEmails = new HashSet<>();
        for (Landscape landscape : landscapes) {
            landscape.setReviewers(new ArrayList<>());
            if (landscape.isRequireTransportApproval()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getTransportReviewerEmails());
            }
            if (Platform.CPI.equals(landscape.getPlatform())) {
                for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                    landscapeItem.setReviewers(new ArrayList<>());
                    if (landscapeItem.isRequireApproval()) {
                        userEmails.addAll(landscapeItem.getDeserializedAdditionalData().getReviewerEmails());
                    }
                }
            }
        }
        // One user query for all collected emails; the result is keyed by email, and emails with
        // no matching user are simply absent from the map.
        return Utils.buildIdToObjectMap(userDao.getByOrganizationIdAndEmails(organizationId, new ArrayList<>(userEmails), batchMode), User::getEmail);
    }
}
