/*
 * Serves an organization's scenario mapping over REST: reading it as a table, downloading it as
 * CSV, replacing it from an uploaded file or an edited table, merging new rows for an agent and
 * test system pair, and applying it to integration objects. Except for the download, each endpoint
 * takes the organization from userService.retrieveOrganizationId() and hands the request to
 * ScenarioMappingService or IntegrationObjectService. The download instead takes a temporary token
 * id, validates it as a single-value token and uses the token's value as the lookup key. When no
 * stored file comes back, it sends a bundled example CSV.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.ApplyScenarioMappingRequest;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingTable;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.SingleValueTemporaryToken;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.ScenarioMappingService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.token.TemporaryTokenService;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/scenario-mapping")
public class ScenarioMappingController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(ScenarioMappingController.class);

    private final ScenarioMappingService scenarioMappingService;
    private final UserService userService;
    private final IntegrationObjectService integrationObjectService;
    /**
     * Classpath file ScenarioMappingExample.csv, read only by getMappingPayload when no stored
     * mapping bytes exist.
     */
    private final Resource scenarioMappingExample;
    private final TemporaryTokenService temporaryTokenService;

    public ScenarioMappingController(
        ScenarioMappingService scenarioMappingService,
        UserService userService,
        IntegrationObjectService integrationObjectService,
        @Value("classpath:ScenarioMappingExample.csv") Resource scenarioMappingExample,
        TemporaryTokenService temporaryTokenService
    ) {
        this.scenarioMappingService = scenarioMappingService;
        this.userService = userService;
        this.integrationObjectService = integrationObjectService;
        this.scenarioMappingExample = scenarioMappingExample;
        this.temporaryTokenService = temporaryTokenService;
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMapping() {
        log.debug("GET /api/scenario-mapping");

        ScenarioMapping scenarioMapping = scenarioMappingService.getScenarioMapping(userService.retrieveOrganizationId(), false);
        // A missing mapping is not an error: the response carries null data and still reports the
        // editable flag.
        ScenarioMappingTable scenarioMappingTable = scenarioMapping != null ? scenarioMapping.toTable() : null;
        // The four roles checked here are the same four the @Secured write endpoints below accept,
        // so the client's edit flag matches what those endpoints permit; change both lists
        // together.
        return ResponseDto.create()
            .data(scenarioMappingTable)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTApplicationManager")
            );
    }

    @GetMapping(value = "{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMappingPayload(@PathVariable("tokenId") String tokenId, HttpServletResponse httpServletResponse) throws Exception {
        // The cast relies on the token having been validated as SINGLE_VALUE_TOKEN; this endpoint
        // makes no UserService call, so the lookup key comes from the token alone.
        SingleValueTemporaryToken temporaryToken = (SingleValueTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(
            tokenId,
            TemporaryTokenType.SINGLE_VALUE_TOKEN
        );
        byte[] response = scenarioMappingService.getScenarioMappingFile(temporaryToken.getValue(), false);

        String attachmentName = "ScenarioMapping.csv";
        // ArrayUtils.isEmpty treats both null and a zero-length array as empty, so either result
        // switches to the example file and its own attachment name.
        if (ArrayUtils.isEmpty(response)) {
            attachmentName = "ScenarioMappingExample.csv";

            // The stream starts as null so the finally block can run even when getInputStream
            // throws; closeQuietly ignores null and any close error, while a read failure from
            // toByteArray still propagates.
            InputStream inputStream = null;
            try {
                inputStream = scenarioMappingExample.getInputStream();
                response = IOUtils.toByteArray(inputStream);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }

        String headerKey = "Content-Disposition";
        // For example attachment; filename="ScenarioMapping.csv", which makes a browser save the
        // bytes under that name rather than display them.
        String headerValue = String.format("attachment; filename=\"%s\"", attachmentName);
        httpServletResponse.setHeader(headerKey, headerValue);

        return response;
    }

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto addOrUpdateScenarioMapping(@RequestPart("payload") MultipartFile payload) throws Exception {
        log.debug("POST /api/scenario-mapping");

        // The whole uploaded part is read into memory and passed as raw bytes; the controller does
        // no parsing of its own.
        scenarioMappingService.uploadMapping(userService.retrieveOrganizationId(), payload.getBytes());
        return ResponseDto.create().message("Mappings were successfully added/updated");
    }

    @PostMapping(value = "/from-table", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto updateScenarioMappingFromTable(@RequestBody ScenarioMappingTable scenarioMappingTable) {
        log.debug("POST /api/scenario-mapping/from-table: {}", scenarioMappingTable);

        // Accepts the same ScenarioMappingTable type that getMapping returns, so a client can edit
        // the fetched table and post it back.
        scenarioMappingService.uploadMapping(scenarioMappingTable, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Mappings were successfully added/updated");
    }

    @PostMapping(value = "/add-new-mappings", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto addNewMappingsFromTable(
        @RequestBody ScenarioMappingTable scenarioMappingTable,
        @RequestParam("agentSystemId") String agentSystemId,
        @RequestParam("testSystemId") String testSystemId
    ) {
        log.debug("POST /api/scenario-mapping/add-new-mapping: {}", scenarioMappingTable);

        // Unlike the table upload, the rows go to mergeMappings together with the agent and test
        // system ids from the query string.
        scenarioMappingService.mergeMappings(scenarioMappingTable, agentSystemId, testSystemId, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Mappings were successfully added");
    }

    @PostMapping(value = "/apply", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto applyMapping(@RequestBody ApplyScenarioMappingRequest applyScenarioMappingRequest) throws LicenseException {
        log.debug("POST /api/scenario-mapping/apply Request body: {}", applyScenarioMappingRequest);

        return ResponseDto.create()
            .data(integrationObjectService.applyScenarioMapping(applyScenarioMappingRequest, userService.retrieveOrganizationId()));
    }
}
