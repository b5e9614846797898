/*
 * Exposes REST endpoints under /api/integration-object for reading, searching, updating and
 * deleting integration objects, and for starting and polling module updates and downloading
 * reports, each scoped to the caller's organization. Each handler first resolves the organization
 * id through the inherited userService, then hands the work to a service or report builder and
 * wraps the result in a ResponseDto. Results that carry integration objects pass through
 * substituteUserNameValues, which rewrites user names inside CPI object data in place before the
 * objects are serialized. Module updates run in two steps: one call returns a request id, and a
 * later call reads the matching ScenarioPreparationResult from a shared Hazelcast map.
 */
package com.garravan.irt.rest;

import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.request.DeleteTestIFlowsRequest;
import com.garravan.irt.common.dto.request.UpdateRecordingConfigurationRequest;
import com.garravan.irt.common.dto.request.UpdateTestConfigurationRequest;
import com.garravan.irt.common.dto.response.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.common.dto.response.ReceiverMetadataResponse;
import com.garravan.irt.common.dto.structmapper.RecordingConfigurationStructMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequestList;
import com.garravan.irt.rest.abstract_controllers.AbstractIntegrationObjectController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.IntegrationObjectsSearchRequestV1;
import com.garravan.irt.rest.request.IntegrationObjectFilterRequest;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.IntegrationObjectDeletionService;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.PiIntegrationObjectsReportService;
import com.garravan.irt.service.TestIFlowsDeletionService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.testing.piscenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.testing.piscenariopreparation.report.PiModuleManagementReportBuilder;
import com.garravan.irt.testing.piscenariopreparation.report.dto.BuildModuleManagementReportRequest;
import com.garravan.irt.testing.piscenariopreparation.report.dto.ModuleManagementReport;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring controller. integrationObjectService, userService and producerTemplate come from
 * AbstractIntegrationObjectController, as do the doRemoveAllModules,
 * doUpdateRecordingConfiguration, doUpdateTestConfiguration and
 * sendRequestToProModulesUpdateEntryPointAndReturnRequestId helpers that this class calls.
 */
