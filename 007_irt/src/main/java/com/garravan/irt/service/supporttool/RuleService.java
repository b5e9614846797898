/*
 * Manages support-tool rules for an organization: it validates, creates and updates them, links
 * them to external integrations through the rule mapper's link calls, loads them with those
 * integrations, and deletes them together with their alerts. Create and update both check the step
 * count and the XPath length, attach the Consumer found by the rule's consumer id, and stamp the
 * caller's organization id before writing. Rule lookups and deletes pass an organization id,
 * either to getByIdAndOrganizationId or inside search criteria, so a caller only reaches rules of
 * the organization it names.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.service.ExternalIntegrationService;
import com.garravan.irt.service.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class RuleService {

    private static final Logger log = LoggerFactory.getLogger(RuleService.class);
    /**
     * Inclusive upper bound for a rule's step number: 1000 is accepted, 1001 is rejected by both
     * createRule and updateRule.
     */
    public static final Integer MAX_STEP_NUM = 1000;

    RuleMapper ruleMapper;
    AlertMapper alertMapper;
    ConsumerDao consumerDao;
    AlertDao alertDao;
    ExternalIntegrationService externalIntegrationService;
    UserService userService;
    RuleTestXmlFactory ruleTestXmlFactory;

    @Transactional
    public void createRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        log.debug("#createRule(Rule rule, List<String> externalIntegrationIds, String organizationId): {}, {}, {}", rule, externalIntegrationIds, organizationId);
        if (rule.getStepNum() > MAX_STEP_NUM) {
            throw new ApplicationException(String.format("Step Num should be less or equal to %d", MAX_STEP_NUM));
        }
        // The limit counts characters of the XPath string, so a 1000-character expression passes
        // and 1001 fails.
        if (rule.getXpath().length() > 1000) {
            throw new ApplicationException("XPath expression should be less or equal to 1000 characters");
        }
        // Creation date and creator are set only here; updateRule never sets them.
        rule.setCreationDate(new Date());
        rule.setCreatedBy(userService.retrieveCurrentUserName(false));
        // The consumer is attached before the insert, so the inserted rule already carries it.
        enrichRuleWithConsumer(rule);
        insertRule(rule, externalIntegrationIds, organizationId);
    }

    /**
     * Has no transaction annotation of its own; when called from createRule it runs inside that
     * transaction, so a failing link insert also rolls back the rule.
     */
    public void insertRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        rule.setOrganizationId(organizationId);
        ruleMapper.insert(rule);
        // The links use rule.getId() read after the insert, so the id must be set by then; an
        // empty list adds no links.
        for (String externalIntegrationId : externalIntegrationIds) {
            ruleMapper.addLinkBetweenRuleAndExternalIntegration(rule.getId(), externalIntegrationId);
        }
    }

    @Transactional
    public void updateRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        log.debug("#updateRule(Rule rule, List<String> externalIntegrationIds, String organizationId): {}, {}, {}", rule, externalIntegrationIds, organizationId);
        String ruleId = rule.getId();
        // The lookup is scoped by organization, so a rule of another organization is reported as
        // not found.
        Rule existingRule = ruleMapper.getByIdAndOrganizationId(ruleId, organizationId);
        if (existingRule == null) {
            throw new ApplicationException(String.format("Cannot find rule with id %s", ruleId));
        }
        if (rule.getStepNum() > MAX_STEP_NUM) {
            throw new ApplicationException(String.format("Step Num should be less or equal to %d", MAX_STEP_NUM));
        }
        if (rule.getXpath().length() > 1000) {
            throw new ApplicationException("XPath expression should be less or equal to 1000 characters");
        }
        List<String> existingExternalIntegrationIds = ruleMapper.getExternalIntegrationIdsByRuleId(ruleId);
        // Worked example: existing [A, B] and requested [B, C] give delete [A] and add [C], while
        // B is left untouched.
        List<String> externalIntegrationIdsToDelete = ListUtils.subtract(existingExternalIntegrationIds, externalIntegrationIds);
        List<String> externalIntegrationIdsToAdd = ListUtils.subtract(externalIntegrationIds, existingExternalIntegrationIds);
        // Stale links are removed before new ones are added.
        for (String externalIntegrationIdToDelete : externalIntegrationIdsToDelete) {
            ruleMapper.deleteLinkBetweenRuleAndExternalIntegration(ruleId, externalIntegrationIdToDelete);
        }
        for (String externalIntegrationIdToAdd : externalIntegrationIdsToAdd) {
            ruleMapper.addLinkBetweenRuleAndExternalIntegration(ruleId, externalIntegrationIdToAdd);
        }
        enrichRuleWithConsumer(rule);
        // The caller's organization id overwrites any value in the incoming rule.
        rule.setOrganizationId(organizationId);
        ruleMapper.update(rule);
    }

    public Rule getRuleById(String ruleId, String organizationId) {
        log.debug("#getRuleById(String ruleId, String organizationId): {}, {}", ruleId, organizationId);
        if (ruleId == null) {
            throw new ApplicationException("Rule Id cannot be null");
        }
        Rule rule = ruleMapper.getByIdAndOrganizationId(ruleId, organizationId);
        if (rule == null) {
            throw new ApplicationException(String.format("Can't find rule by id %s", ruleId));
        }
        // Passes true, so the integrations come back with passwords replaced by a stub.
        initExternalIntegrations(rule, true);
        return rule;
    }

    public Map<Rule.TestXmlType, String> getTestXmlExamples(Platform platform) {
        Map<Rule.TestXmlType, String> testXmlExamples = new HashMap<>();
        List<Rule.TestXmlType> testXmlTypes = Rule.TestXmlType.getAvailableTestXmlTypes(platform);
        for (Rule.TestXmlType testXmlType : testXmlTypes) {
            // CUSTOM maps to an empty string; every other available type gets its sample XML from
            // the factory.
            if (Rule.TestXmlType.CUSTOM.equals(testXmlType)) {
                testXmlExamples.put(testXmlType, "");
            } else {
                testXmlExamples.put(testXmlType, ruleTestXmlFactory.getRuleTestXml(testXmlType));
            }
        }
        return testXmlExamples;
    }

    public List<Rule> getRulesByConsumerId(String consumerId, String organizationId) {
        log.debug("#getRulesByConsumerId(String consumerId, String organizationId): {}, {}", consumerId, organizationId);
        if (consumerId == null) {
            throw new ApplicationException("Consumer Id cannot be null");
        }
        RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(organizationId);
        ruleSearchCriteria.setConsumerId(consumerId);
        // The returned rules are loaded without their test XML.
        return ruleMapper.searchByCriteriaWithoutTestXml(ruleSearchCriteria);
    }

    /**
     * Unlike getRulesByConsumerId, a null consumer id is not rejected here but passed straight to
     * the mapper.
     */
    public List<String> getRuleIdsByConsumerId(String consumerId, String organizationId) {
        log.debug("#getRuleIdsByConsumerIdAndOrganizationId(String consumerId, String organizationId): {}, {}", consumerId, organizationId);
        return ruleMapper.getRuleIdsByConsumerIdAndOrganizationId(consumerId, organizationId);
    }

    @Transactional
    public void deleteById(String ruleId, String organizationId) {
        log.debug("#deleteById(String ruleId, String organizationId): {}, {}", ruleId, organizationId);
        // Inherits deleteByIds' behaviour, so an id that does not exist or belongs to another
        // organization is skipped without an error.
        deleteByIds(Collections.singletonList(ruleId), organizationId);
    }

    @Transactional
    public void deleteByIds(List<String> ruleIds, String organizationId) {
        // Always false; every alert DAO call below is given this flag.
        boolean batchMode = false;
        List<String> ownedRuleIds = new ArrayList<>();
        // Keeps only ids that resolve within the organization, issuing one lookup per id; the
        // others are dropped without an error.
        for (String ruleId : ruleIds) {
            if (ruleMapper.getByIdAndOrganizationId(ruleId, organizationId) != null) {
                ownedRuleIds.add(ruleId);
            }
        }
        // Returning early means no alert search is run when none of the ids are owned.
        if (ownedRuleIds.isEmpty()) {
            return;
        }
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setRuleIds(ownedRuleIds);
        // Rows that refer to alerts (ticket links, attachments) are deleted first, then the
        // alerts, then the rules themselves.
        List<Alert> alerts = alertDao.searchByCriteria(alertSearchCriteria, batchMode);
        List<String> alertIds = Utils.getValuesList(alerts, Alert::getId);
        alertDao.deleteLinksOnTicketsByAlertIds(alertIds, batchMode);
        alertDao.deleteAttachmentsByAlertIds(alertIds, batchMode);
        alertMapper.deleteByRuleIds(ownedRuleIds);
        ruleMapper.deleteByIds(ownedRuleIds);
    }

    public void initExternalIntegrations(Rule rule, boolean replacePasswordByStub) {
        // Relies on rule.getOrganizationId() being set, because the integration search is scoped
        // by it.
        List<String> externalIntegrationIds = ruleMapper.getExternalIntegrationIdsByRuleId(rule.getId());
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(rule.getOrganizationId());
        externalIntegrationSearchCriteria.setExternalIntegrationIds(externalIntegrationIds);
        List<ExternalIntegration> externalIntegrations = externalIntegrationService.searchByCriteria(externalIntegrationSearchCriteria, replacePasswordByStub);
        rule.setExternalIntegrations(externalIntegrations);
    }

    public void enrichRuleWithConsumer(Rule rule) {
        // The consumer found by the rule's consumer id is set on the rule without a null check or
        // an organization filter.
        Consumer consumer = consumerDao.getById(rule.getConsumerId());
        rule.setConsumer(consumer);
    }
}
