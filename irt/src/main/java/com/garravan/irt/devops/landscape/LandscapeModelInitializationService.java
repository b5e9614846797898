/*
 * Fills in associations and user lists on landscape model objects that were loaded without them,
 * changing the passed objects in place. It attaches agents to landscape items, sets agent
 * properties and successor/predecessor links on landscapes, and resolves configured emails or
 * client names into UserInfo entries. The public methods do not call each other, and each can be
 * used on its own. Lookups go through the agent and landscape DAOs. The recursive walk also
 * collects the landscapes it visits into a list the caller supplies, for a later reviewer lookup.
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
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeModelInitializationService {

    private final AgentDao agentDao;

    private final LandscapeDao landscapeDao;

    /**
     * One search fetches every distinct agent id of the given items within the organization, and
     * the results are keyed by id so each item is resolved by a map lookup rather than a query per
     * item.
     */
    public void initAgentForLandscapeItems(List<LandscapeItem> landscapeItems, String organizationId) {
        log.debug("#initAgentForLandscapeItems(List<LandscapeItem> landscapeItems): {} entries", CollectionUtils.size(landscapeItems));
        // A null or empty list returns here, so no search is run with an empty id list.
        if (CollectionUtils.isEmpty(landscapeItems)) {
            return;
        }

        Map<String, Agent> idToAgentMap = agentDao.searchByCriteria(
                AgentSearchCriteria.builder(organizationId)
                        .agentIds(
                                landscapeItems.stream()
                                        .map(LandscapeItem::getAgentId)
                                        .distinct()
                                        .collect(Collectors.toList())
                        ).build()
        ).stream().collect(
                Collectors.toMap(
                        AbstractEntity::getId,
                        Function.identity()
                )
        );

        // An item whose agent id is not among the search results gets a null agent.
        for (LandscapeItem landscapeItem : landscapeItems) {
            landscapeItem.setAgent(idToAgentMap.get(landscapeItem.getAgentId()));
        }
    }

    /**
     * Walks a landscape's successor and predecessor chain. Example: for a chain A→B→C, calling on
     * B with both branches and recursion set fetches C and recurses into it with only successors
     * enabled, then fetches A and recurses with only predecessors enabled. The reviewer list
     * becomes B, C, A, and the walk never turns back toward B. The caller's reviewer list must be
     * mutable.
     */
    public void initLandscapeRecursivelyIfNeeds(
            Landscape landscape,
            List<Landscape> landscapesToFindReviewers,
            List<Agent> agents,
            boolean initAdditionalCollections,
            boolean initRecursively,
            boolean initSuccessorsBranch,
            boolean initPredecessorsBranch,
            boolean batchMode
    ) {
        // This runs even when initAdditionalCollections is false, and the id-to-agent map is
        // rebuilt on every recursive call.
        landscapeDao.initAgentProperties(Collections.singletonList(landscape), Utils.buildIdToObjectMap(agents, AbstractEntity::getId));

        if (initAdditionalCollections) {

            landscapesToFindReviewers.add(landscape);

            // A landscape that is not binary gets no successor or predecessor lookup, even when
            // the branch flags are set.
            if (landscape.isBinary()) {
                if (initSuccessorsBranch) {
                    List<Landscape> successors = landscapeDao.selectSuccessors(landscape.getId(), batchMode);
                    landscape.setSuccessors(successors);
                    for (Landscape successor : successors) {
                        // The back-link lets the successor point to this landscape without another
                        // query, which needs the successor's predecessor list to be mutable.
                        successor.getPredecessors().add(landscape);
                        if (initRecursively) {
                            // keep walking only in the successors direction
                            initLandscapeRecursivelyIfNeeds(successor, landscapesToFindReviewers, agents, initAdditionalCollections, initRecursively, true, false, batchMode);
                        } else {
                            // Without recursion only direct neighbours are collected, and their
                            // agent properties are not initialized.
                            landscapesToFindReviewers.add(successor);
                        }
                    }
                }

                if (initPredecessorsBranch) {
                    List<Landscape> predecessors = landscapeDao.selectPredecessors(landscape.getId(), batchMode);
                    landscape.setPredecessors(predecessors);
                    for (Landscape predecessor : predecessors) {
                        // The same back-linking as for successors, in the opposite direction.
                        predecessor.getSuccessors().add(landscape);
                        if (initRecursively) {
                            // keep walking only in the predecessors direction
                            initLandscapeRecursivelyIfNeeds(predecessor, landscapesToFindReviewers, agents, initAdditionalCollections, initRecursively, false, true, batchMode);
                        } else {
                            landscapesToFindReviewers.add(predecessor);
                        }
                    }
                }
            }
        }

    }

    /**
     * One level only, and only for binary PRO landscapes, with no back-links set on the fetched
     * neighbours.
     */
    public void initSuccessorsAndPredecessorsIfNecessary(Landscape landscape, boolean initSuccessorsAndPredecessors, boolean batchMode) {
        if (initSuccessorsAndPredecessors && Platform.PRO.equals(landscape.getPlatform()) && landscape.isBinary()) {
            landscape.setSuccessors(landscapeDao.selectSuccessors(landscape.getId(), batchMode));
            landscape.setPredecessors(landscapeDao.selectPredecessors(landscape.getId(), batchMode));
        }
    }

    /**
     * Each flag decides whether its email list is resolved. Entries are appended to the existing
     * lists, so calling this twice on the same landscape duplicates them.
     */
    public void initUserInfoLists(Landscape landscape, Map<String, User> emailToUseMap, Map<String, IrtOauthClient> clientNameToClientMap) {
        if (landscape.isRequireTransportApproval()) {
            addUserInfo(landscape.getReviewers(), landscape.getDeserializedAdditionalData().getTransportReviewerEmails(), emailToUseMap, clientNameToClientMap);
        }
        if (landscape.getDeserializedAdditionalData().isRestrictExecution()) {
            addUserInfo(landscape.getExecutors(), landscape.getDeserializedAdditionalData().getTransportExecutorEmails(), emailToUseMap, clientNameToClientMap);
        }
        if (landscape.getDeserializedAdditionalData().isRestrictAccess()) {
            addUserInfo(landscape.getDevelopers(), landscape.getDeserializedAdditionalData().getLandscapeDevelopers(), emailToUseMap, clientNameToClientMap);
        }
        // Only CPI landscapes resolve item-level reviewers, and only for items that require
        // approval.
        if (Platform.CPI.equals(landscape.getPlatform())) {
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                if (landscapeItem.isRequireApproval()) {
                    addUserInfo(
                            landscapeItem.getReviewers(),
                            landscapeItem.getDeserializedAdditionalData().getReviewerEmails(),
                            emailToUseMap,
                            clientNameToClientMap
                    );
                }
            }
        }
    }

    /**
     * A user match takes precedence over an OAuth client with the same name, and an email found in
     * neither map is skipped without notice.
     */
    private void addUserInfo(List<UserInfo> userInfoList, List<String> emails, Map<String, User> emailToUseMap, Map<String, IrtOauthClient> clientNameToClientMap) {
        for (String email : emails) {
            if (emailToUseMap.containsKey(email)) {
                userInfoList.add(UserInfo.fromUser(emailToUseMap.get(email)));
            } else if (clientNameToClientMap.containsKey(email)) {
                userInfoList.add(UserInfo.fromIrtOauthClient(clientNameToClientMap.get(email)));
            }
        }
    }
}
