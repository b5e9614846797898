/*
 * Removes what the naming-validation feature stored for one agent and switches validation off on
 * that agent's binary landscapes. cleanupNamingConventionRulesOperation runs the removal with
 * batch mode off inside one transaction and then updates the landscapes.
 * cleanupNamingConventionRules deletes the agent-tag links, the linked tags, their group links and
 * finally the agent's rules.
 */
package com.garravan.irt.devops.namingvalidation.service;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.namingvalidation.AgentToNamingConventionRuleTag;
import com.garravan.irt.dao.daowrapper.AgentToNamingConventionRuleTagDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class NamingConventionRulesCleanupService {

    private final AgentToNamingConventionRuleTagDao agentToNamingConventionRuleTagDao;

    private final TagDao tagDao;

    private final NamingConventionRulesDao namingConventionRulesDao;

    private final LandscapeDao landscapeDao;


    /**
     * Landscape updates share the transaction with the deletions, so a runtime exception in either
     * rolls back both.
     */
    @Transactional
    public void cleanupNamingConventionRulesOperation(String agentId, String organizationId) {
        boolean batchMode = false;
        cleanupNamingConventionRules(agentId, organizationId, batchMode);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId)
                .binaryLandscape(true)
                .build(), batchMode);
        if (Optional.ofNullable(landscapes).isPresent() && !landscapes.isEmpty()) {
            // Only binary landscapes whose source item belongs to this agent are changed;
            // landscapes without a source item are skipped.
            landscapes.stream()
                    .filter(landscape -> landscape.getSourceLandscapeItem() != null && landscape.getSourceLandscapeItem().getAgentId().equals(agentId))
                    .forEach(landscape -> {
                        landscape.setEnableNamingValidation(false);
                        landscapeDao.update(landscape, batchMode);
                    });
        } else {
            log.debug("There are no existing landscapes connected to this agentId.{}", agentId);
        }
    }

    /**
     * Carries no transaction annotation of its own; batchMode is forwarded to every DAO call.
     */
    public void cleanupNamingConventionRules(String agentId, String organizationId, boolean batchMode) {
        log.debug("start cleanUpNamingConventionRules --");

        // Links are fetched for the whole organization and narrowed to this agent in memory.
        List<AgentToNamingConventionRuleTag> agentToNamingConventionsRuleTags = agentToNamingConventionRuleTagDao.getTagsByOrganizationId(organizationId, batchMode);

        Set<String> namingConventionRuleTagIds = agentToNamingConventionsRuleTags.stream()
                .filter(agentToNamingConventionsRuleTag -> agentId.equals(agentToNamingConventionsRuleTag.getAgentId()))
                .map(AgentToNamingConventionRuleTag::getTagId)
                .collect(Collectors.toSet());

        // Tag ids must be collected before this delete, because it removes the link rows they are
        // read from.
        agentToNamingConventionRuleTagDao.deleteByAgentId(agentId, batchMode);

        log.debug("proceed to delete tags : " + namingConventionRuleTagIds);

        // Skipped when the agent owns no tags, so the delete calls never receive an empty id list.
        if (!namingConventionRuleTagIds.isEmpty()) {
            List<String> namingConventionRulesTagIdsTransformToList = new ArrayList<>(namingConventionRuleTagIds);
            tagDao.deleteByIds(namingConventionRulesTagIdsTransformToList, batchMode);
            tagDao.deleteTagToTrackedObjectGroupLinksByTagIds(namingConventionRulesTagIdsTransformToList, batchMode);
        }

        // Rules are deleted last, after the tags they produced.
        namingConventionRulesDao.deleteByAgentId(agentId, batchMode);

        log.debug("end cleanUpNamingConventionRules --");
    }
}
