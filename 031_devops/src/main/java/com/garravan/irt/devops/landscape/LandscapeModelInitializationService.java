/*
 * Fills in related data on landscape objects that callers have already loaded, using only the two
 * injected DAOs as shared state. Items get their agents from one batched agent search scoped to an
 * organization. Landscapes get agent properties and, if asked, successor and predecessor
 * landscapes, optionally walked recursively while collecting every visited landscape into a
 * caller-owned list. Reviewer entries are then built from caller-supplied maps keyed by email or
 * client name. Each method stands alone, with no required call order between them.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.projection.UserInfo;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

@Service
@RequiredArgsConstructor
public class LandscapeModelInitializationService {


    private static final Logger log = LoggerFactory.getLogger(LandscapeModelInitializationService.class);

    private final AgentDao agentDao;

    private final LandscapeDao landscapeDao;

    /**
     * Runs one search for the distinct agent ids of all items. For example, items with agent ids
     * a, a and b query [a, b]. Each item then gets its agent from the id map, or null when the
     * search returned no agent with that id.
     */
    public void initAgentForLandscapeItems(List<LandscapeItem> landscapeItems, String organizationId) {
        log.debug("#initAgentForLandscapeItems(List<LandscapeItem> landscapeItems): {} entries", CollectionUtils.size(landscapeItems));
        // A null or empty list returns here, so no search runs.
        if (CollectionUtils.isEmpty(landscapeItems)) {
            return;
        }

        AgentSearchCriteria agentSearchCriteria = AgentSearchCriteria.builder(organizationId)
            .agentIds(landscapeItems.stream().map(LandscapeItem::getAgentId).distinct().collect(toList()))
            .build();

        // Collectors.toMap throws IllegalStateException if two returned agents share an id.
        Map<String, Agent> idToAgentMap = agentDao.searchByCriteria(agentSearchCriteria).stream()
            .collect(toMap(AbstractEntity::getId, identity()));

        for (LandscapeItem landscapeItem : landscapeItems) {
            landscapeItem.setAgent(idToAgentMap.get(landscapeItem.getAgentId()));
        }
    }

    /**
     * Successors are recursed with only the successor branch enabled, and predecessors with only
     * the predecessor branch. Each walk therefore keeps moving away from the starting landscape
     * and does not reselect the landscape it came from. The caller's list is mutated and can
     * receive the same landscape more than once.
     */
    public void initLandscapeRecursivelyIfNeeds(Landscape landscape,
                                                List<Landscape> landscapesToFindReviewers,
                                                List<Agent> filteredAgents,
                                                boolean initAdditionalCollections,
                                                boolean initRecursively,
                                                boolean initSuccessorsBranch,
                                                boolean initPredecessorsBranch,
                                                boolean batchMode) {
        // Runs for every landscape reached, before any flag check, so even landscapes that stop
        // here get their agent properties from filteredAgents, keyed by id.
        landscapeDao.initAgentProperties(
            Collections.singletonList(landscape),
            Utils.buildIdToObjectMap(filteredAgents, AbstractEntity::getId)
        );

        // Without this flag only agent properties are set. Non-binary landscapes are recorded for
        // reviewer lookup but never expanded.
        if (initAdditionalCollections) {
            landscapesToFindReviewers.add(landscape);
            if (landscape.isBinary()) {
                if (initSuccessorsBranch) {
                    List<Landscape> successors = landscapeDao.selectSuccessors(landscape.getId(), batchMode);
                    landscape.setSuccessors(successors);
                    for (Landscape successor : successors) {
                        // Adds the reverse link in memory, so the successor also lists this
                        // landscape as a predecessor.
                        successor.getPredecessors().add(landscape);
                        if (initRecursively) {
                            initLandscapeRecursivelyIfNeeds(
                                successor,
                                landscapesToFindReviewers,
                                filteredAgents,
                                initAdditionalCollections,
                                initRecursively,
                                true,
                                false,
                                batchMode
                            );
                        } else {
                            // Without recursion, direct neighbours are still recorded for reviewer
                            // lookup, but they get no agent properties or neighbours of their own.
                            landscapesToFindReviewers.add(successor);
                        }
                    }
                }

                if (initPredecessorsBranch) {
                    List<Landscape> predecessors = landscapeDao.selectPredecessors(landscape.getId(), batchMode);
                    landscape.setPredecessors(predecessors);
                    for (Landscape predecessor : predecessors) {
                        // Mirrors the successor case: the predecessor gains this landscape as a
                        // successor.
                        predecessor.getSuccessors().add(landscape);
                        if (initRecursively) {
                            initLandscapeRecursivelyIfNeeds(
                                predecessor,
                                landscapesToFindReviewers,
                                filteredAgents,
                                initAdditionalCollections,
                                initRecursively,
                                false,
                                true,
                                batchMode
                            );
                        } else {
                            landscapesToFindReviewers.add(predecessor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only when the flag is set and the landscape is a binary PRO-platform one. It
     * replaces both lists with one level of DAO results, without recursion or reverse links.
     */
    public void initSuccessorsAndPredecessorsIfNecessary(Landscape landscape, boolean initSuccessorsAndPredecessors, boolean batchMode) {
        if (initSuccessorsAndPredecessors && Platform.PRO.equals(landscape.getPlatform()) && landscape.isBinary()) {
            landscape.setSuccessors(landscapeDao.selectSuccessors(landscape.getId(), batchMode));
            landscape.setPredecessors(landscapeDao.selectPredecessors(landscape.getId(), batchMode));
        }
    }

    /**
     * Each reviewer email is looked up first among users and then among OAuth client names, so a
     * user match wins when both maps contain the key. Unmatched emails are skipped without error.
     * Reviewers are appended to the existing lists rather than replacing them.
     */
    public void initReviewers(Landscape landscape, Map<String, User> emailToUseMap, Map<String, IrtOauthClient> clientNameToClientMap) {
        if (landscape.isRequireTransportApproval()) {
            for (String email : landscape.getDeserializedAdditionalData().getTransportReviewerEmails()) {
                if (emailToUseMap.containsKey(email)) {
                    landscape.getReviewers().add(UserInfo.fromUser(emailToUseMap.get(email)));
                } else if (clientNameToClientMap.containsKey(email)) {
                    landscape.getReviewers().add(UserInfo.fromIrtOauthClient(clientNameToClientMap.get(email)));
                }
            }
        }

        // Item-level reviewers are resolved only for CPI landscapes, and only for items that
        // require approval, using the same user-then-client lookup.
        if (Platform.CPI.equals(landscape.getPlatform())) {
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                if (landscapeItem.isRequireApproval()) {
                    for (String email : landscapeItem.getDeserializedAdditionalData().getReviewerEmails()) {
                        if (emailToUseMap.containsKey(email)) {
                            landscapeItem.getReviewers().add(UserInfo.fromUser(emailToUseMap.get(email)));
                        } else if (clientNameToClientMap.containsKey(email)) {
                            landscapeItem.getReviewers().add(UserInfo.fromIrtOauthClient(clientNameToClientMap.get(email)));
                        }
                    }
                }
            }
        }
    }
}
