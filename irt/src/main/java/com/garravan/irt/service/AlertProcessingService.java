/*
 * Finds new alerts for monitored consumers and turns them into alert-handling requests.
 * lookupAndProcessAlertsForAllAgentConsumers puts one poll request per consumer of an agent onto a
 * hazelcast-seda queue. lookupAndProcessAlertsForConsumer gathers that consumer's alerts through
 * lookupAlertsForConsumer and passes them to a Camel route. The lookup branches on the agent's
 * platform: PRO alerts come from a retrieve client, CPI alerts from metric threshold rules or from
 * message processing logs plus failed runtime artifacts, and API management alerts from one key
 * map. prepareHandleAlertRequests pairs every alert with the consumer's sorted, enriched rules,
 * and checkIfAlertAlreadyExists rejects repeated MPL alerts.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.criteria.MetricSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.ThresholdRule;
import com.garravan.irt.common.model.supporttool.ThresholdStrategy;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;
import com.garravan.irt.monitoring.alert.exception.AlertAlreadyExistsException;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.request.PollAlertsByConsumerRequest;
import com.garravan.irt.monitoring.alert.response.ApiManagementReceivedAlert;
import com.garravan.irt.monitoring.alert.response.CpiMetricReceivedAlert;
import com.garravan.irt.monitoring.alert.response.CpiMplReceivedAlert;
import com.garravan.irt.monitoring.alert.response.CpiRuntimeArtifactReceivedAlert;
import com.garravan.irt.monitoring.alert.response.ProReceivedAlert;
import com.garravan.irt.monitoring.alert.response.ReceivedAlert;
import com.garravan.irt.pro.integration.supporttool.AlertRetrieveClient;
import com.garravan.irt.pro.integration.supporttool.alerting.SingleAlertsInformationType;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators all arrive through the constructor at the bottom of the
 * class.
 */
@Slf4j
@Service
public class AlertProcessingService {

    /**
     * Name of the key map on an API management agent whose values are parsed into alerts; no other
     * key map is read.
     */
    private static final String GARRAVAN_IRT_ERROR_KVM = "garravanIrtErrorKVM";

    /**
     * Page size for each MPL request and the amount by which the skip offset grows between pages.
     */
    private static int MAX_MPL_ALERTS_COUNT_TO_FETCH_PER_ITERATION = 1000;

    /**
     * Performs the license checks that run before any alerts are polled.
     */
    private final LicenseService licenseService;
    private final RequestContextCreationService requestContextCreationService;
    private final ConsumerDao consumerDao;
    private final ConsumerMapper consumerMapper;
    private final RuleMapper ruleMapper;
    private final AlertDao alertDao;
    private final CpiAlertMetadataDao cpiAlertMetadataDao;
    private final MetricMapper metricMapper;
    private final ExternalIntegrationDao externalIntegrationDao;
    private final AlertRetrieveClient alertRetrieveClient;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final IntegrationContentClient integrationContentClient;
    private final KeyMapEntriesClient keyMapEntriesClient;
    /**
     * Sends poll requests and found alerts to Camel endpoints.
     */
    private final ProducerTemplate producerTemplate;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Fans work out rather than polling itself: every consumer bound to the agent becomes a
     * separate message on a distributed queue, so each consumer can be processed on its own.
     */
    public void lookupAndProcessAlertsForAllAgentConsumers(Agent agent) {
        log.debug("lookupAndProcessAlertsForAllAgentConsumers(Agent agent): {}", agent);
        // The system-count check runs before consumers are searched, and its second argument is
        // false here.
        this.licenseService.validateNumberOfSystemsForMonitoring(agent.getOrganizationId(), false);
        // Consumers are matched on both organization id and agent id.
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(agent.getOrganizationId());
        consumerSearchCriteria.setAgentId(agent.getId());
        List<Consumer> consumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
        // An empty result is only logged; the method does not return, so whatever
        // PollAlertsByConsumerRequest.create yields for it is still sent.
        if (CollectionUtils.isEmpty(consumers)) {
            log.debug(String.format("Consumers were not found for agent %s, organizationId: %s", agent.getSystemId(), agent.getOrganizationId()));
        }
        // One message per created request; transferExchange=true makes the hazelcast-seda endpoint
        // carry the whole exchange, not just the body.
        PollAlertsByConsumerRequest.create(agent, consumers).forEach(
            pollAlertsByConsumerRequest -> producerTemplate.sendBody(
                "hazelcast-seda:monitoring/alert/lookupAndProcessAlertsForConsumer?transferExchange=true",
                pollAlertsByConsumerRequest
            )
        );
    }

