/*
 * Keeps distribution configurations that tie a source integration flow to target copies on the
 * same agent. Each configuration is a versioned tracked object whose compressed blob holds a
 * model: pending targets, per-flow parameter values, actual object ids and warnings. Its child
 * links point to the source and to the targets already created. Edits load the latest undeleted
 * version, change the model and mostly save it as a new version. Pushing targets runs through a
 * Camel route whose handlers share one result per request id in a Hazelcast map, and
 * registerUpdateTargetIFlowsFromDistributionConfigurationProcess must create that result before
 * the other handlers read it.
 */
package com.garravan.irt.changetracking.distributionconfig;

import com.garravan.commons.Callback;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.TrackedObjectDeletionService;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationRequestEntry;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResultEntry;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationsRequest;
import com.garravan.irt.changetracking.synchronization.CpiTrackedObjectsFactory;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.CreateDistributionConfigurationRequest;
import com.garravan.irt.common.dto.request.UpdateDistributionConfigurationSettingsRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfigurationParameterData;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfigurationParameterMetadata;
import com.garravan.irt.common.model.ctt.CpiIFlowMetaData;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.garravan.irt.service.LicensePersistenceService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.iflowconfiguration.IFlowConfigurationRetriever;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.camel.Body;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig.getCpiIFlowDistributionConfigFromPayload;
import static com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig.getPayloadFromCpiIFlowDistributionConfig;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.common.model.util.IFlowModelParser.replacePartsOfIFlowIfNeeds;
import static com.garravan.irt.framework.util.HazelcastUtils.processSynchronizedCallbackWithHazelcastMap;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.join;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

/**
 * Inherits from TrackedObjectsService the DAOs (trackedObjectDao, blobStoreEntryDao, agentDao),
 * requestContextCreationService and trackedObjectDeletionService, plus the helpers
 * getChildObjects1stLevel, getIFlowConfigurationTrackedObject and
 * createNewVersionAndUpdatePrevious, and combines them with the clients below. The public methods
 * fall into three groups: user edits of one configuration, handlers bound through Camel's Header
 * and Body annotations for the target-update route, and checkAndUpdateDistributionConfigurations,
 * which reconciles every configuration of an agent.
 */
@Service
public class CpiIFlowDistributionConfigManagementService extends TrackedObjectsService {

    private static final Logger log = LoggerFactory.getLogger(CpiIFlowDistributionConfigManagementService.class);

    /**
     * Builds the compressed blob entry for a model and adds the parent-child links between a
     * configuration and its flows.
     */
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final UserService userService;
    /**
     * Supplies the organization's product license, which createNewVersionAndUpdatePrevious needs
     * whenever a new configuration version is written.
     */
    private final LicensePersistenceService licensePersistenceService;
    /**
     * Gives access to the cluster map named
     * updateTargetIFlowsFromDistributionConfigurationResultsMap, the only state the route handlers
     * share; each handler fetches that map by name and keys it by request id.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Talks to the remote integration service to download a flow bundle, create, update and deploy
     * flows, and poll deployment tasks.
     */
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    /**
     * Lists the flows of a package; getIFlowData searches that list by technical name.
     */
    private final CpiClientsDecorator cpiClientsDecorator;
    /**
     * Reads runtime artifact status while deployments are polled and uploads the external
     * configuration values of a flow.
     */
    private final IntegrationContentClient integrationContentClient;
    /**
     * Used only by createOrUpdateTargetIFlows, which sends a request into the direct route and so
     * starts the handler chain.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Reads the external configuration parameters stored for a flow's configuration object; they
     * are the origin of every parameter in a model.
     */
    private final IFlowConfigurationRetriever iFlowConfigurationRetriever;

