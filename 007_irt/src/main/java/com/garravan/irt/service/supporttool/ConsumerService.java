/*
 * Manages alert consumers, each bound to one agent within an organization, and the rules and alert
 * polling attached to them. Creation checks that the agent exists and is not a Decentral Adapter
 * Engine, then checks the license end date and the number of monitored systems, and then checks
 * that the name is unique for that agent. After these checks it stores the consumer together with
 * a default catch-all rule. For CPI agents the consumer's condition and, for metric consumers, its
 * threshold rules are kept in additional data, which is serialized before it is written. Lookups
 * that return lists attach each consumer's Agent, and each distinct agent is fetched once.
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
import com.garravan.irt.service.UserService;

import java.util.Collections;
import java.util.Date;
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
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Runs in one transaction, so if inserting the default rule fails, the inserted consumer row
     * is rolled back too.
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
        // Decentral Adapter Engine agents are rejected before any license check is made.
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            throw new ApplicationException(String.format("Consumer creation is not allowed for agent %s because it is Decentral Adapter Engine", agent.getSystemId()));
        }
        // The license end date is checked first, then the system count; either check can stop
        // creation before anything is written.
        licenseService.validateMonitoringLicenseEndDate(organizationId, false);
        validateNumberOfSystemsForMonitoring(agent);
        // The name must be unique per agent within the organization; any match from the search
        // rejects the request.
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        consumerSearchCriteria.setAgentId(agent.getId());
        consumerSearchCriteria.setName(consumerName);
        List<Consumer> foundConsumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
        if (CollectionUtils.isNotEmpty(foundConsumers)) {
            throw new ApplicationException(String.format("Consumer %s already exists for agent %s", consumerName, agentSystemId));
        }
        // The user name is read once, so the consumer and its default rule record the same
        // creator.
        String currentUserName = userService.retrieveCurrentUserName(false);

        Consumer consumer = new Consumer();
        consumer.setOrganizationId(organizationId);
        consumer.setName(consumerName);
        consumer.setAgentId(agent.getId());
        consumer.setCreationDate(new Date());
        consumer.setCreatedBy(currentUserName);
        consumer.setConsumerType(createConsumerRequest.getConsumerType());
        consumer.getDeserializedAdditionalData().setPlatform(agent.getPlatform());

        // Only CPI consumers get a condition and threshold rules. For other platforms, the
        // request's condition and threshold rules are ignored, and the additional data holds just
        // the platform.
        if (Platform.CPI.equals(agent.getPlatform())) { // if additional condition exists
            consumer.getDeserializedAdditionalData().setConditionIfItIsNotMetricConsumer(createConsumerRequest.getCondition(), createConsumerRequest.getConsumerType());
            if (ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
                consumer.getDeserializedAdditionalData().setThresholdRules(createConsumerRequest.getThresholdRules());
            }
        }

        // Serializing after every additional-data change, and before the insert, means the insert
        // carries the platform, condition and threshold rules set above.
        consumer.serializeAdditionalData();

        // The insert must come first because the default rule below reads consumer.getId().
        consumerMapper.insert(consumer);

        // Builds the default rule, which matches the document root "/" at the highest step number,
        // with a fixed subject and a message built from the consumer's default template. It has a
        // mute period of 60 and is inserted with an empty list.
        Rule rule = new Rule();
        rule.setOrganizationId(organizationId);
        rule.setConsumerId(consumer.getId());
        rule.setStepNum(RuleService.MAX_STEP_NUM);
        rule.setXpath("/");
        rule.setMessage(
            String.format(
                "The alert is caught by the default rule.\n\n%s",
                consumer.getDefaultMessageTemplate()
            )
        );
        rule.setSubject("Default Rule");
        rule.setCreatedBy(currentUserName);
        rule.setCreationDate(new Date());
        rule.setMuteSimilarNotificationsPeriod(60);
        rule.setConsumer(consumer);
        ruleService.insertRule(rule, Collections.emptyList(), organizationId);
        return consumer;
    }

    /**
     * Not transactional. Only the name and, for CPI agents, the condition and threshold rules can
     * change; the consumer type and agent stay as stored.
     */
    public Consumer updateConsumer(UpdateConsumerRequest updateConsumerRequest, String organizationId) {
        log.debug("#updateConsumer(UpdateConsumerRequest updateConsumerRequest, String organizationId): {}, {}", updateConsumerRequest, organizationId);
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(updateConsumerRequest.getId(), organizationId);
        if (consumer == null) {
            throw new ApplicationException(String.format("Cannot find consumer by id %s", updateConsumerRequest.getId()));
        }

        String consumerName = updateConsumerRequest.getConsumerName();
        Agent agent = agentMapper.getById(consumer.getAgentId());
        // Uniqueness is checked only when the name actually changes, so resubmitting the same name
        // does not collide with the consumer itself.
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

        if (Platform.CPI.equals(agent.getPlatform())) { // if additional condition exists
            // Uses the stored consumer type, not a type from the request, when deciding how to
            // treat the condition.
            consumer.getDeserializedAdditionalData().setConditionIfItIsNotMetricConsumer(updateConsumerRequest.getCondition(), consumer.getConsumerType());
            if (ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
                consumer.getDeserializedAdditionalData().setThresholdRules(updateConsumerRequest.getThresholdRules());
            }
            // Serialization happens only for CPI; for other platforms the additional data is
            // written back unchanged.
            consumer.serializeAdditionalData();
        }

        consumerMapper.update(consumer);
        return consumer;
    }

    public Consumer getByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        return consumerMapper.getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The consumer's rules are deleted before the consumer itself, inside one transaction, so a
     * failure leaves both in place.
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
        consumerMapper.deleteById(id);
    }

    /**
     * Returns nothing on success. A condition counts as valid when a real log query using it
     * completes without throwing, and any exception from the client reaches the caller.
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
        // the condition is checked by running a real query with it
        messageProcessingLogClient.getMessageProcessingLogsByFilter(
            requestContextCreationService.createRequestContext(agent),
            condition, new Date()
        );
    }

    /**
     * An unknown system id throws rather than returning an empty list.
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
     * Returns every consumer in the organization, each with its Agent attached.
     */
    public List<Consumer> getAllWithAgentInfo(String organizationId) {
        List<Consumer> consumers = consumerMapper.searchByCriteria(new ConsumerSearchCriteria(organizationId));
        fillConsumersWithAgentInfo(consumers);
        return consumers;
    }

    /**
     * Returns whatever lookupAndProcessAlertsForConsumer returns. The agent is loaded and attached
     * first because the consumer row holds only the agent id.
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
     * Counts the distinct agents that would have consumers after this creation. For example, if
     * the existing consumers are on agents A, A and B, the set is {A, B}, which is 2. A new
     * consumer for C makes it 3, while a new consumer for A keeps it at 2. That count is then
     * passed to the license check.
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
     * Groups consumers by agent id so each agent is fetched once; for example, 5 consumers spread
     * over 2 agents need 2 lookups. An empty list makes no lookups.
     */
    private void fillConsumersWithAgentInfo(List<Consumer> consumers) {
        Map<String, List<Consumer>> agentIdToConsumers = Utils.buildMultiValueMapFromList(
                consumers,
                Consumer::getAgentId,
                Consumer::getSelf
        );
        for (String agentId : agentIdToConsumers.keySet()) {
            // Whatever getById returns, including null, is set on every consumer of that agent.
            Agent agent = agentMapper.getById(agentId);
            for (Consumer consumer : agentIdToConsumers.get(agentId)) {
                consumer.setAgent(agent);
            }
        }
    }
}