    /**
     * Returns the number of alerts found, not the number handled. CollectionUtils.size gives 0 for
     * a null list.
     */
    public int lookupAndProcessAlertsForConsumer(Consumer consumer) {
        log.debug("lookupAndProcessAlertsForConsumer(Consumer consumer): {}", consumer);
        // Both the license end date and the system count are checked before any remote lookup is
        // made.
        this.licenseService.validateMonitoringLicenseEndDate(consumer.getOrganizationId(), false);
        this.licenseService.validateNumberOfSystemsForMonitoring(consumer.getOrganizationId(), false);

        List<ReceivedAlert> foundAlerts = lookupAlertsForConsumer(new PollAlertsByConsumerRequest(consumer));
        // The alert list travels as the message body and the consumer as a header named
        // "consumer". The exchange is one-way, so no reply is read.
        producerTemplate.sendBodyAndHeader(
            "direct:prepareAndSendHandleAlertRequests", ExchangePattern.InOnly, foundAlerts, "consumer", consumer
        );
        return CollectionUtils.size(foundAlerts);
    }

    /**
     * Returns a new mutable list. Every early return and every unknown platform yields it empty
     * rather than null.
     */
    public List<ReceivedAlert> lookupAlertsForConsumer(PollAlertsByConsumerRequest pollAlertsByConsumerRequest) {
        log.debug("#lookupAlertsForConsumer(PollAlertsByConsumerRequest pollAlertsByConsumerRequest): {}", pollAlertsByConsumerRequest);

        // Always false in this method; it is only forwarded to the DAO time lookups.
        boolean batchMode = false;

        Consumer consumer = pollAlertsByConsumerRequest.getConsumer();

        List<ReceivedAlert> foundAlerts = new ArrayList<>();

        switch (consumer.getAgent().getPlatform()) {
            case PRO:
                // PRO connection details are taken from the agent, and alerts are requested by
                // consumer name.
                ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(consumer.getAgent());
                List<SingleAlertsInformationType> retrievedAlerts = alertRetrieveClient.getAlerts(connectionProperties, consumer.getName());
                if (CollectionUtils.isEmpty(retrievedAlerts)) {
                    return foundAlerts;
                }
                retrievedAlerts.forEach(
                    retrievedAlert -> {
                        // Each retrieved entry is converted on its own. A failing conversion is
                        // logged with its root cause and skipped, so one bad entry does not lose
                        // the others.
                        try {
                            foundAlerts.add(
                                new ProReceivedAlert(retrievedAlert)
                            );
                        } catch (Exception ex) {
                            log.error(
                                String.format(
                                    "Error occurred while processing retrieved PRO alert for consumer '%s' of agent '%s'. Organization: %s. " +
                                    "Couldn't create ProReceivedAlert entry from metadata:\n%s\nOriginal error: %s",
                                    consumer.getName(), consumer.getAgent().getSystemId(), consumer.getOrganizationId(),
                                    retrievedAlert, ExceptionUtils.getRootCause(ex)
                                ), ex
                            );
                        }
                    }
                );
                break;
            case CPI:
                // Metric consumers are driven by threshold rules; every other CPI consumer type
                // takes the message-log path further down.
                if (ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
                    List<ThresholdRule> thresholdRules = consumer.getDeserializedAdditionalData().getThresholdRules();
                    Date rightBoundDate = new Date();
                    Date leftBoundDate;
                    // The window continues one millisecond after the previous right bound, so
                    // back-to-back polls neither overlap nor leave a gap. For example, a stored
                    // bound of 10:00:00.000 gives a left bound of 10:00:00.001. On a first poll
                    // with no stored bound, the window reaches one hour back.
                    if (consumer.getDeserializedAdditionalData().getLastRightBoundDate() != null) {
                        leftBoundDate = DateUtils.addMilliseconds(consumer.getDeserializedAdditionalData().getLastRightBoundDate(), 1);
                    } else {
                        leftBoundDate = DateUtils.addHours(rightBoundDate, -1);
                    }
                    // The new right bound is serialized and written through consumerMapper.update
                    // before any metric is read, so the next call's window starts right after this
                    // one.
                    consumer.getDeserializedAdditionalData().setLastRightBoundDate(rightBoundDate);
                    consumer.serializeAdditionalData();
                    consumerMapper.update(consumer);
                    for (ThresholdRule thresholdRule : thresholdRules) {
                        // The spec is loaded once per rule only to supply its id and metric type
                        // to the alerts.
                        MetricSpec metricSpec = metricMapper.getMetricSpecById(thresholdRule.getMetricSpecId());
                        // Metrics are limited to this organization, agent and rule's spec,
                        // collected between the two bounds.
                        MetricSearchCriteria metricSearchCriteria = new MetricSearchCriteria(consumer.getOrganizationId());
                        metricSearchCriteria.setAgentId(consumer.getAgentId());
                        metricSearchCriteria.setFromDate(leftBoundDate);
                        metricSearchCriteria.setToDate(rightBoundDate);
                        metricSearchCriteria.setMetricSpecId(thresholdRule.getMetricSpecId());
                        List<Metric> metrics = metricMapper.searchByCriteria(metricSearchCriteria);
                        List<MetricAlertMetadata.MetricDto> metricDtoList = new ArrayList<>();
                        for (Metric metric : metrics) {
                            // Only metrics for which the rule's check returns true become alert
                            // data.
                            if (thresholdRule.isValueSatisfyToRule(metric.getMetricValue())) {
                                metricDtoList.add(new MetricAlertMetadata.MetricDto(
                                    metric.getId(), metric.getCollectedAt(), metric.getMetricValue(), metric.getNodeName()
                                ));
                            }
                        }
                        // A rule with no matching metrics produces no alert, and its strategy is
                        // never examined.
                        if (CollectionUtils.isEmpty(metricDtoList)) {
                            log.debug("All metric values are normal for Threshold Rule {}", thresholdRule);
                            continue;
                        }
                        // Strategy decides grouping. With three matching metrics, ALERT_PER_METRIC
                        // gives three alerts that each hold a one-element list, while
                        // ALERT_PER_SUPPORT_TOOL_INTERVAL gives one alert holding all three.
                        if (ThresholdStrategy.ALERT_PER_METRIC.equals(thresholdRule.getStrategy())) {
                            for (MetricAlertMetadata.MetricDto metricDto : metricDtoList) {
                                foundAlerts.add(
                                    new CpiMetricReceivedAlert(
                                        Collections.singletonList(metricDto),
                                        metricSpec.getId(),
                                        metricSpec.getMetricType(),
                                        thresholdRule.getOperator(),
                                        thresholdRule.getThresholdValue()
                                    )
                                );
                            }
                        } else if (ThresholdStrategy.ALERT_PER_SUPPORT_TOOL_INTERVAL.equals(thresholdRule.getStrategy())) {
                            foundAlerts.add(
                                new CpiMetricReceivedAlert(
                                    metricDtoList,
                                    metricSpec.getId(),
                                    metricSpec.getMetricType(),
                                    thresholdRule.getOperator(),
                                    thresholdRule.getThresholdValue()
                                )
                            );
                        } else {
                            // Any other strategy aborts the whole lookup, including alerts already
                            // gathered for earlier rules, but only when the rule had matching
                            // metrics.
                            throw new ApplicationException(String.format("Unexpected Threshold Strategy: %s", thresholdRule.getStrategy()));
                        }
                    }
                } else {
                    List<MessageProcessingLog> mplEntries = fetchMplAlertsByConsumerCondition(consumer, batchMode);

                    // All runtime artifacts are fetched once per call. They serve both to link MPL
                    // entries to their artifact and to find failed deployments.
                    List<IntegrationContent> allRuntimeArtifacts = integrationContentClient.getAllIntegrationRuntimeArtifacts(
                        requestContextCreationService.createRequestContext(consumer.getAgent())
                    );

                    // Keyed by artifact id. MPL entries look it up by integration flow name, and a
                    // name with no artifact gives null to the alert.
                    Map<String, IntegrationContent> iflowTechnicalNameToRuntimeArtifactMap = Utils.buildMapFromList(allRuntimeArtifacts,
                        IntegrationContent::getId, IntegrationContent::getSelf);

                    // The lower bound is the latest stored CPI scenario alert time for this
                    // consumer, or five days ago if none exists.
                    Date maxCpiScenarioAlertTime = getMaxAlertTime(consumer, AlertType.CPI_SCENARIO_ALERT, batchMode);
                    // Keeps artifacts in status ERROR that were deployed strictly after the bound.
                    // ListUtils.select builds a new list, so allRuntimeArtifacts is left intact
                    // for the map above.
                    List<IntegrationContent> runtimeArtifactsWithErrorStatusAndDeploymentDateGreaterThanLeftBoundDate =
                        ListUtils.select(
                            allRuntimeArtifacts, runtimeArtifact -> "ERROR".equals(runtimeArtifact.getStatus())
                                && runtimeArtifact.getDeployedOn().after(maxCpiScenarioAlertTime)
                        );

                    mplEntries.forEach(mplEntry ->
                        foundAlerts.add(
                            new CpiMplReceivedAlert(
                                mplEntry,
                                iflowTechnicalNameToRuntimeArtifactMap.get(mplEntry.getIntegrationFlowName())
                            )
                        )
                    );

                    // Filters in place, dropping every artifact whose type is not INTEGRATION_FLOW
                    // before the count is logged and alerts are made.
                    CollectionUtils.filter(runtimeArtifactsWithErrorStatusAndDeploymentDateGreaterThanLeftBoundDate,
                        runtimeArtifact -> "INTEGRATION_FLOW".equals(runtimeArtifact.getType()));
                    log.debug(
                        "{} failed integration flow objects which have deployment date greater than {} are found for consumer {}",
                        runtimeArtifactsWithErrorStatusAndDeploymentDateGreaterThanLeftBoundDate.size(),
                        maxCpiScenarioAlertTime,
                        consumer.getName()
                    );
                    // One alert per failed integration flow that remains.
                    runtimeArtifactsWithErrorStatusAndDeploymentDateGreaterThanLeftBoundDate.forEach(runtimeArtifactWithErrorStatus ->
                        foundAlerts.add(
                            new CpiRuntimeArtifactReceivedAlert(runtimeArtifactWithErrorStatus)
                        )
                    );
                }
                break;
            case API_MANAGEMENT:
                // Lists the key map names on the agent; none at all ends the lookup with an empty
                // result.
                List<String> keyMapEntries = keyMapEntriesClient.getKeyMapEntries(requestContextCreationService.createRequestContext(consumer.getAgent()));

                if (CollectionUtils.isEmpty(keyMapEntries)) {
                    log.debug(String.format("Key map entries were not found on agent %s.", consumer.getAgent().getSystemId()));
                    return foundAlerts;
                }

                // Alerts are read only from the key map named by GARRAVAN_IRT_ERROR_KVM. If that map
                // is absent, the result is an empty list.
                if (!keyMapEntries.contains(GARRAVAN_IRT_ERROR_KVM)) {
                    log.debug(String.format("Key map entry %s wasn't found on agent %s .", GARRAVAN_IRT_ERROR_KVM, consumer.getAgent().getSystemId()));
                    return foundAlerts;
                }

                // The values are fetched in a second call, made only after the map's name has been
                // confirmed to exist.
                List<KeyMapEntryValue> keyMapEntryValues = keyMapEntriesClient.getKeyMapEntryValues(
                    GARRAVAN_IRT_ERROR_KVM, requestContextCreationService.createRequestContext(consumer.getAgent())
                );

                log.debug("{} key map entry values are found for consumer {}", keyMapEntryValues.size(), consumer.getName());

                keyMapEntryValues.forEach(keyMapEntryValue -> {
                    // Values that createFromString returns as null are skipped, not reported.
                    ApiManagementReceivedAlert.Value valueObject = ApiManagementReceivedAlert.Value.createFromString(keyMapEntryValue.getValue());
                    if (valueObject != null) {
                        foundAlerts.add(
                            new ApiManagementReceivedAlert(keyMapEntryValue, valueObject)
                        );
                    }
                });

                break;
            default:
                log.error(String.format("Unexpected platform: %s", consumer.getAgent().getPlatform()));
                break;
        }

        return foundAlerts;
    }

