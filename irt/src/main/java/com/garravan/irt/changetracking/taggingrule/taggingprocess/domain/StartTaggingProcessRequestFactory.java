/*
 * Turns an incoming tagging request into a start request. It loads the organization's requested
 * rules with their agents from the DAO, regroups those rules by agent id, and assigns a new random
 * request id. User, organization and sync values are copied from the incoming request.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.TaggingRequest;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;

@Service
@AllArgsConstructor
public class StartTaggingProcessRequestFactory {

    private static final Logger log = LoggerFactory.getLogger(StartTaggingProcessRequestFactory.class);

    private final TaggingRuleDao taggingRuleDao;

    public StartTaggingProcessRequest create(
        TaggingRequest taggingRequest
    ) {
        log.debug("#create: taggingRequest={}", taggingRequest);
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(taggingRequest.getOrganizationId());
        taggingRuleSearchCriteria.setTaggingRuleIds(taggingRequest.getTaggingRuleIds());
        // Agents must be loaded along with the rules, since the grouping below reads each rule's
        // agent list.
        taggingRuleSearchCriteria.setInitAgents(true);

        List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, taggingRequest.isUseBatchSqlSession());
        // Each rule is paired with each of its agents and the pairs are grouped by agent id, so a
        // rule with two agents appears in both lists. Example: rule R1 with agents A and B, and
        // rule R2 with agent A, give {A=[R1, R2], B=[R1]}. A rule with no agents does not appear
        // in the map, and finding no rules gives an empty map. groupingBy rejects a null agent id
        // with a NullPointerException.
        Map<String, List<TaggingRule>> agentIdToTaggingRules = taggingRules.stream()
            .flatMap(taggingRule -> taggingRule.getAgents()
                .stream()
                .map(agent -> new SimpleEntry<>(agent.getId(), taggingRule)))
            .collect(
                groupingBy(SimpleEntry::getKey, mapping(SimpleEntry::getValue, toList())));

        // A new random UUID becomes the request id on every call. useBatchSqlSession is not copied
        // into the result; it only affects the query above.
        StartTaggingProcessRequest startTaggingProcessRequest = StartTaggingProcessRequest.builder()
            .requestId(UUID.randomUUID().toString())
            .agentIdToTaggingRules(agentIdToTaggingRules)
            .taggingRuleIds(taggingRequest.getTaggingRuleIds())
            .skipInitialSynchronization(taggingRequest.isSkipInitialSynchronization())
            .organizationId(taggingRequest.getOrganizationId())
            .currentUserName(taggingRequest.getCurrentUserName())
            .currentUserTechnicalId(taggingRequest.getCurrentUserTechnicalId())
            .build();

        log.trace("Created startTaggingProcessRequest: {}", startTaggingProcessRequest);
        return startTaggingProcessRequest;
    }

}
