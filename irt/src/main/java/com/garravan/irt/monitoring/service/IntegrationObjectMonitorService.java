/*
 * Manages integration object monitors for one organization: looking them up, creating, updating
 * and deleting them. Lookups fetch monitors from the DAO, then attach their integration objects
 * loaded in one batch search. Creation first validates the integration object. For IFLOW objects
 * it stores CPI download options; for any other type it also sends a request that adds the SAP log
 * module to the object's scenario. That request goes synchronously through the
 * `direct:piScenarioPreparationRoute` Camel endpoint and is tagged with a fresh UUID, which is
 * returned to callers that need it. Every method in this class sets `batchMode` to false before
 * passing it on.
 */
package com.garravan.irt.monitoring.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageRunStepDao;
import com.garravan.irt.monitoring.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;
import com.garravan.irt.monitoring.dto.request.CreateIntegrationObjectMonitorRequest;
import com.garravan.irt.monitoring.dto.request.UpdateIntegrationObjectMonitorRequest;
import com.garravan.irt.pro.dto.prodcomponent.AddProModuleRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioPreparationRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequestList;
import com.garravan.irt.pro.integration.util.IntegrationConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class IntegrationObjectMonitorService {

    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectMonitorService.class);

    private final IntegrationObjectMonitorDao integrationObjectMonitorDao;
    private final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao;
    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;
    private final UserServiceFacade userService;
    /**
     * Used only to push scenario update requests into the Camel route, with an InOut exchange.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Filters by agent id within the organization, then fills each monitor's integration object
     * before returning.
     */
    public List<IntegrationObjectMonitor> getIntegrationObjectMonitors(String agentId, String organizationId) {
        log.debug("#getIntegrationObjectMonitors(String agentId, String organizationId): {}, {}", agentId, organizationId);
        boolean batchMode = false;
        IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria = new IntegrationObjectMonitorSearchCriteria(organizationId);
        integrationObjectMonitorSearchCriteria.setAgentId(agentId);
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorDao.searchByCriteria(integrationObjectMonitorSearchCriteria, batchMode);
        initIntegrationObjectMonitors(integrationObjectMonitors, organizationId, batchMode);
        return integrationObjectMonitors;
    }

    /**
     * Only a monitor that belongs to the given organization is found; otherwise an
     * ApplicationException naming the id is thrown.
     */
    public IntegrationObjectMonitor getIntegrationObjectMonitorById(String integrationObjectMonitorId, String organizationId) {
        log.debug("#getIntegrationObjectMonitorById(String integrationObjectMonitorId, String organizationId): {}, {}", integrationObjectMonitorId, organizationId);
        boolean batchMode = false;
        IntegrationObjectMonitor integrationObjectMonitor = integrationObjectMonitorDao.getByIdAndOrganizationId(integrationObjectMonitorId, organizationId, batchMode);
        if (integrationObjectMonitor == null) {
            throw new ApplicationException(String.format("Can't find Integration Object Monitor by id %s", integrationObjectMonitorId));
        }
        initIntegrationObjectMonitors(Collections.singletonList(integrationObjectMonitor), organizationId, batchMode);
        return integrationObjectMonitor;
    }

    /**
     * Returns whatever the criteria search yields for these ids in the organization, each one
     * enriched with its integration object.
     */
    public List<IntegrationObjectMonitor> getIntegrationObjectMonitorsByIds(List<String> integrationObjectMonitorIds, String organizationId) {
        log.debug("#getIntegrationObjectMonitorsByIds(List<String> integrationObjectMonitorIds, String organizationId): {}, {}",
            integrationObjectMonitorIds, organizationId);
        boolean batchMode = false;
        IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria = new IntegrationObjectMonitorSearchCriteria(organizationId);
        integrationObjectMonitorSearchCriteria.setIds(integrationObjectMonitorIds);
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorDao.searchByCriteria(integrationObjectMonitorSearchCriteria, batchMode);
        initIntegrationObjectMonitors(integrationObjectMonitors, organizationId, batchMode);
        return integrationObjectMonitors;
    }

    /**
     * Validation runs before anything is written. Because the module request is sent inside this
     * transaction, an unchecked exception from it (for example a Camel execution failure or a
     * failed Assert) makes Spring's default rollback undo the insert.
     */
    @Transactional
    public void createIntegrationObjectMonitor(CreateIntegrationObjectMonitorRequest createIntegrationObjectMonitorRequest, String organizationId) {
        log.debug("#createIntegrationObjectMonitor(CreateIntegrationObjectMonitorRequest createIntegrationObjectMonitorRequest, String organizationId): {}, {}",
            createIntegrationObjectMonitorRequest, organizationId);
        boolean batchMode = false;
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(
            createIntegrationObjectMonitorRequest.getIntegrationObjectId(),
            organizationId,
            batchMode
        );
        validateIntegrationObject(integrationObject);
        IntegrationObjectMonitor integrationObjectMonitor = new IntegrationObjectMonitor();
        integrationObjectMonitor.setOrganizationId(organizationId);
        integrationObjectMonitor.setIntegrationObjectId(createIntegrationObjectMonitorRequest.getIntegrationObjectId());
        integrationObjectMonitor.setPersistencePeriod(createIntegrationObjectMonitorRequest.getPersistencePeriod());
        // For example, an IFLOW gets all five CPI download flags from the request, while an ICO
        // leaves them at whatever the new monitor defaults to.
        if (IntegrationObjectType.IFLOW.equals(integrationObject.getObjectType())) {
            integrationObjectMonitor.initCpiOptions(
                createIntegrationObjectMonitorRequest.isDownloadAttachments(),
                createIntegrationObjectMonitorRequest.isDownloadPersistedMessages(),
                createIntegrationObjectMonitorRequest.isDownloadMessageProcessingLogs(),
                createIntegrationObjectMonitorRequest.isDownloadDataStoreEntries(),
                createIntegrationObjectMonitorRequest.isDownloadCustomHeaders()
            );
        }
        integrationObjectMonitorDao.insert(integrationObjectMonitor, batchMode);
        // Runs after the insert, so the module request is only sent once the monitor row has been
        // written in this transaction.
        if (!IntegrationObjectType.IFLOW.equals(integrationObject.getObjectType())) {
            addModules(Collections.singletonList(integrationObject), organizationId, batchMode);
        }
    }

    /**
     * Only the persistence period and, for IFLOWs, the CPI options change. The monitored
     * integration object stays the same, and no module request is sent.
     */
    @Transactional
    public void updateIntegrationObjectMonitor(UpdateIntegrationObjectMonitorRequest updateIntegrationObjectMonitorRequest, String organizationId) {
        log.debug("#updateIntegrationObjectMonitor(UpdateIntegrationObjectMonitorRequest updateIntegrationObjectMonitorRequest, String organizationId): {}, {}",
            updateIntegrationObjectMonitorRequest, organizationId);
        boolean batchMode = false;
        IntegrationObjectMonitor integrationObjectMonitor = integrationObjectMonitorDao.getByIdAndOrganizationId(updateIntegrationObjectMonitorRequest.getId(), organizationId, batchMode);
        if (integrationObjectMonitor == null) {
            throw new ApplicationException(String.format("Can't find Integration Object Monitor by id %s", updateIntegrationObjectMonitorRequest.getId()));
        }
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(
            integrationObjectMonitor.getIntegrationObjectId(),
            organizationId,
            batchMode
        );
        integrationObjectMonitor.setPersistencePeriod(updateIntegrationObjectMonitorRequest.getPersistencePeriod());
        if (IntegrationObjectType.IFLOW.equals(integrationObject.getObjectType())) {
            integrationObjectMonitor.initCpiOptions(
                updateIntegrationObjectMonitorRequest.isDownloadAttachments(),
                updateIntegrationObjectMonitorRequest.isDownloadPersistedMessages(),
                updateIntegrationObjectMonitorRequest.isDownloadMessageProcessingLogs(),
                updateIntegrationObjectMonitorRequest.isDownloadDataStoreEntries(),
                updateIntegrationObjectMonitorRequest.isDownloadCustomHeaders()
            );
        }
        integrationObjectMonitorDao.update(integrationObjectMonitor, batchMode);
    }

    /**
     * The monitor is first checked to exist in this organization, so ids from another organization
     * are rejected before anything is deleted.
     */
    @Transactional
    public void deleteIntegrationObjectMonitor(String id, String organizationId) {
        log.debug("#deleteIntegrationObjectMonitor(String id, String organizationId): {}, {}", id, organizationId);
        boolean batchMode = false;
        IntegrationObjectMonitor integrationObjectMonitor = integrationObjectMonitorDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (integrationObjectMonitor == null) {
            throw new ApplicationException(String.format("Can't find Integration Object Monitor by id %s", id));
        }
        // Run-step rows for the monitor are deleted before the monitor itself, so none are left
        // pointing at a removed monitor.
        cpiMonitoredMessageRunStepDao.deleteByIntegrationObjectMonitorIds(Collections.singletonList(id), batchMode);
        integrationObjectMonitorDao.deleteByIds(Collections.singletonList(id), batchMode);
    }

    /**
     * Loads the monitors by id, then their integration objects by the collected integration object
     * ids, and sends one module request covering all of them. If the search finds no integration
     * objects, the request list is empty and the Assert in the send step throws
     * IllegalArgumentException.
     */
    public String addModulesAndReturnRequestId(List<String> integrationObjectMonitorIds, String organizationId) {
        log.debug("#addModules(List<String> integrationObjectMonitorIds, String organizationId): {}, {}", integrationObjectMonitorIds, organizationId);
        boolean batchMode = false;
        IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria = new IntegrationObjectMonitorSearchCriteria(organizationId);
        integrationObjectMonitorSearchCriteria.setIds(integrationObjectMonitorIds);
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorDao.searchByCriteria(integrationObjectMonitorSearchCriteria, batchMode);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Utils.getValuesList(integrationObjectMonitors, IntegrationObjectMonitor::getIntegrationObjectId));
        List<IntegrationObject> integrationObjects = integrationObjectServiceFacade.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        return addModules(integrationObjects, organizationId, batchMode);
    }

    /**
     * Rejects objects that cannot be monitored. An ICO is rejected when its wildcard flag is TRUE
     * and its wildcard side is SENDER. A null flag counts as false through Boolean.TRUE.equals.
     * Receiver agreements and receiver determinations are always rejected. For example, an ICO
     * whose wildcard side is RECEIVER passes the first check but still needs a scenario id.
     */
    private void validateIntegrationObject(IntegrationObject integrationObject) {
        if (IntegrationObjectType.ICO.equals(integrationObject.getObjectType())) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            if (Boolean.TRUE.equals(proIntegrationObjectData.getDeserializedAdditionalData().getWildcard())
                && proIntegrationObjectData.getDeserializedAdditionalData().getWildcardSide().equals(ChannelDirection.SENDER)) {
                throw new ApplicationException(String.format(
                    "Integration object %s is wildcard sender ICO. Wildcard sender ICOs, Receiver Agreements, Receiver Determinations can't be used for integration object monitors",
                    integrationObject.getTitle()
                ));
            }
        } else if (IntegrationObjectType.RECEIVER_AGREEMENT.equals(integrationObject.getObjectType())
            || IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObject.getObjectType())) {
            throw new ApplicationException(String.format(
                "Integration object %s is %s. Wildcard sender ICOs, Receiver Agreements, Receiver Determinations can't be used for an integration object monitors",
                integrationObject.getTitle(),
                integrationObject.getObjectType().getShortTitle()
            ));
        }
        // Every non-IFLOW type that got this far, ICOs included, must carry a scenario id, because
        // `createIntegrationObjectMonitor` sends these types to `addModules`.
        if (!IntegrationObjectType.IFLOW.equals(integrationObject.getObjectType())) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            if (StringUtils.isEmpty(proIntegrationObjectData.getScenarioId())) {
                throw new ApplicationException(String.format("Scenario Id of %s is empty. So this object can't be used", integrationObject.getTitle()));
            }
        }
    }

    /**
     * Uses one search for all referenced integration objects instead of one per monitor, then
     * matches them back by id. A monitor whose object is not returned is given null from the map
     * lookup.
     */
    private void initIntegrationObjectMonitors(List<IntegrationObjectMonitor> integrationObjectMonitors, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Utils.getValuesList(integrationObjectMonitors, IntegrationObjectMonitor::getIntegrationObjectId));
        // These two flags ask the facade to load each object's concrete data and its test
        // configuration as well.
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectServiceFacade.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        Map<String, IntegrationObject> integrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);
        for (IntegrationObjectMonitor integrationObjectMonitor : integrationObjectMonitors) {
            integrationObjectMonitor.setIntegrationObject(integrationObjectMap.get(integrationObjectMonitor.getIntegrationObjectId()));
        }
    }

    /**
     * Builds one request per integration object, each asking to add the SAP log module to that
     * object's agent scenario with the same fixed flags. All of them are sent together as one
     * batch.
     */
    private String addModules(List<IntegrationObject> integrationObjects, String organizationId, boolean batchMode) {
        ScenarioUpdateRequestList scenarioUpdateRequestList = new ScenarioUpdateRequestList();
        for (IntegrationObject integrationObject : integrationObjects) {
            AddProModuleRequest addProModuleRequest = new AddProModuleRequest();
            addProModuleRequest.setActivateChangeList(true);
            addProModuleRequest.setAdd3rdStageModule(true);
            addProModuleRequest.setAgentId(integrationObject.getAgentId());
            addProModuleRequest.setIntegrationObjectId(integrationObject.getId());
            addProModuleRequest.setUpdateChannelsWithPassword(true);
            addProModuleRequest.setModuleType(IntegrationConstants.ModuleType.SAP_LOG_MODULE);
            scenarioUpdateRequestList.add(addProModuleRequest);
        }
        return sendRequestToProModulesUpdateEntryPointAndReturnRequestId(scenarioUpdateRequestList, organizationId, batchMode);
    }

    /**
     * Fails fast on a null or empty list. It then sends the batch with InOut, so the call blocks
     * until the route replies. The UUID put in the requestId header is the value returned.
     */
    private String sendRequestToProModulesUpdateEntryPointAndReturnRequestId(ScenarioUpdateRequestList scenarioUpdateRequests,
                                                                             String organizationId,
                                                                             boolean batchMode) {
        Assert.notNull(scenarioUpdateRequests, "Request must be not null!");
        Assert.isTrue(CollectionUtils.isNotEmpty(scenarioUpdateRequests), "Request entries must be not empty!");
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", organizationId);
        // The current user's technical id is recorded as the executor of this request, together
        // with manualRequest set to true.
        headers.put("executedBy", userService.retrieveCurrentUserTechnicalId(batchMode));
        headers.put("manualRequest", true);
        headers.put("batchMode", batchMode);
        ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();
        scenarioPreparationRequest.setRequests(scenarioUpdateRequests);
        producerTemplate.sendBodyAndHeaders(
            "direct:piScenarioPreparationRoute",
            ExchangePattern.InOut,
            scenarioPreparationRequest,
            headers
        );
        return requestId;
    }

    /**
     * All five collaborators are injected through this constructor and held in final fields.
     */
    public IntegrationObjectMonitorService(
        final IntegrationObjectMonitorDao integrationObjectMonitorDao,
        final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao,
        final IntegrationObjectServiceFacade integrationObjectServiceFacade,
        final UserServiceFacade userService,
        final ProducerTemplate producerTemplate) {
        this.integrationObjectMonitorDao = integrationObjectMonitorDao;
        this.cpiMonitoredMessageRunStepDao = cpiMonitoredMessageRunStepDao;
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
        this.userService = userService;
        this.producerTemplate = producerTemplate;
    }
}