    /**
     * Pages through message processing logs newer than the latest stored CPI message alert, or
     * newer than five days ago. Paging continues only while every entry gathered so far shares a
     * single logEnd. For example, if a first page of 1000 entries all share one logEnd, skip
     * becomes 1000 and the next page is fetched. If that page adds a second logEnd, it is kept and
     * the loop stops. The result can therefore exceed one page.
     */
    private List<MessageProcessingLog> fetchMplAlertsByConsumerCondition(Consumer consumer, boolean batchMode) {
        Date maxCpiMessageAlertTime = getMaxAlertTime(consumer, AlertType.CPI_MESSAGE_ALERT, batchMode);
        log.debug(
            "Trying to fetch MPL alerts for agent {} using consumer {} (id: {}), left bound date: {}, filter {}",
            consumer.getAgent().getSystemId(), consumer.getName(), consumer.getId(),
            maxCpiMessageAlertTime,
            consumer.getDeserializedAdditionalData().getConditionIfItIsNotMetricConsumer(consumer.getConsumerType())
        );
        // Entries from all pages are collected here in the order they were received.
        List<MessageProcessingLog> mplEntries = new ArrayList<>();
        // Holds logEnd values across all iterations, not only the current page.
        Set<Date> uniqueLogEndDates = new HashSet<>();
        int top = MAX_MPL_ALERTS_COUNT_TO_FETCH_PER_ITERATION;
        int skip = 0;
        int iterationNumber = 0;
        while (true) {
            iterationNumber++;
            List<MessageProcessingLog> mplsFoundOnCurrentIteration = messageProcessingLogClient.getMessageProcessingLogsByFilter(
                requestContextCreationService.createRequestContext(consumer.getAgent()),
                top,
                skip,
                consumer.getDeserializedAdditionalData().getConditionIfItIsNotMetricConsumer(consumer.getConsumerType()),
                maxCpiMessageAlertTime,
                true
            );
            // An empty page ends the loop. This is also how a short page whose entries all share
            // one logEnd eventually stops: the next request returns nothing.
            if (mplsFoundOnCurrentIteration.isEmpty()) {
                log.trace("Iteration {}: no MPLs found", iterationNumber);
                break;
            }
            uniqueLogEndDates.addAll(
                mplsFoundOnCurrentIteration.stream().map(MessageProcessingLog::getLogEnd).collect(Collectors.toSet())
            );
            // The page is added before the distinct-date test, so the page that brings in a second
            // logEnd is kept whole.
            mplEntries.addAll(mplsFoundOnCurrentIteration);
            if (uniqueLogEndDates.size() != 1) {
                log.trace("Iteration {}: more than 1 unique logEnd dates were detected", iterationNumber);
                break;
            }
            log.debug(
                "Iteration {}: fetched {} MPLs have the same logEnd, trying to fetch next {} MPLs and check again",
                iterationNumber, mplEntries.size(), top
            );
            skip += top;
        }
        log.debug("{} MPLs are found for consumer {}", mplEntries.size(), consumer.getName());
        return mplEntries;
    }

