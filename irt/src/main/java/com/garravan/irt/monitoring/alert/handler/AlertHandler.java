/*
 * Turns an incoming alert request into a stored Alert. It builds the alert from the agent and
 * consumer data, then picks a rule by evaluating the request's rules against the alert's XML form.
 * If the rule asks for it, it traces the message up to its root in the adapter message monitor to
 * attach the inbound payload and a test run id. Within a Hazelcast-keyed section it decides
 * whether notifications are muted and saves the alert with its attachments and type-specific
 * metadata. Afterwards it applies the rule's action for the alert type. Every later step reads the
 * rule, so it must be resolved first.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.RuleNotFoundException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertReprocessingState;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.MessageAction;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.NotificationsStatus;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.ApiManagementAlertMetadataMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MetricAlertMetadataMapper;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.ApiManagementReceivedAlert;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLoggedMessageBytesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.supporttool.XPathEvaluator;
import com.garravan.irt.service.supporttool.exception.XPathEvalException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with constructor injection; it holds no mutable state of its own, and all shared
 * state lives in the database and in the Hazelcast map used by handle.
 */
@Service
public class AlertHandler {

    private static final Logger log = LoggerFactory.getLogger(AlertHandler.class);

    private final AlertMapper alertMapper;
    private final ProAlertMetadataMapper proAlertMetadataMapper;
    private final ApiManagementAlertMetadataMapper apiManagementAlertMetadataMapper;
    private final MetricAlertMetadataMapper metricAlertMetadataMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final ReprocessMapper reprocessMapper;
    private final TestRunMapper testRunMapper;
    private final TicketMapper ticketMapper;
    private final AlertDao alertDao;
    private final TestRunResultDao testRunResultDao;
    private final CpiAlertMetadataDao cpiAlertMetadataDao;
    private final RequestContextCreationService requestContextCreationService;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Source of the cluster-wide "alertNotificationsMuteMap" whose keys combine rule id and error
     * hash.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Log caption tried first when fetching the inbound payload; "BI" is the fallback caption.
     */
    private final String alertInboundMessageLabel;

    /**
     * The label comes from irt.monitoring.alert-inbound-message-label and defaults to irtLogStage1
     * when the property is absent.
     */
    public AlertHandler(AlertMapper alertMapper, ProAlertMetadataMapper proAlertMetadataMapper, ApiManagementAlertMetadataMapper apiManagementAlertMetadataMapper,
                        MetricAlertMetadataMapper metricAlertMetadataMapper, BlobStoreEntryMapper blobStoreEntryMapper, ReprocessMapper reprocessMapper,
                        TestRunMapper testRunMapper, TicketMapper ticketMapper, AlertDao alertDao, TestRunResultDao testRunResultDao,
                        CpiAlertMetadataDao cpiAlertMetadataDao, RequestContextCreationService requestContextCreationService,
                        KeyMapEntriesClient keyMapEntriesClient, AdapterMessageMonitorClient adapterMessageMonitorClient, HazelcastInstance hazelcastInstance,
                        @Value("${irt.monitoring.alert-inbound-message-label:irtLogStage1}") String alertInboundMessageLabel) {
        this.alertMapper = alertMapper;
        this.proAlertMetadataMapper = proAlertMetadataMapper;
        this.apiManagementAlertMetadataMapper = apiManagementAlertMetadataMapper;
        this.metricAlertMetadataMapper = metricAlertMetadataMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.reprocessMapper = reprocessMapper;
        this.testRunMapper = testRunMapper;
        this.ticketMapper = ticketMapper;
        this.alertDao = alertDao;
        this.testRunResultDao = testRunResultDao;
        this.cpiAlertMetadataDao = cpiAlertMetadataDao;
        this.requestContextCreationService = requestContextCreationService;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.hazelcastInstance = hazelcastInstance;
        this.alertInboundMessageLabel = alertInboundMessageLabel;
    }

