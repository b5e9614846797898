/*
 * REST endpoints under /api/migration that drive moving PI integration objects to CPI. They cover
 * previewing and running a migration, operation-mapping migration, an overview with an Excel
 * report, per-organization configuration, PI–CPI links, channel mapping templates with XSLT
 * helpers, and archive download. Most handlers log the call, take the caller's organization id
 * from UserServiceFacade, pass it to one service and wrap the result in a ResponseDto. The
 * canMigrate and editable flags on read endpoints test the same role sets that @Secured requires
 * on the matching write endpoints, so a client can hide actions the server would refuse.
 */
package com.garravan.irt.devops.pitocpimigration.rest;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.MigrationOverviewService;
import com.garravan.irt.devops.pitocpimigration.MigrationService;
import com.garravan.irt.devops.pitocpimigration.MigrationTemplateService;
import com.garravan.irt.devops.pitocpimigration.OperationMappingMigrationService;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationConfiguration;
import com.garravan.irt.devops.pitocpimigration.dto.request.DeleteLinkBetweenPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.GenerateXsltTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.LinkPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.RunXsltTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.SaveMigrationTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationTemplatesResponse;
import com.garravan.irt.devops.pitocpimigration.report.MigrationOverviewReportService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

/**
 * Built by Spring through constructor injection. Every field is final, so handlers share only the
 * injected services and the archive directory setting.
 */
@RestController
@RequestMapping("/api/migration")
public class MigrationController {

    private static final Logger log = LoggerFactory.getLogger(MigrationController.class);

    private final MigrationService migrationService;

    private final OperationMappingMigrationService operationMappingMigrationService;

    private final MigrationOverviewService migrationOverviewService;

    private final MigrationConfigurationService migrationConfigurationService;

    private final UserServiceFacade userServiceFacade;

    /**
     * Root directory for downloadable archives. When irt.config.pi-to-cpi-archives is unset it is
     * the relative name pi-to-cpi-archives, which downloadByPath resolves against the process
     * working directory.
     */
    private final String piToCpiArchivesPath;

    private final MigrationOverviewReportService migrationOverviewReportService;

    private final MigrationTemplateService migrationTemplateService;

    public MigrationController(
        MigrationService migrationService,
        OperationMappingMigrationService operationMappingMigrationService,
        MigrationOverviewService migrationOverviewService,
        MigrationConfigurationService migrationConfigurationService,
        UserServiceFacade userServiceFacade,
        @Value("${irt.config.pi-to-cpi-archives:pi-to-cpi-archives}") String piToCpiArchivesPath,
        MigrationOverviewReportService migrationOverviewReportService,
        MigrationTemplateService migrationTemplateService
    ) {
        this.migrationService = migrationService;
        this.operationMappingMigrationService = operationMappingMigrationService;
        this.migrationOverviewService = migrationOverviewService;
        this.migrationConfigurationService = migrationConfigurationService;
        this.userServiceFacade = userServiceFacade;
        this.piToCpiArchivesPath = piToCpiArchivesPath;
        this.migrationOverviewReportService = migrationOverviewReportService;
        this.migrationTemplateService = migrationTemplateService;
    }

