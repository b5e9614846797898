/*
 * Offers two endpoints under /api/cpi-artifact-transformation/{agentId}, so every request names an
 * agent in its path. The GET lists CPI artifacts from CpiArtifactTransformationService for that
 * agent. The POST sends chosen artifacts back to the same service to be transformed into IFlows.
 * Both handlers pass the organization id from UserService together with the path agent id.
 */
package com.garravan.irt.rest;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.common.dto.request.TransformToIFlowRequest;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.CpiArtifactTransformationService;
import com.garravan.irt.service.UserService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/cpi-artifact-transformation/{agentId}")
public class CpiArtifactTransformationController {

    private static final Logger log = LoggerFactory.getLogger(CpiArtifactTransformationController.class);

    private final CpiArtifactTransformationService cpiArtifactTransformationService;
    private final UserService userService;

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRestAndSoapApis(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/cpi-artifact-transformation/{}", agentId);
        // The list returned by the service is placed in the response as is; no role flag is added,
        // unlike some other list endpoints.
        List<CpiArtifact> cpiArtifacts = cpiArtifactTransformationService.getRestAndSoapApis(agentId, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .data(cpiArtifacts);
    }

    @PostMapping(path = "/transform", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto transformToIFlow(@PathVariable("agentId") String agentId,
                                        @RequestBody TransformToIFlowRequest transformToIFlowRequest) {
        log.debug("GET /api/cpi-artifact-transformation/{}/transform. Request body: {}", agentId, transformToIFlowRequest);
        // The request body supplies the artifacts and a flag for deleting the initial artifacts;
        // the path agent id and the organization id are passed alongside them. The service call
        // returns nothing, and the success message says that IFlow synchronization continues in
        // the background after this response.
        cpiArtifactTransformationService.transformToIFlows(
            agentId,
            transformToIFlowRequest.getCpiArtifacts(),
            transformToIFlowRequest.isDeleteInitialArtifacts(),
            userService.retrieveOrganizationId()
        );
        return ResponseDto.create()
            .message("Selected REST/SOAP API objects were successfully transformed to IFlow objects. IFlows will be synchronized at the background.");
    }


    public CpiArtifactTransformationController(final CpiArtifactTransformationService cpiArtifactTransformationService, final UserService userService) {
        this.cpiArtifactTransformationService = cpiArtifactTransformationService;
        this.userService = userService;
    }
}
