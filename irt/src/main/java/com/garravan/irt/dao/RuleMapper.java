/*
 * MyBatis mapper for Rule rows and their links to external integrations. Reads go by id,
 * organization or consumer, links are added, removed and listed per rule, and bulk deletes go by
 * rule ids or consumer ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.supporttool.Rule;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RuleMapper {

    Rule getByIdAndOrganizationId(String id, String organizationId);

    List<Rule> searchByCriteriaWithoutTestXml(RuleSearchCriteria ruleSearchCriteria);

    List<String> getRuleIdsByConsumerIdAndOrganizationId(String consumerId, String organizationId);

    List<String> getExternalIntegrationIdsByRuleId(String ruleId);

    /**
     * Each call adds or removes one rule and integration pair, bound positionally.
     */
    int addLinkBetweenRuleAndExternalIntegration(String ruleId, String externalIntegrationId);

    int deleteLinkBetweenRuleAndExternalIntegration(String ruleId, String externalIntegrationId);

    /**
     * Primitive int return, so a null result raises a BindingException.
     */
    int getCountOfRulesByOrganizationId(String organizationId);

    int insert(Rule rule);

    int update(Rule rule);

    int deleteByIds(List<String> ids);

    int deleteByConsumerIds(List<String> consumerIds);
}
