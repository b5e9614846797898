/*
 * Manages consumers, each tied to one agent of an organization: it creates them after license and
 * duplicate-name checks, updates their name and CPI condition data, deletes them with their rules,
 * lists them with their agent attached, and starts an alert poll for one consumer. Creation
 * inserts the consumer and then a catch-all default rule through RuleService. Deletion removes the
 * consumer's rules through RuleService before the consumer row. Only CPI agents get a condition or
 * threshold rules; these live in the consumer's additional data, which is serialized after each
 * change and before the mapper writes the consumer.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.dto.request.CreateConsumerRequest;
import com.garravan.irt.common.dto.request.UpdateConsumerRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.service.AlertProcessingService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.UserService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose final fields are all injected through the Lombok-generated constructor.
 */
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ConsumerService {

    private static final Logger log = LoggerFactory.getLogger(ConsumerService.class);

    private final AgentMapper agentMapper;
    private final ConsumerMapper consumerMapper;
    private final RuleMapper ruleMapper;
    private final AlertMapper alertMapper;
    private final UserService userService;
    private final RuleService ruleService;
    private final LicenseService licenseService;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final AlertProcessingService alertProcessingService;
    private final MailPropertiesService mailPropertiesService;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Runs in one transaction, so a runtime failure while inserting the default rule also rolls
     * back the consumer insert. Every check comes before any write: the agent must exist in the
     * organization and must not be a decentral adapter engine, the monitoring license must still
     * be valid, the system count must fit the license, and the name must not already be used on
     * that agent.
     */
    @Transactional
    public Consumer createConsumer(CreateConsumerRequest createConsumerRequest, String organizationId) throws LicenseException {
        log.debug("#createConsumer(CreateConsumerRequest createConsumerRequest, String organizationId): {}, {}", createConsumerRequest, organizationId);
        String agentSystemId = createConsumerRequest.getAgentSystemId();
        String consumerName = createConsumerRequest.getConsumerName();

        Agent agent = agentMapper.getBySystemIdAndOrganizationId(agentSystemId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with system id %s not found", agentSystemId));
        }

        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            throw new ApplicationException(String.format("Consumer creation is not allowed for agent %s because it is Decentral Adapter Engine", agent.getSystemId()));
        }

        // License checks run before the duplicate-name search, so an expired or exhausted license
        // is reported even when the name also clashes.
        licenseService.validateMonitoringLicenseEndDate(organizationId, false);
        validateNumberOfSystemsForMonitoring(agent);

        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        consumerSearchCriteria.setAgentId(agent.getId());
        consumerSearchCriteria.setName(consumerName);

        // The search is scoped to organization, agent and name, and any match counts as a clash; a
        // name used only on another agent does not block creation.
        List<Consumer> foundConsumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
        if (CollectionUtils.isNotEmpty(foundConsumers)) {
            throw new ApplicationException(String.format("Consumer %s already exists for agent %s", consumerName, agentSystemId));
        }
        // The same user name stamps both the new consumer and its default rule.
        String currentUserName = userService.retrieveCurrentUserName(false);
        Consumer consumer = new Consumer();
        consumer.setOrganizationId(organizationId);
        consumer.setName(consumerName);
        consumer.setAgentId(agent.getId());
        consumer.setCreationDate(new Date());
        consumer.setCreatedBy(currentUserName);
        consumer.setConsumerType(createConsumerRequest.getConsumerType());
        // Additional data starts empty and stays empty for non-CPI agents. For CPI agents,
        // setConditionIfItIsNotMetricConsumer receives both the condition and the type, and
        // threshold rules are set only for metric consumers.
        Consumer.AdditionalData deserializedAdditionalData = new Consumer.AdditionalData();
        if (Platform.CPI.equals(agent.getPlatform())) {
            deserializedAdditionalData.setConditionIfItIsNotMetricConsumer(createConsumerRequest.getCondition(), createConsumerRequest.getConsumerType());
            if (ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
                deserializedAdditionalData.setThresholdRules(createConsumerRequest.getThresholdRules());
            }
        }
        consumer.setDeserializedAdditionalData(deserializedAdditionalData);
        // Serialization comes after the additional data object is set and before the insert, so
        // the inserted consumer carries the current data in serialized form.
        consumer.serializeAdditionalData();
        consumerMapper.insert(consumer);
        // The default rule is built only after the insert and takes consumer.getId() as its
        // consumer id.
        Rule rule = new Rule();
        rule.setOrganizationId(organizationId);
        rule.setConsumerId(consumer.getId());
        // MAX_STEP_NUM, 1000, is the largest step number that createRule and updateRule accept,
        // and XPath "/" selects the root node of any XML document.
        rule.setStepNum(RuleService.MAX_STEP_NUM);
        rule.setXpath("/");
        rule.setMessage("Default Rule");
        rule.setSubject("Default Rule");
        rule.setCreatedBy(currentUserName);
        rule.setCreationDate(new Date());
        rule.setMuteSimilarNotificationsPeriod(60);
        // insertRule is called instead of createRule, which skips the step and length checks and
        // the user lookup because every field is already set above; the empty list links no
        // external integrations.
        ruleService.insertRule(rule, Collections.emptyList(), organizationId);
        return consumer;
    }

    /**
     * The only write is the final consumerMapper.update. The duplicate check runs only when the
     * name actually changes, so resubmitting the current name passes. Agent and consumer type are
     * never changed, and the stored type decides whether threshold rules are replaced.
     */
    public Consumer updateConsumer(UpdateConsumerRequest updateConsumerRequest, String organizationId) {
        log.debug("#updateConsumer(UpdateConsumerRequest updateConsumerRequest, String organizationId): {}, {}", updateConsumerRequest, organizationId);
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(updateConsumerRequest.getId(), organizationId);

        if (consumer == null) {
            throw new ApplicationException(String.format("Cannot find consumer by id %s", updateConsumerRequest.getId()));
        }

        String consumerName = updateConsumerRequest.getConsumerName();

        // The agent is looked up by id alone. It supplies the agent id for the name search, the
        // system id for the error message and the platform.
        Agent agent = agentMapper.getById(consumer.getAgentId());

        if (!consumer.getName().equals(consumerName)) {
            ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
            consumerSearchCriteria.setName(consumerName);
            consumerSearchCriteria.setAgentId(agent.getId());
            List<Consumer> foundConsumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
            if (CollectionUtils.isNotEmpty(foundConsumers)) {
                throw new ApplicationException(String.format("Consumer %s already exists for agent %s", consumerName, agent.getSystemId()));
            }
            consumer.setName(consumerName);
        }
        // For CPI agents the loaded additional data is changed in place and reserialized before
        // the update; for other platforms it is written back as loaded.
        if (Platform.CPI.equals(agent.getPlatform())) {
            consumer.getDeserializedAdditionalData().setConditionIfItIsNotMetricConsumer(updateConsumerRequest.getCondition(), consumer.getConsumerType());
            if (ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
                consumer.getDeserializedAdditionalData().setThresholdRules(updateConsumerRequest.getThresholdRules());
            }
            consumer.serializeAdditionalData();
        }
        consumerMapper.update(consumer);
        return consumer;
    }

    /**
     * Returns null when no consumer with this id belongs to the organization, whereas the other
     * lookups in this class throw.
     */
    public Consumer getByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        return consumerMapper.getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Rules are deleted first, in the same transaction, because RuleService.deleteByIds also
     * removes their alerts and alert links. A consumer without rules is still deleted, since
     * deleteByIds returns early when it gets an empty list.
     */
    @Transactional
    public void deleteById(String id, String organizationId) {
        log.debug("deleteById(String id, String organizationId): {}, {}", id, organizationId);
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(id, organizationId);
        if (consumer == null) {
            throw new ApplicationException(String.format("Cannot find consumer with id %s", id));
        }
        List<String> ruleIds = ruleMapper.getRuleIdsByConsumerIdAndOrganizationId(id, organizationId);
        ruleService.deleteByIds(ruleIds, organizationId);
        // Deleting by id alone is preceded by the organization-scoped lookup above, which rejects
        // ids from other organizations.
        consumerMapper.deleteById(id);
    }

    /**
     * Checks a CPI condition by running it once against the agent's message processing logs with
     * the current time. The result is discarded, so the test passes when the call returns and
     * fails with whatever it throws.
     */
    public void testConsumerCondition(String condition, String agentId, String organizationId) {
        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);

        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent by id %s", agentId));
        }

        if (!Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException(String.format("It is possible to have a condition only for CPI agents, but this agent is %s", agent.getPlatform()));
        }

        if (StringUtils.isEmpty(condition)) {
            throw new ApplicationException("Condition must not be empty for CPI agents");
        }

        messageProcessingLogClient.getMessageProcessingLogsByFilter(requestContextCreationService.createRequestContext(agent), condition, new Date());
    }

    /**
     * Unlike getAllWithAgentInfo, this rejects an unknown system id. Every returned consumer
     * belongs to one agent, so one agent lookup serves the whole list.
     */
    public List<Consumer> getByAgentSystemId(String agentSystemId, String organizationId) {
        log.debug("#getByAgentSystemId(String agentSystemId, String organizationId): {}, {}", agentSystemId, organizationId);
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(agentSystemId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with system id %s not found", agentSystemId));
        }
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        consumerSearchCriteria.setAgentId(agent.getId());
        List<Consumer> consumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
        fillConsumersWithAgentInfo(consumers);
        return consumers;
    }

    /**
     * Lists every consumer of the organization with its agent attached, doing one agent lookup per
     * distinct agent id.
     */
    public List<Consumer> getAllWithAgentInfo(String organizationId) {
        List<Consumer> consumers = consumerMapper.searchByCriteria(new ConsumerSearchCriteria(organizationId));
        fillConsumersWithAgentInfo(consumers);
        return consumers;
    }

    /**
     * Both the consumer and its agent must be found, checked with Assert.notNull. The agent is
     * attached to the consumer before it is handed on, and the method returns the count from
     * AlertProcessingService for this one consumer.
     */
    public int checkAndPollAlertsByConsumer(String consumerId, String organizationId) throws LicenseException {
        log.debug("#checkAndPollAlertsByConsumer(String consumerId, String organizationId): {}, {}", consumerId, organizationId);
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(consumerId, organizationId);
        Assert.notNull(consumer, String.format("Consumer with id %s not found", consumerId));
        Agent agent = agentMapper.getById(consumer.getAgentId());
        Assert.notNull(agent, String.format("Agent with id %s not found", consumer.getAgentId()));
        consumer.setAgent(agent);
        return alertProcessingService.lookupAndProcessAlertsForConsumer(consumer);
    }

    /**
     * Counts the distinct agents that already have consumers in the organization, and adds one
     * when this agent is not among them, to get the system count after this creation. Example:
     * consumers on agents A, A and B give 2; creating on B keeps 2, while creating on C gives 3.
     */
    private void validateNumberOfSystemsForMonitoring(Agent agent) {
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(agent.getOrganizationId());
        List<Consumer> consumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
        Set<String> agentIdsHavingConsumers = Utils.getValuesSet(consumers, Consumer::getAgentId);
        int countOfAgentsHavingConsumers = agentIdsHavingConsumers.size();
        if (!agentIdsHavingConsumers.contains(agent.getId())) {
            countOfAgentsHavingConsumers++;
        }
        licenseService.validateNumberOfSystemsForMonitoring(countOfAgentsHavingConsumers, agent.getOrganizationId(), false);
    }

    /**
     * Groups consumers by agent id so that each distinct agent is read once, however many
     * consumers it has. The consumers in the given list are changed in place.
     */
    private void fillConsumersWithAgentInfo(List<Consumer> consumers) {
        Map<String, List<Consumer>> agentIdToConsumers = Utils.buildMultiValueMapFromList(consumers, Consumer::getAgentId, Consumer::getSelf);
        for (String agentId : agentIdToConsumers.keySet()) {
            Agent agent = agentMapper.getById(agentId);
            for (Consumer consumer : agentIdToConsumers.get(agentId)) {
                consumer.setAgent(agent);
            }
        }
    }
}