@RestController
@RequestMapping(value = "/api/integration-object")
public class IntegrationObjectController extends AbstractIntegrationObjectController {

    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectController.class);

    private final IntegrationObjectDeletionService integrationObjectDeletionService;
    private final PiIntegrationObjectsReportService piIntegrationObjectsReportService;
    private final AgentService agentService;
    private final TestIFlowsDeletionService testIFlowsDeletionService;
    private final PiModuleManagementReportBuilder piModuleManagementReportBuilder;
    /**
     * Read once at construction from irt.testing.use-only-alphanumeric-order-numbers, defaulting
     * to false when the property is absent. It is never used in logic here and is only copied into
     * several responses as a custom property, so the client receives the server setting alongside
     * the data.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * Gives access to the cluster-wide map "scenarioPreparationResultMap", from which
     * getModulesUpdateResult reads the progress of module updates by request id.
     */
    private final HazelcastInstance hazelcastInstance;

    public IntegrationObjectController(
        IntegrationObjectService integrationObjectService,
        UserService userService,
        ProducerTemplate producerTemplate,
        IntegrationObjectDeletionService integrationObjectDeletionService,
        PiIntegrationObjectsReportService piIntegrationObjectsReportService,
        AgentService agentService,
        TestIFlowsDeletionService testIFlowsDeletionService,
        PiModuleManagementReportBuilder piModuleManagementReportBuilder,
        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
        HazelcastInstance hazelcastInstance
    ) {
        // The superclass receives the three dependencies that its helper methods and the read
        // handlers in this class share; the other dependencies are kept only in this subclass.
        super(integrationObjectService, userService, producerTemplate);
        this.integrationObjectDeletionService = integrationObjectDeletionService;
        this.piIntegrationObjectsReportService = piIntegrationObjectsReportService;
        this.agentService = agentService;
        this.testIFlowsDeletionService = testIFlowsDeletionService;
        this.piModuleManagementReportBuilder = piModuleManagementReportBuilder;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Returns one integration object of the caller's organization, with the
     * alphanumeric-order-number flag attached as a custom property.
     */
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObject(@PathVariable("id") String integrationObjectId) {
        log.debug("GET /api/integration-object/{}", integrationObjectId);
        String organizationId = userService.retrieveOrganizationId();
        IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectById(
            integrationObjectId,
            organizationId,
            true,
            false
        );
        // Run-step ids are checked on the fetched object before user names are replaced, so the
        // check sees the object as the service returned it.
        integrationObjectService.checkIFlowRunStepIds(integrationObject);
        // The single object is wrapped in a list because the substitution helper works on lists;
        // it changes the object in place, so the object passed to data() already carries the
        // mapped names.
        substituteUserNameValues(Collections.singletonList(integrationObject), organizationId);
        return ResponseDto
            .create()
            .data(integrationObject)
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * Returns only the warning text produced for the posted recording configuration and does not
     * save that configuration, which lets a client check settings before calling the
     * recording-config PUT endpoint.
     */
    @PostMapping(value = "/{id}/recording-config/check-iflow-run-step-ids", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto checkIFlowRunStepIds(
        @PathVariable("id") String integrationObjectId,
        @RequestBody IntegrationObject.RecordingConfiguration usedRecordingConfiguration
    ) {
        log.debug("POST /api/integration-object/{}/recording-config/check-iflow-run-step-ids. Request body: {}", integrationObjectId, usedRecordingConfiguration);
        String warningAboutNotFoundRunStepIdsForRecordingConfig = integrationObjectService.getWarningAboutNotFoundRunStepIdsForRecordingConfig(integrationObjectId, usedRecordingConfiguration, userService.retrieveOrganizationId());
        return ResponseDto
            .create()
            .data(warningAboutNotFoundRunStepIdsForRecordingConfig);
    }

    /**
     * Works like getIntegrationObject but loads the object through the service call that also
     * brings in its related objects, and performs no run-step id check.
     */
    @GetMapping(value = "/{id}/with-related-objects", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObjectWithRelatedObjects(@PathVariable("id") String integrationObjectId) {
        log.debug("GET /api/integration-object/{}/with-related-objects", integrationObjectId);
        String organizationId = userService.retrieveOrganizationId();
        IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectWithRelatedObjects(integrationObjectId, organizationId);
        substituteUserNameValues(Collections.singletonList(integrationObject), organizationId);
        return ResponseDto
            .create()
            .data(integrationObject)
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * The public V1 search request is turned into service search criteria bound to the caller's
     * organization, so the client cannot pick which organization is searched.
     */
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObjects(@RequestBody IntegrationObjectsSearchRequestV1 integrationObjectRequest) {
        log.debug("POST /api/integration-object/search Request body: {}", integrationObjectRequest);
        String organizationId = userService.retrieveOrganizationId();
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(
            integrationObjectRequest.toIntegrationObjectSearchCriteria(organizationId),
            false
        );
        substituteUserNameValues(integrationObjects, organizationId);
        return ResponseDto
            .create()
            .data(integrationObjects)
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * The service returns a wrapper, not a bare list, and the whole wrapper goes back as data.
     */
    @PostMapping(value = "/filter", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObjectsByFilter(
        @RequestBody IntegrationObjectFilterRequest integrationObjectFilterRequest
    ) {
        log.debug("POST /api/integration-object/filter Request body: {}", integrationObjectFilterRequest);
        String organizationId = userService.retrieveOrganizationId();

        GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilterResponse =
            integrationObjectService.getIntegrationObjectsByFilter(
                integrationObjectFilterRequest.toIntegrationObjectFilter(organizationId)
            );
        // Names are substituted on the list inside the wrapper; because the change is made in
        // place, the wrapper returned below shows the mapped names.
        substituteUserNameValues(getIntegrationObjectsByFilterResponse.getIntegrationObjects(), organizationId);
        return ResponseDto
            .create()
            .data(getIntegrationObjectsByFilterResponse)
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * Collects integration objects from every licensed non-production test system on the platforms
     * allowed for creating and testing integration objects, merging results from all systems into
     * one list.
     */
    @Deprecated
    @GetMapping(value = "/test-objects", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestIntegrationObjects() throws LicenseException {
        log.debug("POST /api/integration-object/test-objects");
        String organizationId = userService.retrieveOrganizationId();
        List<Agent> licensedTestSystems = agentService.getLicensedTestSystems(
            Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects(),
            organizationId,
            false
        );
        List<IntegrationObject> integrationObjects = new ArrayList<>();
        // With no licensed test systems the search is skipped and an empty list is returned.
        if (CollectionUtils.isNotEmpty(licensedTestSystems)) {
            // A single criteria object is reused for all systems, and only its agent id changes
            // per iteration. This works because each search finishes before the next iteration
            // sets a new id; the loop must stay sequential for that to hold.
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            licensedTestSystems.forEach(testSystem -> {
                // Production systems are skipped, so only objects from non-production test systems
                // enter the list.
                if (!testSystem.getDeserializedAdditionalData().isProductionSystem()) {
                    integrationObjectSearchCriteria.setAgentId(testSystem.getId());
                    integrationObjects.addAll(
                        integrationObjectService.searchByCriteria(
                            integrationObjectSearchCriteria,
                            false
                        )
                    );
                }
            });
        }
        substituteUserNameValues(integrationObjects, organizationId);
        return ResponseDto
            .create()
            .data(integrationObjects);
    }

    /**
     * Collects integration objects from licensed PRO test systems, with no check for production
     * systems, and then keeps only those usable for creating a test case by hand.
     */
    @Deprecated
    @GetMapping(value = "/agent-objects", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentIntegrationObjectsForTestCaseManualCreation() throws LicenseException {
        log.debug("POST /api/integration-object/agent-objects");
        String organizationId = userService.retrieveOrganizationId();
        List<Agent> licensedTestSystems = agentService.getLicensedTestSystems(
            Collections.singletonList(Platform.PRO),
            organizationId,
            false
        );
        List<IntegrationObject> integrationObjects = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(licensedTestSystems)) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            // As in getTestIntegrationObjects, the shared criteria object is changed per system
            // and searched right away, so iterations must not overlap.
            licensedTestSystems.forEach(testSystem -> {
                integrationObjectSearchCriteria.setAgentId(testSystem.getId());
                integrationObjects.addAll(
                    integrationObjectService.searchByCriteria(
                        integrationObjectSearchCriteria,
                        false
                    )
                );
            });
        }
        // CollectionUtils.filter removes in place every element for which the predicate is false.
        // A SENDER_AGREEMENT is always kept. An ICO is kept when it is not a wildcard, or when its
        // wildcard side is RECEIVER. Any other object type is dropped. For example, a wildcard ICO
        // with a non-receiver side fails both inner tests and is removed. The ICO branch reads PRO
        // object data and its wildcard side without a null check, so ICOs are expected to carry
        // that data.
        CollectionUtils.filter(integrationObjects, integrationObject ->
            integrationObject.getObjectType().equals(IntegrationObjectType.SENDER_AGREEMENT) || (integrationObject.getObjectType().equals(IntegrationObjectType.ICO) &&
                (!integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getWildcard() ||
                    integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getWildcardSide().equals(ChannelDirection.RECEIVER)))
        );
        substituteUserNameValues(integrationObjects, organizationId);
        return ResponseDto
            .create()
            .data(integrationObjects);
    }

    /**
     * Only forwards the request to the superclass helper and returns the request id it produces.
     * Progress is then read through getModulesUpdateResult using that id.
     */
    @PostMapping(value = "/add-or-remove-prod-component", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addOrRemoveProdComponent(@RequestBody ScenarioUpdateRequestList scenarioUpdateRequests) {
        log.debug("POST /api/integration-object/add-or-remove-prod-component. Request body: {}", scenarioUpdateRequests);
        return ResponseDto
            .create()
            .data(sendRequestToProModulesUpdateEntryPointAndReturnRequestId(scenarioUpdateRequests));
    }

    /**
     * Deletes and undeploys the listed test iFlows on one agent and sends back the service's text
     * as the response message, not as data.
     */
    @DeleteMapping(value = "/delete-test-iflows", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTestIFlows(@RequestBody DeleteTestIFlowsRequest deleteTestIFlowsRequest) {
        log.debug("POST /api/integration-object/delete-test-iflows. Request body: {}", deleteTestIFlowsRequest);
        String resultMessage = testIFlowsDeletionService.deleteAndUndeployTestIFlows(
            deleteTestIFlowsRequest.getAgentId(),
            deleteTestIFlowsRequest.getIntegrationObjectIds(),
            userService.retrieveOrganizationId()
        );
        return ResponseDto
            .create()
            .message(resultMessage);
    }

    /**
     * Returns a request id from the superclass helper. Judging by the data it returns, it is meant
     * to be polled through getModulesUpdateResult like addOrRemoveProdComponent.
     */
    @DeleteMapping(value = "/remove-all-modules/{agentId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto removeAllModules(@PathVariable("agentId") String agentId) {
        String requestId = doRemoveAllModules(agentId);
        return ResponseDto
            .create()
            .data(requestId);
    }

    /**
     * Polling endpoint for the request ids returned by the module-update calls. It reads the
     * shared result entry and adds elapsed time before returning it.
     */
    @GetMapping(value = "/add-or-remove-prod-component/result/{requestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getModulesUpdateResult(@PathVariable("requestId") String requestId) {
        log.info("GET /api/integration-object/add-or-remove-prod-component/result/{}", requestId);
        String organizationId = userService.retrieveOrganizationId();

        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        // A missing entry and an entry owned by another organization throw the same exception with
        // the same message, so a caller cannot read another organization's result.
        if (scenarioPreparationResult == null || !organizationId.equals(scenarioPreparationResult.getOrganizationId())) {
            throw new ApplicationException(String.format("Modules update result %s wasn't found!", requestId));
        }

        // Elapsed time is computed on each poll as now minus startTime in milliseconds. For
        // example, a start time 90000 ms ago gives timePassed 90000. The value is set only on the
        // object returned to the client; nothing here writes it back into the map. A null
        // startTime would throw here.
        scenarioPreparationResult.setTimePassed(new Date().getTime() - scenarioPreparationResult.getStartTime().getTime());
        return ResponseDto
            .create()
            .data(scenarioPreparationResult);
    }

    /**
     * Returns the CSV bytes of the PI module management report as a file download instead of a
     * ResponseDto.
     */
    @PostMapping(value = "/pi-module-management-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildModuleManagementReport(
        @RequestBody BuildModuleManagementReportRequest request,
        HttpServletResponse httpServletResponse
    ) {
        log.info("/api/integration-object/pi-module-management-report, request body: {}", request);
        // The request is validated before any report building, so invalid input fails before the
        // builder does any work.
        request.validate();
        ModuleManagementReport moduleManagementReport = piModuleManagementReportBuilder.buildReport(
            request,
            userService.retrieveOrganizationId()
        );

        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s\"", moduleManagementReport.getReportFileName());
        // The Content-Disposition header is set before the method returns, while the response is
        // not yet committed; the file name is the one the report itself supplies.
        httpServletResponse.setHeader(headerKey, headerValue);
        return moduleManagementReport.getCsvReport();
    }

    /**
     * The request DTO is mapped to the model RecordingConfiguration through the
     * MapStruct-generated singleton before being passed to the inherited update helper.
     */
    @PutMapping(value = "/{id}/recording-config", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateRecordingConfiguration(
        @PathVariable("id") String integrationObjectId,
        @RequestBody UpdateRecordingConfigurationRequest request
    ) {
        log.debug("PUT /api/integration-object/{}/recording-config Request body: {}", integrationObjectId, request);
        doUpdateRecordingConfiguration(
            integrationObjectId,
            RecordingConfigurationStructMapper.INSTANCE.updateRecordingConfigurationRequestToRecordingConfiguration(request)
        );
        return ResponseDto
            .create()
            .message("Recording configuration was successfully updated");
    }

    /**
     * Unlike the recording-config endpoint, the request DTO is passed to the inherited helper
     * without mapping.
     */
    @PutMapping(value = "/{id}/test-config", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateTestConfiguration(
        @PathVariable("id") String integrationObjectId,
        @RequestBody UpdateTestConfigurationRequest request
    ) {
        log.debug("PUT /api/integration-object/{}/test-config Request body: {}", integrationObjectId, request);
        doUpdateTestConfiguration(
            integrationObjectId,
            request
        );
        return ResponseDto
            .create()
            .message("Test configuration was successfully updated");
    }

    /**
     * Updates PRO-specific additional data for one object. batchMode is fixed to false for this
     * single-object call; the named local only labels the boolean argument.
     */
    @PutMapping(value = "/{id}/pro-object-data-additional-data", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateProObjectDataAdditionalData(
        @PathVariable("id") String integrationObjectId,
        @RequestBody ProIntegrationObjectData.AdditionalData proIntegrationObjectDataAdditionalData
    ) {
        log.debug("PUT /api/integration-object/{}/pro-object-data-additional-data Request body: {}", integrationObjectId, proIntegrationObjectDataAdditionalData);
        boolean batchMode = false;
        integrationObjectService.updateProIntegrationObjectData(
            integrationObjectId,
            proIntegrationObjectDataAdditionalData,
            userService.retrieveOrganizationId(),
            batchMode
        );
        return ResponseDto
            .create()
            .message("Data was successfully updated.");
    }


    /**
     * The CPI counterpart of the PRO endpoint above. The service call takes no batch-mode
     * argument.
     */
    @PutMapping(value = "/{id}/cpi-object-data-additional-data", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateCpiObjectDataAdditionalData(
        @PathVariable("id") String integrationObjectId,
        @RequestBody CpiIntegrationObjectData.AdditionalData cpiIntegrationObjectDataAdditionalData
    ) {
        log.debug("PUT /api/integration-object/{}/cpi-object-data-additional-data Request body: {}", integrationObjectId, cpiIntegrationObjectDataAdditionalData);
        integrationObjectService.updateCpiIntegrationObjectData(
            integrationObjectId,
            cpiIntegrationObjectDataAdditionalData,
            userService.retrieveOrganizationId()
        );
        return ResponseDto
            .create()
            .message("Data was successfully updated.");
    }

    /**
     * Unlinks the listed test cases from the integration object. The set of allowed roles is wider
     * than for the configuration updates and also includes operators and managers.
     */
    @DeleteMapping(value = "/{id}/detach-test-cases", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto detachTestCases(
        @PathVariable("id") String integrationObjectId,
        @RequestBody List<String> linkedTestCaseIds
    ) {
        log.debug("DELETE /api/integration-object/{}/detach-test-cases. Request body: {}", integrationObjectId, linkedTestCaseIds);
        integrationObjectService.detachTestCases(integrationObjectId, linkedTestCaseIds, userService.retrieveOrganizationId());
        log.debug("DELETE /api/integration-object/{}/detach-test-cases successfully done {}", integrationObjectId);
        return ResponseDto
            .create()
            .message("Test Cases were successfully detached");
    }

    /**
     * Deletes the listed integration objects and, according to the response message, their
     * recordings, test cases, messages and testing results. Only managers and admins may call it.
     */
    @DeleteMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTManager", "ROLE_IRTAdmin"})
    public ResponseDto deleteIntegrationObjects(@RequestBody List<String> integrationObjectIds) {
        log.debug("DELETE /api/integration-object. Request body: {}", integrationObjectIds);
        integrationObjectDeletionService.deleteWithRelatedObjects(integrationObjectIds, userService.retrieveOrganizationId());
        log.debug("DELETE /api/integration-object successfully done. Request body: {}", integrationObjectIds);
        return ResponseDto
            .create()
            .message("Integration objects with all related objects (recordings, test cases, messages, testing results) were deleted");
    }

    /**
     * Receivers are looked up through the service in the integration directory.
     * DirectoryOperationException is declared and passed on to the caller, not handled here.
     */
    @GetMapping(value = "/{id}/receivers", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getReceiversForIntegrationObject(@PathVariable("id") String integrationObjectId) throws DirectoryOperationException {
        log.debug("GET /api/integration-object/{}/receivers", integrationObjectId);

        List<ReceiverMetadataResponse> receiverMetadataResponses = integrationObjectService.retrieveReceiversFromIntegrationDirectory(integrationObjectId, userService.retrieveOrganizationId());
        log.debug("GET /api/integration-object/{}/receivers. Response: {}", integrationObjectId, receiverMetadataResponses);

        return ResponseDto
            .create()
            .data(receiverMetadataResponses);
    }

    /**
     * Returns the recording requests of one object with the alphanumeric-order-number flag
     * attached, like the other object-reading endpoints.
     */
    @GetMapping(value = "/{id}/recording-requests", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRecordingRequestsByIntegrationObjectId(@PathVariable("id") String integrationObjectId) {
        log.debug("GET /api/integration-object/{}/recording-requests", integrationObjectId);
        return ResponseDto
            .create()
            .data(integrationObjectService.getRecordingRequestsByIntegrationObjectId(integrationObjectId, userService.retrieveOrganizationId()))
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * The path variable holds a test case id, not an integration object id; the service resolves
     * the agent integration object from that test case.
     */
    @GetMapping(value = "/{testCaseId}/agent-integration-object", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentIntegrationObject(@PathVariable("testCaseId") String testCaseId) {
        log.debug("GET /api/integration-object/{}/agent-integration-object.", testCaseId);
        return ResponseDto
            .create()
            .data(integrationObjectService.getAgentIntegrationObject(testCaseId, userService.retrieveOrganizationId()));
    }

    /**
     * Streams an XLSX report for one agent. The interval-type query parameter is passed to the
     * report service unchanged.
     */
    @GetMapping(value = "/pi-agent-report/{agentId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getPiAgentReport(
        @PathVariable("agentId") String agentId,
        @RequestParam("interval-type") String intervalType,
        HttpServletResponse httpServletResponse
    ) {
        log.debug("GET /api/integration-object/pi-agent-report/{}?interval-type={}", agentId, intervalType);
        // The file name gets a timestamp of the form year, month and day, a dash, then hours,
        // minutes and seconds, for example pi-agent-report-<yyyyMMdd-HHmmss>.xlsx. FastDateFormat
        // instances are thread-safe and cached by pattern in commons-lang3.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"pi-agent-report-%s.xlsx\"", dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
        return piIntegrationObjectsReportService.generateReport(agentId, intervalType, userService.retrieveOrganizationId());
    }

    /**
     * Replaces the SAP user names stored in CPI object data (created, modified and deployed by)
     * with this application's user names for the organization. The objects are changed in place,
     * so callers must pass the same instances they later return.
     */
    private void substituteUserNameValues(List<IntegrationObject> integrationObjects, String organizationId) {
        // The name map starts as null and is loaded at most once per call, on the first object
        // that needs it. A list without CPI objects, including an empty list, never triggers the
        // lookup.
        Map<String, String> sapUserNameToIrtUserName = null;
        for (IntegrationObject integrationObject : integrationObjects) {
            // Objects with no HCP object data id are skipped before their CPI data is looked up.
            if (integrationObject.getHcpObjectDataId() == null) {
                continue;
            }
            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
            // Even with an id set, an object may have no CPI data; such objects are skipped as
            // well.
            if (cpiIntegrationObjectData == null) {
                continue;
            }
            if (sapUserNameToIrtUserName == null) {
                sapUserNameToIrtUserName = userService.getSapUserNameToIrtUserName(organizationId, false);
            }
            // Each field is looked up on its own, so a created-by user can be mapped while a
            // modified-by user is not.
            String createdBy = sapUserNameToIrtUserName.get(cpiIntegrationObjectData.getCreatedBy());
            String modifiedBy = sapUserNameToIrtUserName.get(cpiIntegrationObjectData.getModifiedBy());
            String deployedBy = sapUserNameToIrtUserName.get(cpiIntegrationObjectData.getDeployedBy());
            // A name missing from the map gives null and the original SAP name is kept; only found
            // names overwrite the field. The same applies to modifiedBy and deployedBy below.
            if (createdBy != null) {
                cpiIntegrationObjectData.setCreatedBy(createdBy);
            }
            if (modifiedBy != null) {
                cpiIntegrationObjectData.setModifiedBy(modifiedBy);
            }
            if (deployedBy != null) {
                cpiIntegrationObjectData.setDeployedBy(deployedBy);
            }
        }
    }
}
