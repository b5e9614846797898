/*
 * Exposes REST endpoints under /api/comparison-settings for listing, reading, creating, updating
 * and deleting comparison settings, and for downloading a report of them. Every handler first gets
 * an organization id from UserService and passes it to ComparisonSettingsService with its own
 * input, so each service call carries that organization. The two read endpoints also attach two
 * flags to the response: whether either the admin or the configurator role is granted, and the
 * configured alphanumeric order number setting. The write endpoints are limited to those same two
 * roles through @Secured, while the reads and the report have no role annotation.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.dto.request.CreateSharedComparisonConfigRequest;
import com.garravan.irt.common.dto.request.UpdateSharedComparisonConfigRequest;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.ComparisonSettingsService;
import com.garravan.irt.service.UserService;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/comparison-settings")
public class ComparisonSettingsController {

    private static final Logger log = LoggerFactory.getLogger(ComparisonSettingsController.class);

    private final ComparisonSettingsService comparisonSettingsService;
    private final UserService userService;
    /**
     * Read once at construction from irt.testing.use-only-alphanumeric-order-numbers. The
     * placeholder default makes it false when the property is absent. This class only echoes it
     * back to clients in the two read responses and never applies it itself.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    private final AgentService agentService;

    public ComparisonSettingsController(
        ComparisonSettingsService comparisonSettingsService,
        UserService userService,
        AgentService agentService,
        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers
    ) {
        this.comparisonSettingsService = comparisonSettingsService;
        this.userService = userService;
        this.agentService = agentService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
    }

    @GetMapping(produces = "application/json;charset=UTF-8")
    public ResponseDto getComparisonConfigurations() {
        log.debug("GET /api/comparison-settings");

        // Only the organization id goes into the criteria here, unlike the by-id lookup below,
        // which also sets a settings id.
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(userService.retrieveOrganizationId());

        List<ComparisonSettingsData> comparisonSettingsDataList = comparisonSettingsService.getComparisonSettingsDataListByAgent(comparisonSettingsSearchCriteria);

        // adminOrIrtConfigurator is true when either role check succeeds; the || short-circuits,
        // so the configurator check runs only if the admin check fails. The by-id handler builds
        // these two properties the same way, so a change to one should be copied to the other.
        return ResponseDto.create()
            .data(comparisonSettingsDataList)
            .customProperty("adminOrIrtConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator"))
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    @GetMapping(path = "/{comparisonSettingsDataId}", produces = "application/json;charset=UTF-8")
    public ResponseDto getComparisonConfigurationById(
        @PathVariable("comparisonSettingsDataId") String comparisonSettingsDataId
    ) {
        log.debug("GET /api/comparison-settings/{}", comparisonSettingsDataId);

        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(userService.retrieveOrganizationId());
        // The criteria passed to the service now carries both the organization id and the id taken
        // from the path.
        comparisonSettingsSearchCriteria.setComparisonSettingsDataId(comparisonSettingsDataId);

        ComparisonSettingsData comparisonSettingsData = comparisonSettingsService.getComparisonSettingsDataById(comparisonSettingsSearchCriteria);
        return ResponseDto.create()
            .data(comparisonSettingsData)
            .customProperty("adminOrIrtConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator"))
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    @PostMapping(consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto createComparisonConfiguration(
        @RequestBody CreateSharedComparisonConfigRequest createSharedComparisonConfigRequest
    ) {
        log.debug("POST /api/comparison-settings. Request body: {}", createSharedComparisonConfigRequest);
        // The organization id comes from UserService rather than from the request body. The
        // response holds only a fixed message and no created object.
        comparisonSettingsService.createSharedComparisonSettingsConfig(createSharedComparisonConfigRequest, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .message("Comparison configuration was successfully created");
    }

    @PutMapping(consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateComparisonConfiguration(
        @RequestBody UpdateSharedComparisonConfigRequest updateSharedComparisonConfigRequest
    ) {
        log.debug("PUT /api/comparison-settings. Request body: {}", updateSharedComparisonConfigRequest);
        comparisonSettingsService.updateSharedComparisonSettingsConfig(updateSharedComparisonConfigRequest, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .message("Comparison configuration was successfully updated");
    }

    @DeleteMapping(produces = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto deleteComparisonConfigurations(@RequestBody List<String> ids) {
        log.debug("DELETE /api/comparison-settings. Request body: {}", ids);
        comparisonSettingsService.deleteSharedComparisonSettingsConfig(ids, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .message("Comparison configurations were successfully deleted");
    }

    @PostMapping(value = "/report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadComparisonSettingsReport(HttpServletResponse httpServletResponse) {
        log.debug("POST /api/comparison-settings/report");
        String organizationId = userService.retrieveOrganizationId();
        byte[] report = comparisonSettingsService.buildComparisonSettingsReport(organizationId);
        // The pattern gives a 15-character stamp: eight date digits, a hyphen, then six time
        // digits, in the JVM default time zone. The file name therefore has the form
        // comparison-configuration-report-yyyyMMdd-HHmmss.zip.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"comparison-configuration-report-%s.zip\"", dateFormat.format(new Date()));
        // The header must be set before returning, because Spring writes the returned bytes to the
        // response afterwards. An attachment disposition makes clients save the body as a file.
        // The .zip appears only in the name; the declared content type stays
        // application/octet-stream.
        httpServletResponse.setHeader(headerKey, headerValue);
        return report;
    }

}
