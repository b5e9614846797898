/*
 * Reads, validates and updates integration objects for the PRO and CPI platforms, along with the
 * test and recording configurations stored beside them. It also resolves related objects, maps
 * agent objects onto matching objects on licensed test systems, and detaches linked test cases.
 * Most lookups build an IntegrationObjectSearchCriteria scoped to one organization and go through
 * searchByCriteria, which delegates to IntegrationObjectDao; a few paths call the MyBatis-style
 * mappers directly. Each configuration is serialized to UTF-8 bytes and kept in an external
 * configuration store entry whose id is held on the integration object. When no entry exists yet,
 * a new one is inserted and the object is updated to point at it. The batchMode flag is passed
 * down unchanged to every Dao wrapper call.
 */
package com.garravan.irt.service;

import com.garravan.commons.Assert;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.request.ApplyScenarioMappingRequest;
import com.garravan.irt.common.dto.response.ApplyScenarioMappingResponse;
import com.garravan.irt.common.dto.response.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.common.dto.response.ReceiverMetadataResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.util.TestConfigurationUtils;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.CpiRunStepsFilterUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring creates this service through its single constructor, which receives all 19 collaborators
 * held in the final fields below.
 */
@Service
public class IntegrationObjectService implements IntegrationObjectServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectService.class);

    /**
     * The mappers are called directly with no batchMode argument. The Dao wrappers further down
     * take batchMode as an extra argument on every call made here.
     */
    private final IntegrationObjectMapper integrationObjectMapper;
    private final ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper;
    private final TestCaseMapper testCaseMapper;
    private final AgentMapper agentMapper;
    private final CpiIntegrationObjectDataMapper cpiIntegrationObjectDataMapper;
    private final UserService userService;
    private final ScenarioMappingService scenarioMappingService;
    /**
     * Recomputes derived parts of an integration object's PRO data; it is run before that data is
     * serialized and stored.
     */
    private final IntegrationObjectAnalyzer integrationObjectAnalyzer;
    private final AuditService auditService;
    private final IntegrationObjectDao integrationObjectDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final TestingTemplateDao testingTemplateDao;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Reads integrated configurations from the integration directory; it is used only when
     * receivers are retrieved for an object.
     */
    private final IntegratedConfigurationClient integratedConfigurationClient;

    /**
     * Same lookup as the four-argument overload, but it never loads the agent.
     */
    public IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean batchMode) {
        return getIntegrationObjectById(integrationObjectId, organizationId, false, batchMode);
    }

    /**
     * Loads one object with its object data, test configuration and recording configuration. If no
     * entry id is stored for a configuration, it puts an empty default configuration in its place
     * so callers can read it without a null check. The agent is attached only when initAgent is
     * set. Any exception raised inside the try, including the not-found one, is rethrown wrapped,
     * so its message gains the "Error occurred while selecting integration object" prefix.
     */
    @Override
    public IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean initAgent, boolean batchMode) {
        log.debug("#getIntegrationObjectById(String integrationObjectId, String organizationId, boolean initAgent, boolean batchMode): {}, {}, {}, {}", integrationObjectId, organizationId, initAgent, batchMode);
        // This runs outside the try, so a null or empty id fails with the Assert error itself
        // rather than the wrapped ApplicationException.
        Assert.isTrue(StringUtils.isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");

        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            integrationObjectSearchCriteria.setInitTestConfiguration(true);
            integrationObjectSearchCriteria.setInitObjectData(true);

            List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria, batchMode);

            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }

            // Only the first match is used.
            IntegrationObject integrationObject = integrationObjects.get(0);

            // A missing test configuration id means nothing has been stored yet. The default
            // instance lets callers such as checkIFlowRunStepIds call setWarning on it.
            if (integrationObject.getTestConfigurationId() == null) {
                integrationObject.setTestConfiguration(new IntegrationObject.TestConfiguration());
            }

            if (integrationObject.getRecordingConfigurationId() == null) {
                integrationObject.setRecordingConfiguration(new IntegrationObject.RecordingConfiguration());
            }

            // The agent is looked up by the object's agent id with the same batchMode as the
            // object search.
            if (initAgent) {
                Agent agent = agentDao.getById(integrationObject.getAgentId(), batchMode);
                integrationObject.setAgent(agent);
            }

            return integrationObject;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while selecting integration object: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Applies only to IFLOW objects. It looks up the tracked object named in the CPI data, takes
     * the model step ids and sets a warning on both configurations listing run step ids that the
     * model does not contain. It expects CPI object data and non-null test and recording
     * configurations, as getIntegrationObjectById provides. It only changes the object in memory
     * and persists nothing.
     */
    public void checkIFlowRunStepIds(IntegrationObject integrationObject) {
        if (!IntegrationObjectType.IFLOW.equals(integrationObject.getObjectType())) {
            return;
        }

        String trackedObjectId = integrationObject
            .getCpiIntegrationObjectData()
            .getDeserializedAdditionalData()
            .getTrackedObjectId();

        // Unlike the other lookups here, the tracked object is read with batchMode fixed to false.
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, false);

        Set<String> modelStepIds = trackedObject.getDeserializedAdditionalData().getModelStepIds();

        integrationObject.getTestConfiguration().setWarning(
            CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(
                modelStepIds,
                integrationObject.getTestConfiguration()
            )
        );

        integrationObject.getRecordingConfiguration().setWarning(
            CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(
                modelStepIds,
                integrationObject.getRecordingConfiguration()
            )
        );
    }

    /**
     * Same model-step check as checkIFlowRunStepIds, but against a recording configuration
     * supplied by the caller, which may not be stored yet. The stored object is loaded only to
     * find its tracked object. It returns null for non-IFLOW objects, so null means no check was
     * done.
     */
    public String getWarningAboutNotFoundRunStepIdsForRecordingConfig(
        String integrationObjectId,
        IntegrationObject.RecordingConfiguration usedRecordingConfiguration,
        String organizationId
    ) {
        boolean batchMode = false;

        IntegrationObject integrationObject = getIntegrationObjectById(
            integrationObjectId,
            organizationId,
            batchMode
        );

        if (!IntegrationObjectType.IFLOW.equals(integrationObject.getObjectType())) {
            return null;
        }

        String trackedObjectId = integrationObject
            .getCpiIntegrationObjectData()
            .getDeserializedAdditionalData()
            .getTrackedObjectId();

        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, batchMode);

        Set<String> modelStepIds = trackedObject.getDeserializedAdditionalData().getModelStepIds();

        return CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(
            modelStepIds,
            usedRecordingConfiguration
        );
    }

    /**
     * Loads an object and, for PRO-backed objects, attaches its tracked object and at most one
     * group of related objects with a display label. The group is chosen by the first matching
     * branch below. For example, a wildcard ICO whose wildcard side is RECEIVER gets its related
     * agreement ids labelled "Related receiver agreements". A SENDER_AGREEMENT gets the single
     * related wildcard ICO id. CPI objects come back exactly as loaded.
     */
    public IntegrationObject getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId) {
        log.debug("#getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId): {}, {}", integrationObjectId, organizationId);
        boolean batchMode = false;

        IntegrationObject integrationObject = getIntegrationObjectById(integrationObjectId, organizationId, batchMode);

        // Only objects with PRO data carry the additional data that names related objects.
        if (integrationObject.getProObjectDataId() != null) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            ProIntegrationObjectData.AdditionalData deserializedProIntegrationAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();

            // The tracked object is attached only when its id is present in the additional data.
            if (deserializedProIntegrationAdditionalData.getTrackedObjectId() != null) {
                proIntegrationObjectData.setTrackedObject(trackedObjectDao.getById(deserializedProIntegrationAdditionalData.getTrackedObjectId(), batchMode));
            }

            String relatedObjectsFieldName = null;
            Set<String> relatedObjectIds = null;

            // The two wildcard ICO branches differ only in the wildcard side and the label; both
            // read the related agreement ids.
            if (
                IntegrationObjectType.ICO.equals(integrationObject.getObjectType())
                    && deserializedProIntegrationAdditionalData.getWildcard()
                    && ChannelDirection.SENDER.equals(deserializedProIntegrationAdditionalData.getWildcardSide())
            ) {
                relatedObjectsFieldName = "Related sender agreements";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getRelatedAgreementIds();
            } else if (
                IntegrationObjectType.ICO.equals(integrationObject.getObjectType())
                    && deserializedProIntegrationAdditionalData.getWildcard()
                    && ChannelDirection.RECEIVER.equals(deserializedProIntegrationAdditionalData.getWildcardSide())
            ) {
                relatedObjectsFieldName = "Related receiver agreements";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getRelatedAgreementIds();
            } else if (IntegrationObjectType.SENDER_AGREEMENT.equals(integrationObject.getObjectType())) {
                relatedObjectsFieldName = "Related wildcard sender ICO";
                relatedObjectIds = Collections.singleton(deserializedProIntegrationAdditionalData.getRelatedWildcardIco());
            } else if (IntegrationObjectType.RECEIVER_AGREEMENT.equals(integrationObject.getObjectType())) {
                relatedObjectsFieldName = "Related wildcard receiver ICOs";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getRelatedWildcardIcos();
            } else if (CollectionUtils.isNotEmpty(deserializedProIntegrationAdditionalData.getChildScenariosInTheBridge())) {
                relatedObjectsFieldName = "Related child scenarios";
                relatedObjectIds = deserializedProIntegrationAdditionalData.getChildScenariosInTheBridge();
            } else if (StringUtils.isNotEmpty(deserializedProIntegrationAdditionalData.getParentScenarioInTheBridge())) {
                relatedObjectsFieldName = "Related parent scenario";
                relatedObjectIds = Collections.singleton(deserializedProIntegrationAdditionalData.getParentScenarioInTheBridge());
            }

            // Related objects are fetched through selectProObjectsByCriteria, not
            // searchByCriteria. When the chosen id set is empty, or no branch matched,
            // relatedObjects and the label stay unset.
            if (CollectionUtils.isNotEmpty(relatedObjectIds)) {
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(relatedObjectIds));
                proIntegrationObjectData.setRelatedObjects(integrationObjectDao.selectProObjectsByCriteria(integrationObjectSearchCriteria, batchMode));
                proIntegrationObjectData.setRelatedObjectsFieldName(relatedObjectsFieldName);
            }
        }
        return integrationObject;
    }

    /**
     * Loads the object with its object data, which validation needs for the PRO processing type.
     * It validates the submitted configuration, normalizes the aggregation settings and the
     * ignore-expression strings, then stores the result in one transaction. Failures are rethrown
     * as ApplicationException, with the object title included once the object has been loaded.
     */
    @Transactional
    public void updateTestConfiguration(String integrationObjectId, IntegrationObject.TestConfiguration testConfiguration, String organizationId) {
        boolean batchMode = false;
        // The current user's email is fetched to build the log arguments even when debug logging
        // is off, because arguments are evaluated before log.debug is called.
        log.debug("#updateTestConfiguration(String integrationObjectId, IntegrationObject.TestConfiguration testConfiguration, String organizationId): {}, {}, {}, run by {}", integrationObjectId, testConfiguration, organizationId, userService.retrieveCurrentUserEmail(batchMode));
        Assert.isTrue(StringUtils.isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");

        IntegrationObject integrationObject = null;

        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
            integrationObjectSearchCriteria.setInitObjectData(true);

            List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria, batchMode);

            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }

            integrationObject = integrationObjects.get(0);

            // Validation runs before any normalization. The trims below rely on it having already
            // rejected null or blank component ids, interface names, namespaces and correlation
            // regexes.
            validateTestConfiguration(testConfiguration, integrationObject);

            // Party ids are not required by validation, so a blank or null party id is stored as
            // an empty string. The required fields are trimmed, so " SYS_A " is stored as "SYS_A".
            if (testConfiguration.isHasAggregationSettings()) {
                IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = testConfiguration.getAggregationSettings();
                if (StringUtils.isBlank(aggregationSettings.getSenderComponent().getPartyID())) {
                    aggregationSettings.getSenderComponent().setPartyID("");
                }
                aggregationSettings.getSenderComponent().setComponentID(aggregationSettings.getSenderComponent().getComponentID().trim());
                aggregationSettings.getSenderInterface().setName(aggregationSettings.getSenderInterface().getName().trim());
                aggregationSettings.getSenderInterface().setNamespace(aggregationSettings.getSenderInterface().getNamespace().trim());
                if (StringUtils.isBlank(aggregationSettings.getReceiverComponent().getPartyID())) {
                    aggregationSettings.getReceiverComponent().setPartyID("");
                }
                aggregationSettings.getReceiverComponent().setComponentID(aggregationSettings.getReceiverComponent().getComponentID().trim());
                aggregationSettings.getReceiverInterface().setName(aggregationSettings.getReceiverInterface().getName().trim());
                aggregationSettings.getReceiverInterface().setNamespace(aggregationSettings.getReceiverInterface().getNamespace().trim());
                aggregationSettings.setInboundMessageCorrelationIdRegex(aggregationSettings.getInboundMessageCorrelationIdRegex().trim());
                aggregationSettings.setOutboundMessageCorrelationIdRegex(aggregationSettings.getOutboundMessageCorrelationIdRegex().trim());
            }
            // A LinkedHashSet drops repeated expressions and keeps the first-seen order. If
            // parsing yields [a, b, a], the stored value becomes "a;b".
            Set<String> itemIgnoreExpressions = new LinkedHashSet<>(testConfiguration.parseItemIgnoreExpressions());
            testConfiguration.setItemIgnoreExpressions(StringUtils.join(itemIgnoreExpressions, ";"));
            Set<String> messagePropertiesIgnoreExpressions = new LinkedHashSet<>(testConfiguration.parseMessagePropertiesIgnoreExpressions());
            testConfiguration.setMessagePropertiesIgnoreExpressions(StringUtils.join(messagePropertiesIgnoreExpressions, ";"));
            // Saving through the shared helper lets insert-versus-update of the store entry follow
            // the same rule as other callers.
            saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject, testConfiguration, batchMode);
        } catch (Exception ex) {
            // A non-null object means the lookup succeeded, so the object title can be put in the
            // message.
            if (integrationObject != null) {
                throw new ApplicationException(
                    String.format(
                        "Error occurred while updating test configuration for integration object %s (%s): %s",
                        integrationObject.getTitle(),
                        integrationObjectId,
                        ex.getMessage()),
                    ex
                );
            } else {
                throw new ApplicationException(String.format("Error occurred while updating test configuration for integration object %s: %s", integrationObjectId, ex.getMessage()), ex);
            }
        }
    }

    /**
     * Updates the object's existing test configuration entry in place. If there is none, it
     * creates an INT_OBJECT_TEST_CONFIG entry for the object's organization, inserts it and
     * updates the object to point at it. In both cases the payload is the UTF-8 serialization of
     * the configuration.
     */
    public void saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
        IntegrationObject integrationObject,
        IntegrationObject.TestConfiguration testConfiguration,
        boolean batchMode
    ) {
        if (integrationObject.getTestConfigurationId() != null) {
            ExternalConfigurationStoreEntry testConfigurationEntry = externalConfigurationStoreEntryDao.getById(integrationObject.getTestConfigurationId(), batchMode);
            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            // The size is the byte length of the UTF-8 payload, not the character count, so a
            // value containing "é" counts two bytes for that character.
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
            externalConfigurationStoreEntryDao.update(testConfigurationEntry, batchMode);
        } else {
            ExternalConfigurationStoreEntry testConfigurationEntry = new ExternalConfigurationStoreEntry();
            testConfigurationEntry.setOrganizationId(integrationObject.getOrganizationId());
            testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);
            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

            // The id is copied from the new entry before insert, so the object gets whatever id
            // the entry carries once constructed. The object update comes after the insert so the
            // reference is written once the entry row exists.
            integrationObject.setTestConfigurationId(testConfigurationEntry.getId());
            externalConfigurationStoreEntryDao.insert(testConfigurationEntry, batchMode);
            integrationObjectDao.update(integrationObject, batchMode);
        }
    }

    /**
     * Same flow as updateTestConfiguration but for the recording configuration. It uses the
     * mappers directly and loads the object without its object data. The only check is the
     * run-steps selection check. A new INT_OBJECT_REC_CONFIG entry takes the organization id from
     * the parameter, and its id is copied to the object before insert and the object update.
     */
    @Transactional
    public void updateRecordingConfiguration(
        String integrationObjectId,
        IntegrationObject.RecordingConfiguration recordingConfiguration,
        String organizationId
    ) {
        boolean batchMode = false;

        log.debug(
            "#updateRecordingConfiguration(String integrationObjectId, IntegrationObject.RecordingConfiguration recordingConfiguration, String organizationId) : {}, {}, {}, run by {}",
            integrationObjectId,
            recordingConfiguration,
            organizationId,
            userService.retrieveCurrentUserEmail(batchMode)
        );

        Assert.isTrue(StringUtils.isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");

        IntegrationObject integrationObject = null;

        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));

            List<IntegrationObject> integrationObjects = integrationObjectMapper.selectWithoutObjectDataByCriteria(integrationObjectSearchCriteria);

            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }

            integrationObject = integrationObjects.get(0);

            // Validation comes after the lookup, so a missing object is reported before any
            // configuration error.
            validateRecordingConfiguration(recordingConfiguration);

            ExternalConfigurationStoreEntry recordingConfigurationEntry = null;

            if (integrationObject.getRecordingConfigurationId() != null) {
                recordingConfigurationEntry = externalConfigurationStoreEntryMapper.getById(integrationObject.getRecordingConfigurationId());
                recordingConfigurationEntry.setPayload(IntegrationObject.serializeRecordingConfiguration(recordingConfiguration).getBytes(StandardCharsets.UTF_8));
                // As for test configurations, the stored size is the UTF-8 byte count of the
                // serialized payload.
                recordingConfigurationEntry.setPayloadSize(recordingConfigurationEntry.getPayload().length);
                externalConfigurationStoreEntryMapper.update(recordingConfigurationEntry);
            } else {
                recordingConfigurationEntry = new ExternalConfigurationStoreEntry();
                recordingConfigurationEntry.setOrganizationId(organizationId);
                recordingConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_REC_CONFIG);
                recordingConfigurationEntry.setPayload(IntegrationObject.serializeRecordingConfiguration(recordingConfiguration).getBytes(StandardCharsets.UTF_8));
                recordingConfigurationEntry.setPayloadSize(recordingConfigurationEntry.getPayload().length);
                integrationObject.setRecordingConfigurationId(recordingConfigurationEntry.getId());
                externalConfigurationStoreEntryMapper.insert(recordingConfigurationEntry);
                integrationObjectMapper.update(integrationObject);
            }
        } catch (Exception ex) {
            // ExceptionUtils.getMessage prefixes the exception's simple class name, which differs
            // from the plain getMessage used for test configurations.
            if (integrationObject != null) {
                throw new ApplicationException(
                    String.format(
                        "Error occurred while updating recording configuration for integration object %s (%s): %s",
                        integrationObject.getTitle(),
                        integrationObjectId,
                        ExceptionUtils.getMessage(ex)),
                    ex
                );
            } else {
                throw new ApplicationException(String.format("Error occurred while updating recording configuration for integration object %s: %s", integrationObjectId, ExceptionUtils.getMessage(ex)), ex);
            }
        }
    }

    /**
     * Returns one page of objects matching the filter together with the total count of matches.
     * The platform comes from the agent when an agent id is given, and from the filter otherwise.
     * PRO uses the PRO queries and CPI uses the HCP queries. After the page is selected, each
     * object gets its test and recording configurations and its counters attached.
     */
    public GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        log.debug("#getIntegrationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter): {}", integrationObjectFilter);
        boolean batchMode = false;

        // At least one of agent id and platform is required to decide which query set to use.
        if (StringUtils.isEmpty(integrationObjectFilter.getAgentId()) && integrationObjectFilter.getPlatform() == null) {
            throw new ApplicationException("agentId or platfrom must not be null");
        }

        Platform platform = integrationObjectFilter.getPlatform();
        // When both are set, the agent's platform replaces the platform from the filter.
        if (StringUtils.isNotEmpty(integrationObjectFilter.getAgentId())) {
            Agent agent = agentMapper.getByIdAndOrganizationId(integrationObjectFilter.getAgentId(), integrationObjectFilter.getOrganizationId());
            if (agent == null) {
                throw new ApplicationException(String.format("Cannot find agent with id %s", integrationObjectFilter.getAgentId()));
            }
            platform = agent.getPlatform();
        }

        // Only PRO and CPI are accepted; any other platform is rejected before the filter is
        // prepared.
        if (!Platform.PRO.equals(platform) && !Platform.CPI.equals(platform)) {
            throw new ApplicationException("Unexpected Agent Platform type: " + platform.name());
        }

        // The filter is prepared in this order before querying: check the sort column names, map
        // SAP user names to IRT user names, wrap the parameters, then adjust the sorts for the
        // chosen platform.
        integrationObjectFilter.validateSortEntitiesColumnNames();

        integrationObjectFilter.initMappedSapUserNames(userService.getSapUserNameToIrtUserName(integrationObjectFilter.getOrganizationId(), batchMode));
        integrationObjectFilter.wrapParams();

        integrationObjectFilter.eraseRedundantSortsAndAddDefaultSortsIfNecessary(platform);

        List<IntegrationObject> integrationObjects;
        int totalCountOfIntegrationObjectsByFilter;

        // The page and the total come from separate queries on the same prepared filter, so the
        // total can be larger than the page size.
        if (Platform.PRO.equals(platform)) {
            integrationObjects = integrationObjectMapper.selectProObjectsByFilter(integrationObjectFilter);
            totalCountOfIntegrationObjectsByFilter = integrationObjectMapper.getCountOfProObjectsByFilter(integrationObjectFilter);
        } else {
            integrationObjects = integrationObjectMapper.selectHcpObjectsByFilter(integrationObjectFilter);
            totalCountOfIntegrationObjectsByFilter = integrationObjectMapper.getCountOfHcpObjectsByFilter(integrationObjectFilter);
        }

        integrationObjectDao.initTestConfiguration(integrationObjects, integrationObjectFilter.getOrganizationId(), batchMode);
        integrationObjectDao.initRecordingConfiguration(integrationObjects, integrationObjectFilter.getOrganizationId(), batchMode);
        integrationObjectDao.setCountersForIntegrationObjects(integrationObjects, batchMode);

        return new GetIntegrationObjectsByFilterResponse(totalCountOfIntegrationObjectsByFilter, integrationObjects);
    }

    /**
     * Requires exactly one match. Zero matches throws "Can't find any object...". Two matches
     * throws "2 objects found by criteria ... but only one was expected".
     */
    public IntegrationObject getSingleObjectByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode) {
        log.debug("#getSingleObjectByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode): {}, {}", searchCriteria, batchMode);
        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(searchCriteria, batchMode);

        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Can't find any object by criteria %s", searchCriteria));
        }

        if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationException(
                String.format(
                    "%d objects found by criteria %s but only one was expected",
                    CollectionUtils.size(integrationObjects),
                    searchCriteria
                )
            );
        }

        return integrationObjects.get(0);
    }

    /**
     * Most lookups in this class go through this method, so changing it changes all of them.
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode) {
        log.debug("#searchByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode): {}, {}", searchCriteria, batchMode);

        return integrationObjectDao.searchByCriteria(searchCriteria, batchMode);
    }

    /**
     * Loads a PRO object, builds connection properties from its agent and reads the integrated
     * configuration for the object's message header from the integration directory. It flattens
     * receiver, then rule, then interface into one response per interface. For example, one
     * receiver with two rules of one interface each gives two responses that share the receiver.
     * Only the first returned configuration is used, and an empty list is returned when the
     * directory finds none.
     */
    public List<ReceiverMetadataResponse> retrieveReceiversFromIntegrationDirectory(String integrationObjectId, String organizationId) throws DirectoryOperationException {
        log.debug("#retrieveReceiversFromIntegrationDirectory(String integrationObjectId): {}", integrationObjectId);
        Assert.notNull(integrationObjectId, "Integration Object Id should not be null!");

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));

        List<IntegrationObject> integrationObjectResults = searchByCriteria(integrationObjectSearchCriteria, false);

        if (CollectionUtils.isEmpty(integrationObjectResults)) {
            throw new ApplicationException("Integration object with id = " + integrationObjectId + " not found");
        }

        IntegrationObject integrationObject = integrationObjectResults.get(0);

        // The agent is read through the mapper by id alone, without the organization scope used
        // for the object search.
        Agent agent = agentMapper.getById(integrationObject.getAgentId());
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        // This needs PRO object data, since the header comes from ProIntegrationObjectData.
        MessageHeaderID header = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader();

        List<IntegratedConfiguration> integratedConfigurationResults =
            integratedConfigurationClient.read(connectionProperties, Collections.singletonList(header));

        if (CollectionUtils.isEmpty(integratedConfigurationResults)) {
            return new ArrayList<>();
        }

        IntegratedConfiguration integratedConfiguration = integratedConfigurationResults.get(0);

        List<ReceiverMetadataResponse> receiverMetadataResponses = new ArrayList<>();

        for (ReceiverInterfaces receiverInterface : integratedConfiguration.getReceiverInterfaces()) {
            for (IntegratedConfigurationReceiverInterfaceRule rule : receiverInterface.getReceiverInterfaceRule()) {
                for (DesignObjectID designObjectID : rule.getInterface()) {
                    ReceiverMetadataResponse receiverMetadataResponse = new ReceiverMetadataResponse(
                        receiverInterface.getReceiver(), designObjectID
                    );
                    receiverMetadataResponses.add(receiverMetadataResponse);
                }
            }
        }

        log.debug("receiverMetadataResponses = {}", receiverMetadataResponses);
        return receiverMetadataResponses;
    }

    /**
     * Removes the links between an object and the given test cases and records a CHANGED audit
     * entry naming every detached test case and the object. The audit entry is saved after the
     * link deletion.
     */
    public void detachTestCases(String integrationObjectId, List<String> linkedTestCaseIds, String organizationId) {
        log.debug(
            "#detachTestCases(String integrationObjectId, List<String> linkedTestCaseIds, String organizationId): {}, {}, {}",
            integrationObjectId, linkedTestCaseIds, organizationId
        );

        boolean batchMode = false;

        Assert.notNull(integrationObjectId, "Integration Object Id should not be null");
        Assert.notEmpty(linkedTestCaseIds, "Linked Test Case Ids should not be empty");

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        List<IntegrationObject> intObjectsSearchResult = searchByCriteria(integrationObjectSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(intObjectsSearchResult)) {
            throw new ApplicationException("Integration object with id " + integrationObjectId + " not found!");
        }

        IntegrationObject integrationObject = intObjectsSearchResult.get(0);

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(linkedTestCaseIds);

        // The test cases are loaded within the organization; ids that do not match are not
        // reported.
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(testCases)) {
            throw new ApplicationException("Test Cases with ids " + linkedTestCaseIds + " not found!");
        }
        // The requested ids are replaced by the ids actually found, so only existing test cases
        // are unlinked and audited. For example, a request for [t1, t2, x] where x does not exist
        // detaches t1 and t2 and uses the plural audit header.
        linkedTestCaseIds = Utils.getValuesList(testCases, TestCase::getId);
        AuditEntry testCaseAuditEntry = AuditService.objectLifecycleAuditEntry(userService.retrieveCurrentUserName(batchMode), EventName.CHANGED, organizationId);

        // The singular or plural audit header follows the number of test cases found, not the
        // number requested.
        if (testCases.size() > 1) {
            testCaseAuditEntry.setMessageHeader("Test Cases were detached from Integration Object");
        } else {
            testCaseAuditEntry.setMessageHeader("Test Case was detached from Integration Object");
        }
        for (TestCase testCase : testCases) {
            AuditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        }
        AuditService.addIntegrationObjectLinkToAuditEntry(testCaseAuditEntry, integrationObject);

        testCaseDao.deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(integrationObjectId, linkedTestCaseIds, batchMode);
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * Works out, for each chosen agent object, which object on every eligible licensed test system
     * it maps to. The result is a list per source object id of (source system, target system,
     * source object, target object or null). Sources come from the strategy: every object of one
     * agent, or a chosen set of objects grouped by their agent. PRO objects are matched by a
     * header hash mapped through the organization's scenario mapping, and CPI objects by their
     * stored hash.
     */
    public ApplyScenarioMappingResponse applyScenarioMapping(ApplyScenarioMappingRequest applyScenarioMappingRequest, String organizationId) throws LicenseException {
        log.debug("#applyScenarioMapping(ApplyScenarioMappingRequest applyScenarioMappingRequest, String organizationId): {}, {}", applyScenarioMappingRequest, organizationId);
        boolean batchMode = false;

        Assert.notNull(applyScenarioMappingRequest.getStrategy(), "Strategy must be not null!");

        ApplyScenarioMappingResponse applyScenarioMappingResponse = new ApplyScenarioMappingResponse();
        applyScenarioMappingResponse.setUsedStrategy(applyScenarioMappingRequest.getStrategy());

        ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(organizationId, batchMode);

        AgentSearchCriteria licensedTestSystemsSearchCriteria = new AgentSearchCriteria(organizationId);

        // Every agent of the organization is loaded here; the filter below then narrows which of
        // them can act as targets.
        List<Agent> licensedTestSystems = agentMapper.searchByCriteria(licensedTestSystemsSearchCriteria);

        Assert.notEmpty(licensedTestSystems, "At least one agent must be linked as licensed tests system!");

        // The id map is built before filtering, so a source agent that is itself a production or
        // excluded system can still be looked up below.
        Map<String, Agent> licensedTestSystemsMap = Utils.buildIdToObjectMap(licensedTestSystems, Agent::getId);

        // CollectionUtils.filter removes elements from the list in place. Production systems,
        // decentral adapter engines and agents flagged not to be resolved as a default test system
        // stop being targets.
        CollectionUtils.filter(licensedTestSystems, licensedTestSystem ->
            !licensedTestSystem.getDeserializedAdditionalData().isProductionSystem()
                && !licensedTestSystem.getDeserializedAdditionalData().isDecentralAdapterEngine()
                && !licensedTestSystem.getDeserializedAdditionalData().isDontResolveAsDefaultTestSystem()
        );

        Map<String, List<IntegrationObject>> agentIdToIntegrationObjectsMap = new LinkedHashMap<>();

        // There is no default branch, so a strategy not covered here leaves the map empty and the
        // response holds only the used strategy.
        switch (applyScenarioMappingRequest.getStrategy()) {
            case ALL_INTEGRATION_OBJECTS_OF_CHOSEN_AGENT: {
                Assert.notNull(applyScenarioMappingRequest.getAgentId(), "Agent id must be not null!");

                IntegrationObjectSearchCriteria agentIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                agentIntegrationObjectSearchCriteria.setInitObjectData(true);
                agentIntegrationObjectSearchCriteria.setAgentId(applyScenarioMappingRequest.getAgentId());

                List<IntegrationObject> agentIntegrationObjects = searchByCriteria(agentIntegrationObjectSearchCriteria, batchMode);

                // An agent with no objects fails the request rather than returning an empty
                // mapping.
                Assert.notEmpty(agentIntegrationObjects, "Agent integration objects of agent " + applyScenarioMappingRequest.getAgentId() + " were not found!");

                agentIdToIntegrationObjectsMap.put(applyScenarioMappingRequest.getAgentId(), agentIntegrationObjects);
                break;
            }
            case CHOSEN_INTEGRATION_OBJECTS: {
                Assert.notEmpty(applyScenarioMappingRequest.getAgentObjectIds(), "Agent object ids must be not empty!");

                IntegrationObjectSearchCriteria agentIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                agentIntegrationObjectSearchCriteria.setInitObjectData(true);
                agentIntegrationObjectSearchCriteria.setIntegrationObjectIds(applyScenarioMappingRequest.getAgentObjectIds());

                List<IntegrationObject> agentIntegrationObjects = searchByCriteria(agentIntegrationObjectSearchCriteria, batchMode);

                Assert.notEmpty(agentIntegrationObjects, "Agent integration objects were not found!");

                // Chosen objects are grouped by their agent id, so objects from several agents are
                // each compared against the test systems.
                agentIdToIntegrationObjectsMap.putAll(Utils.buildMultiValueMapFromList(agentIntegrationObjects, IntegrationObject::getAgentId, IntegrationObject::getSelf));
                break;
            }
        }

        agentIdToIntegrationObjectsMap.forEach((agentId, integrationObjects) -> {
            Agent agentSystem = licensedTestSystemsMap.get(agentId);
            for (Agent licensedTestSystem : licensedTestSystems) {
                // A confidential source may only map to secured test systems, and virtual test
                // systems are skipped for every source. For example, a confidential source and an
                // unsecured target skip that pair. If every target is skipped, the source object
                // gets no entry in the result.
                if ((agentSystem.isHasConfidentialData() && !licensedTestSystem.isSecuredTestSystem()) || licensedTestSystem.isVirtual()) {
                    continue;
                }

                // When the test system is the source agent itself, each object maps to itself with
                // the same system id on both sides.
                if (licensedTestSystem.getId().equals(agentId)) {
                    integrationObjects.forEach(agentIntegrationObject -> {
                        if (!applyScenarioMappingResponse.getIntegrationObjectsMappingResult().containsKey(agentIntegrationObject.getId())) {
                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().put(agentIntegrationObject.getId(), new ArrayList<>());
                        }
                        // Receiver determinations get an empty list when the target is their own
                        // agent, with no self-mapping added.
                        if (!agentIntegrationObject.getObjectType().equals(IntegrationObjectType.RECEIVER_DETERMINATION)) {
                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().get(agentIntegrationObject.getId())
                                .add(
                                    new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                                        agentIntegrationObject.getAgentSystemId(), agentIntegrationObject.getAgentSystemId(),
                                        agentIntegrationObject, agentIntegrationObject
                                    )
                                );
                        }
                    });
                } else {
                    integrationObjects.forEach(agentIntegrationObject -> {
                        if (!applyScenarioMappingResponse.getIntegrationObjectsMappingResult().containsKey(agentIntegrationObject.getId())) {
                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().put(agentIntegrationObject.getId(), new ArrayList<>());
                        }

                        // The presence of PRO data decides between the scenario-mapped header
                        // search and the CPI hash search. A null deleted flag is passed as the
                        // deleted criterion.
                        List<IntegrationObject> testObjectSearchResult = agentIntegrationObject.getProObjectDataId() != null ?
                            getTestObjectsForPro(organizationId, licensedTestSystem, agentIntegrationObject, scenarioMapping, null, batchMode) :
                            getTestObjectsForCpi(organizationId, licensedTestSystem, agentIntegrationObject, null, batchMode);

                        // Only the first match is recorded, even when the search returns several.
                        if (CollectionUtils.isNotEmpty(testObjectSearchResult)) {
                            log.debug(
                                "Scenario mapping was applied during test case creation between objects: {}({}) -> {}({})",
                                agentIntegrationObject.getObjectData().getTitle(), agentIntegrationObject.getAgentSystemId(),
                                testObjectSearchResult.get(0).getObjectData().getTitle(), licensedTestSystem.getSystemId());

                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().get(agentIntegrationObject.getId())
                                .add(
                                    new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                                        agentIntegrationObject.getAgentSystemId(), testObjectSearchResult.get(0).getAgentSystemId(),
                                        agentIntegrationObject, testObjectSearchResult.get(0)
                                    )
                                );
                        } else {
                            // With no match, the entry still names the test system's system id and
                            // leaves the target object null, so the caller can see which system
                            // lacked a counterpart.
                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().get(agentIntegrationObject.getId())
                                .add(
                                    new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                                        agentIntegrationObject.getAgentSystemId(), licensedTestSystem.getSystemId(),
                                        agentIntegrationObject, null
                                    )
                                );
                        }
                    });
                }
            }
        });

        return applyScenarioMappingResponse;
    }

    /**
     * Returns the object's STARTED or FINISHED recording requests that are not tied to a test run.
     * Each is filled with its testing template and with inbound, outbound and stored-remotely
     * message counts. An empty result is returned without the extra queries.
     */
    public List<RecordingRequest> getRecordingRequestsByIntegrationObjectId(String integrationObjectId, String organizationId) {
        log.debug("#getRecordingRequestsByIntegrationObjectId(String integrationObjectId, String organizationId): {}, {}", integrationObjectId, organizationId);
        boolean batchMode = false;

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setIntegrationObjectId(integrationObjectId);
        recordingRequestSearchCriteria.setTestRunIdNull(true);
        recordingRequestSearchCriteria.setRecordingStatuses(Arrays.asList(RecordingStatus.STARTED, RecordingStatus.FINISHED));

        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);

        if (CollectionUtils.isNotEmpty(recordingRequests)) {
            List<String> testingTemplateIds = Utils.getValuesList(recordingRequests, RecordingRequest::getTestingTemplateId);

            TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
            testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
            List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode);

            RecordingRequest.fillTestingTemplates(recordingRequests, testingTemplates);

            // The three count queries each take the whole id list, so each count is fetched once
            // for all requests rather than once per request.
            List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, RecordingRequest::getId);
            RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
            RecordingRequest.fillOutboundCount(recordingRequests, messageDao.selectOutboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
            RecordingRequest.fillAllPayloadsLoaded(recordingRequests, messageDao.selectStoredRemotelyCountByRecordingRequestIds(recordingRequestIds, batchMode));
        }

        return recordingRequests;
    }

    /**
     * Replaces a PRO object's additional data with the submitted data after these checks: message
     * mappings must not use deprecated functions, the scenario processing type may change only
     * with its override flag set, and the messages retrieving way may change only with its
     * override flag set. The object is then re-analyzed and its serialized data stored. The object
     * is loaded with its agent.
     */
    @Transactional
    public void updateProIntegrationObjectData(
        String integrationObjectId,
        ProIntegrationObjectData.AdditionalData proIntegrationObjectDataAdditionalData,
        String organizationId,
        boolean batchMode
    ) {
        IntegrationObject integrationObject = getIntegrationObjectById(integrationObjectId, organizationId, true, batchMode);

        if (!Optional.ofNullable(integrationObject).isPresent()) {
            throw new ApplicationException(String.format("Cannot find pro integration object with id %s", integrationObjectId));
        }
        ProIntegrationObjectData existingProIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        // The existing and submitted message mapping objects are compared; a mapping with a
        // deprecated function fails the update before anything is changed.
        if (!MessageMappingFunctions.validateMessageMappingObjects(
            existingProIntegrationObjectData.getDeserializedAdditionalData().getMessageMappingObjects(),
            proIntegrationObjectDataAdditionalData.getMessageMappingObjects()
        )) {
            throw new ApplicationException("Error occurred while updating pro integration object data. Couldn't create message mapping with deprecated function!");
        }

        // Objects.equals treats two null types as equal, so a null type that stays null passes
        // without the override flag.
        if (!proIntegrationObjectDataAdditionalData.isOverrideScenarioType() && !Objects.equals(
            existingProIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            proIntegrationObjectDataAdditionalData.getScenarioProcessingType()
        )) {
            throw new ApplicationException("Scenario Type can be changed only if 'Override Scenario Type' checkbox is enabled");
        }

        if (!proIntegrationObjectDataAdditionalData.isOverrideProMessagesRetrievingWay() && !Objects.equals(
            existingProIntegrationObjectData.getDeserializedAdditionalData().getProMessagesRetrievingWay(),
            proIntegrationObjectDataAdditionalData.getProMessagesRetrievingWay()
        )) {
            throw new ApplicationException("Messages Retrieving Way can be changed only if 'Override Pro Messages Retrieving Way' checkbox is enabled");
        }

        // Without the override, the retrieving way is reset to the stored default. So a submission
        // that repeats the current value passes the check above and is then replaced by
        // getDefaultProMessagesRetrievingWay.
        if (!proIntegrationObjectDataAdditionalData.isOverrideProMessagesRetrievingWay()) {
            proIntegrationObjectDataAdditionalData.setProMessagesRetrievingWay(
                existingProIntegrationObjectData.getDeserializedAdditionalData().getDefaultProMessagesRetrievingWay()
            );
        }

        // The short name is copied out of the submitted processing type so it matches the
        // additional data being stored.
        existingProIntegrationObjectData.setProcessingTypeShortName(proIntegrationObjectDataAdditionalData.getScenarioProcessingType().getShortName());
        existingProIntegrationObjectData.setDeserializedAdditionalData(proIntegrationObjectDataAdditionalData);

        // The analyzer runs after the new data is in place, so it works on the submitted values.
        // Serialization follows it, so whatever the analyzer sets on the deserialized data is
        // written out.
        integrationObjectAnalyzer.analyze(integrationObject);
        existingProIntegrationObjectData.serializeAdditionalData();
        proIntegrationObjectDataDao.update(existingProIntegrationObjectData, batchMode);
    }

    /**
     * Re-analyzes every non-deleted PRO object of a PRO agent and writes back only the objects
     * whose serialized additional data changed. For example, if 10 objects are analyzed and 3
     * change, only 3 updates are issued. Agents on other platforms are logged and skipped.
     */
    @Transactional
    public void analyzeAllProAgentScenarios(Agent agent) {
        log.debug("#analyzeAllProAgentScenarios(Agent agent): {}", agent);
        boolean batchMode = false;

        if (!Platform.PRO.equals(agent.getPlatform())) {
            log.warn("IntegrationObjectAnalyzer works only for PI agents. Agent: {}", agent);
            return;
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setDeleted(false);

        List<IntegrationObject> integrationObjects = integrationObjectDao.selectProObjectsByCriteria(integrationObjectSearchCriteria, batchMode);
        // The agent passed in is attached to the loaded objects, so it is not read again for each
        // object.
        IntegrationObject.fillAgent(integrationObjects, Collections.singletonList(agent));

        for (IntegrationObject integrationObject : integrationObjects) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
            // The serialized string is captured before analysis so it can be compared after
            // re-serialization.
            String oldAdditionalData = proIntegrationObjectData.getAdditionalData();

            integrationObjectAnalyzer.analyze(integrationObject);
            proIntegrationObjectData.serializeAdditionalData();

            String newAdditionalData = proIntegrationObjectData.getAdditionalData();

            // StringUtils.equals is null-safe, so data that was null before and after analysis
            // counts as unchanged.
            if (!StringUtils.equals(oldAdditionalData, newAdditionalData)) {
                proIntegrationObjectDataDao.update(proIntegrationObjectData, batchMode);
            }
        }
    }

    /**
     * Replaces a CPI object's additional data after the deprecated-function check on message
     * mappings and stores it through the mapper. Unlike the PRO path, no analyzer runs and there
     * are no override-flag rules.
     */
    @Transactional
    public void updateCpiIntegrationObjectData(
        String integrationObjectId,
        CpiIntegrationObjectData.AdditionalData cpiIntegrationObjectDataAdditionalData,
        String organizationId
    ) {
        log.debug(
            "#updateCpiIntegrationObjectData(String integrationObjectId, CpiIntegrationObjectData.AdditionalData cpiIntegrationObjectDataAdditionalData, String organizationId): {}, {}, {}",
            integrationObjectId, cpiIntegrationObjectDataAdditionalData, organizationId
        );
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));

        // The object is loaded with the HCP query, so the CPI object data needed below is present.
        List<IntegrationObject> integrationObjectsResult = integrationObjectMapper.selectHcpObjectsByCriteria(integrationObjectSearchCriteria);

        if (CollectionUtils.isEmpty(integrationObjectsResult)) {
            throw new ApplicationException(String.format("Cannot find cpi integration object with id %s", integrationObjectId));
        }

        IntegrationObject integrationObject = integrationObjectsResult.get(0);
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);

        if (!MessageMappingFunctions
            .validateMessageMappingObjects(
                cpiIntegrationObjectData.getDeserializedAdditionalData().getMessageMappingObjects(),
                cpiIntegrationObjectDataAdditionalData.getMessageMappingObjects()
            )
        ) {
            throw new ApplicationException("Error occurred while updating cpi integration object data. Couldn't create message mapping with deprecated function!");
        }

        cpiIntegrationObjectData.setDeserializedAdditionalData(cpiIntegrationObjectDataAdditionalData);
        cpiIntegrationObjectData.serializeAdditionalData();
        cpiIntegrationObjectDataMapper.update(cpiIntegrationObjectData);
    }

    /**
     * Finds a test case within the organization and returns the agent object it points to, with
     * object data. Any failure, including not-found, is rethrown with the "Error occurred while
     * selecting integration object" prefix.
     */
    public IntegrationObject getAgentIntegrationObject(String testCaseId, String organizationId) {
        log.debug("#getAgentIntegrationObject(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);

        Assert.isTrue(StringUtils.isNotEmpty(testCaseId), "Test Case Id must be not blank!");

        try {
            TestCase testCase = testCaseMapper.getByIdAndOrganizationId(testCaseId, organizationId);

            if (testCase == null) {
                throw new ApplicationException(String.format("Test case with id %s wasn't found!", testCaseId));
            }

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testCase.getAgentObjectId()));
            integrationObjectSearchCriteria.setInitObjectData(true);

            List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria, false);

            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new ApplicationException(String.format("Integration object with id %s wasn't found!", testCase.getAgentObjectId()));
            }

            return integrationObjects.get(0);
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while selecting integration object: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Finds the single object whose hash matches a tracked object, searching the tracked object's
     * agent within the given agent's organization. For PRO, the tracked name is split on "|" into
     * six header parts: sender party, sender component, interface name, interface namespace,
     * receiver party and receiver component. Their message header hash is used. Other platforms
     * hash the raw name. No match, or more than one match, throws.
     */
    public IntegrationObject getCorrespondingIntegrationObjectByTrackedObject(TrackedObject trackedObject, Agent agent, boolean batchMode) {
        log.debug("#getCorrespondingIntegrationObjectByTrackedObject(TrackedObject trackedObject, Agent agent, boolean batchMode): {}, {}, {}", trackedObject, agent, batchMode);

        String hash;
        if (agent.getPlatform().equals(Platform.PRO)) {
            // splitPreserveAllTokens keeps empty fields, so "|SYS_A|IF_Order|urn:x||SYS_B" yields
            // an empty sender party and an empty receiver party in their correct positions. A name
            // with fewer than six parts makes the array access throw.
            String[] headerParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
            MessageHeaderID messageHeaderID = MessageHeaderID.builder()
                .senderPartyID(headerParts[0])
                .senderComponentID(headerParts[1])
                .interfaceName(headerParts[2])
                .interfaceNamespace(headerParts[3])
                .receiverPartyID(headerParts[4])
                .receiverComponentID(headerParts[5])
                .build();
            hash = messageHeaderID.hash();
        } else {
            hash = HashBuilder.init().append(trackedObject.getName()).build();
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(trackedObject.getAgentId());
        integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(hash));
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> correspondingIntegrationObjects = searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(correspondingIntegrationObjects)) {
            throw new ApplicationException(String.format(
                "Couldn't find corresponding integration objects by hash '%s' for Tracked Object (id: %s, name: %s)",
                hash, trackedObject.getId(), trackedObject.getName()
            ));
        } else if (CollectionUtils.size(correspondingIntegrationObjects) > 1) {
            throw new ApplicationException(String.format(
                "More than 1 (actual count: %d) integration objects were found by hash '%s' for Tracked Object (id: %s, name: %s)",
                correspondingIntegrationObjects.size(), hash, trackedObject.getId(), trackedObject.getName()
            ));
        }

        return correspondingIntegrationObjects.get(0);
    }

    /**
     * Returns true only for a SENDER_AGREEMENT whose related wildcard ICO has a logging
     * configuration in its model. Any other object type, or a missing related ICO id, returns
     * false.
     */
    public boolean isLoggingConfigurationPresentedInRelatedWildcardSenderIco(IntegrationObject integrationObject, String organizationId, boolean batchMode) {
        log.debug(
            "#isLoggingConfigurationPresentedInRelatedWildcardSenderIco(IntegrationObject integrationObject, String organizationId, boolean batchMode): {}, {}, {}",
            integrationObject, organizationId, batchMode
        );
        if (!IntegrationObjectType.SENDER_AGREEMENT.equals(integrationObject.getObjectType())) {
            return false;
        }

        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();

        String relatedWildcardIcoId = proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco();

        if (relatedWildcardIcoId == null) {
            log.warn("Unexpected state: relatedWildcardIcoId is null for SENDER_AGREEMENT: {}", integrationObject);
            return false;
        }

        // The related ICO is loaded with its object data because its PRO data is read below.
        IntegrationObject relatedIntegrationObject = getIntegrationObjectById(relatedWildcardIcoId, organizationId, batchMode);

        return relatedIntegrationObject.getProIntegrationObjectData().isLoggingConfigurationPresentedInModel();
    }

    /**
     * Searches the test system for the PRO counterpart of an agent object. The header is mapped
     * through the scenario mapping from the agent's system id to the test system's id and hashed.
     * A receiver determination is matched against ICOs, first using the header with the wildcard
     * virtual receiver removed. If that finds nothing and the header has a wildcard virtual
     * receiver, it searches again with the full header hash. Other types are matched against the
     * same type.
     */
    List<IntegrationObject> getTestObjectsForPro(
        String organizationId, Agent testSystem, IntegrationObject agentIntegrationObject, ScenarioMapping scenarioMapping, Boolean deletedFlag, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(testSystem.getId());
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(deletedFlag);

        MessageHeaderID messageHeaderID = ScenarioMappingHelper.mapMessageHeaderID(
            agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader(),
            scenarioMapping,
            agentIntegrationObject.getAgentSystemId(),
            testSystem.getSystemId()
        );

        if (agentIntegrationObject.getObjectType() == IntegrationObjectType.RECEIVER_DETERMINATION) {
            integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.ICO);

            integrationObjectSearchCriteria.setIntegrationObjectHashes(
                Collections.singletonList(ScenarioMappingHelper.removeWildcardVirtualReceiver(messageHeaderID).hash())
            );

            List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria, batchMode);

            if (integrationObjects.isEmpty() && ScenarioMappingHelper.hasWildcardVirtualReceiver(messageHeaderID)) {
                integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(messageHeaderID.hash()));
                integrationObjects = searchByCriteria(integrationObjectSearchCriteria, batchMode);
            }
            return integrationObjects;
        } else {
            integrationObjectSearchCriteria.setObjectType(agentIntegrationObject.getObjectType());
            integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(messageHeaderID.hash()));
        }

        return searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * Searches the test system for a CPI object of the same type with the same stored hash; no
     * scenario mapping is applied.
     */
    List<IntegrationObject> getTestObjectsForCpi(String organizationId, Agent testSystem, IntegrationObject agentIntegrationObject, Boolean deletedFlag, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(testSystem.getId());
        integrationObjectSearchCriteria.setDeleted(deletedFlag);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setObjectType(agentIntegrationObject.getObjectType());
        integrationObjectSearchCriteria.setIntegrationObjectHashes(
            Collections.singletonList(agentIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getHash())
        );

        return searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * Rejects test configurations that break platform rules. For PRO, the stop-message flag
     * requires EO or EOIO, and mock data requires BE. For HCP-backed objects, a sender scenario
     * cannot be combined with mock data. Run-step selection must be valid, and aggregation
     * settings are allowed only for PRO and must have all required fields. Additional message
     * properties need a name and a namespace.
     */
    private void validateTestConfiguration(IntegrationObject.TestConfiguration testConfiguration, IntegrationObject integrationObject) {
        if (integrationObject.getProObjectDataId() != null) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            ProcessingType processingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();

            if (!ProcessingType.EXACTLY_ONCE.equals(processingType) && !ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(processingType) && testConfiguration.isStopMessageWhenProcessingIsFinished()) {
                throw new ApplicationException(String.format("Flag 'Don't send message after testing' can be true only for EO/EOIO objects but this object is %s", processingType.getShortName()));
            }

            if (!ProcessingType.BEST_EFFORT.equals(processingType) && testConfiguration.isTestWithMockData()) {
                throw new ApplicationException(String.format("Flag 'Don't use original receiver communication (mock endpoints)' can be true only for BE objects but this object is %s", processingType.getShortName()));
            }
        }

        // Example: an HCP-backed object with runOnSenderScenario and testWithMockData both true is
        // rejected. Either flag alone is accepted.
        if (integrationObject.getHcpObjectDataId() != null && testConfiguration.isRunOnSenderScenario() && testConfiguration.isTestWithMockData()) {
            throw new ApplicationException("It's not possible to use a Sender IFlow and test with mock data at the same time");
        }

        TestConfigurationUtils.validateRunStepsSelectionStrategy(
            testConfiguration.getRunStepsSelectionStrategy(),
            testConfiguration.getRunStepsFilter(),
            testConfiguration.isUseOnlyFinishingRunSteps()
        );

        if (testConfiguration.isHasAggregationSettings()) {
            if (integrationObject.getProObjectDataId() == null) {
                throw new ApplicationException("Aggregation settings option can be used only for PRO integration objects but this object is not from PRO");
            }

            IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = testConfiguration.getAggregationSettings();
            if (aggregationSettings.getSenderComponent() == null) {
                throw new ApplicationException("Sender component is required");
            }
            if (StringUtils.isBlank(aggregationSettings.getSenderComponent().getComponentID())) {
                throw new ApplicationException("Sender component name is required");
            }
            if (aggregationSettings.getSenderInterface() == null) {
                throw new ApplicationException("Sender interface name and namespace are required");
            }
            if (StringUtils.isBlank(aggregationSettings.getSenderInterface().getName())) {
                throw new ApplicationException("Sender interface name is required");
            }
            if (StringUtils.isBlank(aggregationSettings.getSenderInterface().getNamespace())) {
                throw new ApplicationException("Sender interface namespace is required");
            }
            if (aggregationSettings.getReceiverComponent() == null) {
                throw new ApplicationException("Receiver component is required");
            }
            if (StringUtils.isBlank(aggregationSettings.getReceiverComponent().getComponentID())) {
                throw new ApplicationException("Receiver component name is required");
            }
            if (aggregationSettings.getReceiverInterface() == null) {
                throw new ApplicationException("Receiver interface name and namespace are required");
            }
            if (StringUtils.isBlank(aggregationSettings.getReceiverInterface().getName())) {
                throw new ApplicationException("Receiver interface name is required");
            }
            if (StringUtils.isBlank(aggregationSettings.getReceiverInterface().getNamespace())) {
                throw new ApplicationException("Receiver interface namespace is required");
            }
            if (StringUtils.isBlank(aggregationSettings.getInboundMessageCorrelationIdRegex())) {
                throw new ApplicationException("Inbound message correlation id regex is required");
            }
            // The template is optional but, when given, must contain exactly one "%s". For
            // example, "prefix-%s-suffix" passes, "abc" fails this check and "%s-%s" fails the
            // next one.
            if (StringUtils.isNotBlank(aggregationSettings.getInboundMessageCorrelationIdTemplate()) && !aggregationSettings.getInboundMessageCorrelationIdTemplate().contains("%s")) {
                throw new ApplicationException("Inbound message correlation id template must have one placeholder `%s` where correlation id will be injected, for example: `prefix-%s-suffix`");
            }
            if (StringUtils.isNotBlank(aggregationSettings.getInboundMessageCorrelationIdTemplate()) && StringUtils.countMatches(aggregationSettings.getInboundMessageCorrelationIdTemplate(), "%s") != 1) {
                throw new ApplicationException("Inbound message correlation id template must have only one placeholder `%s` where correlation id will be injected");
            }
            if (StringUtils.isBlank(aggregationSettings.getOutboundMessageCorrelationIdRegex())) {
                throw new ApplicationException("Outbound message correlation id regex is required");
            }
        }

        // Properties are checked only when the list is non-empty, so an empty list produces no
        // errors.
        if (!testConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage().isEmpty()) {
            Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Additional dynamic properties are not valid:\n");

            for (int dynamicPropertyInd = 0; dynamicPropertyInd < testConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage().size(); dynamicPropertyInd++) {
                DynamicProperty dynamicProperty = testConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage().get(dynamicPropertyInd);
                // Each failing property is registered with its 1-based position, so the third
                // property is reported as "Property 3". All registered errors are thrown together
                // after the loop as an IllegalArgumentException.
                validator.requireObjectMatchesCriteria(
                    dynamicProperty,
                    prop -> StringUtils.isNotBlank(dynamicProperty.getName()) && StringUtils.isNotBlank(dynamicProperty.getNamespace()),
                    String.format("Property %d has empty name or namespace", dynamicPropertyInd + 1)
                );
            }

            validator.throwIfAtLeastOneErrorRegistered();
        }
    }

    /**
     * Recording configurations are checked only for a consistent run-steps selection strategy,
     * filter and finishing-steps flag.
     */
    private void validateRecordingConfiguration(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        TestConfigurationUtils.validateRunStepsSelectionStrategy(
            recordingConfiguration.getRunStepsSelectionStrategy(),
            recordingConfiguration.getRunStepsFilter(),
            recordingConfiguration.isUseOnlyFinishingRunSteps()
        );
    }

    /**
     * Spring uses this single constructor for injection. It only stores each collaborator in its
     * field.
     */
    public IntegrationObjectService(
        final IntegrationObjectMapper integrationObjectMapper,
        final ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper,
        final TestCaseMapper testCaseMapper,
        final AgentMapper agentMapper,
        final CpiIntegrationObjectDataMapper cpiIntegrationObjectDataMapper,
        final UserService userService,
        final ScenarioMappingService scenarioMappingService,
        final IntegrationObjectAnalyzer integrationObjectAnalyzer,
        final AuditService auditService,
        final IntegrationObjectDao integrationObjectDao,
        final ProIntegrationObjectDataDao proIntegrationObjectDataDao,
        final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        final TestCaseDao testCaseDao,
        final RecordingRequestDao recordingRequestDao,
        final MessageDao messageDao,
        final TestingTemplateDao testingTemplateDao,
        final AgentDao agentDao,
        final TrackedObjectDao trackedObjectDao,
        final IntegratedConfigurationClient integratedConfigurationClient
    ) {
        this.integrationObjectMapper = integrationObjectMapper;
        this.externalConfigurationStoreEntryMapper = externalConfigurationStoreEntryMapper;
        this.testCaseMapper = testCaseMapper;
        this.agentMapper = agentMapper;
        this.cpiIntegrationObjectDataMapper = cpiIntegrationObjectDataMapper;
        this.userService = userService;
        this.scenarioMappingService = scenarioMappingService;
        this.integrationObjectAnalyzer = integrationObjectAnalyzer;
        this.auditService = auditService;
        this.integrationObjectDao = integrationObjectDao;
        this.proIntegrationObjectDataDao = proIntegrationObjectDataDao;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.testCaseDao = testCaseDao;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.testingTemplateDao = testingTemplateDao;
        this.agentDao = agentDao;
        this.trackedObjectDao = trackedObjectDao;
        this.integratedConfigurationClient = integratedConfigurationClient;
    }
}