    /**
     * Rules are loaded and enriched once and the same list is shared by every request. With no
     * alerts, rules are still queried and an empty list is returned.
     */
    public List<HandleAlertRequest> prepareHandleAlertRequests(List<ReceivedAlert> foundAlerts, Consumer consumer) {
        log.debug(
            "#prepareHandleAlertRequests(List<AlertMetadata> foundAlerts, Consumer consumer): size of found alerts: {}, {}",
            foundAlerts.size(), consumer
        );
        // Rules come back ordered by step number, and each one is given its external integrations
        // before requests are built.
        List<Rule> rules = searchAndSortRules(consumer);

        for (Rule rule : rules) {
            enrichExternalIntegrationsForRule(rule, consumer.getAgent());
        }

        List<HandleAlertRequest> handleAlertRequests = new ArrayList<>();
        foundAlerts.forEach(
            foundAlert -> handleAlertRequests.add(new HandleAlertRequest(foundAlert, consumer, rules))
        );
        return handleAlertRequests;
    }

    /**
     * Only CPI MPL alerts are checked; every other type returns at once. An MPL alert counts as a
     * repeat when metadata already holds the same consumer id, message GUID and alert time, and
     * the method then throws AlertAlreadyExistsException.
     */
    public void checkIfAlertAlreadyExists(HandleAlertRequest handleAlertRequest) {
        // Always false here; forwarded unchanged to the metadata lookup.
        boolean batchMode = false;
        if (handleAlertRequest.getReceivedAlert().getType() != ReceivedAlert.ReceivedAlertType.CPI_MPL_ALERT) {
            return;
        }
        CpiMplReceivedAlert cpiMplReceivedAlert = (CpiMplReceivedAlert) handleAlertRequest.getReceivedAlert();
        boolean exists = cpiAlertMetadataDao.isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(
            handleAlertRequest.getConsumer().getId(),
            cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid(),
            cpiMplReceivedAlert.getAlertTime(),
            batchMode
        );
        if (exists) {
            throw new AlertAlreadyExistsException();
        }
    }

