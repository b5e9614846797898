/*
 * Base class for integration-object controllers that provides three operations: removing the
 * modules of all primary objects on an agent, updating recording configuration, and updating test
 * configuration. Module removal searches the caller's organization for the agent's non-deleted
 * objects and builds a RemoveProModuleRequest for each primary one. It bundles those requests into
 * a ScenarioPreparationRequest and sends it to the Camel route direct:piScenarioPreparationRoute,
 * together with headers that identify the request, the organization and the user. The two
 * configuration updates resolve the organization id from UserServiceFacade and delegate
 * persistence to IntegrationObjectService.
 */
package com.garravan.irt.rest.abstract_controllers;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.request.UpdateTestConfigurationRequest;
import com.garravan.irt.common.dto.structmapper.TestConfigurationStructMapper;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.util.TestConfigurationUtils;
import com.garravan.irt.pro.dto.prodcomponent.RemoveProModuleRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioPreparationRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequestList;
import com.garravan.irt.rest.BaseController;
import com.garravan.irt.service.IntegrationObjectService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestBody;

public abstract class AbstractIntegrationObjectController extends BaseController {

    protected final IntegrationObjectService integrationObjectService;

    protected final UserServiceFacade userService;

    /**
     * Camel producer used to push scenario preparation requests into the direct route.
     */
    protected final ProducerTemplate producerTemplate;

    /**
     * Returns the generated request id, not the route's reply. When the agent has no primary
     * objects the list stays empty, and the assertion in the send method throws
     * IllegalArgumentException.
     */
    protected String doRemoveAllModules(String agentId) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(userService.retrieveOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agentId);
        // The loop reads each object's data through getConcreteObjectData, so the search asks for
        // that data to be included.
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);

        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);
        RemoveProModuleRequest removeModuleRequest;
        ScenarioUpdateRequestList scenarioUpdateRequests = new ScenarioUpdateRequestList();
        for (IntegrationObject integrationObject : integrationObjects) {
            // Only primary objects produce a removal request; other objects on the agent are
            // skipped.
            if (integrationObject.checkIfProObjectIsPrimary()) {
                ProIntegrationObjectData.AdditionalData proDeserializedAdditionalData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData();
                removeModuleRequest = new RemoveProModuleRequest();
                removeModuleRequest.setAgentId(agentId);
                removeModuleRequest.setActivateChangeList(true);
                removeModuleRequest.setIntegrationObjectId(integrationObject.getId());
                // The password-update flag is copied from each object's own deserialized
                // additional data, so it can differ between requests in the same batch.
                removeModuleRequest.setUpdateChannelsWithPassword(proDeserializedAdditionalData.getUpdateChannelsWithPassword());
                scenarioUpdateRequests.add(removeModuleRequest);
            }
        }

        return sendRequestToProModulesUpdateEntryPointAndReturnRequestId(scenarioUpdateRequests);
    }

    protected void doUpdateRecordingConfiguration(String integrationObjectId, IntegrationObject.RecordingConfiguration request) {
        integrationObjectService.updateRecordingConfiguration(integrationObjectId, request, userService.retrieveOrganizationId());
    }

    protected void doUpdateTestConfiguration(String integrationObjectId, UpdateTestConfigurationRequest request) {
        // The mapper copies the request fields into a fresh TestConfiguration; the identification
        // rules are then set separately from the raw expressions, replacing whatever the mapper
        // put there.
        IntegrationObject.TestConfiguration testConfiguration = TestConfigurationStructMapper
                .INSTANCE
                .updateTestConfigurationRequestToTestConfiguration(request);
        testConfiguration.setCollectionItemIdentificationRules(TestConfigurationUtils.createCollectionItemIdentificationRules(request.getCollectionItemIdentificationExpressions()));
        integrationObjectService.updateTestConfiguration(integrationObjectId, testConfiguration, userService.retrieveOrganizationId());
    }

    /**
     * Both assertions throw IllegalArgumentException, one for a null batch and one for an empty
     * batch, so nothing reaches the route without at least one entry.
     */
    protected String sendRequestToProModulesUpdateEntryPointAndReturnRequestId(
            @RequestBody ScenarioUpdateRequestList scenarioUpdateRequests
    ) {
        Assert.notNull(scenarioUpdateRequests, "Request must be not null!");
        Assert.isTrue(CollectionUtils.isNotEmpty(scenarioUpdateRequests), "Request entries must be not empty!");

        // A random UUID is generated for each call; it travels as the requestId header and is
        // returned so the caller can correlate later results.
        String requestId = UUID.randomUUID().toString();

        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", userService.retrieveOrganizationId());
        // The technical id of the current user is recorded as executedBy; manualRequest true and
        // batchMode false mark this as a single interactive request.
        headers.put("executedBy", userService.retrieveCurrentUserTechnicalId(false));
        headers.put("manualRequest", true);
        headers.put("batchMode", false);

        ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();
        scenarioPreparationRequest.setRequests(scenarioUpdateRequests);

        // With the InOut pattern on a direct endpoint, Camel processes the route synchronously in
        // the calling thread and returns its reply, which is discarded here.
        producerTemplate.sendBodyAndHeaders(
                "direct:piScenarioPreparationRoute",
                ExchangePattern.InOut,
                scenarioPreparationRequest, headers
        );
        return requestId;
    }

    public AbstractIntegrationObjectController(
            final IntegrationObjectService integrationObjectService,
            final UserServiceFacade userService,
            final ProducerTemplate producerTemplate
    ) {
        this.integrationObjectService = integrationObjectService;
        this.userService = userService;
        this.producerTemplate = producerTemplate;
    }
}
