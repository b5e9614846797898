/*
 * Creates, updates, reads and deletes consumer rules within an organization, and keeps each rule's
 * links to external integrations in step. createRule validates the step number and XPath length
 * and stamps creator and date, then insertRule writes the row and its links; ConsumerService calls
 * insertRule directly for its default rule. Deletion goes through deleteByIds, which keeps only
 * the organization's rules and removes their alerts' ticket links and attachments, then the
 * alerts, then the rules. Reading a rule attaches its consumer, its agent's platform and its
 * external integrations.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.service.ExternalIntegrationService;
import com.garravan.irt.service.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class RuleService {

    private static final Logger log = LoggerFactory.getLogger(RuleService.class);

    /**
     * Upper bound for step numbers in createRule and updateRule; ConsumerService also uses it as
     * the step of its default rule.
     */
    public static final Integer MAX_STEP_NUM = 1000;

    private final RuleMapper ruleMapper;
    private final AlertMapper alertMapper;
    private final ConsumerMapper consumerMapper;
    private final AgentMapper agentMapper;
    private final AlertDao alertDao;
    private final ExternalIntegrationService externalIntegrationService;
    private final UserService userService;

    /**
     * Supplies the sample XML for each non-custom test XML type in getTestXmlExamples.
     */
    private final RuleTestXmlFactory ruleTestXmlFactory;

    /**
     * A step number of 1000 and an XPath of 1,000 characters pass, while 1001 fails either check.
     * The creator and date set here overwrite any values the incoming rule carries.
     */
    @Transactional
    public void createRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        log.debug("#createRule(Rule rule, List<String> externalIntegrationIds, String organizationId): {}, {}, {}", rule, externalIntegrationIds, organizationId);
        if (rule.getStepNum() > MAX_STEP_NUM) {
            throw new ApplicationException(String.format("Step Num should be less or equal to %d", MAX_STEP_NUM));
        }
        if (rule.getXpath().length() > 1_000) {
            throw new ApplicationException("XPath expression should be less or equal to 1000 characters");
        }
        rule.setCreationDate(new Date());
        rule.setCreatedBy(userService.retrieveCurrentUserName(false));

        insertRule(rule, externalIntegrationIds, organizationId);
    }

    /**
     * Has no checks of its own, so callers must supply valid fields. The organization id argument
     * overrides the rule's. Links are added only after the insert because they use rule.getId(),
     * and each occurrence of an id in the list makes its own link call.
     */
    public void insertRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        rule.setOrganizationId(organizationId);
        ruleMapper.insert(rule);
        for (String externalIntegrationId : externalIntegrationIds) {
            ruleMapper.addLinkBetweenRuleAndExternalIntegration(rule.getId(), externalIntegrationId);
        }
    }

    /**
     * The rule must already belong to the organization, and the same limits as createRule apply.
     * Links are reconciled by difference rather than rebuilt: with existing [a, b] and requested
     * [b, c], link a is removed, link c is added and link b is left untouched.
     */
    @Transactional
    public void updateRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        log.debug("#updateRule(Rule rule, List<String> externalIntegrationIds, String organizationId): {}, {}, {}", rule, externalIntegrationIds, organizationId);
        String ruleId = rule.getId();

        Rule existingRule = ruleMapper.getByIdAndOrganizationId(ruleId, organizationId);
        if (existingRule == null) {
            throw new ApplicationException(String.format("Cannot find rule with id %s", ruleId));
        }
        if (rule.getStepNum() > MAX_STEP_NUM) {
            throw new ApplicationException(String.format("Step Num should be less or equal to %d", MAX_STEP_NUM));
        }
        if (rule.getXpath().length() > 1_000) {
            throw new ApplicationException("XPath expression should be less or equal to 1000 characters");
        }

        List<String> existingExternalIntegrationIds = ruleMapper.getExternalIntegrationIdsByRuleId(ruleId);

        List<String> externalIntegrationIdsToDelete = ListUtils.subtract(existingExternalIntegrationIds, externalIntegrationIds);
        List<String> externalIntegrationIdsToAdd = ListUtils.subtract(externalIntegrationIds, existingExternalIntegrationIds);

        for (String externalIntegrationIdToDelete : externalIntegrationIdsToDelete) {
            ruleMapper.deleteLinkBetweenRuleAndExternalIntegration(ruleId, externalIntegrationIdToDelete);
        }
        for (String externalIntegrationIdToAdd : externalIntegrationIdsToAdd) {
            ruleMapper.addLinkBetweenRuleAndExternalIntegration(ruleId, externalIntegrationIdToAdd);
        }
        // The organization is forced to the caller's before the row is updated.
        rule.setOrganizationId(organizationId);
        ruleMapper.update(rule);
    }

    /**
     * Attaches the rule's consumer, the platform of that consumer's agent and its external
     * integrations. It passes true as replacePasswordByStub, which goes on to
     * ExternalIntegrationService.searchByCriteria.
     */
    public Rule getRuleById(String ruleId, String organizationId) {
        log.debug("#getRuleById(String ruleId, String organizationId): {}, {}", ruleId, organizationId);
        if (ruleId == null) {
            throw new ApplicationException("Rule Id cannot be null");
        }
        // A rule id not found in the organization yields null and is reported as not found.
        Rule rule = ruleMapper.getByIdAndOrganizationId(ruleId, organizationId);
        if (rule == null) {
            throw new ApplicationException(String.format("Cannot find rule with id %s", ruleId));
        }
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(rule.getConsumerId(), organizationId);
        Agent agent = agentMapper.getById(consumer.getAgentId());
        rule.setPlatform(agent.getPlatform());
        rule.setConsumer(consumer);
        initExternalIntegrations(rule, true);
        return rule;
    }

    /**
     * Builds one entry per test XML type available for the platform: CUSTOM maps to an empty
     * string, and every other type maps to the factory's sample.
     */
    public Map<Rule.TestXmlType, String> getTestXmlExamples(Platform platform) {
        Map<Rule.TestXmlType, String> testXmlExamples = new HashMap<>();
        List<Rule.TestXmlType> testXmlTypes = Rule.TestXmlType.getAvailableTestXmlTypes(platform);
        for (Rule.TestXmlType testXmlType : testXmlTypes) {
            if (Rule.TestXmlType.CUSTOM.equals(testXmlType)) {
                testXmlExamples.put(testXmlType, "");
            } else {
                testXmlExamples.put(testXmlType, ruleTestXmlFactory.getRuleTestXml(testXmlType));
            }
        }
        return testXmlExamples;
    }

    /**
     * A null consumer id is rejected before any query. The search is scoped to the organization
     * and the consumer and uses searchByCriteriaWithoutTestXml.
     */
    public List<Rule> getRulesByConsumerId(String consumerId, String organizationId) {
        log.debug("#getRulesByConsumerId(String consumerId, String organizationId): {}, {}", consumerId, organizationId);
        if (consumerId == null) {
            throw new ApplicationException("Consumer Id cannot be null");
        }
        RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(organizationId);
        ruleSearchCriteria.setConsumerId(consumerId);
        return ruleMapper.searchByCriteriaWithoutTestXml(ruleSearchCriteria);
    }

    public List<String> getRuleIdsByConsumerId(String consumerId, String organizationId) {
        log.debug("#getRuleIdsByConsumerIdAndOrganizationId(String consumerId, String organizationId): {}, {}", consumerId, organizationId);
        return ruleMapper.getRuleIdsByConsumerIdAndOrganizationId(consumerId, organizationId);
    }

    /**
     * Single-id form of deleteByIds; an id outside the organization is skipped without any error.
     */
    @Transactional
    public void deleteById(String ruleId, String organizationId) {
        log.debug("#deleteById(String ruleId, String organizationId): {}, {}", ruleId, organizationId);
        deleteByIds(Collections.singletonList(ruleId), organizationId);
    }

    /**
     * Keeps only the ids found in the organization, one lookup per id, and returns without writing
     * if none remain. Ticket links and attachments are removed by alert id before the alerts, and
     * the alerts before their rules, so dependent rows go before the rows they belong to.
     */
    @Transactional
    public void deleteByIds(List<String> ruleIds, String organizationId) {
        // batchMode stays false and is passed to each AlertDao call.
        boolean batchMode = false;
        List<String> ownedRuleIds = new ArrayList<>();
        for (String ruleId : ruleIds) {
            if (ruleMapper.getByIdAndOrganizationId(ruleId, organizationId) != null) {
                ownedRuleIds.add(ruleId);
            }
        }
        if (ownedRuleIds.isEmpty()) {
            return;
        }
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setRuleIds(ownedRuleIds);
        // Alerts are fetched only to collect their ids for the link and attachment deletes;
        // alertMapper then removes the alerts by rule id.
        List<Alert> alerts = alertDao.searchByCriteria(alertSearchCriteria, batchMode);
        List<String> alertIds = Utils.getValuesList(alerts, AbstractEntity::getId);
        alertDao.deleteLinksOnTicketsByAlertIds(alertIds, batchMode);
        alertDao.deleteAttachmentsByAlertIds(alertIds, batchMode);
        alertMapper.deleteByRuleIds(ownedRuleIds);
        ruleMapper.deleteByIds(ownedRuleIds);
    }

    /**
     * Reads the ids linked to the rule, loads those integrations within the rule's own
     * organization and stores them on the rule, so the rule must already carry its id and
     * organization id.
     */
    public void initExternalIntegrations(Rule rule, boolean replacePasswordByStub) {
        List<String> externalIntegrationIds = ruleMapper.getExternalIntegrationIdsByRuleId(rule.getId());
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(rule.getOrganizationId());
        externalIntegrationSearchCriteria.setExternalIntegrationIds(externalIntegrationIds);
        List<ExternalIntegration> externalIntegrations = externalIntegrationService.searchByCriteria(externalIntegrationSearchCriteria, replacePasswordByStub);
        rule.setExternalIntegrations(externalIntegrations);
    }
}