    /**
     * Searches only enabled rules of this consumer in its organization, using the mapper query
     * named without test XML. A null or empty result gives a fresh empty list and a warning.
     */
    private List<Rule> searchAndSortRules(Consumer consumer) {
        RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(consumer.getOrganizationId());
        ruleSearchCriteria.setConsumerId(consumer.getId());
        ruleSearchCriteria.setEnabled(true);
        List<Rule> rules = ruleMapper.searchByCriteriaWithoutTestXml(ruleSearchCriteria);
        if (CollectionUtils.isEmpty(rules)) {
            log.warn("Consumer {} doesn't have any rules", consumer.getName());
            return new ArrayList<>();
        }
        // Sorts in place by ascending step number.
        rules.sort(Comparator.comparing(Rule::getStepNum));
        return rules;
    }

    /**
     * Overwrites the rule's external integrations with those whose ids are linked to the rule,
     * searched within the agent's organization. The second search argument is false.
     */
    private void enrichExternalIntegrationsForRule(Rule rule, Agent agent) {
        List<String> externalIntegrationIds = ruleMapper.getExternalIntegrationIdsByRuleId(rule.getId());
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(agent.getOrganizationId());
        externalIntegrationSearchCriteria.setExternalIntegrationIds(externalIntegrationIds);
        List<ExternalIntegration> externalIntegrations = externalIntegrationDao.searchByCriteria(externalIntegrationSearchCriteria, false);
        rule.setExternalIntegrations(externalIntegrations);
    }