    @PostMapping(path = "/check", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto check(@RequestBody MigrationCheckRequest migrationCheckRequest) {
        log.debug("POST /api/migration/check. Body: {}", migrationCheckRequest);
        // The organization id scopes the preview to the caller's tenant. Whatever the service
        // throws propagates to Spring's error handling.
        MigrationPreview migrationPreview = migrationService.checkAndPrepareDataForMigration(
            migrationCheckRequest,
            userServiceFacade.retrieveOrganizationId()
        );

        return ResponseDto
            .create()
            .data(migrationPreview)
            .customProperty(
                "canMigrate",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
            );
    }

    /**
     * Not role-restricted. The success message is fixed and is returned only if the service call
     * returns without throwing.
     */
    @PostMapping(path = "/download-default-templates-directory")
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto downloadDefaultTemplatesDirectory() {
        log.debug("POST /api/migration/download-default-templates-directory");
        migrationService.downloadDefaultTemplatesDirectory();

        return ResponseDto.create().message("Default templates directory downloaded");
    }

    /**
     * Returns raw .xlsx bytes as application/octet-stream. The download file name is set through
     * the servlet response, and Spring writes the returned array as the body.
     */
    @GetMapping(value = "/report", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public byte[] getMigrationOverviewReport(
        @RequestParam("interval-type") String intervalType,
        HttpServletResponse httpServletResponse
    ) {
        log.debug("GET /api/migration/report");

        // FastDateFormat instances are thread-safe and cached by pattern. The pattern yields a
        // sortable stamp in server local time, such as migration-overview-yyyyMMdd-HHmmss.xlsx
        // with real digits.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");

        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"migration-overview-%s.xlsx\"", dateFormat.format(new Date()));
        // Setting the header here, before returning, matters: once Spring starts writing the body,
        // headers can no longer be changed.
        httpServletResponse.setHeader(headerKey, headerValue);

        // Builds the full overview only to take its items. The report therefore covers the same
        // data the overview endpoint shows.
        List<MigrationOverviewItem> migrationOverviewItems = migrationOverviewService
            .buildMigrationOverview(userServiceFacade.retrieveOrganizationId())
            .getMigrationOverviewItems();

        // intervalType is forwarded unchecked, and the report service decides what values it
        // accepts. The organization id is retrieved a second time here rather than reused.
        return migrationOverviewReportService.generateReport(
            migrationOverviewItems,
            intervalType,
            userServiceFacade.retrieveOrganizationId()
        );
    }

    /**
     * Only the three operator-level roles may run a migration. Checked exceptions from the service
     * are declared and left to Spring.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @PostMapping(consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto migrate(@RequestBody MigrationRequest migrationRequest) throws Exception {
        log.debug("POST /api/migration. Body: {}", migrationRequest);
        // Unlike migrateOperationMapping, this also passes the current user name, which the
        // service receives alongside the organization.
        MigrationResponse migrationResponse = migrationService.migratePreparedArchive(
            migrationRequest,
            userServiceFacade.retrieveCurrentUserName(),
            userServiceFacade.retrieveOrganizationId()
        );

        // Returns once migratePreparedArchive returns. Per the message text, shared resources are
        // processed later, so a success response does not mean that work is done.
        return ResponseDto
            .create()
            .data(migrationResponse)
            .message(
                "PI Integration Object was successfully migrated. Migration settings were saved. "
                    + "Shared resources will be handled at the background."
            );
    }

    /**
     * Mirrors check, but delegates to the operation-mapping service. It computes canMigrate from
     * the same three roles that migrateOperationMapping requires.
     */
    @PostMapping(path = "/operation-mapping/check", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto checkOperationMapping(@RequestBody MigrationCheckRequest migrationCheckRequest) {
        log.debug("POST /api/migration/operation-mapping/check. Body: {}", migrationCheckRequest);
        MigrationPreview migrationPreview = operationMappingMigrationService.checkAndPrepareDataForMigration(
            migrationCheckRequest,
            userServiceFacade.retrieveOrganizationId()
        );

        return ResponseDto
            .create()
            .data(migrationPreview)
            .customProperty(
                "canMigrate",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
            );
    }

    /**
     * Returns only a message and no data. No user name is passed to the service here.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @PostMapping(path = "/operation-mapping/migrate", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto migrateOperationMapping(@RequestBody MigrationRequest migrationRequest) throws Exception {
        log.debug("POST /api/migration/operation-mapping/migrate. Body: {}", migrationRequest);
        operationMappingMigrationService.migratePreparedArchive(migrationRequest, userServiceFacade.retrieveOrganizationId());

        return ResponseDto
            .create()
            .message("Operation Mapping was successfully migrated. Shared resources will be handled at the background.");
    }

    /**
     * The plain-text body is a file name relative to piToCpiArchivesPath. The method writes the
     * response stream itself instead of returning a value.
     */
    @PostMapping(value = "/download-archive", consumes = MediaType.TEXT_PLAIN_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    public void downloadByPath(@RequestBody String fileName, HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/migration/download-archive. Body: {}", fileName);
        // Assigned in both the success path and the catch block, so it is never null when written
        // at the end.
        byte[] payload = null;
        try {
            // the requested archive must stay inside the archives directory
            Path basePath = Paths.get(piToCpiArchivesPath).toAbsolutePath().normalize();
            // normalize after resolve collapses ".." segments. For example, base
            // /app/pi-to-cpi-archives with name ../x becomes /app/x, which the next check rejects.
            // An absolute name like /etc/x makes resolve return /etc/x itself, which is rejected
            // too.
            Path filePath = basePath.resolve(fileName).normalize();
            // Path.startsWith compares whole name elements, not string prefixes, so
            // /app/pi-to-cpi-archives2/x does not pass as inside /app/pi-to-cpi-archives.
            if (!filePath.startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid archive name: " + fileName);
            }
            File file = filePath.toFile();

            // Reading the whole file before adding headers means a missing file, a directory or a
            // read error leaves no attachment headers set. The file is held fully in memory.
            payload = FileUtils.readFileToByteArray(file);

            // Only the last path element is offered as the download name, so nested directories in
            // the request do not appear in it.
            String contentDispositionValue = String.format("attachment; filename=\"%s\"", file.getName());
            String contentTypeValue = MediaType.TEXT_PLAIN_VALUE + ";charset=UTF-8";

            httpServletResponse.addHeader("Content-Type", contentTypeValue);
            httpServletResponse.addHeader("Content-Disposition", contentDispositionValue);
        } catch (Exception ex) {
            log.error("Cannot download archive by name {}: ", fileName, ex);
            // Error mapping: the traversal check gives 400, and any other failure, for example a
            // missing file, gives 404.
            httpServletResponse.setStatus(
                ex instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_NOT_FOUND
            );
            // ExceptionUtils.getMessage produces the short class name plus the message, such as
            // "IllegalArgumentException: Invalid archive name: ../x". That text becomes the error
            // body.
            payload = ExceptionUtils.getMessage(ex).getBytes(StandardCharsets.UTF_8);
        }
        // Runs for both outcomes, sending the file bytes or the error text. The servlet container
        // manages the output stream, which is not closed here.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    /**
     * Anyone may read the overview. editable is true only for admin or configurator, the roles
     * required by the link and configuration write endpoints.
     */
    @GetMapping(path = "/overview", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationOverviewData() {
        log.debug("POST /api/migration/overview");
        MigrationOverviewResponse migrationOverviewResponse = migrationOverviewService.buildMigrationOverview(
            userServiceFacade.retrieveOrganizationId()
        );

        return ResponseDto
            .create()
            .data(migrationOverviewResponse)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
            );
    }

    @GetMapping(path = "/configuration", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationConfiguration() {
        log.debug("GET /api/migration/configuration");
        MigrationConfigurationResponse migrationConfigurationResponse = migrationConfigurationService.getMigrationConfiguration(
            userServiceFacade.retrieveOrganizationId()
        );

        return ResponseDto
            .create()
            .data(migrationConfigurationResponse)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
            );
    }

    /**
     * Writing configuration is restricted to admin and configurator roles. Operators and managers
     * cannot change it.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @PutMapping(path = "/configuration", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto saveMigrationConfiguration(@RequestBody MigrationConfiguration migrationConfiguration) {
        log.debug("PUT /api/migration/configuration. Body: {}", migrationConfiguration);
        migrationConfigurationService.saveMigrationConfiguration(migrationConfiguration, userServiceFacade.retrieveOrganizationId());

        return ResponseDto.create().message("Migration configuration was successfully saved");
    }

    /**
     * Restricted to the same roles as configuration writes. The service receives the request
     * together with the organization id.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @PostMapping(path = "/link-pi-and-cpi-objects", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto linkPiAndCpiObjects(@RequestBody LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest) {
        log.debug("POST /api/migration/link-pi-and-cpi-objects. Body: {}", linkPiAndCpiObjectsRequest);
        migrationOverviewService.linkPiAndCpiObjects(
            linkPiAndCpiObjectsRequest,
            userServiceFacade.retrieveOrganizationId()
        );

        return ResponseDto.create().message("CPI IFlows were successfully linked with selected PI Integration objects");
    }

    /**
     * A DELETE that carries a JSON body, so the client must send the link details in the body, not
     * in the URL.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @DeleteMapping(
        path = "/delete-link-between-pi-and-cpi-objects",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    public ResponseDto deleteLinkBetweenPiAndCpiObject(
        @RequestBody DeleteLinkBetweenPiAndCpiObjectsRequest deleteLinkBetweenPiAndCpiObjectsRequest
    ) {
        log.debug("POST /api/migration/delete-link-between-pi-and-cpi-objects. Body: {}", deleteLinkBetweenPiAndCpiObjectsRequest);
        migrationOverviewService.deleteLinkBetweenPiAndCpiObjects(
            deleteLinkBetweenPiAndCpiObjectsRequest,
            userServiceFacade.retrieveOrganizationId()
        );

        return ResponseDto.create().message("A link between PI Integration object and CPI IFlow was successfully deleted");
    }

    /**
     * Builds a single response from three sources: stored templates, the organization's
     * configuration and every AdapterType constant.
     */
    @GetMapping(path = "/migration-templates", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationTemplates() {
        log.debug("GET /api/migration/migration-templates");
        String organizationId = userServiceFacade.retrieveOrganizationId();

        List<MigrationTemplate> migrationTemplates = migrationTemplateService.getMigrationTemplates(organizationId);
        // values() returns a fresh array of all constants in declaration order each time it is
        // called.
        AdapterType[] adapterTypeValues = AdapterType.values();
        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);

        return ResponseDto
            .create()
            .data(MigrationTemplatesResponse.of(migrationTemplates, migrationConfiguration, adapterTypeValues));
    }

    /**
     * Saving requires the same roles as running a migration, not the configurator role.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @PostMapping(path = "/migration-templates", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto saveMigrationTemplate(@RequestBody SaveMigrationTemplateRequest saveMigrationTemplateRequest) {
        log.debug("POST /api/migration/migration-templates. Request body: {}", saveMigrationTemplateRequest);

        migrationTemplateService.saveMigrationTemplate(saveMigrationTemplateRequest, userServiceFacade.retrieveOrganizationId());

        return ResponseDto.create().message("Channel mapping template was saved");
    }

    /**
     * The id comes from the URL path. It is passed together with the caller's organization, so the
     * service can limit deletion to that tenant.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @DeleteMapping(path = "/migration-templates/{id}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto deleteMigrationTemplate(@PathVariable("id") String migrationTemplateId) {
        log.debug("DELETE /api/migration/migration-templates/{}", migrationTemplateId);

        migrationTemplateService.deleteMigrationTemplate(migrationTemplateId, userServiceFacade.retrieveOrganizationId());

        return ResponseDto.create().message("Channel mapping template was deleted");
    }

    /**
     * Returns the service's generated XSLT text as the data. It is derived from the tracked iflow
     * object id and model step id in the request.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @PostMapping(path = "/migration-templates/generate-xslt-template", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto generateXsltTemplate(@RequestBody GenerateXsltTemplateRequest request) {
        log.debug("POST /api/migration-templates/generate-xslt-template");

        String result = migrationTemplateService.generateXsltTemplate(
            request.getIflowTrackedObjectId(),
            request.getModelStepId(),
            userServiceFacade.retrieveOrganizationId()
        );

        return ResponseDto.create().data(result);
    }

    /**
     * Passes the client-supplied source PI channel XML and XSLT text, plus the tracked object id
     * and profile type, to the service. The service's string result is returned as the data.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @PostMapping(path = "/migration-templates/run-xslt-template", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto runXsltTemplate(@RequestBody RunXsltTemplateRequest request) {
        log.debug("POST /api/migration-templates/run-xslt-template");

        String result = migrationTemplateService.runXsltTemplate(
            request.getSourcePiChannelXml(),
            request.getXsltTemplate(),
            request.getIflowTrackedObjectId(),
            request.getProfileType(),
            userServiceFacade.retrieveOrganizationId()
        );

        return ResponseDto.create().data(result);
    }

}
