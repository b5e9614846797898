/*
 * Exposes REST endpoints under /api/integration-suite-migration for migration overviews, reading
 * and updating custom mappings, looking up candidate ancestor iFlows by name, and fetching an
 * iFlow's external configurations. Every handler takes the caller's organization id from the user
 * service facade rather than from the request, and passes it to the service or facade call. Each
 * handler logs its input at debug level, delegates the work, and wraps the outcome in a
 * ResponseDto started with create(). The update endpoint is the only one with a role restriction.
 */
package com.garravan.irt.devops.integrationsuitemigration.rest;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.integrationsuitemigration.IntegrationSuiteMigrationService;
import com.garravan.irt.devops.integrationsuitemigration.dto.CustomMappingData;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetCustomMappingDataListRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetMigrationOverviewRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.integrationsuitemigration.dto.SuggestAncestorsRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.UpdateCustomMappingsRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.rest.dto.ResponseDto.create;

@RestController
@RequestMapping("/api/integration-suite-migration")
public class IntegrationSuiteMigrationController {

    private static final Logger log = LoggerFactory.getLogger(IntegrationSuiteMigrationController.class);

    private final IntegrationSuiteMigrationService integrationSuiteMigrationService;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;
    private final UserServiceFacade userServiceFacade;

    /**
     * Dependencies arrive through constructor injection; the qualifier makes Spring inject the
     * bean named "trackedObjectsService" when more than one TrackedObjectsServiceFacade bean
     * exists.
     */
    public IntegrationSuiteMigrationController(
            IntegrationSuiteMigrationService integrationSuiteMigrationService,
            @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
            IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
            UserServiceFacade userServiceFacade) {
        this.integrationSuiteMigrationService = integrationSuiteMigrationService;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.userServiceFacade = userServiceFacade;
    }

    @PostMapping(
            value = "/overview",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getOverview(@RequestBody GetMigrationOverviewRequest request) {
        log.debug("POST /api/integration-suite-migration/overview. Request body: {}", request);
        // The two landscape ids come from the request body, while the organization id comes from
        // the current user context, so a client cannot pick the organization through the body.
        List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities = integrationSuiteMigrationService.getIntegrationSuiteMigrationEntities(
                request.getMigrationCompositeLandscapeId(),
                request.getTargetCompositeLandscapeId(),
                userServiceFacade.retrieveOrganizationId()
        );
        return create().data(integrationSuiteMigrationEntities);
    }

    @PostMapping(
            value = "/custom-mapping-data",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCustomMappingDataList(@RequestBody GetCustomMappingDataListRequest request) {
        log.debug("POST /api/integration-suite-migration/custom-mapping-data. Request body: {}", request);
        // The tracked object ids from the request are forwarded unchanged with the migration
        // landscape id. The resulting list is returned as the response data.
        List<CustomMappingData> customMappingDataList = integrationSuiteMigrationService.getCustomMappingDataList(
                request.getMigrationCompositeLandscapeId(),
                request.getTrackedObjectIds(),
                userServiceFacade.retrieveOrganizationId()
        );
        return create().data(customMappingDataList);
    }

    @PutMapping(
            value = "/update-custom-mappings",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateCustomMappings(@RequestBody UpdateCustomMappingsRequest request) {
        log.debug("PUT /api/integration-suite-migration/update-custom-mappings. Request body: {}", request);
        // The whole request object is handed to the service along with the organization id. If the
        // service throws, the exception propagates, so the success message below is only sent
        // after the service call returns normally.
        integrationSuiteMigrationService.updateCustomMappings(
                request,
                userServiceFacade.retrieveOrganizationId()
        );
        // The response carries a message only and no data, so clients cannot read the updated
        // mappings from it.
        return create().message("Custom mappings were successfully updated");
    }

    @PostMapping(
            value = "/suggest-ancestors",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchSuggestedAncestors(@RequestBody SuggestAncestorsRequest request) {
        log.debug("POST /api/integration-suite-migration/suggest-ancestors. Request body: {}", request);
        // The criteria start from the caller's organization, and the filters below narrow them.
        // For example, names ["A", "B"] search for iFlows named A or B that are the latest version
        // and not deleted.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(userServiceFacade.retrieveOrganizationId());
        trackedObjectSearchCriteria.setObjectNames(request.getTrackedObjectNames());
        // Limits the search to the CPI_IFLOW type, so objects of other types that share a
        // requested name are not suggested.
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        // The matching tracked objects are returned as they come back from the facade, with no
        // further filtering here.
        List<TrackedObject> trackedObjects = trackedObjectsServiceFacade.searchByCriteria(
                trackedObjectSearchCriteria,
                false,
                false
        );
        return create().data(trackedObjects);
    }

    @GetMapping(
            value = "/cpi-external-configurations/{iflowId}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiExternalConfigurations(@PathVariable("iflowId") String iflowId) {
        log.debug("GET /api/integration-suite-migration/cpi-external-configurations/{}", iflowId);
        // A single non-batch flag is shared by all three lookups below, so every one of them runs
        // in the same mode.
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId();
        // The lookup chain runs in three steps: the iFlow tracked object is found by id within the
        // caller's organization, its configuration tracked object is then derived from it, and the
        // external configurations are read from that configuration object. Each step needs the
        // result of the one before it.
        TrackedObject iFlowTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(iflowId, organizationId, batchMode);

        TrackedObject iFlowConfigurationTrackedObject = trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(
                iFlowTrackedObject,
                batchMode
        );

        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetrieverFacade.getCpiExternalConfigurationsByTrackedObject(
                iFlowConfigurationTrackedObject,
                batchMode
        );

        // A null result from the retriever is replaced by an empty list, so the response data is
        // always a list. ResponseDto.create() here is the same method as the statically imported
        // create() used by the other handlers.
        return ResponseDto.create().data(cpiExternalConfigurations != null ? cpiExternalConfigurations : Collections.emptyList());
    }
}
