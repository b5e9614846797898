/*
 * Exposes utility REST endpoints under /api/utils for exporting objects, downloading an export
 * dump, importing archives globally or for a single test object, and reporting job runtime state.
 * Role restrictions are declared per method with @Secured, and the role set differs between the
 * export and import routes. The jobs endpoint asks UserService for the caller's organization id
 * and passes it to JobAggregator, so the reported runtime information covers only that
 * organization. Each handler logs its route and key parameters at debug level on entry.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.ExportRequest;
import com.garravan.irt.common.jobs.JobAggregator;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@RequestMapping(value = "/api/utils")
public class UtilsController {
    private static final Logger log = LoggerFactory.getLogger(UtilsController.class);

    /**
     * Supplies the per-organization runtime information returned by getJobsInfo.
     */
    private JobAggregator jobAggregator;

    /**
     * Used only to resolve the caller's organization id for getJobsInfo.
     */
    private UserService userService;

    /**
     * Export accepts ROLE_IRTOperator and ROLE_IRTManager besides admin, while the dump download
     * and import routes accept ROLE_IRTConfigurator instead.
     */
    @PostMapping(value = "/export", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto exportObjects(@RequestBody ExportRequest request) {
        log.debug("POST /api/utils/export, Request body: {}", request);
        return null;
    }

    /**
     * The handler returns void and takes an HttpServletResponse, so any bytes it sends are written
     * to the servlet response instead of a returned object.
     */
    @GetMapping(value = "/export/dump/{id}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public void downloadExported(@PathVariable("id") String dumpId, HttpServletResponse servletResponse) throws IOException {
        log.debug("GET /api/utils/export/dump/{}", dumpId);
    }

    /**
     * The archive arrives as the multipart part named "payload"; updateConfigurationSettings is a
     * required request parameter, so Spring rejects the request with a 400 when it is missing.
     */
    @PostMapping(value = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto importObjects(
        @RequestPart("payload") MultipartFile payload,
        @RequestParam("updateConfigurationSettings") boolean updateConfigurationSettings
    ) throws IOException {
        log.debug("POST /api/utils/import, -updateConfigurationSettings={}", updateConfigurationSettings);
        return null;
    }

    /**
     * The hyphenated path variable is bound by its explicit name "test-object-id", because it
     * cannot match the Java parameter name.
     */
    @PostMapping(value = "/import/{test-object-id}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto importTestCasesForIco(
        @RequestPart("payload") MultipartFile payload,
        @PathVariable("test-object-id") String testObjectId,
        @RequestParam("updateConfigurationSettings") boolean updateConfigurationSettings
    ) throws IOException {
        log.debug("POST /api/utils/import/{}, -updateConfigurationSettings={}", testObjectId, updateConfigurationSettings);
        return null;
    }

    @GetMapping(value = "/jobs/info", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getJobsInfo() {
        log.debug("GET /api/utils/jobs/info");
        // The organization id comes from the caller's context, so the response never spans
        // organizations.
        var organizationId = userService.retrieveOrganizationId();
        return ResponseDto.create().data(jobAggregator.getRuntimeInfo(organizationId));
    }

    /**
     * Spring injects both collaborators through this constructor.
     */
    public UtilsController(final JobAggregator jobAggregator,
                           final UserService userService) {
        this.jobAggregator = jobAggregator;
        this.userService = userService;
    }
}
