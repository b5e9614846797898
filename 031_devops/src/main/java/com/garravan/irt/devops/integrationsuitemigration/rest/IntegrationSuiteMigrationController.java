/*
 * Exposes the integration suite migration REST endpoints under one base path. Each handler logs
 * the request, reads the caller's organization id from the user service and passes it along with
 * the request fields. The result is wrapped in a ResponseDto. Overview, custom-mapping data and
 * mapping updates go to the migration service. Ancestor suggestions and external configurations go
 * straight to the tracked-object facades. Only the mapping update carries a role restriction.
 */
package com.garravan.irt.devops.integrationsuitemigration.rest;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsUtilsServiceFacade;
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

import lombok.extern.slf4j.Slf4j;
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

@Slf4j
@RestController
@RequestMapping("/api/integration-suite-migration")
public class IntegrationSuiteMigrationController {

    private final IntegrationSuiteMigrationService integrationSuiteMigrationService;

    /**
     * Bound through the constructor qualifier to the bean named trackedObjectsService; used here
     * for object search and lookup by id.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    private final TrackedObjectsUtilsServiceFacade trackedObjectsUtilsServiceFacade;

    private final UserServiceFacade userServiceFacade;

    /**
     * Spring supplies all four collaborators through this single constructor, so the fields can
     * stay final.
     */
    public IntegrationSuiteMigrationController(
        IntegrationSuiteMigrationService integrationSuiteMigrationService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        TrackedObjectsUtilsServiceFacade trackedObjectsUtilsServiceFacade,
        UserServiceFacade userServiceFacade
    ) {
        this.integrationSuiteMigrationService = integrationSuiteMigrationService;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.trackedObjectsUtilsServiceFacade = trackedObjectsUtilsServiceFacade;
        this.userServiceFacade = userServiceFacade;
    }

    /**
     * Uses POST so the two landscape ids travel in a JSON body; the organization id comes from the
     * current user, not from the body.
     */
    @PostMapping(value = "/overview", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getOverview(@RequestBody GetMigrationOverviewRequest request) {
        log.debug("POST /api/integration-suite-migration/overview. Request body: {}", request);
        List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities = integrationSuiteMigrationService.getIntegrationSuiteMigrationEntities(
            request.getMigrationCompositeLandscapeId(),
            request.getTargetCompositeLandscapeId(),
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(integrationSuiteMigrationEntities);
    }

    /**
     * Returns mapping data for the listed tracked object ids in the migration landscape, passing
     * the caller's organization id to the service.
     */
    @PostMapping(value = "/custom-mapping-data", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCustomMappingDataList(@RequestBody GetCustomMappingDataListRequest request) {
        log.debug("POST /api/integration-suite-migration/custom-mapping-data. Request body: {}", request);
        List<CustomMappingData> customMappingDataList = integrationSuiteMigrationService.getCustomMappingDataList(
            request.getMigrationCompositeLandscapeId(),
            request.getTrackedObjectIds(),
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(customMappingDataList);
    }

    /**
     * The Secured annotation limits this to the IRTAdmin and IRTLandscapeManager roles; on success
     * the response has only a fixed message and no data.
     */
    @PutMapping(value = "/update-custom-mappings", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateCustomMappings(@RequestBody UpdateCustomMappingsRequest request) {
        log.debug("PUT /api/integration-suite-migration/update-custom-mappings. Request body: {}", request);
        integrationSuiteMigrationService.updateCustomMappings(request, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Custom mappings were successfully updated");
    }

    /**
     * Searches the caller's organization for iFlow tracked objects whose names are in the request
     * list.
     */
    @PostMapping(value = "/suggest-ancestors", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchSuggestedAncestors(@RequestBody SuggestAncestorsRequest request) {
        log.debug("POST /api/integration-suite-migration/suggest-ancestors. Request body: {}", request);
        // The criteria start from the caller's organization id, so results are limited to that
        // organization.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(userServiceFacade.retrieveOrganizationId());
        trackedObjectSearchCriteria.setObjectNames(request.getTrackedObjectNames());
        // Restricted to the CPI iFlow type only, whatever kinds of objects the names might
        // otherwise match.
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        // Keeps only the latest object of each tracked item and drops deleted ones.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectsServiceFacade.searchByCriteria(trackedObjectSearchCriteria, false, false);
        return ResponseDto.create().data(trackedObjects);
    }

    /**
     * Takes the iFlow id from the URL path and returns the external configurations read from that
     * iFlow's configuration object.
     */
    @GetMapping(value = "/cpi-external-configurations/{iflowId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiExternalConfigurations(@PathVariable("iflowId") String iflowId) {
        log.debug("GET /api/integration-suite-migration/cpi-external-configurations/{}", iflowId);
        // The same false flag is passed to all three facade calls below.
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId();

        // Resolves in a chain: the iFlow by id within the caller's organization, then its
        // configuration tracked object, then the external configurations of that object.
        TrackedObject iFlowTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(iflowId, organizationId, batchMode);
        TrackedObject iFlowConfigurationTrackedObject = trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(iFlowTrackedObject, batchMode);
        List<CpiExternalConfiguration> cpiExternalConfigurations = trackedObjectsUtilsServiceFacade.getCpiExternalConfigurationsByTrackedObject(
            iFlowConfigurationTrackedObject,
            batchMode
        );
        // A null result is replaced with an empty list, so clients always receive a list in the
        // response data.
        return ResponseDto.create().data(cpiExternalConfigurations != null ? cpiExternalConfigurations : Collections.emptyList());
    }
}