    /**
     * Falls back to five days before now when no alert of this type is stored for the consumer.
     * For example, a poll at noon on some day with no stored alert uses noon five days earlier as
     * the bound.
     */
    private Date getMaxAlertTime(Consumer consumer, AlertType alertType, boolean batchMode) {
        Date maxAlertTime = alertDao.getMaxAlertTimeByConsumerIdAndAlertType(consumer.getId(), alertType, batchMode);
        if (maxAlertTime == null) {
            maxAlertTime = DateUtils.addDays(new Date(), -5);
        }
        return maxAlertTime;
    }

    /**
     * Each argument is stored in the matching final field, with no checks.
     */
    public AlertProcessingService(
        final LicenseService licenseService,
        final RequestContextCreationService requestContextCreationService,
        final ConsumerDao consumerDao,
        final ConsumerMapper consumerMapper,
        final RuleMapper ruleMapper,
        final AlertDao alertDao,
        final CpiAlertMetadataDao cpiAlertMetadataDao,
        final MetricMapper metricMapper,
        final ExternalIntegrationDao externalIntegrationDao,
        final AlertRetrieveClient alertRetrieveClient,
        final MessageProcessingLogClient messageProcessingLogClient,
        final IntegrationContentClient integrationContentClient,
        final KeyMapEntriesClient keyMapEntriesClient,
        final ProducerTemplate producerTemplate,
        final HazelcastInstance hazelcastInstance) {
        this.licenseService = licenseService;
        this.requestContextCreationService = requestContextCreationService;
        this.consumerDao = consumerDao;
        this.consumerMapper = consumerMapper;
        this.ruleMapper = ruleMapper;
        this.alertDao = alertDao;
        this.cpiAlertMetadataDao = cpiAlertMetadataDao;
        this.metricMapper = metricMapper;
        this.externalIntegrationDao = externalIntegrationDao;
        this.alertRetrieveClient = alertRetrieveClient;
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.integrationContentClient = integrationContentClient;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
    }
}