    /**
     * Hands the base-class dependencies to super and keeps the rest; userService is both passed on
     * and stored here.
     */
    public CpiIFlowDistributionConfigManagementService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TicketDao ticketDao,
        AgentDao agentDao,
        TagDao tagDao,
        LicenseService licenseService,
        TrackedObjectDeletionService trackedObjectDeletionService,
        LandscapeService landscapeService,
        LandscapeSearchService landscapeSearchService,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsUtilsService trackedObjectsUtilsService,
        UserService userService,
        LicensePersistenceService licensePersistenceService,
        HazelcastInstance hazelcastInstance,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        CpiClientsDecorator cpiClientsDecorator,
        IntegrationContentClient integrationContentClient,
        ProducerTemplate producerTemplate,
        IFlowConfigurationRetriever iFlowConfigurationRetriever
    ) {
        super(
            trackedObjectDao,
            blobStoreEntryDao,
            ticketDao,
            agentDao,
            tagDao,
            licenseService,
            trackedObjectDeletionService,
            userService,
            landscapeService,
            landscapeSearchService,
            requestContextCreationService
        );
        this.trackedObjectsUtilsService = trackedObjectsUtilsService;
        this.userService = userService;
        this.licensePersistenceService = licensePersistenceService;
        this.hazelcastInstance = hazelcastInstance;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiClientsDecorator = cpiClientsDecorator;
        this.integrationContentClient = integrationContentClient;
        this.producerTemplate = producerTemplate;
        this.iFlowConfigurationRetriever = iFlowConfigurationRetriever;
    }

    /**
     * Reads and parses the model of any version, outdated or deleted ones included, because it
     * checks neither the next-version link nor the deleted flag. A missing tracked object or
     * payload raises ApplicationException.
     */
    public CpiIFlowDistributionConfig getCpiIFlowDistributionConfig(String organizationId, String cpiIFlowDistributionConfigurationId) {
        log.debug("#getCpiIFlowDistributionConfig(String organizationId, String cpiIFlowDistributionConfigurationId): {}, {}", organizationId, cpiIFlowDistributionConfigurationId);
        boolean batchMode = false;
        TrackedObject cpiIFlowDistributionConfiguration = trackedObjectDao.getByIdAndOrganizationId(cpiIFlowDistributionConfigurationId, organizationId, batchMode);
        if (cpiIFlowDistributionConfiguration == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", cpiIFlowDistributionConfigurationId));
        }
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(cpiIFlowDistributionConfiguration.getPayloadId(), organizationId, batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", cpiIFlowDistributionConfiguration.getPayloadId()));
        }
        return CpiIFlowDistributionConfig.getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());
    }

    /**
     * Creates a configuration for the latest version of a source flow and returns the new object's
     * id. Every check runs before anything is written, so a rejected request inserts nothing. An
     * IOException from building or serializing the model is wrapped in the unchecked
     * ApplicationException, which by Spring's default rolls back the inserts already made in this
     * transaction.
     */
    @Transactional
    public String createCpiIFlowDistributionConfig(String organizationId, CreateDistributionConfigurationRequest createDistributionConfigurationRequest) {
        log.debug("#createCpiIFlowDistributionConfig(String organizationId, CreateDistributionConfigurationRequest createDistributionConfigurationRequest): {}, {}", organizationId, createDistributionConfigurationRequest);
        try {
            boolean batchMode = false;
            String agentId = createDistributionConfigurationRequest.getAgentId();
            String sourceIFlowTrackedObjectId = createDistributionConfigurationRequest.getSourceObjectId();
            createDistributionConfigurationRequest.getBaseDistributionConfigTrackedObjectId();
            Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
            if (agent == null) {
                throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
            }

            TrackedObject sourceIFlowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(sourceIFlowTrackedObjectId, organizationId, batchMode);
            if (sourceIFlowTrackedObject == null) {
                throw new ApplicationException(String.format("Cannot find tracked object with id %s", sourceIFlowTrackedObjectId));
            }

            // An outdated source version carries a next-version id; only the version without one
            // may become a source.
            if (sourceIFlowTrackedObject.getNextVersionId() != null) {
                throw new ApplicationException("Creation cpi iFlow distribution configuration is available only for latest version of source iFlow");
            }

            // Target names are built later as the source name, an underscore and a suffix, and
            // must stay within 120 characters. A 118-character source name still leaves room for
            // the underscore and a one-character suffix.
            if (sourceIFlowTrackedObject.getName().length() > 118) {
                throw new ApplicationException(
                    "Cannot create cpi iFlow distribution configuration, because iFlow has too long name. " +
                        "Name length must be not more than 118 symbols"
                );
            }

            // A source may belong to only one configuration. The parent links of the source are
            // filtered down to configuration objects, and any hit rejects the request.
            List<String> parentIds = trackedObjectDao.getAllParentLinksByObjectId(sourceIFlowTrackedObjectId, batchMode);
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(CPI_IFLOW_DISTRIBUTION_CONFIG));
            trackedObjectSearchCriteria.setTrackedObjectIds(parentIds);
            List<TrackedObject> cpiIFlowDistributionConfigurations = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            if (CollectionUtils.isNotEmpty(cpiIFlowDistributionConfigurations)) {
                throw new ApplicationException("Cannot create cpi iFlow distribution configuration because source object is already attached to another cpi iFlow distribution configuration");
            }

            // The tracked object, the model and the payload are built in memory first. The payload
            // is inserted before the object so that its id can be stored on the object.
            TrackedObject cpiIFlowDistributionConfig = CpiTrackedObjectsFactory.createCpiIFlowDistributionConfigTrackedObject(agent, sourceIFlowTrackedObject, userService.retrieveCurrentUserName(batchMode));
            // The model starts with one parameter per external configuration entry of the source,
            // each holding only the source's value.
            CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = createCpiIFlowDistributionConfigModel(sourceIFlowTrackedObject, batchMode);
            BlobStoreEntry payload = trackedObjectsUtilsService.createBlobStoreEntryForCpiIFlowDistributionConfig(cpiIFlowDistributionConfigModel, cpiIFlowDistributionConfig, organizationId);
            blobStoreEntryDao.insert(payload, batchMode);
            cpiIFlowDistributionConfig.setPayloadId(payload.getId());
            trackedObjectDao.insert(cpiIFlowDistributionConfig, batchMode);

            // Linking the source as a child makes it one of the configuration's first-level
            // children. Reconciliation in updateCpiIFlowDistributionConfiguration depends on this
            // to find the source and its latest version.
            trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(cpiIFlowDistributionConfig.getId(), sourceIFlowTrackedObject.getId(), batchMode);
            return cpiIFlowDistributionConfig.getId();
        } catch (IOException ex) {
            log.error("Error occurred during creation cpi iFlow distribution configuration: " + getMessage(ex), ex);
            throw new ApplicationException("Error occurred during creation cpi iFlow distribution configurations: " + getMessage(ex), ex);
        }
    }

    /**
     * Queues new target names in the model's pending metadata list. It returns a pair of the new
     * version id (null when nothing was added) and one message per skipped name. An empty or null
     * input returns null instead of a pair, so callers must handle both.
     */
    @Transactional
    public Pair<String, List<String>> addIFlowsToCpiIFlowDistributionConfiguration(String organizationId,
                                                                                   String distributionConfigurationObjectId,
                                                                                   List<CpiIFlowMetaData> cpiIFlowMetaDataList) {
        log.debug("#addIFlowsToCpiIFlowDistributionConfiguration(String organizationId, String distributionConfigurationObjectId, " +
            "List<CpiIFlowMetaData> cpiIFlowMetaDataList): {}, {}, {}", organizationId, distributionConfigurationObjectId, cpiIFlowMetaDataList);
        if (CollectionUtils.isEmpty(cpiIFlowMetaDataList)) {
            return null;
        }

        try {
            boolean batchMode = true;
            List<String> skippedIFlowsReasonMessages = new ArrayList<>();
            boolean isChanged = false;
            TrackedObject distributionConfigurationObject = trackedObjectDao.getByIdAndOrganizationId(distributionConfigurationObjectId, organizationId, batchMode);
            if (distributionConfigurationObject == null) {
                throw new ApplicationException(String.format("Cannot find tracked object with id %s", distributionConfigurationObjectId));
            }

            // Only the newest version may be edited; an older version has a next-version id.
            if (distributionConfigurationObject.getNextVersionId() != null) {
                throw new ApplicationException("Adding target iFlows is available only for latest version of distribution config");
            }

            // A soft-deleted configuration has to be restored before it can be edited.
            if (distributionConfigurationObject.isDeleted()) {
                throw new ApplicationException(String.format("Cpi iFlow distribution configuration with name %s was deleted", distributionConfigurationObject.getName()));
            }

            // The loaded children (source and created targets) serve the duplicate check below and
            // are read again when a new version is linked.
            distributionConfigurationObject.setChildObjects(getChildObjects1stLevel(distributionConfigurationObject.getAgentId(), distributionConfigurationObject.getId(), organizationId, batchMode));

            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(distributionConfigurationObject.getPayloadId(), organizationId, batchMode);
            if (payload == null) {
                throw new ApplicationException(String.format("Cannot find payload with id %s", distributionConfigurationObject.getPayloadId()));
            }

            CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());
            // Taken names are the linked children plus the names still pending in the model, so a
            // target can be queued only once.
            Set<String> alreadyAttachedIFlowName = getValuesSet(distributionConfigurationObject.getChildObjects(), TrackedObject::getName);
            alreadyAttachedIFlowName.addAll(getValuesList(cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList(), CpiIFlowMetaData::getIflowTechnicalName));

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(distributionConfigurationObject.getAgentId());
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setIsLastObjects(true);
            // Each candidate name is the source name, an underscore and the requested suffix. For
            // source Orders and suffix EU the lookup asks for Orders_EU among the agent's latest
            // undeleted objects.
            trackedObjectSearchCriteria.setObjectNames(getValuesList(
                cpiIFlowMetaDataList,
                cpiIFlowMetaData -> String.format("%s_%s", cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName(), cpiIFlowMetaData.getIflowTechnicalName())
            ));
            // Objects are searched by the combined names that the checks below use. Only exact
            // name matches end up in this set.
            Set<String> existentIFlowTechnicalNames = getValuesSet(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode), TrackedObject::getName);

            Set<String> newIFlowNames = new HashSet<>();
            String sourceIFlowName = cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName();
            for (CpiIFlowMetaData cpiIFlowMetaData : cpiIFlowMetaDataList) {
                String technicalName = String.format("%s_%s", cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName(), cpiIFlowMetaData.getIflowTechnicalName());
                // The checks run in a fixed order, and the first one that fails decides the
                // message: length, characters, displayed-name length, displayed-name characters,
                // repeat within this request, already in the configuration, already existing on
                // the agent.
                if (technicalName.length() > 120) {
                    skippedIFlowsReasonMessages.add(String.format("%s - it has too long name, technical name should be not more than 120 symbols", technicalName));
                    continue;
                }
                // Without a Unicode flag, \w matches ASCII letters, digits and underscore.
                // Orders_EU therefore passes, while Orders_EU-2 is skipped.
                if (!technicalName.matches("[\\w]+")) {
                    skippedIFlowsReasonMessages.add(String.format("%s - it has wrong name, technical name should contain only alphabet symbols, numbers and underscores", technicalName));
                    continue;
                }

                // The displayed name joins the source technical name and the requested displayed
                // name with a space, for example Orders EU flow. Spaces are allowed here but not
                // in technical names.
                String displayedName = String.format("%s %s", cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName(), cpiIFlowMetaData.getIflowDisplayedName());
                if (displayedName.length() > 120) {
                    skippedIFlowsReasonMessages.add(String.format("%s - it has too long displayed name, displayed name should be not more than 120 symbols", displayedName));
                    continue;
                }
                if (!displayedName.matches("[\\w ]+")) {
                    skippedIFlowsReasonMessages.add(String.format("%s - it has wrong displayed name, displayed name should contain only alphabet symbols, numbers and underscores and spaces", displayedName));
                    continue;
                }

                // A name repeated in the same request is dropped silently, without a skip message,
                // because its first occurrence is already queued.
                if (newIFlowNames.contains(technicalName)) {
                    continue;
                }

                if (alreadyAttachedIFlowName.contains(technicalName)) {
                    skippedIFlowsReasonMessages.add(String.format("%s - it has been already added to the distribution configuration", technicalName));
                    continue;
                }
                if (existentIFlowTechnicalNames.contains(technicalName)) {
                    skippedIFlowsReasonMessages.add(String.format("%s - cannot add existent integration flow", technicalName));
                    continue;
                }
                // Queuing only touches the model and creates no flow. createOrUpdateTargetIFlows
                // later creates the pending names on the remote service.
                cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList().add(new CpiIFlowMetaData(technicalName, displayedName));
                newIFlowNames.add(technicalName);
                isChanged = true;

                // Each parameter gains a value for the new name. An inheriting parameter copies
                // the source's value, and any other parameter gets an empty string. For example,
                // an inherited parameter Url whose source value is a gives the new target a as
                // well.
                for (CpiIFlowDistributionConfigurationParameterData cpiIFlowDistributionConfigurationParameterData : cpiIFlowDistributionConfigModel.getDistributionConfigurationParameters()) {
                    cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().put(
                        technicalName,
                        cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().isInheritFromSource()
                            ? cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().get(sourceIFlowName)
                            : "");
                }
            }
            // Warnings are recomputed only for the names queued now. None of them exists as a
            // latest undeleted flow, because those were skipped above, so each gets a 'Parameter X
            // was added.' line for every parameter.
            checkExternalConfigurationOfRelatedIFlows(organizationId, distributionConfigurationObject.getAgentId(), cpiIFlowDistributionConfigModel, newIFlowNames, batchMode);

            TrackedObject newVersionOfDistributionConfiguration = null;
            if (isChanged) {
                // A new version is written only when some name was queued. Its children are the
                // same first-level children, read again here, so the existing links carry over.
                newVersionOfDistributionConfiguration = createNewVersionOfDistributionConfiguration(
                    distributionConfigurationObject,
                    cpiIFlowDistributionConfigModel,
                    getValuesList(
                        getChildObjects1stLevel(distributionConfigurationObject.getAgentId(), distributionConfigurationObject.getId(), organizationId, batchMode),
                        TrackedObject::getId
                    ),
                    userService.retrieveCurrentUserName(batchMode),
                    batchMode
                );
            }
            // Skip messages are returned even when nothing changed, paired with a null id.
            return new ImmutablePair<>(newVersionOfDistributionConfiguration != null ? newVersionOfDistributionConfiguration.getId() : null, skippedIFlowsReasonMessages);
        } catch (IOException ex) {
            log.error("Error occurred during adding iFlows to cpi iFlow distribution configuration: " + getMessage(ex), ex);
            throw new ApplicationException("Error occurred during adding iFlows to cpi iFlow distribution configuration: " + getMessage(ex), ex);
        }
    }

    /**
     * Applies edited parameter values and inherit flags to the latest version and returns the new
     * version id, or null when nothing differs. Each stored parameter needs an input entry with
     * the same parameter name. Input parameters with unknown names are ignored.
     */
    @Transactional
    public String saveCpiIFlowDistributionConfiguration(
        String organizationId,
        String distributionConfigurationObjectId,
        List<CpiIFlowDistributionConfigurationParameterData> distributionConfigurationParameters) {
        log.debug("#saveCpiIFlowDistributionConfiguration(String organizationId, String distributionConfigurationObjectId, " +
            "List<CpiIFlowDistributionConfigurationParameterData> distributionConfigurationParameters): {}, {}, {}", organizationId, distributionConfigurationObjectId, distributionConfigurationParameters);
        try {
            boolean batchMode = true;
            TrackedObject distributionConfigurationObject = trackedObjectDao.getByIdAndOrganizationId(distributionConfigurationObjectId, organizationId, batchMode);
            if (distributionConfigurationObject == null) {
                throw new ApplicationException(String.format("Cannot find tracked object with id %s", distributionConfigurationObjectId));
            }

            if (distributionConfigurationObject.getNextVersionId() != null) {
                throw new ApplicationException("Saving external configurations is available only for latest version of distribution config");
            }

            if (distributionConfigurationObject.isDeleted()) {
                throw new ApplicationException(String.format("Cpi iFlow distribution configuration with name %s was deleted", distributionConfigurationObject.getName()));
            }

            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(distributionConfigurationObject.getPayloadId(), organizationId, batchMode);
            if (payload == null) {
                throw new ApplicationException(String.format("Cannot find payload with id %s", distributionConfigurationObject.getPayloadId()));
            }

            boolean isChanged = false;
            CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());
            Set<String> updatedIFlowNames = new HashSet<>();
            // Keys the input by parameter name, so each stored parameter finds its edited
            // counterpart by name.
            Map<String, CpiIFlowDistributionConfigurationParameterData> parameterNameToDataMap = buildIdToObjectMap(
                distributionConfigurationParameters,
                cpiIFlowDistributionConfigurationParameterData -> cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().getParameterName()
            );
            for (CpiIFlowDistributionConfigurationParameterData cpiIFlowDistributionConfigurationParameterData : cpiIFlowDistributionConfigModel.getDistributionConfigurationParameters()) {
                CpiIFlowDistributionConfigurationParameterData newCpiIFlowDistributionConfigurationParameterData =
                    parameterNameToDataMap.get(cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().getParameterName());
                // The XOR is true only when the stored and incoming inherit flags differ. The
                // stored flag then takes the incoming value, and that change alone is enough to
                // create a new version.
                if (cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().isInheritFromSource()
                    ^ newCpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().isInheritFromSource()) {
                    cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().setInheritFromSource(
                        newCpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().isInheritFromSource());
                    isChanged = true;
                }

                // While a parameter inherits, incoming values are ignored and every flow's value
                // is reset to the source's stored value. With source a and a target holding b, the
                // target becomes a and is marked as updated. The source's own entry never differs
                // from itself, so this branch never marks it.
                if (cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().isInheritFromSource()) {
                    String parameterNewValue = cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().get(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName());
                    for (Map.Entry<String, String> cpiIFlowTechnicalNameToValue : cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().entrySet()) {
                        String technicalName = cpiIFlowTechnicalNameToValue.getKey();
                        String parameterValue = cpiIFlowTechnicalNameToValue.getValue();
                        if (!parameterValue.equals(parameterNewValue)) {
                            cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().put(technicalName, parameterNewValue);
                            updatedIFlowNames.add(technicalName);
                            isChanged = true;
                        }
                    }
                } else {
                    // Without inheritance, each flow takes the incoming value stored under its own
                    // name. Only flows whose value actually differs are marked as updated.
                    for (Map.Entry<String, String> cpiIFlowTechnicalNameToValue : cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().entrySet()) {
                        String technicalName = cpiIFlowTechnicalNameToValue.getKey();
                        String parameterValue = cpiIFlowTechnicalNameToValue.getValue();
                        String parameterNewValue = newCpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().get(technicalName);
                        if (!parameterValue.equals(parameterNewValue)) {
                            cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().put(technicalName, parameterNewValue);
                            updatedIFlowNames.add(technicalName);
                            isChanged = true;
                        }
                    }
                }
            }
            // Warnings are recomputed only for the flows whose values changed. A change to a flag
            // alone creates a new version without touching warnings.
            if (CollectionUtils.isNotEmpty(updatedIFlowNames)) {
                checkExternalConfigurationOfRelatedIFlows(organizationId, distributionConfigurationObject.getAgentId(), cpiIFlowDistributionConfigModel, updatedIFlowNames, batchMode);
            }
            TrackedObject newVersionOfDistributionConfiguration = null;
            if (isChanged) {
                newVersionOfDistributionConfiguration = createNewVersionOfDistributionConfiguration(
                    distributionConfigurationObject,
                    cpiIFlowDistributionConfigModel,
                    getValuesList(getChildObjects1stLevel(distributionConfigurationObject.getAgentId(), distributionConfigurationObject.getId(), organizationId, batchMode), TrackedObject::getId),
                    userService.retrieveCurrentUserName(batchMode),
                    batchMode
                );
            }
            return newVersionOfDistributionConfiguration != null ? newVersionOfDistributionConfiguration.getId() : null;
        } catch (IOException ex) {
            log.error("Error occurred during saving cpi iFlow distribution configuration: " + getMessage(ex), ex);
            throw new ApplicationException("Error occurred during saving cpi iFlow distribution configuration: " + getMessage(ex), ex);
        }
    }

    /**
     * Starts pushing the chosen target names to the remote service. It returns a random request
     * id, which keys the progress result that the route's handlers keep in the Hazelcast map. An
     * empty or null name list sends nothing and returns null. The configuration must be the latest
     * undeleted version.
     */
    public String createOrUpdateTargetIFlows(String organizationId, String cpiIFlowDistributionConfigurationId, List<String> iFlowNames) {
        log.debug("#createOrUpdateTargetIFlows(String organizationId, String cpiIFlowDistributionConfigurationId, List<String> iFlowNames): {}, {}, {}", organizationId, cpiIFlowDistributionConfigurationId, iFlowNames);
        boolean batchMode = false;
        if (CollectionUtils.isEmpty(iFlowNames)) {
            return null;
        }
        TrackedObject cpiIFlowDistributionConfiguration = trackedObjectDao.getByIdAndOrganizationId(cpiIFlowDistributionConfigurationId, organizationId, batchMode);
        if (cpiIFlowDistributionConfiguration == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", cpiIFlowDistributionConfigurationId));
        }

        if (cpiIFlowDistributionConfiguration.getNextVersionId() != null) {
            throw new ApplicationException("Updating target iFlows is available only for latest version of distribution config");
        }

        if (cpiIFlowDistributionConfiguration.isDeleted()) {
            throw new ApplicationException(String.format("Cpi iFlow distribution configuration with name %s was deleted", cpiIFlowDistributionConfiguration.getName()));
        }

        // Children by name supply each linked flow's package; targets that are still pending are
        // not children yet.
        Map<String, TrackedObject> iFlowNameToIFlowMap = buildIdToObjectMap(
            getChildObjects1stLevel(cpiIFlowDistributionConfiguration.getAgentId(), cpiIFlowDistributionConfiguration.getId(), cpiIFlowDistributionConfiguration.getOrganizationId(), batchMode),
            TrackedObject::getName
        );

        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(cpiIFlowDistributionConfiguration.getPayloadId(), organizationId, batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", cpiIFlowDistributionConfiguration.getPayloadId()));
        }

        CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());

        Map<String, String> iFlowNameToPackageNameMap = new HashMap<>();
        for (String iFlowName : iFlowNames) {
            // A pending name falls back to the configuration's own package name, the same value
            // sent as the source package, so the synchronization filter later looks for it in that
            // package. A linked target uses its own tracked package name.
            iFlowNameToPackageNameMap.put(iFlowName, iFlowNameToIFlowMap.getOrDefault(iFlowName, cpiIFlowDistributionConfiguration).getSwcName());
        }

        UpdateTargetIFlowsFromDistributionConfigurationRequestEntry updateTargetIFlowsRequestEntry = new UpdateTargetIFlowsFromDistributionConfigurationRequestEntry();
        updateTargetIFlowsRequestEntry.setSourceIFlowName(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName());
        updateTargetIFlowsRequestEntry.setSourceIFlowPackageName(cpiIFlowDistributionConfiguration.getSwcName());
        updateTargetIFlowsRequestEntry.setCpiIFlowDistributionConfigurationId(cpiIFlowDistributionConfigurationId);
        updateTargetIFlowsRequestEntry.setIFlowNameToPackageNameMap(iFlowNameToPackageNameMap);
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", cpiIFlowDistributionConfiguration.getAgentId());
        // The organization header comes from the current user, not from the organizationId
        // argument.
        headers.put("organizationId", userService.retrieveOrganizationId());
        headers.put("requestId", requestId);
        headers.put("needInitialSynchronization", true);
        UpdateTargetIFlowsFromDistributionConfigurationsRequest updateTargetIFlowsRequest = new UpdateTargetIFlowsFromDistributionConfigurationsRequest();
        updateTargetIFlowsRequest.setUpdateTargetIFlowsFromDistributionConfigurationEntries(Collections.singletonList(updateTargetIFlowsRequestEntry));
        // With InOut the call waits for the exchange's reply. The handlers receive agentId,
        // organizationId and requestId from these headers.
        producerTemplate.sendBodyAndHeaders("direct:updateTargetIFlowsFromDistributionConfigurationEntryPoint", ExchangePattern.InOut, updateTargetIFlowsRequest, headers);
        return requestId;
    }

    /**
     * Removes one target from the configuration and returns the new version id, or null when the
     * name is neither pending nor linked. A pending name is only removed from the pending list. A
     * linked name loses its actual-id entry and is left out of the new version's child links. No
     * call reaches the remote flow itself.
     */
    @Transactional
    public String detachTargetIFlowFromCpiIFlowDistributionConfig(String organizationId, String cpiIFlowDistributionConfigurationId, String targetIFlowName) {
        log.debug("#detachTargetIFlow(String organizationId, String cpiIFlowDistributionConfigurationId, String targetIFlowName): {}, {}, {}", organizationId, cpiIFlowDistributionConfigurationId, targetIFlowName);
        try {
            boolean batchMode = false;
            TrackedObject cpiIFlowDistributionConfiguration = trackedObjectDao.getByIdAndOrganizationId(cpiIFlowDistributionConfigurationId, organizationId, batchMode);
            if (cpiIFlowDistributionConfiguration == null) {
                throw new ApplicationException(String.format("Cannot find tracked object with id %s", cpiIFlowDistributionConfigurationId));
            }

            if (cpiIFlowDistributionConfiguration.getNextVersionId() != null) {
                throw new ApplicationException("Updating target iFlows is available only for latest version of distribution config");
            }

            if (cpiIFlowDistributionConfiguration.isDeleted()) {
                throw new ApplicationException(String.format("Cpi iFlow distribution configuration with name %s was deleted", cpiIFlowDistributionConfiguration.getName()));
            }

            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(cpiIFlowDistributionConfiguration.getPayloadId(), organizationId, batchMode);
            if (payload == null) {
                throw new ApplicationException(String.format("Cannot find payload with id %s", cpiIFlowDistributionConfiguration.getPayloadId()));
            }

            CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());

            // The source name can never be detached; only target names are accepted.
            if (cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName().equals(targetIFlowName)) {
                throw new ApplicationException("Detaching is available only for target iFlows");
            }

            boolean isChanged = false;

            Map<String, CpiIFlowMetaData> iFlowNameToCpiIFlowMetaDataMap = buildIdToObjectMap(cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList(), CpiIFlowMetaData::getIflowTechnicalName);
            if (iFlowNameToCpiIFlowMetaDataMap.containsKey(targetIFlowName)) {
                cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList().remove(iFlowNameToCpiIFlowMetaDataMap.get(targetIFlowName));
                isChanged = true;
            }
            Map<String, TrackedObject> targetIFlowNameToIFlowMap = buildIdToObjectMap(
                getChildObjects1stLevel(cpiIFlowDistributionConfiguration.getAgentId(), cpiIFlowDistributionConfiguration.getId(), organizationId, batchMode),
                TrackedObject::getName
            );
            // Because of the !isChanged guard, a name found in the pending list is not also looked
            // up among the children.
            if (!isChanged && targetIFlowNameToIFlowMap.containsKey(targetIFlowName)) {
                cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().remove(targetIFlowName);
                targetIFlowNameToIFlowMap.remove(targetIFlowName);
                isChanged = true;
            }
            if (!isChanged) {
                return null;
            }

            // The name's values are removed from every parameter, so uploads and warning checks
            // stop considering it.
            for (CpiIFlowDistributionConfigurationParameterData cpiIFlowDistributionConfigurationParameterData : cpiIFlowDistributionConfigModel.getDistributionConfigurationParameters()) {
                cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().remove(targetIFlowName);
            }

            // Rechecks the state of the remaining children and recomputes warnings for the
            // detached name only.
            fullCheckCpiIFlowDistributionConfigModel(organizationId, cpiIFlowDistributionConfiguration.getAgentId(), cpiIFlowDistributionConfigModel, new ArrayList<>(targetIFlowNameToIFlowMap.values()), Collections.singleton(targetIFlowName), batchMode);

            TrackedObject newVersionOfCpiIFlowDistributionConfiguration = createNewVersionOfDistributionConfiguration(
                cpiIFlowDistributionConfiguration,
                cpiIFlowDistributionConfigModel,
                getValuesList(targetIFlowNameToIFlowMap.values(), TrackedObject::getId),
                userService.retrieveCurrentUserName(batchMode),
                batchMode
            );
            return newVersionOfCpiIFlowDistributionConfiguration.getId();
        } catch (IOException ex) {
            log.error(String.format("Error occurred during detaching target iFlow with name %s: %s", targetIFlowName, getMessage(ex)), ex);
            throw new ApplicationException(String.format("Error occurred during detaching target iFlow with name %s: %s", targetIFlowName, getMessage(ex)), ex);
        }
    }

    /**
     * Soft-deletes the latest version by setting its deleted flag in place. No new version is
     * created, and the payload and links remain, so restoreCpiIFlowDistributionConfiguration can
     * bring the configuration back.
     */
    @Transactional
    public void deleteCpiIFlowDistributionConfiguration(String organizationId, String cpiIFlowDistributionConfigurationId) {
        log.debug("#markAsDeletedCpiIFlowDistributionConfiguration(String organizationId, String cpiIFlowDistributionConfigurationId): {}, {}", organizationId, cpiIFlowDistributionConfigurationId);
        boolean batchMode = false;
        TrackedObject cpiIFlowDistributionConfiguration = trackedObjectDao.getByIdAndOrganizationId(cpiIFlowDistributionConfigurationId, organizationId, batchMode);
        if (cpiIFlowDistributionConfiguration == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", cpiIFlowDistributionConfigurationId));
        }

        // Soft deletion applies to the newest version only, and a second delete is rejected rather
        // than ignored.
        if (cpiIFlowDistributionConfiguration.getNextVersionId() != null) {
            throw new ApplicationException("Deleting distribution configuration is available only for latest version");
        }

        if (cpiIFlowDistributionConfiguration.isDeleted()) {
            throw new ApplicationException(String.format("Cpi iFlow distribution configuration with name %s was already deleted", cpiIFlowDistributionConfiguration.getName()));
        }

        cpiIFlowDistributionConfiguration.setDeleted(true);
        trackedObjectDao.update(cpiIFlowDistributionConfiguration, batchMode);
    }

    /**
     * Removes a soft-deleted configuration for good. The deleted flag must already be set, so a
     * live configuration has to go through deleteCpiIFlowDistributionConfiguration first. Every
     * object of the agent that shares the configuration's group id is passed to the deletion
     * service together with its related objects.
     */
    @Transactional
    public void deleteFromCpiIFlowDistributionConfiguration(String organizationId, String cpiIFlowDistributionConfigurationId) {
        log.debug("#deleteCpiIFlowDistributionConfiguration(String organizationId, String cpiIFlowDistributionConfigurationId): {}, {}", organizationId, cpiIFlowDistributionConfigurationId);
        boolean batchMode = false;
        TrackedObject cpiIFlowDistributionConfiguration = trackedObjectDao.getByIdAndOrganizationId(cpiIFlowDistributionConfigurationId, organizationId, batchMode);
        if (cpiIFlowDistributionConfiguration == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", cpiIFlowDistributionConfigurationId));
        }

        if (!cpiIFlowDistributionConfiguration.isDeleted()) {
            throw new ApplicationException("Deleting distribution configuration from CTT is available only for deleted objects");
        }

        if (cpiIFlowDistributionConfiguration.getNextVersionId() != null) {
            throw new ApplicationException("Deleting distribution configuration from CTT is available only for latest version");
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(cpiIFlowDistributionConfiguration.getAgentId());
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(cpiIFlowDistributionConfiguration.getGroupId()));
        List<TrackedObject> cpiIFlowDistributionConfigurations = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(cpiIFlowDistributionConfigurations, organizationId, batchMode);
    }

    /**
     * Brings back a soft-deleted latest version. The source flow must still exist under the
     * model's source name and must not be deleted. The configuration is then reconciled with the
     * latest versions of its children, which may write a new version, and the method returns the
     * id of the object that reconciliation returned.
     */
    @Transactional
    public String restoreCpiIFlowDistributionConfiguration(String organizationId, String cpiIFlowDistributionConfigurationId) {
        log.debug("#restoreCpiIFlowDistributionConfiguration(String organizationId, String cpiIFlowDistributionConfigurationId): {}, {}", organizationId, cpiIFlowDistributionConfigurationId);
        try {
            boolean batchMode = false;
            TrackedObject cpiIFlowDistributionConfiguration = trackedObjectDao.getByIdAndOrganizationId(cpiIFlowDistributionConfigurationId, organizationId, batchMode);
            if (cpiIFlowDistributionConfiguration == null) {
                throw new ApplicationException(String.format("Cannot find tracked object with id %s", cpiIFlowDistributionConfigurationId));
            }

            if (cpiIFlowDistributionConfiguration.getNextVersionId() != null) {
                throw new ApplicationException("Restoring distribution configuration is available only for latest version");
            }

            if (!cpiIFlowDistributionConfiguration.isDeleted()) {
                throw new ApplicationException("Restoring distribution configuration is available only for deleted objects");
            }

            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(cpiIFlowDistributionConfiguration.getPayloadId(), organizationId, batchMode);
            if (payload == null) {
                throw new ApplicationException(String.format("Cannot find payload with id %s", cpiIFlowDistributionConfiguration.getPayloadId()));
            }

            CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(cpiIFlowDistributionConfiguration.getAgentId());
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName()));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            // Only the latest object is considered, deleted or not, so a deleted source is
            // reported with its own message below.
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            if (CollectionUtils.isEmpty(trackedObjects)) {
                throw new ApplicationException(String.format("Cannot find source iFlow with name %s", cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName()));
            }
            // The first latest object with the source name is taken as the source.
            TrackedObject sourceIFlow = trackedObjects.get(0);
            trackedObjects = null;
            if (sourceIFlow.isDeleted()) {
                throw new ApplicationException("Cannot restore cpi iFlow distribution configuration because source iFlow was deleted");
            }

            cpiIFlowDistributionConfiguration.setChildObjects(
                getChildObjects1stLevel(
                    cpiIFlowDistributionConfiguration.getAgentId(),
                    cpiIFlowDistributionConfiguration.getId(),
                    organizationId,
                    batchMode
                )
            );
            // Children must be set on the object before reconciliation, because reconciliation
            // reads them from the object and does not query them.
            TrackedObject newCpiIFlowDistributionConfiguration = updateCpiIFlowDistributionConfiguration(cpiIFlowDistributionConfiguration, payload, cpiIFlowDistributionConfigModel, batchMode);
            // The deleted flag is cleared on the loaded object after reconciliation and saved with
            // a plain update.
            cpiIFlowDistributionConfiguration.setDeleted(false);
            trackedObjectDao.update(cpiIFlowDistributionConfiguration, batchMode);
            return newCpiIFlowDistributionConfiguration.getId();
        } catch (IOException ex) {
            log.error("Error occurred during restoring cpi iFlow distribution configuration: " + getMessage(ex), ex);
            throw new ApplicationException("Error occurred during restoring cpi iFlow distribution configuration: " + getMessage(ex), ex);
        }
    }

    /**
     * Changes only the deploy flag and the automatic-update flag. The payload blob is rewritten in
     * place, so unlike parameter edits this neither creates a new version nor changes links.
     */
    @Transactional
    public void updateCpiIFlowDistributionConfigurationSettings(
        String organizationId,
        UpdateDistributionConfigurationSettingsRequest updateDistributionConfigurationSettingsRequest) {
        log.debug("#updateCpiIFlowDistributionConfigurationSettings(String organizationId, " +
            "UpdateDistributionConfigurationSettingsRequest updateDistributionConfigurationSettingsRequest): {}, {}", organizationId, updateDistributionConfigurationSettingsRequest);
        try {
            boolean batchMode = false;
            TrackedObject distributionConfigurationObject = trackedObjectDao.getByIdAndOrganizationId(
                updateDistributionConfigurationSettingsRequest.getDistributionConfigTrackedObjectId(),
                organizationId,
                batchMode
            );
            if (distributionConfigurationObject == null) {
                throw new ApplicationException(String.format("Cannot find tracked object with id %s", updateDistributionConfigurationSettingsRequest.getDistributionConfigTrackedObjectId()));
            }

            if (distributionConfigurationObject.getNextVersionId() != null) {
                throw new ApplicationException("Saving settings is available only for latest version of distribution config");
            }

            if (distributionConfigurationObject.isDeleted()) {
                throw new ApplicationException(String.format("Cpi iFlow distribution configuration with name %s was deleted", distributionConfigurationObject.getName()));
            }

            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(distributionConfigurationObject.getPayloadId(), organizationId, batchMode);
            if (payload == null) {
                throw new ApplicationException(String.format("Cannot find payload with id %s", distributionConfigurationObject.getPayloadId()));
            }

            payload.decompress();
            CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());
            cpiIFlowDistributionConfigModel.setDeployUploadedObjects(updateDistributionConfigurationSettingsRequest.isDeployUploadedObjects());
            cpiIFlowDistributionConfigModel.setUpdateTargetObjectsAutomatically(updateDistributionConfigurationSettingsRequest.isUpdateTargetObjectsAutomatically());
            // The re-serialized model replaces the blob content and is compressed again before the
            // same entry is updated.
            payload.setPayload(getPayloadFromCpiIFlowDistributionConfig(cpiIFlowDistributionConfigModel));
            payload.compress();
            blobStoreEntryDao.update(payload, batchMode);
        } catch (IOException ex) {
            log.error("Error occurred during saving cpi iFlow distribution configuration settings: " + getMessage(ex), ex);
            throw new ApplicationException("Error occurred during saving cpi iFlow distribution configuration settings: " + getMessage(ex), ex);
        }
    }

    /**
     * First handler of the route. It stores a fresh result under the request id, holding the
     * initial request, the stage PREPARING_DATA_FOR_TARGET_IFLOWS_UPDATING and an empty
     * per-configuration result map. Every later handler reads this entry and calls methods on it,
     * so all of them depend on this one having run.
     */
    public void registerUpdateTargetIFlowsFromDistributionConfigurationProcess(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Body UpdateTargetIFlowsFromDistributionConfigurationsRequest updateRequest) {
        log.debug(
            "#registerUpdateTargetIFlowsFromDistributionConfigurationProcess(String requestId, String organizationId, " +
                "UpdateTargetIFlowsFromDistributionConfigurationsRequest updateRequest): {}, {}, {}", requestId, organizationId, updateRequest
        );
        UpdateTargetIFlowsFromDistributionConfigurationResult updateResult = new UpdateTargetIFlowsFromDistributionConfigurationResult(requestId, organizationId);
        updateResult.setInitialRequest(updateRequest);
        updateResult.setStage(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.PREPARING_DATA_FOR_TARGET_IFLOWS_UPDATING);
        updateResult.setDistributionConfigurationIdToErrorMessageMap(new LinkedHashMap<>());

        IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateResultsMap = hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
        updateResultsMap.put(requestId, updateResult);
    }

    /**
     * Validates each request entry against stored data, sorts its names into additions and
     * updates, and prunes failed entries. It throws ApplicationException when no entry survives.
     * The result is put back before the throw, so the per-configuration messages stay readable.
     */
    public void checkObjectsBeforeIFlowsUpdate(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("agentId") String agentId) {
        log.debug("#checkObjectsBeforeIFlowsUpdate(String requestId, String organizationId, String agentId): {}, {}, {}", requestId, organizationId, agentId);
        boolean batchMode = false;
        IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateResultsMap = hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
        UpdateTargetIFlowsFromDistributionConfigurationResult updateResult = updateResultsMap.get(requestId);
        // The request lives inside the result, so changes to it (the agent, the name sets, the
        // pruned entries) are saved when the result is put back at the end.
        UpdateTargetIFlowsFromDistributionConfigurationsRequest updateRequest = updateResult.getInitialRequest();

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent by id %s", agentId));
        }
        // getAgent and createSynchronizationRequestForTargetIFlowsUpdateProcess later read the
        // agent stored here.
        updateRequest.setAgent(agent);
        Set<UpdateTargetIFlowsFromDistributionConfigurationRequestEntry> failedUpdateRequestEntry = new HashSet<>();
        for (UpdateTargetIFlowsFromDistributionConfigurationRequestEntry updateRequestEntry : updateRequest.getUpdateTargetIFlowsFromDistributionConfigurationEntries()) {
            UpdateTargetIFlowsFromDistributionConfigurationResultEntry resultEntry = new UpdateTargetIFlowsFromDistributionConfigurationResultEntry();
            resultEntry.setCpiIFlowDistributionConfigurationId(updateRequestEntry.getCpiIFlowDistributionConfigurationId());
            resultEntry.setTargetIflowUploadErrorsMap(new LinkedHashMap<>());
            resultEntry.setTargetIflowDeploymentErrorsMap(new LinkedHashMap<>());
            resultEntry.setDeployedIFlows(new ArrayList<>());
            try {
                // Any failure in this block, the null-id assertion included, lands in the catch,
                // which fails only this entry.
                Assert.notNull(updateRequestEntry.getCpiIFlowDistributionConfigurationId(), "Distribution configuration id cannot be null");
                TrackedObject distributionConfig = trackedObjectDao.getByIdAndOrganizationId(updateRequestEntry.getCpiIFlowDistributionConfigurationId(), organizationId, batchMode);
                if (distributionConfig == null) {
                    throw new ApplicationException(String.format("Cannot find distribution config by id %s", updateRequestEntry.getCpiIFlowDistributionConfigurationId()));
                }

                if (distributionConfig.getNextVersionId() != null) {
                    throw new ApplicationException("Updating iFlows is available only for latest version of distribution config");
                }

                BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(distributionConfig.getPayloadId(), organizationId, batchMode);
                if (payload == null) {
                    throw new ApplicationException(String.format("Cannot find payload with id %s", distributionConfig.getPayloadId()));
                }

                CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());
                // Pending names map technical names to displayed names. A name absent from the
                // agent can be added only if it is pending here.
                Map<String, String> technicalNameToDisplayedNameMap = buildMapFromList(
                    cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList(),
                    CpiIFlowMetaData::getIflowTechnicalName,
                    CpiIFlowMetaData::getIflowDisplayedName
                );
                Set<String> childIFlowNames = getValuesSet(getChildObjects1stLevel(agentId, distributionConfig.getId(), organizationId, batchMode), TrackedObject::getName);
                // The names to check are the keys of the name-to-package map built by
                // createOrUpdateTargetIFlows or checkAndUpdateDistributionConfigurations.
                List<String> iFlowForUpdateNames = new ArrayList<>(updateRequestEntry.getIFlowNameToPackageNameMap().keySet());

                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                trackedObjectSearchCriteria.setIsDeleted(false);
                trackedObjectSearchCriteria.setIsLastObjects(true);
                trackedObjectSearchCriteria.setAgentId(agentId);
                trackedObjectSearchCriteria.setObjectNames(iFlowForUpdateNames);
                // Only latest undeleted objects on the agent count as existing.
                Set<String> existentIFlows = getValuesSet(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode), TrackedObject::getName);

                Map<String, String> targetIflowUploadErrorsMap = new LinkedHashMap<>();
                updateRequestEntry.setIFlowNamesForAdding(new HashSet<>());
                updateRequestEntry.setIFlowNamesForUpdating(new HashSet<>());
                for (String iFlowNameForUpdate : iFlowForUpdateNames) {
                    // Tracing the names of one entry: Orders_US exists and is a child, so it is
                    // updated. Legacy exists but is not a child, so it is rejected. Orders_EU does
                    // not exist but is pending, so it is added. Other neither exists nor is
                    // pending, so it is rejected.
                    if (existentIFlows.contains(iFlowNameForUpdate) && childIFlowNames.contains(iFlowNameForUpdate)) {
                        updateRequestEntry.getIFlowNamesForUpdating().add(iFlowNameForUpdate);
                    } else if (existentIFlows.contains(iFlowNameForUpdate) && !childIFlowNames.contains(iFlowNameForUpdate)) {
                        targetIflowUploadErrorsMap.put(iFlowNameForUpdate, String.format("Cannot update %s iFlow. Updating iFlows is available only for objects which were added to distribution config.", iFlowNameForUpdate));
                    } else if (!existentIFlows.contains(iFlowNameForUpdate) && technicalNameToDisplayedNameMap.containsKey(iFlowNameForUpdate)) {
                        updateRequestEntry.getIFlowNamesForAdding().add(iFlowNameForUpdate);
                    } else {
                        targetIflowUploadErrorsMap.put(iFlowNameForUpdate, String.format("Cannot create %s iFlow. Creation iFlows is available only for objects which were added to distribution config.", iFlowNameForUpdate));
                    }
                }

                // Rejected names leave the name-to-package map, so later steps and the
                // synchronization filter skip them. If no name remains, the whole entry fails.
                for (String iFlowName : targetIflowUploadErrorsMap.keySet()) {
                    updateRequestEntry.getIFlowNameToPackageNameMap().remove(iFlowName);
                }
                resultEntry.getTargetIflowUploadErrorsMap().putAll(targetIflowUploadErrorsMap);
                if (CollectionUtils.isEmpty(updateRequestEntry.getIFlowNameToPackageNameMap().entrySet())) {
                    resultEntry.setErrorMessage(String.format("Couldn't update cpi iFlow distribution configuration with name %s, because updating of all target iFlows failed", distributionConfig.getName()));
                    failedUpdateRequestEntry.add(updateRequestEntry);
                }
            } catch (Exception ex) {
                log.error(String.format("Error occurred during updating cpi iFlow distribution configuration with id %s: %s", updateRequestEntry.getCpiIFlowDistributionConfigurationId(), getMessage(ex)), ex);
                resultEntry.setErrorMessage(String.format("Error occurred during updating cpi iFlow distribution configuration with id %s: %s", updateRequestEntry.getCpiIFlowDistributionConfigurationId(), getMessage(ex)));
                failedUpdateRequestEntry.add(updateRequestEntry);
            }
            // A result is recorded for every entry, with a blank error message when the entry
            // passed. prepareDistributionConfigurationsForUpdate uses that blank message to pick
            // the entries to process.
            updateResult.getDistributionConfigurationIdToErrorMessageMap().put(resultEntry.getCpiIFlowDistributionConfigurationId(), resultEntry);
        }
        // Failed entries are removed from the stored request by equality, so only passing entries
        // reach the update steps.
        updateRequest.setUpdateTargetIFlowsFromDistributionConfigurationEntries(new ArrayList<>(CollectionUtils.removeAll(updateRequest.getUpdateTargetIFlowsFromDistributionConfigurationEntries(), failedUpdateRequestEntry)));
        updateResultsMap.put(requestId, updateResult);
        if (CollectionUtils.isEmpty(updateRequest.getUpdateTargetIFlowsFromDistributionConfigurationEntries())) {
            throw new ApplicationException("Updating of all cpi iFlow distribution configurations was failed");
        }
    }

    /**
     * Completes the result. It marks the result finished, stores the end time and duration, picks
     * the final stage, then copies each configuration's outcome into its payload. A non-empty
     * errorMessage header means the route itself failed.
     */
    public void finishUpdateTargetIFlowsProcess(
        @Header("requestId") String requestId,
        @Header("errorMessage") String errorMessage) {
        log.debug("#finishUpdateTargetIFlowsProcess(String requestId, String errorMessage): {}, {}", requestId, errorMessage);
        boolean batchMode = true;
        IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateResultsMap = hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
        UpdateTargetIFlowsFromDistributionConfigurationResult updateResult = updateResultsMap.get(requestId);
        updateResult.setFinished(true);
        updateResult.setEndTime(new Date());
        // The duration is end minus start in milliseconds; a start of 5,000 and an end of 47,500
        // give 42,500.
        updateResult.setDuration(updateResult.getEndTime().getTime() - updateResult.getStartTime().getTime());
        updateResult.setErrorMessage(StringUtils.isNotEmpty(errorMessage) ? errorMessage : null);

        boolean areWarnings = false;
        boolean isFailed = true;
        // The loop stops at an entry with upload errors once some entry has had no error message.
        // isFailed stays true only if every entry had an error message. When the result holds no
        // entries, isFailed stays true, and the stage becomes failed.
        for (UpdateTargetIFlowsFromDistributionConfigurationResultEntry resultEntry : updateResult.getDistributionConfigurationIdToErrorMessageMap().values()) {
            // Tracing two entries, A with an error message and B without one but with upload
            // errors: after A, isFailed is true. At B it becomes false, areWarnings becomes true,
            // and the loop stops.
            isFailed = isFailed && StringUtils.isNotBlank(resultEntry.getErrorMessage());
            if (CollectionUtils.isNotEmpty(resultEntry.getTargetIflowUploadErrorsMap().entrySet())) {
                areWarnings = true;
                if (!isFailed) {
                    break;
                }
            }
        }

        // A route error outranks the per-entry checks. The stage becomes failed, every
        // configuration of the initial request gets a result if it had none, and each result
        // without a message of its own takes the route's error.
        if (StringUtils.isNotEmpty(errorMessage)) {
            updateResult.setStage(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.UPDATING_TARGET_IFLOWS_FAILED);
            for (UpdateTargetIFlowsFromDistributionConfigurationRequestEntry requestEntry : updateResult.getInitialRequest().getUpdateTargetIFlowsFromDistributionConfigurationEntries()) {
                if (!updateResult.getDistributionConfigurationIdToErrorMessageMap().containsKey(requestEntry.getCpiIFlowDistributionConfigurationId())) {
                    UpdateTargetIFlowsFromDistributionConfigurationResultEntry resultEntry = new UpdateTargetIFlowsFromDistributionConfigurationResultEntry();
                    resultEntry.setCpiIFlowDistributionConfigurationId(requestEntry.getCpiIFlowDistributionConfigurationId());
                    resultEntry.setTargetIflowUploadErrorsMap(new LinkedHashMap<>());
                    updateResult.getDistributionConfigurationIdToErrorMessageMap().put(requestEntry.getCpiIFlowDistributionConfigurationId(), resultEntry);
                }
            }
            for (UpdateTargetIFlowsFromDistributionConfigurationResultEntry resultEntry : updateResult.getDistributionConfigurationIdToErrorMessageMap().values()) {
                if (isBlank(resultEntry.getErrorMessage())) {
                    resultEntry.setErrorMessage(errorMessage);
                }
            }
        } else if (isFailed) {
            // The request counts as failed when every recorded entry carries an error message, or
            // when there are no entries at all.
            updateResult.setStage(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.UPDATING_TARGET_IFLOWS_FAILED);
        } else if (areWarnings) {
            // Upload errors produce warnings. Deployment errors are stored per configuration but
            // never change the stage.
            updateResult.setStage(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.TARGET_IFLOWS_IS_UPDATED_SUCCESSFULLY_WITH_WARNINGS);
        } else {
            updateResult.setStage(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.TARGET_IFLOWS_IS_UPDATED_SUCCESSFULLY);
        }
        // The stage is saved before the payload writes below, so it stays visible even if those
        // writes fail.
        updateResultsMap.put(requestId, updateResult);

        // Each configuration's outcome (upload and deployment errors, deployed flows, error
        // message) is written into the payload of the configuration id its result holds. The write
        // happens in place, without a new version. A failure here is logged for that entry and
        // does not stop the loop.
        for (UpdateTargetIFlowsFromDistributionConfigurationResultEntry resultEntry : updateResult.getDistributionConfigurationIdToErrorMessageMap().values()) {
            try {
                TrackedObject cpiIFlowDistributionConfiguration = trackedObjectDao.getByIdAndOrganizationId(resultEntry.getCpiIFlowDistributionConfigurationId(), updateResult.getOrganizationId(), batchMode);
                if (cpiIFlowDistributionConfiguration == null) {
                    throw new ApplicationException(String.format("Cannot find tracked object with id %s", resultEntry.getCpiIFlowDistributionConfigurationId()));
                }

                BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(cpiIFlowDistributionConfiguration.getPayloadId(), cpiIFlowDistributionConfiguration.getOrganizationId(), batchMode);
                if (payload == null) {
                    throw new ApplicationException(String.format("Cannot find payload with id %s", cpiIFlowDistributionConfiguration.getPayloadId()));
                }
                payload.decompress();
                CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());
                cpiIFlowDistributionConfigModel.setTargetIflowUploadErrorsMap(resultEntry.getTargetIflowUploadErrorsMap());
                cpiIFlowDistributionConfigModel.setTargetIflowDeploymentErrorsMap(resultEntry.getTargetIflowDeploymentErrorsMap());
                cpiIFlowDistributionConfigModel.setDeployedIFlows(resultEntry.getDeployedIFlows());
                cpiIFlowDistributionConfigModel.setErrorMessage(resultEntry.getErrorMessage());
                payload.setPayload(getPayloadFromCpiIFlowDistributionConfig(cpiIFlowDistributionConfigModel));
                payload.compress();

                blobStoreEntryDao.update(payload, batchMode);
            } catch (Exception ex) {
                log.error(String.format("Error occurred during updating cpi iFlow distribution configuration model with id %s: %s", resultEntry.getCpiIFlowDistributionConfigurationId(), getMessage(ex)), ex);
            }
        }
    }

    /**
     * Builds the synchronization request that refreshes the flows involved. Its finished-event
     * headers carry the destination route and the request id.
     * processSynchronizationResultOfTargetIFlowsUpdateProcess reads that id back from the event to
     * find this result.
     */
    public CttSynchronizationRequest createSynchronizationRequestForTargetIFlowsUpdateProcess(@Header("requestId") String requestId,
                                                                                              @Header("destinationRoute") String destinationRoute,
                                                                                              @Header("updateTargetIFlowsResultStage") UpdateTargetIFlowsFromDistributionConfigurationResult.Stage updateTargetIFlowsResultStage) {
        log.debug("createSynchronizationRequestForTargetIFlowsUpdateProcess(String requestId, String destinationRoute, UpdateTargetIFlowsFromDistributionConfigurationResult.Stage updateTargetIFlowsResultStage):" +
            "{}, {}, {}", requestId, destinationRoute, updateTargetIFlowsResultStage);
        IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateResultsMap = hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
        UpdateTargetIFlowsFromDistributionConfigurationResult updateResult = updateResultsMap.get(requestId);
        UpdateTargetIFlowsFromDistributionConfigurationsRequest updateRequest = updateResult.getInitialRequest();

        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForCpiIflows();
        synchronizationRequest.setAgentId(updateRequest.getAgent().getId());
        synchronizationRequest.setDontUpdateCpiIFlowDistributionConfigurationAutomatically(true);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.CREATE_OR_UPDATE_TARGET_IFLOWS_FROM_DISTRIBUTION_CONFIG_REQUEST_ID.name(),
            requestId
        );

        // For each remaining entry, the filter takes the source flow and its package, plus every
        // target name and its package from the name-to-package map. Names pruned earlier are
        // therefore not synchronized.
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        for (UpdateTargetIFlowsFromDistributionConfigurationRequestEntry updateRequestEntry : updateRequest.getUpdateTargetIFlowsFromDistributionConfigurationEntries()) {
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(updateRequestEntry.getSourceIFlowName(), CPI_IFLOW);
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(updateRequestEntry.getSourceIFlowPackageName(), PACKAGE);
            for (Map.Entry<String, String> iFlowNameToPackageName : updateRequestEntry.getIFlowNameToPackageNameMap().entrySet()) {
                cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(iFlowNameToPackageName.getValue(), PACKAGE);
                cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(iFlowNameToPackageName.getKey(), CPI_IFLOW);
            }
        }
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilter);

        // The synchronization id goes into relatedSynchronizationRequests, the counterpart of the
        // finishedSynchronizationRequests list that the event handler fills. The stage from the
        // header is recorded as well.
        updateResult.getRelatedSynchronizationRequests().add(synchronizationRequest.getSynchronizationId());
        updateResult.setStage(updateTargetIFlowsResultStage);
        updateResultsMap.put(requestId, updateResult);

        return synchronizationRequest;
    }

    /**
     * Records a finished synchronization against its request, whose id comes from the event header
     * set when the synchronization request was built. The update runs through the map helper with
     * a five-minute lock wait, and the result is read again once the helper returns.
     */
    public UpdateTargetIFlowsFromDistributionConfigurationResult processSynchronizationResultOfTargetIFlowsUpdateProcess(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#processSynchronizationResultOfTargetIFlowsUpdateProcess(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateResultsMap = hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(
            SynchronizationFinishedEvent.EventHeader.CREATE_OR_UPDATE_TARGET_IFLOWS_FROM_DISTRIBUTION_CONFIG_REQUEST_ID.name()
        );
        processSynchronizedCallbackWithHazelcastMap(
            updateResultsMap,
            requestId,
            (resultEntry, synchronizedMap) -> {
                // Both the synchronization id and the full event are kept. The callback writes the
                // changed result back itself with put.
                resultEntry.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());

                resultEntry.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
                updateResultsMap.put(resultEntry.getRequestId(), resultEntry);
            },
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for updateTargetIFlowsFromDistributionConfigurationResult %s while processing synchronization result. Time elapsed.", requestId),
            String.format("Interrupted exception occurred while processing synchronization result. UpdateTargetIFlowsFromDistributionConfigurationResult request id: %s.", requestId)
        );
        return updateResultsMap.get(requestId);
    }

    /**
     * Records the stage passed in the header and returns the agent that
     * checkObjectsBeforeIFlowsUpdate stored on the request. Before that step has run, the agent is
     * null.
     */
    public Agent getAgent(@Header("requestId") String requestId,
                          @Header("organizationId") String organizationId,
                          @Header("updateTargetIFlowsResultStage") UpdateTargetIFlowsFromDistributionConfigurationResult.Stage stage) {
        log.debug("#getAgent(String requestId, String organizationId): {}, {}", requestId, organizationId);
        IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateResultsMap = hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
        UpdateTargetIFlowsFromDistributionConfigurationResult updateResult = updateResultsMap.get(requestId);
        updateResult.setStage(stage);
        updateResultsMap.put(requestId, updateResult);
        return updateResult.getInitialRequest().getAgent();
    }

    /**
     * Returns the entries of the stored request whose configuration has a recorded result with a
     * blank error message. Each returned entry carries that result, so later steps add to it.
     * Entries whose result has an error message are left out.
     */
    public List<UpdateTargetIFlowsFromDistributionConfigurationRequestEntry> prepareDistributionConfigurationsForUpdate(@Header("requestId") String requestId,
                                                                                                                  @Header("organizationId") String organizationId) {
        log.debug("#prepareDistributionConfigurationsForUpdate(String requestId, String organizationId): {}, {}", requestId, organizationId);
        IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateResultsMap = hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
        UpdateTargetIFlowsFromDistributionConfigurationResult updateResult = updateResultsMap.get(requestId);
        List<UpdateTargetIFlowsFromDistributionConfigurationRequestEntry> requestEntries = new ArrayList<>();
        for (UpdateTargetIFlowsFromDistributionConfigurationRequestEntry requestEntry : updateResult.getInitialRequest().getUpdateTargetIFlowsFromDistributionConfigurationEntries()) {
            if (updateResult.getDistributionConfigurationIdToErrorMessageMap().containsKey(requestEntry.getCpiIFlowDistributionConfigurationId())
                && isBlank(updateResult.getDistributionConfigurationIdToErrorMessageMap().get(requestEntry.getCpiIFlowDistributionConfigurationId()).getErrorMessage())) {
                requestEntry.setResultEntry(updateResult.getDistributionConfigurationIdToErrorMessageMap().get(requestEntry.getCpiIFlowDistributionConfigurationId()));
                requestEntries.add(requestEntry);
            } else if (!updateResult.getDistributionConfigurationIdToErrorMessageMap().containsKey(requestEntry.getCpiIFlowDistributionConfigurationId())) {
                UpdateTargetIFlowsFromDistributionConfigurationResultEntry resultEntry = new UpdateTargetIFlowsFromDistributionConfigurationResultEntry();
                resultEntry.setTargetIflowUploadErrorsMap(new LinkedHashMap<>());
                resultEntry.setTargetIflowDeploymentErrorsMap(new LinkedHashMap<>());
                resultEntry.setDeployedIFlows(new ArrayList<>());
                resultEntry.setCpiIFlowDistributionConfigurationId(requestEntry.getCpiIFlowDistributionConfigurationId());
                requestEntry.setResultEntry(resultEntry);
            }
        }

        return requestEntries;
    }

    /**
     * Creates or updates the target flows of one request entry on the remote service, then waits
     * for deployments. The entry's result is merged into the shared result twice: once after the
     * uploads, in the finally block, and again after polling if any deployments were started.
     */
    public void updateOrAddTargetIFlows(@Header("requestId") String requestId,
                                        @Header("organizationId") String organizationId,
                                        @Header("agent") Agent agent,
                                        @Body UpdateTargetIFlowsFromDistributionConfigurationRequestEntry requestEntry) {
        log.debug("#updateOrAddTargetIFlows(String requestId, String organizationId): {}, {}", requestId, organizationId);
        boolean batchMode = false;
        Map<String, String> deployTaskIdToIFlowNameMap = new HashMap<>();
        try {
            // The entry may name an older version if the configuration changed since the request
            // was made. The latest version is used instead, and a deleted one fails the entry.
            TrackedObject cpiIFlowDistributionConfiguration = getLastVersionOfCpiIFlowDistributionConfiguration(organizationId, requestEntry.getResultEntry(), batchMode);
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(cpiIFlowDistributionConfiguration.getPayloadId(), organizationId, batchMode);
            if (payload == null) {
                throw new ApplicationException(String.format("Cannot find payload with id %s", cpiIFlowDistributionConfiguration.getPayloadId()));
            }
            CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());

            // Children are compared by id rather than by name, so a flow whose latest version is
            // no longer linked counts as detached.
            Set<String> childIFlowNameIds = getValuesSet(
                getChildObjects1stLevel(agent.getId(), cpiIFlowDistributionConfiguration.getId(), organizationId, batchMode),
                TrackedObject::getId
            );

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            // Objects are looked up under the names still in the map, which are those that passed
            // checkObjectsBeforeIFlowsUpdate.
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(requestEntry.getIFlowNameToPackageNameMap().keySet()));
            Map<String, TrackedObject> nameToIFlowMap = buildIdToObjectMap(
                trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode),
                TrackedObject::getName
            );

            Set<String> iFlowNamesForAdding = new HashSet<>();
            Set<String> iFlowNamesForUpdating = new HashSet<>();
            // A planned addition that now exists on the agent is rejected rather than created
            // twice.
            for (String iFlowName : requestEntry.getIFlowNamesForAdding()) {
                if (nameToIFlowMap.containsKey(iFlowName)) {
                    requestEntry.getResultEntry().getTargetIflowUploadErrorsMap().put(iFlowName, String.format("Cannot create %s iFlow, because it has been created!", iFlowName));
                } else {
                    iFlowNamesForAdding.add(iFlowName);
                }
            }
            // Planned updates are checked again. A flow that exists but is no longer linked is
            // rejected, a linked one is updated, and one that no longer exists as a latest
            // undeleted flow is created again.
            for (String iFlowName : requestEntry.getIFlowNamesForUpdating()) {
                if (nameToIFlowMap.containsKey(iFlowName) && !childIFlowNameIds.contains(nameToIFlowMap.get(iFlowName).getId())) {
                    requestEntry.getResultEntry().getTargetIflowUploadErrorsMap().put(iFlowName, String.format("Cannot update %s iFlow, because it has been detached from distribution configuration!", iFlowName));
                } else if (nameToIFlowMap.containsKey(iFlowName)) {
                    iFlowNamesForUpdating.add(iFlowName);
                } else {
                    iFlowNamesForAdding.add(iFlowName);
                }
            }
            // The same criteria, narrowed to the source name, finds the latest undeleted source. A
            // deleted or absent source fails the entry.
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName()));
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            if (CollectionUtils.isEmpty(trackedObjects)) {
                throw new ApplicationException(String.format("Cannot find source iFlow with name %s!", cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName()));
            }
            TrackedObject sourceIFlowTrackedObject = trackedObjects.get(0);

            // The source bundle is downloaded once; createTargetIFlows and updateTargetIFlows each
            // work on their own copies of it.
            byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(
                requestContextCreationService.createRequestContext(agent),
                sourceIFlowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
                sourceIFlowTrackedObject.getExternalId()
            );
            // The source is looked up in its package listing to get the description that new
            // targets receive. Not finding it fails the entry.
            CpiIntegrationObjectData sourceCpiIntegrationObjectData = getIFlowData(
                agent,
                sourceIFlowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
                sourceIFlowTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName(),
                sourceIFlowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
                sourceIFlowTrackedObject.getName()
            );
            if (sourceCpiIntegrationObjectData == null) {
                throw new ApplicationException(String.format("Cannot load cpi iFlow with name %s", sourceIFlowTrackedObject.getName()));
            }

            // When every name was rejected above, nothing is sent and the entry gets an error
            // message.
            if (CollectionUtils.isEmpty(iFlowNamesForAdding) && CollectionUtils.isEmpty(iFlowNamesForUpdating)) {
                requestEntry.getResultEntry().setErrorMessage("Updating of all cpi iFlow distribution configurations was failed");
            } else {
                if (CollectionUtils.isNotEmpty(iFlowNamesForAdding)) {
                    createTargetIFlows(
                        sourceIFlowTrackedObject,
                        agent,
                        iFlowNamesForAdding,
                        cpiIFlowDistributionConfigModel,
                        sourceCpiIntegrationObjectData.getDescription(),
                        bundledModel,
                        requestEntry.getResultEntry(),
                        deployTaskIdToIFlowNameMap
                    );
                }

                if (CollectionUtils.isNotEmpty(iFlowNamesForUpdating)) {
                    updateTargetIFlows(
                        sourceIFlowTrackedObject,
                        agent,
                        iFlowNamesForUpdating,
                        cpiIFlowDistributionConfigModel,
                        nameToIFlowMap,
                        bundledModel,
                        requestEntry.getResultEntry(),
                        deployTaskIdToIFlowNameMap
                    );
                }

                // Names that failed to upload leave the name-to-package map. The finally block
                // copies that map into the stored request, so the synchronization filter and the
                // model update leave those names out.
                for (String iFlowName : requestEntry.getResultEntry().getTargetIflowUploadErrorsMap().keySet()) {
                    requestEntry.getIFlowNameToPackageNameMap().remove(iFlowName);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and becomes the entry's error message; the finally block still
            // merges the result.
            log.error(String.format("Error occurred during adding/updating target iFlows from cpi iFlow distribution configuration with id %s: %s", requestEntry.getCpiIFlowDistributionConfigurationId(), getMessage(ex)), ex);
            requestEntry.getResultEntry().setErrorMessage(String.format("Error occurred during adding/updating target iFlows: %s", getMessage(ex)));
        } finally {
            // Under the map lock, the result is inserted when it is absent. Otherwise its error
            // message is overwritten and the upload errors are merged. The stored request entry
            // with the same configuration id then takes this entry's name-to-package map.
            processUpdatingResult(
                requestId,
                updatingResult -> {
                    if (!updatingResult.getDistributionConfigurationIdToErrorMessageMap().containsKey(requestEntry.getResultEntry().getCpiIFlowDistributionConfigurationId())) {
                        updatingResult.getDistributionConfigurationIdToErrorMessageMap().put(requestEntry.getResultEntry().getCpiIFlowDistributionConfigurationId(), requestEntry.getResultEntry());
                    } else {
                        updatingResult.getDistributionConfigurationIdToErrorMessageMap().get(requestEntry.getResultEntry().getCpiIFlowDistributionConfigurationId()).setErrorMessage(requestEntry.getResultEntry().getErrorMessage());
                        updatingResult.getDistributionConfigurationIdToErrorMessageMap().get(requestEntry.getResultEntry().getCpiIFlowDistributionConfigurationId()).getTargetIflowUploadErrorsMap().putAll(requestEntry.getResultEntry().getTargetIflowUploadErrorsMap());
                    }
                    for (UpdateTargetIFlowsFromDistributionConfigurationRequestEntry localRequestEntry : updatingResult.getInitialRequest().getUpdateTargetIFlowsFromDistributionConfigurationEntries()) {
                        if (localRequestEntry.getCpiIFlowDistributionConfigurationId().equals(requestEntry.getCpiIFlowDistributionConfigurationId())) {
                            localRequestEntry.setIFlowNameToPackageNameMap(requestEntry.getIFlowNameToPackageNameMap());
                            break;
                        }
                    }
                },
                5L,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for updating target iFlows result %s while enriching result. Time elapsed. Request entry: %s", requestId, requestEntry),
                String.format("Interrupted exception occurred while enriching updating target iFlows result %s. Request entry: %s", requestId, requestEntry)
            );
        }
        // Deployment polling runs only when some deployment task was started. It runs after the
        // upload merge, so upload results are already stored during the wait.
        if (CollectionUtils.isNotEmpty(deployTaskIdToIFlowNameMap.entrySet())) {
            long startTime = System.currentTimeMillis();
            long time = System.currentTimeMillis() - startTime;
            // The wait is capped at 300,000 ms, or five minutes; with a 10,000 ms pause after each
            // pass, that allows at most about 30 passes.
            long timeout = 300000;
            while (CollectionUtils.isNotEmpty(deployTaskIdToIFlowNameMap.entrySet()) && time < timeout) {
                Set<String> finishedTaskIds = new HashSet<>();
                // Each pass polls every open task. DEPLOYING keeps a task open. SUCCESS leads to
                // the runtime artifact status: STARTING keeps the task open, STARTED records a
                // deployed flow, and anything else records a deployment error. Any other deploy
                // status records an error.
                for (Map.Entry<String, String> deployTaskIdToIFlowName : deployTaskIdToIFlowNameMap.entrySet()) {
                    try {
                        String deployStatus = cpiIntegrationFlowClient.checkDeploymentStatus(requestContextCreationService.createRequestContext(agent), deployTaskIdToIFlowName.getKey());

                        if ("DEPLOYING".equals(deployStatus)) {
                            continue;
                        } else if ("SUCCESS".equals(deployStatus)) {
                            IntegrationContent integrationContent = integrationContentClient.getIntegrationRuntimeArtifactByName(requestContextCreationService.createRequestContext(agent), deployTaskIdToIFlowName.getValue());
                            String integrationRuntimeArtifactStatus = integrationContent.getStatus();
                            if ("STARTING".equals(integrationRuntimeArtifactStatus)) {
                                continue;
                            } else if ("STARTED".equals(integrationRuntimeArtifactStatus)) {
                                requestEntry.getResultEntry().getDeployedIFlows().add(deployTaskIdToIFlowName.getValue());
                            } else {
                                log.warn(String.format("Deployment of IFlow %s has failed", deployTaskIdToIFlowName.getValue()));
                                requestEntry.getResultEntry().getTargetIflowDeploymentErrorsMap().put(deployTaskIdToIFlowName.getValue(), String.format("Deployment of IFlow %s has failed", deployTaskIdToIFlowName.getValue()));
                            }
                        } else {
                            log.warn(String.format("Process of deploying of IFlow %s has failed", deployTaskIdToIFlowName.getValue()));
                            requestEntry.getResultEntry().getTargetIflowDeploymentErrorsMap().put(deployTaskIdToIFlowName.getValue(), String.format("Process of deploying of IFlow %s has failed", deployTaskIdToIFlowName.getValue()));
                        }
                        // Finished task ids are collected and removed after the pass, because
                        // removing entries while iterating the map's entry set is not allowed.
                        finishedTaskIds.add(deployTaskIdToIFlowName.getKey());
                    } catch (Exception ex) {
                        // A polling failure records an error for the flow but leaves the task
                        // open, so the task is polled again on the next pass.
                        log.error(String.format("Error occurred during deploying target iFlow %s: %s", deployTaskIdToIFlowName.getValue(), getMessage(ex)), ex);
                        requestEntry.getResultEntry().getTargetIflowDeploymentErrorsMap().put(deployTaskIdToIFlowName.getValue(), String.format("Error occurred during deploying target iFlow %s: %s", deployTaskIdToIFlowName.getValue(), getMessage(ex)));
                    }
                }
                for (String taskId : finishedTaskIds) {
                    deployTaskIdToIFlowNameMap.remove(taskId);
                }
                try {
                    // The pause also runs after the pass that closes the last task, so polling
                    // always ends at least ten seconds after deployment finishes.
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    log.warn("Interrupted exception occurred while waiting for deploy iFlows result: " + ex.getMessage(), ex);
                }
                time = System.currentTimeMillis() - startTime;
            }
            // Tasks still open when the cap is reached are recorded as timed out.
            if (CollectionUtils.isNotEmpty(deployTaskIdToIFlowNameMap.entrySet())) {
                for (Map.Entry<String, String> deployTaskIdToIFlowName : deployTaskIdToIFlowNameMap.entrySet()) {
                    requestEntry.getResultEntry().getTargetIflowDeploymentErrorsMap().put(deployTaskIdToIFlowName.getValue(), String.format("IFlow %s deployment timed out", deployTaskIdToIFlowName.getValue()));
                }
            }
            // The second merge copies the deployment errors and the deployed list. It relies on
            // the first merge having stored a result for this configuration.
            processUpdatingResult(
                requestId,
                updatingResult -> {
                    updatingResult.getDistributionConfigurationIdToErrorMessageMap().get(requestEntry.getResultEntry().getCpiIFlowDistributionConfigurationId()).getTargetIflowDeploymentErrorsMap().putAll(requestEntry.getResultEntry().getTargetIflowDeploymentErrorsMap());
                    updatingResult.getDistributionConfigurationIdToErrorMessageMap().get(requestEntry.getResultEntry().getCpiIFlowDistributionConfigurationId()).setDeployedIFlows(requestEntry.getResultEntry().getDeployedIFlows());
                },
                5L,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for updating target iFlows result %s while enriching result. Time elapsed. Request entry: %s", requestId, requestEntry),
                String.format("Interrupted exception occurred while enriching updating target iFlows result %s. Request entry: %s", requestId, requestEntry)
            );
        }
    }

    /**
     * Route step that records tracked target flows in the latest version's model, links them as
     * children and saves the payload in place. Any failure becomes the entry's error message. In
     * the finally block, the entry's result replaces the stored one for its configuration.
     */
    @Transactional
    public void updateCpiIFlowDistributionConfigurationModel(@Header("requestId") String requestId,
                                                             @Header("organizationId") String organizationId,
                                                             @Header("agent") Agent agent,
                                                             @Body UpdateTargetIFlowsFromDistributionConfigurationRequestEntry requestEntry) {
        log.debug("#updateCpiIFlowDistributionConfigurationModel(String requestId, String organizationId): {}, {}", requestId, organizationId);
        boolean batchMode = false;
        try {
            TrackedObject cpiIFlowDistributionConfiguration = getLastVersionOfCpiIFlowDistributionConfiguration(organizationId, requestEntry.getResultEntry(), batchMode);
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(cpiIFlowDistributionConfiguration.getPayloadId(), organizationId, batchMode);
            if (payload == null) {
                throw new ApplicationException(String.format("Cannot find payload with id %s", cpiIFlowDistributionConfiguration.getPayloadId()));
            }
            CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(requestEntry.getIFlowNameToPackageNameMap().keySet()));
            // Searches the latest undeleted objects under the names still in the entry's map.
            List<TrackedObject> targetIFlows = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            Map<String, CpiIFlowMetaData> technicalNameToCpiIFlowMetaDataMap = buildIdToObjectMap(
                cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList(),
                CpiIFlowMetaData::getIflowTechnicalName
            );
            // For each target found, its id becomes the actual id, it leaves the pending list, and
            // it is linked to the configuration. Names whose upload failed were removed from the
            // map, so they are not searched.
            for (TrackedObject targetIFlow : targetIFlows) {
                cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().put(targetIFlow.getName(), targetIFlow.getId());
                if (technicalNameToCpiIFlowMetaDataMap.containsKey(targetIFlow.getName())) {
                    cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList().remove(technicalNameToCpiIFlowMetaDataMap.get(targetIFlow.getName()));
                }
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(cpiIFlowDistributionConfiguration.getId(), targetIFlow.getId(), batchMode);
            }
            // Every flow checked here has just had its id stored under its name. With distinct
            // names, no mismatch is found and the change-state warning is cleared.
            checkStateOfRelatedIFlows(targetIFlows, cpiIFlowDistributionConfigModel);
            payload.decompress();
            payload.setPayload(getPayloadFromCpiIFlowDistributionConfig(cpiIFlowDistributionConfigModel));
            payload.compress();

            blobStoreEntryDao.update(payload, batchMode);
        } catch (Exception ex) {
            log.error(String.format("Error occurred during updating cpi iFlow distribution configuration with id %s: %s", requestEntry.getCpiIFlowDistributionConfigurationId(), getMessage(ex)), ex);
            requestEntry.getResultEntry().setErrorMessage(String.format("Error occurred during updating cpi iFlow distribution configuration: %s", getMessage(ex)));
        } finally {
            processUpdatingResult(
                requestId,
                updatingResult -> updatingResult.getDistributionConfigurationIdToErrorMessageMap().put(requestEntry.getResultEntry().getCpiIFlowDistributionConfigurationId(), requestEntry.getResultEntry()),
                5L,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for updating target iFlows result %s while enriching result. Time elapsed. Request entry: %s", requestId, requestEntry),
                String.format("Interrupted exception occurred while enriching updating target iFlows result %s. Request entry: %s", requestId, requestEntry)
            );
        }
    }

    /**
     * Reconciles each latest undeleted configuration of the agent with its flows and returns a
     * request that lists the targets to push. When the flag is false and a configuration enables
     * automatic updates, a target is queued if it has external-configuration warnings or if its id
     * differs from the recorded actual id. Errors are logged per configuration and do not stop the
     * others. With no configurations the request is empty.
     */
    @Transactional
    public UpdateTargetIFlowsFromDistributionConfigurationsRequest checkAndUpdateDistributionConfigurations(Agent agent, boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically, boolean batchMode) {
        log.debug("#checkAndUpdateDistributionConfigurations(Agent agent, boolean batchMode): {}, {}", agent, batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(CPI_IFLOW_DISTRIBUTION_CONFIG));
        List<TrackedObject> cpiIFlowDistributionConfigurations = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        UpdateTargetIFlowsFromDistributionConfigurationsRequest updateTargetIFlowsRequest = new UpdateTargetIFlowsFromDistributionConfigurationsRequest();
        updateTargetIFlowsRequest.setUpdateTargetIFlowsFromDistributionConfigurationEntries(new ArrayList<>());
        if (CollectionUtils.isEmpty(cpiIFlowDistributionConfigurations)) {
            return updateTargetIFlowsRequest;
        }

        for (TrackedObject cpiIFlowDistributionConfiguration : cpiIFlowDistributionConfigurations) {
            // Children are attached to each configuration because reconciliation reads them from
            // the object.
            cpiIFlowDistributionConfiguration.setChildObjects(getChildObjects1stLevel(agent.getId(), cpiIFlowDistributionConfiguration.getId(), cpiIFlowDistributionConfiguration.getOrganizationId(), batchMode));
        }

        // All payloads are fetched in one query and matched to their configurations by payload id.
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(agent.getOrganizationId());
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(getValuesList(cpiIFlowDistributionConfigurations, TrackedObject::getPayloadId));
        Map<String, BlobStoreEntry> payloadIdToPayloadMap = buildIdToObjectMap(
            blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode),
            BlobStoreEntry::getId
        );
        // Models are parsed once per configuration and keyed by the configuration object itself.
        Map<TrackedObject, CpiIFlowDistributionConfig> distributionConfigurationToCDistributionConfigurationModelMap = buildMapFromList(
            cpiIFlowDistributionConfigurations,
            TrackedObject::getSelf,
            distributionConfiguration -> getCpiIFlowDistributionConfigFromPayload(payloadIdToPayloadMap.get(distributionConfiguration.getPayloadId()).getDecompressedPayload())
        );

        cpiIFlowDistributionConfigurations = null;

        for (Map.Entry<TrackedObject, CpiIFlowDistributionConfig> distributionConfigurationToCDistributionConfigurationModel : distributionConfigurationToCDistributionConfigurationModelMap.entrySet()) {
            TrackedObject distributionConfiguration = distributionConfigurationToCDistributionConfigurationModel.getKey();
            try {
                // Reconciliation returns either the same configuration or a new version. A new
                // version's payload is not in the prefetched map, so it is loaded separately.
                TrackedObject cpiIFlowDistributionConfiguration = updateCpiIFlowDistributionConfiguration(
                    distributionConfigurationToCDistributionConfigurationModel.getKey(),
                    payloadIdToPayloadMap.get(distributionConfiguration.getPayloadId()),
                    distributionConfigurationToCDistributionConfigurationModel.getValue(),
                    batchMode
                );

                if (!dontUpdateCpiIFlowDistributionConfigurationAutomatically) {
                    BlobStoreEntry payload;
                    if (payloadIdToPayloadMap.containsKey(cpiIFlowDistributionConfiguration.getPayloadId())) {
                        payload = payloadIdToPayloadMap.get(cpiIFlowDistributionConfiguration.getPayloadId());
                    } else {
                        payload = blobStoreEntryDao.getByIdAndOrganizationId(cpiIFlowDistributionConfiguration.getPayloadId(), cpiIFlowDistributionConfiguration.getOrganizationId(), batchMode);
                        if (payload == null) {
                            throw new ApplicationException(String.format("Cannot find payload with id %s", cpiIFlowDistributionConfiguration.getPayloadId()));
                        }
                    }

                    // The model is parsed again from the payload, so the decision uses what
                    // reconciliation stored.
                    CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = getCpiIFlowDistributionConfigFromPayload(payload.getDecompressedPayload());

                    if (cpiIFlowDistributionConfigModel.isUpdateTargetObjectsAutomatically()) {
                        List<TrackedObject> iFlows = getChildObjects1stLevel(cpiIFlowDistributionConfiguration.getAgentId(), cpiIFlowDistributionConfiguration.getId(), cpiIFlowDistributionConfiguration.getOrganizationId(), batchMode);
                        UpdateTargetIFlowsFromDistributionConfigurationRequestEntry updateTargetIFlowsRequestEntry = new UpdateTargetIFlowsFromDistributionConfigurationRequestEntry();
                        updateTargetIFlowsRequestEntry.setSourceIFlowName(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName());
                        updateTargetIFlowsRequestEntry.setSourceIFlowPackageName(cpiIFlowDistributionConfiguration.getSwcName());
                        updateTargetIFlowsRequestEntry.setCpiIFlowDistributionConfigurationId(cpiIFlowDistributionConfiguration.getId());
                        updateTargetIFlowsRequestEntry.setIFlowNameToPackageNameMap(new LinkedHashMap<>());
                        for (TrackedObject iFlow : iFlows) {
                            // The source is a child too, but it is never queued as a target.
                            if (iFlow.getName().equals(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName())) {
                                continue;
                            }
                            // Example: target Orders_EU with id 42 and a recorded actual id of 41
                            // is queued, while with 42 recorded and no warnings it is not. A
                            // target with no recorded actual id is always queued.
                            String actualId = cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().getOrDefault(iFlow.getName(), null);
                            if (cpiIFlowDistributionConfigModel.getTechnicalNameToExternalConfigurationWarningsMap().containsKey(iFlow.getName()) || !iFlow.getId().equals(actualId)) {
                                updateTargetIFlowsRequestEntry.getIFlowNameToPackageNameMap().put(iFlow.getName(), iFlow.getSwcName());
                            }
                        }
                        if (CollectionUtils.isNotEmpty(updateTargetIFlowsRequestEntry.getIFlowNameToPackageNameMap().entrySet())) {
                            updateTargetIFlowsRequest.getUpdateTargetIFlowsFromDistributionConfigurationEntries().add(updateTargetIFlowsRequestEntry);
                        }
                    }
                }
            } catch (Exception ex) {
                log.error(String.format("Error occurred during updating cpi iFlow distribution configuration with name %s: %s", distributionConfiguration.getName(), getMessage(ex)), ex);
            }
        }

        return updateTargetIFlowsRequest;
    }

    /**
     * Reconciles a configuration with the latest versions of its linked flows and with the
     * source's external configuration; the object's children must be set beforehand. It returns a
     * new version when parameters changed. Otherwise it returns the same object, whose links and
     * payload are updated in place. A deleted source only marks the configuration deleted.
     */
    private TrackedObject updateCpiIFlowDistributionConfiguration(TrackedObject distributionConfiguration,
                                                                  BlobStoreEntry payload,
                                                                  CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel,
                                                                  boolean batchMode) throws IOException {
        boolean isChanged = false;

        // Latest versions are looked up by name regardless of deletion, so every child must have a
        // latest object under its name.
        Set<String> targetIFlowNames = getValuesSet(distributionConfiguration.getChildObjects(), TrackedObject::getName);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(distributionConfiguration.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(distributionConfiguration.getAgentId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(targetIFlowNames));
        Map<String, TrackedObject> iFlowNameToLastVersionIFlows = buildIdToObjectMap(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode), TrackedObject::getName);

        // The target names are the children and the pending names, without the source; a new
        // parameter gives all of them the source's value.
        targetIFlowNames.addAll(getValuesSet(cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList(), CpiIFlowMetaData::getIflowTechnicalName));
        targetIFlowNames.remove(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName());

        List<String> deletedTargetObjectIds = new ArrayList<>();
        List<String> newObjectVersionIds = new ArrayList<>();
        List<TrackedObject> lastVersionNotDeletedTargetIFlows = new ArrayList<>();

        boolean markAsDeleted = false;
        // For a target child whose latest version is deleted, its actual id is dropped, it returns
        // to the pending list so it can be created again, and its link is scheduled for removal.
        // For a target child that is an outdated version, a link to the latest version is
        // scheduled.
        for (TrackedObject childIFlow : distributionConfiguration.getChildObjects()) {
            // The source is recognized by its name matching the model's source name.
            boolean isSource = cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName().equals(childIFlow.getName());
            if (!isSource) {
                if (iFlowNameToLastVersionIFlows.get(childIFlow.getName()).isDeleted()) {
                    cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().remove(childIFlow.getName());
                    if (cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList() == null) {
                        cpiIFlowDistributionConfigModel.setCpiIFlowMetaDataList(new ArrayList<>());
                    }
                    cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList().add(new CpiIFlowMetaData(childIFlow.getName(), childIFlow.getDisplayedName()));
                    deletedTargetObjectIds.add(childIFlow.getId());
                } else if (childIFlow.getNextVersionId() != null) {
                    newObjectVersionIds.add(iFlowNameToLastVersionIFlows.get(childIFlow.getName()).getId());
                }
                if (!iFlowNameToLastVersionIFlows.get(childIFlow.getName()).isDeleted()) {
                    lastVersionNotDeletedTargetIFlows.add(iFlowNameToLastVersionIFlows.get(childIFlow.getName()));
                }
                continue;
            }

            // A deleted source stops the loop and soft-deletes the configuration below; in that
            // case the payload is not saved.
            if (childIFlow.isDeleted()) {
                markAsDeleted = true;
                break;
            }

            // When the source has a newer version, or its recorded actual id differs, the
            // actual-id map is replaced by one that holds only the source. Every target then lacks
            // a recorded id, so the state check lists all of them and
            // checkAndUpdateDistributionConfigurations queues them for an update.
            if (childIFlow.getNextVersionId() != null) {
                cpiIFlowDistributionConfigModel.setTechnicalNameToActualObjectIdMap(new LinkedHashMap<>());
                cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().put(childIFlow.getName(), iFlowNameToLastVersionIFlows.get(childIFlow.getName()).getId());
                newObjectVersionIds.add(iFlowNameToLastVersionIFlows.get(childIFlow.getName()).getId());
            } else if (!childIFlow.getId().equals(cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().get(childIFlow.getName()))) {
                cpiIFlowDistributionConfigModel.setTechnicalNameToActualObjectIdMap(new LinkedHashMap<>());
                cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().put(childIFlow.getName(), childIFlow.getId());
            }
            // Parameters are reconciled against the external configuration of the source's latest
            // version.
            TrackedObject iFlowConfigurationTrackedObject = getIFlowConfigurationTrackedObject(
                childIFlow.getOrganizationId(),
                childIFlow.getAgentId(),
                iFlowNameToLastVersionIFlows.get(childIFlow.getName()).getId(),
                batchMode
            );
            List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetriever.getCpiExternalConfigurationsByTrackedObject(iFlowConfigurationTrackedObject, batchMode);
            if (cpiExternalConfigurations == null) {
                cpiExternalConfigurations = new ArrayList<>();
            }
            Map<String, CpiIFlowDistributionConfigurationParameterData> parameterNameToParameterDataMap = buildIdToObjectMap(cpiIFlowDistributionConfigModel.getDistributionConfigurationParameters(), parameterData -> parameterData.getCpiIFlowDistributionConfigurationParameterMetadata().getParameterName());
            for (CpiExternalConfiguration cpiExternalConfiguration : cpiExternalConfigurations) {
                if (parameterNameToParameterDataMap.containsKey(cpiExternalConfiguration.getParameterKey())) {
                    CpiIFlowDistributionConfigurationParameterData parameterData = parameterNameToParameterDataMap.get(cpiExternalConfiguration.getParameterKey());
                    // A changed data type is taken from the source.
                    if (!parameterData.getCpiIFlowDistributionConfigurationParameterMetadata().getDataType().equals(cpiExternalConfiguration.getDataType())) {
                        parameterData.getCpiIFlowDistributionConfigurationParameterMetadata().setDataType(cpiExternalConfiguration.getDataType());
                        isChanged = true;
                    }
                    // When the source's value differs, an inherited parameter gets the new value
                    // for every flow, while any other parameter changes only the source's value.
                    // For example, with inherited Url holding a for both flows and b on the
                    // source, both flows become b.
                    if (!parameterData.getCpiIFlowTechnicalNameToValue().get(childIFlow.getName()).equals(cpiExternalConfiguration.getParameterValue()) && parameterData.getCpiIFlowDistributionConfigurationParameterMetadata().isInheritFromSource()) {
                        parameterData.getCpiIFlowTechnicalNameToValue().replaceAll((a, b) -> cpiExternalConfiguration.getParameterValue());
                        isChanged = true;
                    } else if (!parameterData.getCpiIFlowTechnicalNameToValue().get(childIFlow.getName()).equals(cpiExternalConfiguration.getParameterValue())) {
                        parameterData.getCpiIFlowTechnicalNameToValue().replace(childIFlow.getName(), cpiExternalConfiguration.getParameterValue());
                        isChanged = true;
                    }
                    // Matched names are removed from the map. The names left afterwards are
                    // parameters the source no longer has, and they are dropped from the model.
                    parameterNameToParameterDataMap.remove(cpiExternalConfiguration.getParameterKey());
                } else {
                    // A parameter that is new on the source is added with the source's value for
                    // the source and for every target name.
                    CpiIFlowDistributionConfigurationParameterData newParameterData = new CpiIFlowDistributionConfigurationParameterData();
                    newParameterData.setCpiIFlowDistributionConfigurationParameterMetadata(new CpiIFlowDistributionConfigurationParameterMetadata(cpiExternalConfiguration.getParameterKey(), cpiExternalConfiguration.getDataType()));
                    Map<String, String> cpiIFlowTechnicalNameToValue = new LinkedHashMap<>();
                    cpiIFlowTechnicalNameToValue.put(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName(), cpiExternalConfiguration.getParameterValue());
                    for (String targetIFlowName : targetIFlowNames) {
                        cpiIFlowTechnicalNameToValue.put(targetIFlowName, cpiExternalConfiguration.getParameterValue());
                    }
                    newParameterData.setCpiIFlowTechnicalNameToValue(cpiIFlowTechnicalNameToValue);
                    cpiIFlowDistributionConfigModel.getDistributionConfigurationParameters().add(newParameterData);
                    isChanged = true;
                }
            }
            if (CollectionUtils.isNotEmpty(parameterNameToParameterDataMap.values())) {
                cpiIFlowDistributionConfigModel.getDistributionConfigurationParameters().removeAll(parameterNameToParameterDataMap.values());
                isChanged = true;
            }
        }

        // Only the deleted flag is saved.
        if (markAsDeleted) {
            distributionConfiguration.setDeleted(true);
            trackedObjectDao.update(distributionConfiguration, batchMode);
            return distributionConfiguration;
        }

        // State is checked against the latest undeleted targets, and warnings are recomputed for
        // every target name, pending ones included.
        fullCheckCpiIFlowDistributionConfigModel(distributionConfiguration.getOrganizationId(), distributionConfiguration.getAgentId(), cpiIFlowDistributionConfigModel, lastVersionNotDeletedTargetIFlows, targetIFlowNames, batchMode);

        // A new version takes its author from the source's latest version and links the latest
        // undeleted targets plus the latest source. The scheduled link changes below are not
        // needed on that path.
        if (isChanged) {
            TrackedObject lastVersionOfSourceIFlow = iFlowNameToLastVersionIFlows.get(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName());
            String changeBy = lastVersionOfSourceIFlow.getChangeBy();
            List<String> childIFlowIds = getValuesList(lastVersionNotDeletedTargetIFlows, TrackedObject::getId);
            childIFlowIds.add(iFlowNameToLastVersionIFlows.get(cpiIFlowDistributionConfigModel.getSourceIFlowTechnicalName()).getId());
            return createNewVersionOfDistributionConfiguration(
                distributionConfiguration,
                cpiIFlowDistributionConfigModel,
                childIFlowIds,
                changeBy,
                batchMode
            );
        }

        // Without parameter changes the same version is kept: links to deleted targets are removed
        // and links to newer versions are added. The model is written back in place, since its
        // actual ids, pending list and warnings may still have changed.
        for (String deletedTargetObjectId : deletedTargetObjectIds) {
            trackedObjectDao.deleteTrackedObjectLink(distributionConfiguration.getId(), deletedTargetObjectId, batchMode);
        }
        for (String newObjectVersionId : newObjectVersionIds) {
            trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(distributionConfiguration.getId(), newObjectVersionId, batchMode);
        }
        payload.decompress();
        payload.setPayload(getPayloadFromCpiIFlowDistributionConfig(cpiIFlowDistributionConfigModel));
        payload.compress();

        blobStoreEntryDao.update(payload, batchMode);
        return distributionConfiguration;
    }

    /**
     * Writes a new version that keeps the old name and package and stores the given model in a new
     * blob. It hands both to the base class to chain the versions and then links each given child.
     * The agent must exist.
     */
    private TrackedObject createNewVersionOfDistributionConfiguration(
        TrackedObject oldDistributionConfiguration,
        CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel,
        List<String> childIFlowIds,
        String changeBy,
        boolean batchMode) throws IOException {

        Agent agent = agentDao.getByIdAndOrganizationId(oldDistributionConfiguration.getAgentId(), oldDistributionConfiguration.getOrganizationId(), batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", oldDistributionConfiguration.getAgentId()));
        }

        TrackedObject newDistributionConfiguration = CpiTrackedObjectsFactory.createCpiIFlowDistributionConfigTrackedObject(agent, oldDistributionConfiguration.getName(), oldDistributionConfiguration.getSwcName(), changeBy);
        BlobStoreEntry payload = trackedObjectsUtilsService.createBlobStoreEntryForCpiIFlowDistributionConfig(cpiIFlowDistributionConfigModel, newDistributionConfiguration, oldDistributionConfiguration.getOrganizationId());
        newDistributionConfiguration.setPayloadId(payload.getId());
        newDistributionConfiguration.setPayloadEntry(payload);

        createNewVersionAndUpdatePrevious(
            oldDistributionConfiguration,
            newDistributionConfiguration,
            payload,
            null,
            licensePersistenceService.getProductLicense(oldDistributionConfiguration.getOrganizationId(), batchMode),
            batchMode
        );
        // Children are linked after the version is created, so the links point at the new id.
        for (String childIFlowId : childIFlowIds) {
            trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(newDistributionConfiguration.getId(), childIFlowId, batchMode);
        }

        return newDistributionConfiguration;
    }

    /**
     * Runs both warning checks. They write separate fields of the model, and the
     * external-configuration check leaves the actual-id map that the state check reads untouched.
     */
    private void fullCheckCpiIFlowDistributionConfigModel(
        String organizationId,
        String agentId,
        CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel,
        List<TrackedObject> targetIFlows,
        Set<String> updatedIFlowNames,
        boolean batchMode) {
        checkStateOfRelatedIFlows(targetIFlows, cpiIFlowDistributionConfigModel);
        checkExternalConfigurationOfRelatedIFlows(organizationId, agentId, cpiIFlowDistributionConfigModel, updatedIFlowNames, batchMode);
    }

    /**
     * Builds the first model: the source name, an empty pending list, one parameter per external
     * configuration entry of the source holding only the source's value, an actual-id map with
     * just the source id, and no warnings. An empty or null configuration list gives no
     * parameters.
     */
    private CpiIFlowDistributionConfig createCpiIFlowDistributionConfigModel(TrackedObject sourceIFlowTrackedObject, boolean batchMode) {
        CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel = new CpiIFlowDistributionConfig();
        cpiIFlowDistributionConfigModel.setSourceIFlowTechnicalName(sourceIFlowTrackedObject.getName());
        cpiIFlowDistributionConfigModel.setCpiIFlowMetaDataList(new ArrayList<>());
        List<CpiIFlowDistributionConfigurationParameterData> distributionConfigurationParameters = new ArrayList<>();
        TrackedObject iFlowConfigurationTrackedObject = getIFlowConfigurationTrackedObject(sourceIFlowTrackedObject.getOrganizationId(), sourceIFlowTrackedObject.getAgentId(), sourceIFlowTrackedObject.getId(), batchMode);
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetriever.getCpiExternalConfigurationsByTrackedObject(iFlowConfigurationTrackedObject, batchMode);
        if (CollectionUtils.isNotEmpty(cpiExternalConfigurations)) {
            for (CpiExternalConfiguration cpiExternalConfiguration : cpiExternalConfigurations) {
                CpiIFlowDistributionConfigurationParameterMetadata cpiIFlowDistributionConfigurationParameterMetadata = new CpiIFlowDistributionConfigurationParameterMetadata(cpiExternalConfiguration.getParameterKey(), cpiExternalConfiguration.getDataType());
                Map<String, String> iFlowTechnicalNameToValue = new LinkedHashMap<>();
                iFlowTechnicalNameToValue.put(sourceIFlowTrackedObject.getName(), cpiExternalConfiguration.getParameterValue());
                CpiIFlowDistributionConfigurationParameterData cpiIFlowDistributionConfigurationParameterData =
                    new CpiIFlowDistributionConfigurationParameterData(cpiIFlowDistributionConfigurationParameterMetadata, iFlowTechnicalNameToValue);
                distributionConfigurationParameters.add(cpiIFlowDistributionConfigurationParameterData);
            }
        }
        cpiIFlowDistributionConfigModel.setDistributionConfigurationParameters(distributionConfigurationParameters);
        // Recording the source id as its actual id lets later reconciliation notice when the
        // source has moved to another version.
        cpiIFlowDistributionConfigModel.setTechnicalNameToActualObjectIdMap(new LinkedHashMap<>());
        cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().put(sourceIFlowTrackedObject.getName(), sourceIFlowTrackedObject.getId());
        cpiIFlowDistributionConfigModel.setTechnicalNameToExternalConfigurationWarningsMap(new LinkedHashMap<>());
        return cpiIFlowDistributionConfigModel;
    }

    /**
     * Recomputes external-configuration warnings for the given names by comparing the model's
     * values with each flow's current external configuration on the agent. Old warnings for these
     * names are removed first, and a name ends up with a warning only when a difference is found.
     * Warnings of other names stay.
     */
    private void checkExternalConfigurationOfRelatedIFlows(String organizationId,
                                                           String agentId,
                                                           CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel,
                                                           Set<String> updatedIFlowNames,
                                                           boolean batchMode) {
        for (String updatedIFlowName : updatedIFlowNames) {
            cpiIFlowDistributionConfigModel.getTechnicalNameToExternalConfigurationWarningsMap().remove(updatedIFlowName);
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(CPI_IFLOW));
        trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(updatedIFlowNames));

        List<TrackedObject> iFlows = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        Map<String, Map<String, PairOfStrings>> technicalNameToParameterNameToParameterValueAndDataTypeMapMap = new HashMap<>();//parameter key - value + data type
        // Each latest undeleted flow found contributes a map from parameter key to its current
        // value and data type.
        for (TrackedObject iFlow : iFlows) {
            TrackedObject iFlowConfigurationTrackedObject = getIFlowConfigurationTrackedObject(iFlow.getOrganizationId(), iFlow.getAgentId(), iFlow.getId(), batchMode);
            List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetriever.getCpiExternalConfigurationsByTrackedObject(iFlowConfigurationTrackedObject, batchMode);
            technicalNameToParameterNameToParameterValueAndDataTypeMapMap.put(
                iFlow.getName(),
                buildMapFromList(
                    cpiExternalConfigurations,
                    CpiExternalConfiguration::getParameterKey,
                    cpiExternalConfiguration -> new PairOfStrings(cpiExternalConfiguration.getParameterValue(), cpiExternalConfiguration.getDataType())
                )
            );
        }
        Set<String> existentIFlowNames = getValuesSet(iFlows, TrackedObject::getName);
        // Names with no such flow are treated as having no parameters at all.
        Set<String> notExistentIFlowNames = SetUtils.difference(updatedIFlowNames, existentIFlowNames);

        Map<String, List<String>> iFlowNameToExternalConfigurationWarningsMap = new HashMap<>();
        for (String updatedIFlowName : updatedIFlowNames) {
            iFlowNameToExternalConfigurationWarningsMap.put(updatedIFlowName, new ArrayList<>());
        }

        // For each model parameter and flow: a key absent on the flow gives 'was added', a
        // different value gives 'was changed', and an equal value with a different type gives
        // 'data type was changed'. A null model value counts as an empty string. Each compared key
        // is removed from the flow's map.
        for (CpiIFlowDistributionConfigurationParameterData cpiIFlowDistributionConfigurationParameterData : cpiIFlowDistributionConfigModel.getDistributionConfigurationParameters()) {
            String parameterName = cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().getParameterName();
            String dataType = cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().getDataType();
            for (Map.Entry<String, String> iFlowNameToParameterValue : cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().entrySet()) {
                String iFlowName = iFlowNameToParameterValue.getKey();
                String parameterValue = iFlowNameToParameterValue.getValue() != null ? iFlowNameToParameterValue.getValue() : "";
                if (technicalNameToParameterNameToParameterValueAndDataTypeMapMap.containsKey(iFlowName)) {
                    if (!technicalNameToParameterNameToParameterValueAndDataTypeMapMap.get(iFlowName).containsKey(parameterName)) {
                        iFlowNameToExternalConfigurationWarningsMap.get(iFlowName).add(String.format("Parameter %s was added.", parameterName));
                        continue;
                    }
                    String originalParameterValue = technicalNameToParameterNameToParameterValueAndDataTypeMapMap.get(iFlowName).get(parameterName).getLeft();
                    String originalParameterDataType = technicalNameToParameterNameToParameterValueAndDataTypeMapMap.get(iFlowName).get(parameterName).getRight();
                    if (!parameterValue.equals(originalParameterValue)) {
                        iFlowNameToExternalConfigurationWarningsMap.get(iFlowName).add(String.format("Parameter %s was changed.", parameterName));
                    } else if (!dataType.equals(originalParameterDataType)) {
                        iFlowNameToExternalConfigurationWarningsMap.get(iFlowName).add(String.format("Parameter data type %s was changed.", parameterName));
                    }
                    technicalNameToParameterNameToParameterValueAndDataTypeMapMap.get(iFlowName).remove(parameterName);
                }
            }
            // A name with no flow gets an 'added' line for every parameter.
            for (String notExistentIFlowName : notExistentIFlowNames) {
                iFlowNameToExternalConfigurationWarningsMap.get(notExistentIFlowName).add(String.format("Parameter %s was added.", parameterName));
            }
        }
        // Keys still left on a flow exist there but not in the model, so they are reported as
        // deleted.
        for (Map.Entry<String, Map<String, PairOfStrings>> technicalNameToParameterNameToParameterValueAndDataTypeMap : technicalNameToParameterNameToParameterValueAndDataTypeMapMap.entrySet()) {
            String iFlowName = technicalNameToParameterNameToParameterValueAndDataTypeMap.getKey();
            for (String parameterName : technicalNameToParameterNameToParameterValueAndDataTypeMap.getValue().keySet()) {
                iFlowNameToExternalConfigurationWarningsMap.get(iFlowName).add(String.format("Parameter %s was deleted, remove it manually from cpi.", parameterName));
            }
        }

        // Lines are joined with newlines. Example: model Timeout 30 against a flow with Timeout 60
        // plus Extra gives 'Parameter Timeout was changed.' and 'Parameter Extra was deleted,
        // remove it manually from cpi.' on two lines.
        for (Map.Entry<String, List<String>> iFlowNameToExternalConfigurationWarnings : iFlowNameToExternalConfigurationWarningsMap.entrySet()) {
            if (!CollectionUtils.isEmpty(iFlowNameToExternalConfigurationWarnings.getValue())) {
                cpiIFlowDistributionConfigModel.getTechnicalNameToExternalConfigurationWarningsMap().put(iFlowNameToExternalConfigurationWarnings.getKey(), join(iFlowNameToExternalConfigurationWarnings.getValue(), "\n"));
            }
        }
    }

    /**
     * Lists the targets whose id differs from the actual id recorded under their name, including
     * targets with no recorded id. Example: Orders_EU with id 42 and recorded id 41 produces a
     * message naming Orders_EU. When there are no mismatches, the message is cleared.
     */
    private void checkStateOfRelatedIFlows(List<TrackedObject> targetIFlows, CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel) {
        Set<String> namesOfNotUpToDatedIFlows = new HashSet<>();
        for (TrackedObject targetIFlow : targetIFlows) {
            if (!targetIFlow.getId().equals(cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().get(targetIFlow.getName()))) {
                namesOfNotUpToDatedIFlows.add(targetIFlow.getName());
            }
        }
        if (CollectionUtils.isNotEmpty(namesOfNotUpToDatedIFlows)) {
            cpiIFlowDistributionConfigModel.setChangeStateWarningMessage(String.format("List of target flows that have different state from source iFlow: %s", join(namesOfNotUpToDatedIFlows, ", ")));
        } else {
            cpiIFlowDistributionConfigModel.setChangeStateWarningMessage(null);
        }
    }

    /**
     * When the id held by a result entry has a successor, resolves it to the latest version found
     * by name. No match fails, and a deleted latest version fails too.
     */
    private TrackedObject getLastVersionOfCpiIFlowDistributionConfiguration(String organizationId, UpdateTargetIFlowsFromDistributionConfigurationResultEntry updateResultEntry, boolean batchMode) {
        TrackedObject cpiIFlowDistributionConfiguration = trackedObjectDao.getByIdAndOrganizationId(updateResultEntry.getCpiIFlowDistributionConfigurationId(), organizationId, batchMode);
        if (cpiIFlowDistributionConfiguration == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", updateResultEntry.getCpiIFlowDistributionConfigurationId()));
        }

        TrackedObject lastVersionCpiIFlowDistributionConfiguration = null;
        if (cpiIFlowDistributionConfiguration.getNextVersionId() != null) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(cpiIFlowDistributionConfiguration.getAgentId());
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(cpiIFlowDistributionConfiguration.getName()));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            List<TrackedObject> distributionConfigurations = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            if (CollectionUtils.isNotEmpty(distributionConfigurations)) {
                lastVersionCpiIFlowDistributionConfiguration = distributionConfigurations.get(0);
            }
        }
        // An outdated version with no latest object under its name means the version chain cannot
        // be followed.
        if (cpiIFlowDistributionConfiguration.getNextVersionId() != null && lastVersionCpiIFlowDistributionConfiguration == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", cpiIFlowDistributionConfiguration.getNextVersionId()));
        }
        if (cpiIFlowDistributionConfiguration.getNextVersionId() != null) {
            cpiIFlowDistributionConfiguration = lastVersionCpiIFlowDistributionConfiguration;
        }
        if (cpiIFlowDistributionConfiguration.isDeleted()) {
            throw new ApplicationException(String.format("Cpi iFlow distribution configuration with name %s was deleted", cpiIFlowDistributionConfiguration.getName()));
        }

        return cpiIFlowDistributionConfiguration;
    }


    /**
     * Creates each pending target on the remote service from a copy of the source bundle. The copy
     * gets the target's technical name and displayed name; the displayed name is the pending one,
     * or the technical name when none is pending. The flow is created in the source's package with
     * the source's description, then given its external configuration. Each failure is recorded as
     * an upload error and the loop continues.
     */
    private void createTargetIFlows(TrackedObject sourceObject,
                                    Agent agent,
                                    Set<String> iFlowNamesForAdding,
                                    CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel,
                                    String description,
                                    byte[] bundledModel,
                                    UpdateTargetIFlowsFromDistributionConfigurationResultEntry updateResult,
                                    Map<String, String> deployTaskIdToIFlowNameMap) {
        Map<String, String> technicalNameToDisplayedNameMap = buildMapFromList(
            cpiIFlowDistributionConfigModel.getCpiIFlowMetaDataList(),
            CpiIFlowMetaData::getIflowTechnicalName,
            CpiIFlowMetaData::getIflowDisplayedName
        );
        for (String iFlowName : iFlowNamesForAdding) {
            try {
                byte[] localBundledModel = Arrays.copyOf(bundledModel, bundledModel.length); //each target iFlow is built from its own copy of the source model
                IFlowModel iFlowModel = IFlowModel.create(sourceObject.getName(), localBundledModel);
                replacePartsOfIFlowIfNeeds(iFlowModel, new IFlowModelParser.IFlowModelReplacementParameters(
                    false,
                    iFlowModel.getTechnicalName(),
                    iFlowName,
                    technicalNameToDisplayedNameMap.getOrDefault(iFlowName, iFlowName),
                    SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA,
                    false,
                    false,
                    null,
                    null,
                    null
                ));

                CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                    .id(iFlowName)
                    .name(technicalNameToDisplayedNameMap.getOrDefault(iFlowName, iFlowName))
                    .description(description)
                    .packageExternalId(sourceObject.getDeserializedAdditionalData().getPackageExternalId())
                    .packageTechnicalName(sourceObject.getDeserializedAdditionalData().getPackageTechnicalName())
                    .bundledModel(iFlowModel.getBundledModel())
                    .build();

                cpiIntegrationFlowClient.createIFlow(requestContextCreationService.createRequestContext(agent), createIFlowRequest);
                uploadExternalConfigurations(agent, iFlowName, cpiIFlowDistributionConfigModel);
                // When deployment is enabled, the created flow is found in the package listing to
                // get its external id. The returned task id is mapped to the flow's technical name
                // for polling. If the lookup finds nothing, that flow gets an upload error.
                if (cpiIFlowDistributionConfigModel.isDeployUploadedObjects()) {
                    CpiIntegrationObjectData targetCpiIntegrationObjectData = getIFlowData(
                        agent,
                        sourceObject.getDeserializedAdditionalData().getPackageTechnicalName(),
                        sourceObject.getDeserializedAdditionalData().getPackageDisplayedName(),
                        sourceObject.getDeserializedAdditionalData().getPackageExternalId(),
                        iFlowName
                    );
                    if (targetCpiIntegrationObjectData == null) {
                        throw new ApplicationException(String.format("Cannot load cpi iFlow with name %s", iFlowName));
                    }
                    deployTaskIdToIFlowNameMap.put(
                        cpiIntegrationFlowClient.deployIFlow(requestContextCreationService.createRequestContext(agent), sourceObject.getDeserializedAdditionalData().getPackageExternalId(),
                            targetCpiIntegrationObjectData.getExternalId(), targetCpiIntegrationObjectData.getTechnicalName()),
                        targetCpiIntegrationObjectData.getTechnicalName()
                    );

                }
            } catch (Exception ex) {
                log.error(String.format("Error occurred during creation %s iFlow: %s", iFlowName, getMessage(ex)), ex);
                updateResult.getTargetIflowUploadErrorsMap().put(iFlowName, String.format("Error occurred during creation %s iFlow: %s", iFlowName, getMessage(ex)));
            }
        }
    }

    /**
     * Updates linked targets. Content is replaced only when the flow's id differs from its
     * recorded actual id. External configuration is uploaded only when the flow has warnings.
     * Deployment starts whenever it is enabled, even if nothing was changed. One request context
     * is reused for all flows.
     */
    private void updateTargetIFlows(TrackedObject sourceObject,
                                    Agent agent,
                                    Set<String> iFlowNamesForUpdating,
                                    CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel,
                                    Map<String, TrackedObject> nameToIFlowMap,
                                    byte[] bundledModel,
                                    UpdateTargetIFlowsFromDistributionConfigurationResultEntry updateResult,
                                    Map<String, String> deployTaskIdToIFlowNameMap) {
        RequestContext commonClientWrapperEntity = requestContextCreationService.createRequestContext(agent);
        for (String iFlowName : iFlowNamesForUpdating) {
            try {
                String actualIFlowId = cpiIFlowDistributionConfigModel.getTechnicalNameToActualObjectIdMap().get(iFlowName);
                TrackedObject oldVersionIFlow = nameToIFlowMap.get(iFlowName);
                // Equal ids mean no source change has reset the record since this target's id was
                // last stored, so the content is left as is.
                if (!oldVersionIFlow.getId().equals(actualIFlowId)) {
                    byte[] localBundledModel = Arrays.copyOf(bundledModel, bundledModel.length); //each target iFlow is built from its own copy of the source model
                    IFlowModel iFlowModel = IFlowModel.create(sourceObject.getName(), localBundledModel);
                    replacePartsOfIFlowIfNeeds(iFlowModel, new IFlowModelParser.IFlowModelReplacementParameters(
                        false,
                        iFlowModel.getTechnicalName(),
                        iFlowName,
                        oldVersionIFlow.getDisplayedName(),
                        SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA,
                        false,
                        false,
                        null,
                        null,
                        null
                    ));

                    // The update keeps the flow's own external id, displayed name and package, and
                    // sends no description.
                    UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                        .id(oldVersionIFlow.getExternalId())
                        .name(oldVersionIFlow.getDisplayedName())
                        .description(null)
                        .packageExternalId(oldVersionIFlow.getDeserializedAdditionalData().getPackageExternalId())
                        .packageTechnicalName(oldVersionIFlow.getDeserializedAdditionalData().getPackageTechnicalName())
                        .bundledModel(iFlowModel.getBundledModel())
                        .build();
                    cpiIntegrationFlowClient.updateIFlow(commonClientWrapperEntity, updateIFlowRequest);
                }
                if (cpiIFlowDistributionConfigModel.getTechnicalNameToExternalConfigurationWarningsMap().containsKey(iFlowName)) {
                    uploadExternalConfigurations(agent, iFlowName, cpiIFlowDistributionConfigModel);
                }

                if (cpiIFlowDistributionConfigModel.isDeployUploadedObjects()) {
                    deployTaskIdToIFlowNameMap.put(
                        cpiIntegrationFlowClient.deployIFlow(
                            commonClientWrapperEntity,
                            oldVersionIFlow.getDeserializedAdditionalData().getPackageExternalId(),
                            oldVersionIFlow.getExternalId(),
                            oldVersionIFlow.getName()
                        ),
                        oldVersionIFlow.getName()
                    );
                }
            } catch (Exception ex) {
                log.error(String.format("Error occurred during updating %s iFlow: %s", iFlowName, getMessage(ex)), ex);
                updateResult.getTargetIflowUploadErrorsMap().put(iFlowName, String.format("Error occurred during updating %s iFlow: %s", iFlowName, getMessage(ex)));
            }
        }
    }

    /**
     * Sends one entry per model parameter, carrying the value stored for this flow and the
     * parameter's data type, in a single upload for the flow name. A parameter with no value for
     * the flow is sent with a null value.
     */
    private void uploadExternalConfigurations(Agent agent, String iFlowName, CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel) {
        List<CpiExternalConfiguration> cpiExternalConfigurations = new ArrayList<>();
        for (CpiIFlowDistributionConfigurationParameterData cpiIFlowDistributionConfigurationParameterData : cpiIFlowDistributionConfigModel.getDistributionConfigurationParameters()) {
            CpiExternalConfiguration cpiExternalConfiguration = new CpiExternalConfiguration();
            cpiExternalConfiguration.setParameterKey(cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().getParameterName());
            cpiExternalConfiguration.setParameterValue(cpiIFlowDistributionConfigurationParameterData.getCpiIFlowTechnicalNameToValue().get(iFlowName));
            cpiExternalConfiguration.setDataType(cpiIFlowDistributionConfigurationParameterData.getCpiIFlowDistributionConfigurationParameterMetadata().getDataType());
            cpiExternalConfigurations.add(cpiExternalConfiguration);
        }
        integrationContentClient.uploadCpiExternalConfiguration(requestContextCreationService.createRequestContext(agent), iFlowName, cpiExternalConfigurations);
    }

    /**
     * Returns the first flow in the package listing whose technical name matches, or null.
     */
    private CpiIntegrationObjectData getIFlowData(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        String artifactTechnicalName) {
        List<CpiIntegrationObjectData> artifactsInThePackage = cpiClientsDecorator.getIFlowsByPackage(agent, packageTechnicalName, packageDisplayedName, packageExternalId);

        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;
        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            if (artifact.getTechnicalName().equals(artifactTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }
        if (artifactCpiIntegrationObjectData != null) {
            return artifactCpiIntegrationObjectData;
        } else {
            return null;
        }
    }

    /**
     * Applies a change to the shared result under a per-key Hazelcast lock: read, apply, put back,
     * then unlock in a finally, so the lock is released even if the callback throws. When the lock
     * is not obtained within the timeout, or the wait is interrupted, only a log entry is written
     * and the change is not applied. On interruption the interrupt flag is restored.
     */
    private void processUpdatingResult(String requestId,
                                       Callback<UpdateTargetIFlowsFromDistributionConfigurationResult> resultProcessor,
                                       long timeout,
                                       TimeUnit timeUnit,
                                       String lockTimeoutErrorMessage,
                                       String interruptedExceptionErrorMessage) {
        try {
            IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateResultsMap = hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
            System.nanoTime();
            if (updateResultsMap.tryLock(requestId, timeout, timeUnit)) {
                try {
                    UpdateTargetIFlowsFromDistributionConfigurationResult result = updateResultsMap.get(requestId);
                    resultProcessor.apply(result);
                    updateResultsMap.put(requestId, result);
                } finally {
                    updateResultsMap.unlock(requestId);
                }
            } else {
                log.error(lockTimeoutErrorMessage);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            log.error(String.format("%s: %s", interruptedExceptionErrorMessage, ex.getMessage()), ex);
        }
    }
}