    /**
     * Everything runs in one transaction: the alert insert, metadata, attachments, ticket links,
     * reprocess rows and the CPI update.
     */
    @Transactional
    public Alert handle(HandleAlertRequest request) {
        log.debug("#handle(HandleAlertRequest request): {}", request);
        // Always false on this path; it is only passed through to the similar-alert query.
        boolean batchMode = false;
        if (log.isTraceEnabled()) {
            // Serialization errors are suppressed here, so trace logging cannot fail the handling.
            log.trace("Received alert:\n{}", request.getReceivedAlert().toJsonWithSupressingSerializationErrors());
        }
        try {
            Agent agent = request.getConsumer().getAgent();

            Alert newAlert = new Alert();
            newAlert.setCreationDate(new Date());
            newAlert.setOrganizationId(agent.getOrganizationId());
            // A fresh group id; determineIfNotificationsNeedToBeSent may replace it with the group
            // of a muting alert.
            newAlert.setGroupId(UUID.randomUUID().toString());
            newAlert.setErrorHash(request.getReceivedAlert().getErrorHash());

            // Agent and consumer details go into the deserialized additional data, which is only
            // written back to the alert by serializeAdditionalData inside the locked callback.
            Alert.AdditionalData alertAdditionalData = newAlert.getDeserializedAdditionalData();
            alertAdditionalData.setAgentId(agent.getId());
            alertAdditionalData.setSystemId(agent.getSystemId());
            alertAdditionalData.setConsumerId(request.getConsumer().getId());
            alertAdditionalData.setConsumerName(request.getConsumer().getName());
            alertAdditionalData.setConsumerType(request.getConsumer().getConsumerType());

            // The received alert fills in its type-specific fields, such as alert type, alert time
            // and concrete metadata, which later steps read.
            request.getReceivedAlert().enrichAlertModel(newAlert);

            // Throws RuleNotFoundException when no rule matches; handle rethrows it unchanged
            // instead of wrapping it.
            determineRulesAndInitRelatedMetadata(newAlert, request);

            // This must run before saving, because the test run id and payload attachment it adds
            // are persisted by saveAlertToDatabase.
            if (newAlert.getRule().isLookupInboundMessage()) {
                lookupAndHandleRootAfd(newAlert, agent);
            }

            // Key shared by all alerts with the same rule and error hash, e.g. rule 7 and hash
            // "ab12" give "7|ab12".
            String ruleIdAndErrorHashKey = String.format("%s|%s", newAlert.getRuleId(), newAlert.getErrorHash());
            IMap<String, Object> alertNotificationsMuteMap = hazelcastInstance.getMap("alertNotificationsMuteMap");

            // Tries to put the key, waiting at most 5 minutes, and ignores the boolean result; the
            // callback below then runs for that key through HazelcastUtils.
            alertNotificationsMuteMap.tryPut(ruleIdAndErrorHashKey, true, 5, TimeUnit.MINUTES);
            // The failure texts passed in describe a lock on the key. The similar-alert lookup and
            // the insert therefore run together per rule-and-hash key, so a concurrent alert sees
            // the one saved before it.
            HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                alertNotificationsMuteMap,
                ruleIdAndErrorHashKey,
                (elem, synchronizedMap) -> {
                    determineIfNotificationsNeedToBeSent(agent, newAlert, batchMode);
                    // Additional data must be serialized before the insert, or the agent,
                    // consumer, labels and muting alert id would not be stored.
                    newAlert.serializeAdditionalData();
                    saveAlertToDatabase(newAlert);
                },
                5,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for ruleIdAndErrorHashKey key %s while working with alertNotificationsMuteMap. Time elapsed.", ruleIdAndErrorHashKey),
                String.format("Interrupted exception occurred while while working with alertNotificationsMuteMap. ruleIdAndErrorHashKey: %s.", ruleIdAndErrorHashKey)
            );

            // Post-save actions differ by alert type; the metric alert type has no branch here.
            if (newAlert.getAlertType().isProAlert()) {
                ProAlertMetadata alertMetadata = (ProAlertMetadata) newAlert.getConcreteAlertMetadata();
                Rule rule = newAlert.getRule();

                ProAlertMetadata.MessageMetadata messageMetadata = alertMetadata.getMessageMetadata();
                // Without a message key there is nothing to cancel or reprocess, so the rule
                // action is ignored.
                if (messageMetadata != null && messageMetadata.getMessageKey() != null) {
                    if (MessageAction.CANCEL.equals(rule.getAction())) {
                        if (!messageMetadata.isCancelable()) {
                            log.debug("CANCEL action is configured on the rule {}, but message {} is not cancellable.", rule.getId(), messageMetadata.getMessageKey());
                        } else {
                            log.debug("Cancelling message {}.", messageMetadata.getMessageKey());
                            try {
                                ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
                                // Exactly-once-in-order messages are failed rather than cancelled;
                                // all other qualities of service use the batch cancel call with a
                                // one-element list.
                                if (ProcessingType.EXACTLY_ONCE_IN_ORDER.getShortName().equals(messageMetadata.getQualityOfService())) {
                                    adapterMessageMonitorClient.failEoioMessage(connectionProperties, messageMetadata.getMessageKey());
                                } else {
                                    adapterMessageMonitorClient.cancelMessages(connectionProperties, Collections.singletonList(messageMetadata.getMessageKey()));
                                }
                            } catch (Exception ex) {
                                log.warn(String.format("Couldn't cancel message %s. Related alert: %s. Error message: %s", messageMetadata.getMessageKey(), newAlert.getId(), ExceptionUtils.getRootCause(ex)));
                            }

                        }
                    } else if (MessageAction.REPROCESS.equals(rule.getAction())) {
                        if (!messageMetadata.isRestartable()) {
                            log.debug("REPROCESS action is configured on the rule {}, but message {} is not restartable.", rule.getId(), messageMetadata.getMessageKey());
                        } else {
                            log.trace("Creating reprocess entry for message {}.", messageMetadata.getMessageKey());
                            // Queues a reprocess entry limited by the rule's maxReprocessRetries
                            // and tagged with the agent id in its serialized additional data.
                            Reprocess reprocess = new Reprocess();
                            reprocess.setOrganizationId(agent.getOrganizationId());
                            reprocess.setMsgId(newAlert.getId());
                            reprocess.setMaxReprocessRetries(rule.getMaxReprocessRetries());
                            reprocess.setStartedDate(new Date());
                            Reprocess.AdditionalData deserializedAdditionalData = new Reprocess.AdditionalData();
                            deserializedAdditionalData.setAgentId(agent.getId());
                            reprocess.setAdditionalData(Reprocess.serializeAdditionalData(deserializedAdditionalData));
                            reprocessMapper.insert(reprocess);
                        }
                    }
                }
            } else if (newAlert.getAlertType().isCpiStandardAlert()) {
                CpiAlertMetadata cpiAlertMetadata = (CpiAlertMetadata) newAlert.getConcreteAlertMetadata();
                Rule rule = newAlert.getRule();
                if (cpiAlertMetadata.getMessageMetadata() != null && cpiAlertMetadata.getMessageMetadata().isRestartable()) {
                    // Only a restartable CPI message may be sent again. The state is set after the
                    // alert row has been saved and is stored below.
                    newAlert.setReprocessingState(AlertReprocessingState.CAN_BE_SENT_AGAIN);
                    if (MessageAction.REPROCESS.equals(rule.getAction())) {
                        // Looks up an alert whose id equals this alert's correlation id; a
                        // reprocess entry is created only when none exists.
                        Alert rootAlert = alertMapper.getById(newAlert.getCorrelationId());
                        if (rootAlert == null) {
                            Reprocess reprocess = new Reprocess();
                            reprocess.setOrganizationId(newAlert.getOrganizationId());
                            reprocess.setMsgId(cpiAlertMetadata.getMessageMetadata().getMessageId());
                            reprocess.setMaxReprocessRetries(rule.getMaxReprocessRetries());
                            reprocess.setStartedDate(new Date());
                            // When created, the entry links back to this alert both as correlation
                            // id and as rootAlertId.
                            reprocess.setCorrelationId(newAlert.getId());
                            Reprocess.AdditionalData deserializedAdditionalData = new Reprocess.AdditionalData();
                            deserializedAdditionalData.setAgentId(agent.getId());
                            deserializedAdditionalData.setRootAlertId(newAlert.getId());
                            reprocess.setAdditionalData(Reprocess.serializeAdditionalData(deserializedAdditionalData));
                            reprocessMapper.insert(reprocess);
                        }
                    }
                } else {
                    newAlert.setReprocessingState(AlertReprocessingState.CANNOT_BE_SENT_AGAIN);
                }
                // Second write of the same alert, needed because the reprocessing state was set
                // after the insert in saveAlertToDatabase.
                alertMapper.update(newAlert);
            } else if (newAlert.getAlertType().isApiManagementAlert()) {
                // The cast relies on API management alerts always arriving as
                // ApiManagementReceivedAlert; the key map entry named in that alert is deleted via
                // a request context built for the consumer's agent.
                ApiManagementReceivedAlert receivedAlert = (ApiManagementReceivedAlert) request.getReceivedAlert();
                keyMapEntriesClient.deleteKeyMapEntryValue(
                    receivedAlert.getKeyMapEntryValue().getMapName(),
                    receivedAlert.getKeyMapEntryValue().getName(),
                    requestContextCreationService.createRequestContext(request.getConsumer().getAgent())
                );
            }

            if (log.isTraceEnabled()) {
                log.trace("Handled alert:\n{}", newAlert.toJsonWithSupressingSerializationErrors());
            }
            return newAlert;
        } catch (RuleNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApplicationException("Couldn't handle alert: " + ex.getMessage(), ex);
        }
    }

    private void determineRulesAndInitRelatedMetadata(Alert newAlert, HandleAlertRequest handleAlertRequest) throws XPathEvalException, JsonProcessingException {
        // Rules are matched against the XML rendering of the alert's current fields, so
        // enrichAlertModel must have run before this.
        String stringifiedAlertMetadata = AlertDto.fromAlert(newAlert).toXmlDoc(true);
        XPathEvaluator xp = new XPathEvaluator();
        // The XML is passed as UTF-8 bytes together with all candidate rules from the request;
        // null means none matched.
        Rule rule = xp.evaluate(stringifiedAlertMetadata.getBytes(StandardCharsets.UTF_8), handleAlertRequest.getRules());
        if (rule == null) {
            throw new RuleNotFoundException(String.format("Cannot find any rule matching the alert metadata: %s", stringifiedAlertMetadata));
        }

        newAlert.setRuleId(rule.getId());
        newAlert.setRule(rule);

        // A rule without an initial status yields HANDLED.
        if (rule.getInitialStatus() != null) {
            newAlert.setStatus(rule.getInitialStatus());
        } else {
            newAlert.setStatus(AlertStatus.HANDLED);
        }

        // Labels are copied from the rule into the alert's additional data, to be stored on
        // serialization.
        newAlert.getDeserializedAdditionalData().setLabels(rule.getDeserializedAdditionalData().getLabels());
    }

    /**
     * Sets the notifications status and, when muted, the group and the id of the alert that
     * already notified.
     */
    private void determineIfNotificationsNeedToBeSent(Agent agent, Alert newAlert, boolean batchMode) {
        // The lower bound is alertTime minus the rule's mute period in minutes. For example, with
        // period 30 and alert time 10:00, the search starts at 9:30.
        Alert latestSimilarAlert = alertDao.getTheLatestSimilarAlertThatHasNotifications(
            newAlert.getRuleId(),
            newAlert.getErrorHash(),
            DateUtils.addMinutes(newAlert.getAlertTime(), -newAlert.getRule().getMuteSimilarNotificationsPeriod()),
            agent.getOrganizationId(),
            batchMode
        );

        if (latestSimilarAlert != null) {
            // Continuing the example: a similar alert at 9:45 gives muteDate 10:15, and 10:00 is
            // before it, so the alert is muted. A similar alert returned at exactly 9:30 gives
            // 10:00, and before() is false, so notifications will be sent.
            Date muteDate = DateUtils.addMinutes(latestSimilarAlert.getAlertTime(), newAlert.getRule().getMuteSimilarNotificationsPeriod());
            // within the mute period of the latest similar alert: join its group and skip notifications
            if (newAlert.getAlertTime().before(muteDate)) {
                newAlert.getDeserializedAdditionalData().setAlertIdForWhichNotificationsWereAlreadySent(latestSimilarAlert.getId());
                newAlert.setGroupId(latestSimilarAlert.getGroupId());
                newAlert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_SHOULD_NOT_BE_SENT);
            } else {
                newAlert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT);
            }
        } else {
            newAlert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT);
        }
    }

    private void saveToFile(String filename, String doc) {
        // Writes the document as UTF-8; any failure is only logged, never thrown.
        try {
            FileUtils.writeStringToFile(new File(filename), doc, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            log.error("Couldn't save to file: " + ex.getMessage(), ex);
        }
    }

    private void saveAlertToDatabase(Alert alert) {
        // The alert row is inserted before anything that links to alert.getId().
        alertMapper.insert(alert);
        if (CollectionUtils.isNotEmpty(alert.getAttachments())) {
            // Each attachment is stored as a blob entry and then linked to the alert; a null or
            // empty list skips this.
            alert.getAttachments()
                .forEach(attachment -> {
                    blobStoreEntryMapper.insert(attachment);
                    alertMapper.addLinkBetweenAlertAndAttachment(alert.getId(), attachment.getId());
                });
        }

        // Exactly one metadata table is written per alert type. Any other type throws
        // IllegalArgumentException after the alert row and attachments were already inserted in
        // this transaction.
        if (alert.getAlertType().isProAlert()) {
            proAlertMetadataMapper.insert((ProAlertMetadata) alert.getConcreteAlertMetadata());
        } else if (alert.getAlertType().isCpiStandardAlert()) {
            cpiAlertMetadataDao.insertCpiAlertMetadataWithCustomHeaders((CpiAlertMetadata) alert.getConcreteAlertMetadata());
        } else if (alert.getAlertType().isApiManagementAlert()) {
            apiManagementAlertMetadataMapper.insert((ApiManagementAlertMetadata) alert.getConcreteAlertMetadata());
        } else if (alert.getAlertType().isCpiMetricAlert()) {
            metricAlertMetadataMapper.insert((MetricAlertMetadata) alert.getConcreteAlertMetadata());
        } else {
            throw new IllegalArgumentException(String.format("Unsupported alert type: %s", alert.getAlertType()));
        }

        // The test run id is set only by lookupAndHandleRootAfd. When present, every ticket of the
        // run's test case is linked to the new alert.
        if (alert.getTestRunId() != null) {
            TestRun testRun = testRunMapper.getById(alert.getTestRunId());
            List<String> ticketIds = ticketMapper.getTicketIdsByTestCaseId(testRun.getTestCaseId());
            for (String ticketId : ticketIds) {
                ticketMapper.addLinkBetweenTicketAndAlert(ticketId, alert.getId());
            }
        }
    }

    /**
     * Best effort: any exception, including one from the cast or from remote calls, is logged as a
     * warning. The alert then continues without a test run id or payload attachment.
     */
    private void lookupAndHandleRootAfd(Alert newAlert, Agent agent) {
        try {
            ProAlertMetadata proAlertMetadata = (ProAlertMetadata) newAlert.getConcreteAlertMetadata();
            // Without a message id there is nothing to look up, so the alert is left unchanged.
            if (proAlertMetadata.getMessageMetadata() == null || proAlertMetadata.getMessageMetadata().getMessageId() == null) {
                return;
            }

            String messageId = proAlertMetadata.getMessageMetadata().getMessageId();
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            MessageSearchReturnValue messageSearchReturnValue = adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, Collections.singletonList(messageId));

            List<AdapterFrameworkData> adapterFrameworkDataChain = new ArrayList<>();
            // The chain starts with the messages found for this id and is extended depth-first
            // with their referenced and parent messages.
            buildHierarchyOfAdapterFrameworkDataObjects(messageSearchReturnValue, adapterFrameworkDataChain, connectionProperties);

            // the last element of the chain is the root message
            AdapterFrameworkData rootAdapterFrameworkData = adapterFrameworkDataChain.get(adapterFrameworkDataChain.size() - 1);

            String externalMessageId = rootAdapterFrameworkData.getMessageID().getValue();
            log.debug("trying to define testRunId for message with id {}", externalMessageId);
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(agent.getOrganizationId());
            testRunResultSearchCriteria.setExternalMessageId(externalMessageId);
            // Only the first matching test run result is used; none leaves testRunId null.
            List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
            if (CollectionUtils.isNotEmpty(testRunResults)) {
                TestRunResult testRunResult = testRunResults.get(0);
                newAlert.setTestRunId(testRunResult.getTestRunId());
            }

            String messageKey = rootAdapterFrameworkData.getMessageKey().getValue();
            // The payload is read under the configured caption first and under "BI" only if that
            // yields nothing.
            byte[] loggedMessageBytes = getLoggedMessageBytes(connectionProperties, messageKey, alertInboundMessageLabel);
            if (loggedMessageBytes == null) {
                loggedMessageBytes = getLoggedMessageBytes(connectionProperties, messageKey, "BI");
            }

            if (loggedMessageBytes != null) {
                BlobStoreEntry inboundPayloadAttachment = new BlobStoreEntry();
                inboundPayloadAttachment.setOrganizationId(newAlert.getOrganizationId());
                inboundPayloadAttachment.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
                inboundPayloadAttachment.setCreationDate(new Date());
                // The attachment is marked as system-created, named "inboundMessagePayload" and
                // tagged with the alert's agent id.
                inboundPayloadAttachment.setCreatedBy("SYSTEM");
                inboundPayloadAttachment.setPayload(loggedMessageBytes);
                inboundPayloadAttachment.getDeserializedAdditionalData().setAgentId(newAlert.getDeserializedAdditionalData().getAgentId());
                inboundPayloadAttachment.getDeserializedAdditionalData().setName("inboundMessagePayload");
                inboundPayloadAttachment.serializeAdditionalData();
                // Additional data is serialized before compress, so the name and agent id are
                // stored along with the compressed payload.
                inboundPayloadAttachment.compress();
                // The list is created lazily; the attachment is saved later by
                // saveAlertToDatabase.
                if (newAlert.getAttachments() == null) {
                    newAlert.setAttachments(new ArrayList<>());
                }
                newAlert.getAttachments().add(inboundPayloadAttachment);
            }
        } catch (Exception ex) {
            log.warn("Cannot lookupAndHandleRootAfd", ex);
        }
    }

    /**
     * Appends each returned message to the chain, then recursively fetches its reference and
     * parent ids in one call. For message A with parent P, where P has no references, the chain
     * ends as [A, P].
     */
    private void buildHierarchyOfAdapterFrameworkDataObjects(MessageSearchReturnValue messageSearchReturnValue,
                                                             List<AdapterFrameworkData> adapterFrameworkDataChain,
                                                             ConnectionProperties connectionProperties) {
        // A missing result at any level ends that branch without adding anything.
        if (messageSearchReturnValue == null || messageSearchReturnValue.getList() == null || messageSearchReturnValue.getList().getValue() == null) {
            return;
        }
        List<AdapterFrameworkData> adapterFrameworkDataList = messageSearchReturnValue.getList().getValue().getAdapterFrameworkData();
        for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
            adapterFrameworkDataChain.add(adapterFrameworkData);
            List<String> referenceIdAndParentId = new ArrayList<>();
            if (adapterFrameworkData.getReferenceID() != null) {
                referenceIdAndParentId.add(adapterFrameworkData.getReferenceID().getValue());
            }
            if (adapterFrameworkData.getParentID() != null) {
                referenceIdAndParentId.add(adapterFrameworkData.getParentID().getValue());
            }
            // Messages with neither id are leaves, so the recursion stops there.
            if (CollectionUtils.isNotEmpty(referenceIdAndParentId)) {
                MessageSearchReturnValue parentMessageSearchReturnValue =
                    adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, referenceIdAndParentId);
                buildHierarchyOfAdapterFrameworkDataObjects(parentMessageSearchReturnValue, adapterFrameworkDataChain, connectionProperties);
            }
        }
    }

    /**
     * Returns the logged bytes for the message key and caption, or null when the response or its
     * content is absent, so the caller can try the next caption.
     */
    private byte[] getLoggedMessageBytes(ConnectionProperties connectionProperties, String messageKey, String caption) {
        GetLoggedMessageBytesResponse loggedMessageBytesResponse = adapterMessageMonitorClient.getLoggedMessageBytes(connectionProperties, messageKey, caption);
        if (loggedMessageBytesResponse == null || loggedMessageBytesResponse.getResponse() == null) {
            return null;
        }
        byte[] messageBytes = loggedMessageBytesResponse.getResponse();
        if (messageBytes == null) {
            return null;
        }
        return messageBytes;
    }
}
