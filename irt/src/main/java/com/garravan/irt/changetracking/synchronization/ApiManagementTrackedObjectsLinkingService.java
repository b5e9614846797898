/*
 * Links API policies to the key-value maps they name, after a synchronization run for one agent.
 * The work runs only when the run touched API policies or plain or encrypted key-value maps. It
 * then loads the agent's latest non-deleted policies and keeps those that name a map. Next it
 * loads the latest non-deleted maps keyed by name, along with the existing links whose parent is
 * one of those policies. Each policy-to-map pair that is not already linked is stored through the
 * DAO, all inside one transaction, with batchMode passed to every DAO call.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ApiManagementTrackedObjectsLinkingService {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementTrackedObjectsLinkingService.class);

    private final TrackedObjectDao trackedObjectDao;

    @Transactional
    public void buildLinksBetweenApiPoliciesAndKeyValueMaps(CttSynchronizationResult synchronizationResult, Agent agent, boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> newTrackedObjectLinks = new HashSet<>();
        // Collects the object type of every object in the sync result; the set is used only to
        // decide whether linking is needed at all.
        Set<TrackedObjectType> processedTrackedObjectTypes = Utils.getValuesSet(
            synchronizationResult.getObjectsInfo().entrySet(), entry -> entry.getValue().getObjectType()
        );
        // Example: a run that processed only API_PROXY objects returns here without querying the
        // DAO.
        if (
            !(
                processedTrackedObjectTypes.contains(TrackedObjectType.API_POLICY)
                    || processedTrackedObjectTypes.contains(TrackedObjectType.KEY_VALUE_MAP)
                    || processedTrackedObjectTypes.contains(TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP)
            )
        ) {
            return;
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_POLICY));
        List<TrackedObject> apiPolicies = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        Map<String, String> apiPolicyIdToKeyValueMapNameMap = new HashMap<>();
        for (TrackedObject apiPolicy : apiPolicies) {
            // Policies with a blank or missing key-value map name are skipped. The map is keyed by
            // policy id, so each policy contributes at most one map name.
            if (StringUtils.isNotBlank(apiPolicy.getDeserializedAdditionalData().getKeyValueMapName())) {
                apiPolicyIdToKeyValueMapNameMap.put(apiPolicy.getId(), apiPolicy.getDeserializedAdditionalData().getKeyValueMapName());
            }
        }
        // When no policy names a map there is nothing to link, so the two remaining queries are
        // skipped.
        if (CollectionUtils.isEmpty(apiPolicyIdToKeyValueMapNameMap.entrySet())) {
            return;
        }
        trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.KEY_VALUE_MAP, TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP));
        // Plain and encrypted maps are loaded together and looked up by name, so a policy's map
        // name can match either kind.
        Map<String, TrackedObject> keyValueMapNameToKeyValueMap = Utils.buildIdToObjectMap(
            trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode), TrackedObject::getName
        );
        // Existing links for all candidate policies are fetched in one query and used below so
        // that a link is not stored twice.
        List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
            new ArrayList<>(apiPolicyIdToKeyValueMapNameMap.keySet()), batchMode
        );
        for (Map.Entry<String, String> apiPolicyIdToKeyValueMapNameEntry : apiPolicyIdToKeyValueMapNameMap.entrySet()) {
            TrackedObject keyValueMap = keyValueMapNameToKeyValueMap.get(apiPolicyIdToKeyValueMapNameEntry.getValue());
            // A policy that names a map missing from the latest non-deleted maps gets no link; the
            // case is only logged at debug level.
            if (keyValueMap == null) {
                log.debug("KeyValueMap with name {} wasn't synchronized", apiPolicyIdToKeyValueMapNameEntry.getValue());
                continue;
            }
            TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                apiPolicyIdToKeyValueMapNameEntry.getKey(), keyValueMap.getId()
            );
            // Only links not found among the loaded ones, as decided by the link class's equality,
            // are stored and counted.
            if (!trackedObjectToTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
                newTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
            }
        }
        // newTrackedObjectLinks serves only this count of links added during this call.
        log.debug("{} links were totally built", newTrackedObjectLinks.size());
    }
}
