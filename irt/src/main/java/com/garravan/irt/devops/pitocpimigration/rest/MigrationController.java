/*
 * Exposes the PI-to-CPI migration REST endpoints under /api/migration, and most of them resolve
 * the caller's organization through UserServiceFacade and delegate to one service. Check and
 * migrate calls first stamp the current user's name, technical id and organization onto the
 * request, then hand it to MigrationProcessApi and return a process id as the response data. That
 * process's context is read back through MigrationProcessManager by the /result endpoint. Write
 * endpoints are guarded by @Secured, while several read endpoints return a canMigrate or editable
 * flag computed from the same role sets as the matching write endpoints. Archive downloads are
 * confined to the configured archives directory and report failures through the response status
 * and body instead of an exception.
 */
package com.garravan.irt.devops.pitocpimigration.rest;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.MigrationOverviewService;
import com.garravan.irt.devops.pitocpimigration.MigrationTemplateService;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationConfiguration;
import com.garravan.irt.devops.pitocpimigration.dto.request.DeleteLinkBetweenPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.GenerateXsltTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.LinkPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.RunXsltTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.SaveMigrationTemplateRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationTemplatesResponse;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationProcessApi;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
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

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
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
 * All fields are final and set once in the constructor, so the controller holds no per-request
 * state. Every endpoint relies on the current security context, both for the caller's roles and
 * for the user and organization looked up through UserServiceFacade.
 */
@Slf4j
@RestController
@RequestMapping("/api/migration")
public class MigrationController {

    private final MigrationOverviewService migrationOverviewService;
    private final MigrationConfigurationService migrationConfigurationService;
    private final UserServiceFacade userServiceFacade;
    /**
     * Root directory for downloadable archives. The default value "pi-to-cpi-archives" is
     * relative, so downloadByPath resolves it against the process working directory through
     * toAbsolutePath.
     */
    private final String piToCpiArchivesPath;
    private final MigrationOverviewReportService migrationOverviewReportService;
    private final MigrationTemplateService migrationTemplateService;
    private final MigrationProcessApi migrationProcessApi;
    private final MigrationProcessManager migrationProcessManager;

    /**
     * Spring injects the collaborators. The archives path comes from
     * irt.config.pi-to-cpi-archives, and "pi-to-cpi-archives" is used when that property is not
     * set.
     */
    public MigrationController(
        MigrationOverviewService migrationOverviewService,
        MigrationConfigurationService migrationConfigurationService,
        UserServiceFacade userServiceFacade,
        @Value("${irt.config.pi-to-cpi-archives:pi-to-cpi-archives}") String piToCpiArchivesPath,
        MigrationOverviewReportService migrationOverviewReportService,
        MigrationTemplateService migrationTemplateService,
        MigrationProcessApi migrationProcessApi,
        MigrationProcessManager migrationProcessManager
    ) {
        this.migrationOverviewService = migrationOverviewService;
        this.migrationConfigurationService = migrationConfigurationService;
        this.userServiceFacade = userServiceFacade;
        this.piToCpiArchivesPath = piToCpiArchivesPath;
        this.migrationOverviewReportService = migrationOverviewReportService;
        this.migrationTemplateService = migrationTemplateService;
        this.migrationProcessApi = migrationProcessApi;
        this.migrationProcessManager = migrationProcessManager;
    }

    @PostMapping(path = "/check", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto check(@RequestBody MigrationCheckRequest migrationCheckRequest) {
        log.debug("POST /api/migration/check. Body: {}", migrationCheckRequest);
        // Must run before the check is started: it overwrites the user name, technical id and
        // organization in the request with the current user's, so any values sent in the body are
        // replaced.
        initUserRelatedFieldsInRequest(migrationCheckRequest);
        String processId = migrationProcessApi.check(migrationCheckRequest);
        return ResponseDto.create()
            .data(processId)
            .customProperty(
                "canMigrate",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
            );
    }

    /**
     * Returns an .xlsx overview report for the caller's organization as a raw byte body.
     * interval-type is passed unchanged to the report service, which decides how it is
     * interpreted.
     */
    @GetMapping(value = "/report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMigrationOverviewReport(@RequestParam("interval-type") String intervalType, HttpServletResponse httpServletResponse) {
        log.debug("GET /api/migration/report");
        // FastDateFormat.getInstance with only a pattern uses the JVM default time zone. The
        // resulting file name has the form migration-overview-<yyyyMMdd>-<HHmmss>.xlsx.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"migration-overview-%s.xlsx\"", dateFormat.format(new Date()));
        // The header is set on the servlet response before the byte array is returned, because the
        // body is written only after this method returns.
        httpServletResponse.setHeader(headerKey, headerValue);
        // Builds the same overview that /overview returns and keeps only its items. The
        // organization id is fetched here and fetched again for the report call below.
        List<MigrationOverviewItem> migrationOverviewItems = migrationOverviewService.buildMigrationOverview(userServiceFacade.retrieveOrganizationId()).getMigrationOverviewItems();
        return migrationOverviewReportService.generateReport(migrationOverviewItems, intervalType, userServiceFacade.retrieveOrganizationId());
    }

    /**
     * Starts migration of a prepared archive and returns only its process id. The role set matches
     * the one used for the canMigrate flag in check.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto migrate(@RequestBody MigrationRequest migrationRequest) throws Exception {
        log.debug("POST /api/migration. Body: {}", migrationRequest);
        initUserRelatedFieldsInRequest(migrationRequest);
        // The request already carries the current user's identity and organization at this point,
        // because initUserRelatedFieldsInRequest ran on the line above.
        String processId = migrationProcessApi.migratePreparedArchive(migrationRequest);
        return ResponseDto.create().data(processId);
    }

    /**
     * Same flow as check, but the operation-mapping request type is passed to the check method.
     * canMigrate uses the role set that guards migrateOperationMapping.
     */
    @PostMapping(path = "/operation-mapping/check", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto checkOperationMapping(@RequestBody OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest) {
        log.debug("POST /api/migration/operation-mapping/check. Body: {}", operationMappingMigrationCheckRequest);
        initUserRelatedFieldsInRequest(operationMappingMigrationCheckRequest);
        String processId = migrationProcessApi.check(operationMappingMigrationCheckRequest);
        return ResponseDto.create()
            .data(processId)
            .customProperty(
                "canMigrate",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
            );
    }

    /**
     * Operation-mapping counterpart of migrate, with the same roles and the same identity stamping
     * before delegation.
     */
    @PostMapping(path = "/operation-mapping/migrate", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto migrateOperationMapping(@RequestBody OperationMappingMigrationRequest operationMappingMigrationRequest) throws Exception {
        log.debug("POST /api/migration/operation-mapping/migrate. Body: {}", operationMappingMigrationRequest);
        initUserRelatedFieldsInRequest(operationMappingMigrationRequest);
        String processId = migrationProcessApi.migratePreparedArchive(operationMappingMigrationRequest);
        return ResponseDto.create().data(processId);
    }

    /**
     * Looks up a process context by the id in the path. The check and migrate endpoints return
     * such ids as their data. No role restriction applies here, and the organization is not
     * consulted.
     */
    @GetMapping(path = "/result/{processId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMigrationProcessContext(@PathVariable("processId") String processId) {
        log.debug("GET /api/migration/result/{}", processId);
        MigrationProcessAbstractContext migrationProcessAbstractContext = migrationProcessManager.getMigrationProcessAbstractContext(processId);
        return ResponseDto.create().data(migrationProcessAbstractContext);
    }

    /**
     * Writes straight to the servlet response instead of returning a body, so status and headers
     * have to be set before the output stream is written at the end.
     */
    @PostMapping(value = "/download-archive", consumes = MediaType.TEXT_PLAIN_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void downloadByPath(@RequestBody String fileName, HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/migration/download-archive. Body: {}", fileName);
        byte[] payload;
        try {
            // only files inside the archives directory may be served
            Path archivesDirectory = Paths.get(piToCpiArchivesPath).toAbsolutePath().normalize();
            // Both paths are made absolute and normalized, so ".." segments are collapsed before
            // the comparison. For example, with the default directory the name "../other.zip"
            // normalizes to a sibling of the archives directory and fails startsWith.
            // Path.startsWith compares whole name elements, so a neighbouring directory such as
            // pi-to-cpi-archives-old does not count as inside.
            Path filePath = Paths.get(piToCpiArchivesPath, fileName).toAbsolutePath().normalize();
            if (!filePath.startsWith(archivesDirectory)) {
                // Thrown inside the try so that the catch below can tell a rejected name apart
                // from other failures. This exception type maps to 400, and every other exception
                // maps to 404.
                throw new IllegalArgumentException("Invalid archive name");
            }
            File file = filePath.toFile();
            // Loads the whole file into memory at once. The headers below are added only after
            // this read succeeds.
            payload = FileUtils.readFileToByteArray(file);
            // getName drops any subdirectory part, so a request for "sub/a.zip" is offered to the
            // client under the name "a.zip". Quotes inside the name are not escaped.
            String contentDisposition = String.format("attachment; filename=\"%s\"", file.getName());
            String contentType = MediaType.TEXT_PLAIN_VALUE + ";charset=UTF-8";
            httpServletResponse.addHeader("Content-Type", contentType);
            httpServletResponse.addHeader("Content-Disposition", contentDisposition);
        } catch (Exception ex) {
            log.error("Cannot download archive by name {}: ", fileName, ex);
            // Any failure (rejected name, missing file, read error) is caught here. The exception
            // message is sent as the body in place of the file, with an error status and no
            // Content-Disposition header.
            httpServletResponse.setStatus(
                ex instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_NOT_FOUND
            );
            // ExceptionUtils.getMessage prefixes the exception's simple class name, so the client
            // receives text of the form "IllegalArgumentException: Invalid archive name".
            payload = ExceptionUtils.getMessage(ex).getBytes(StandardCharsets.UTF_8);
        }
        // Shared exit for both outcomes: either the archive bytes or the UTF-8 error text are
        // written to the same output stream.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    /**
     * Returns the organization's overview with editable set for admins or DevOps configurators,
     * the same roles that may save configuration and link or unlink objects.
     */
    @GetMapping(path = "/overview", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationOverviewData() {
        log.debug("POST /api/migration/overview");
        MigrationOverviewResponse migrationOverviewResponse = migrationOverviewService.buildMigrationOverview(userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create()
            .data(migrationOverviewResponse)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
            );
    }

    /**
     * Read access is open. editable uses the role pair that guards saveMigrationConfiguration, so
     * the client can tell whether a PUT would pass the role check.
     */
    @GetMapping(path = "/configuration", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationConfiguration() {
        log.debug("GET /api/migration/configuration");
        MigrationConfigurationResponse migrationConfigurationResponse = migrationConfigurationService.getMigrationConfiguration(userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create()
            .data(migrationConfigurationResponse)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
            );
    }

    /**
     * The organization comes from the current user, never from the body, so a caller can only save
     * configuration for their own organization.
     */
    @PutMapping(path = "/configuration", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto saveMigrationConfiguration(@RequestBody MigrationConfiguration migrationConfiguration) {
        log.debug("PUT /api/migration/configuration. Body: {}", migrationConfiguration);
        migrationConfigurationService.saveMigrationConfiguration(migrationConfiguration, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Migration configuration was successfully saved");
    }

    /**
     * Links the CPI IFlows and PI objects named in the request within the caller's organization.
     * The response carries only a fixed success message.
     */
    @PostMapping(path = "/link-pi-and-cpi-objects", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto linkPiAndCpiObjects(@RequestBody LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest) {
        log.debug("POST /api/migration/link-pi-and-cpi-objects. Body: {}", linkPiAndCpiObjectsRequest);
        migrationOverviewService.linkPiAndCpiObjects(linkPiAndCpiObjectsRequest, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("CPI IFlows were successfully linked with selected PI Integration objects");
    }

    /**
     * Takes its criteria from a JSON request body on a DELETE, and has no consumes restriction,
     * unlike the POST endpoints.
     */
    @DeleteMapping(path = "/delete-link-between-pi-and-cpi-objects", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deleteLinkBetweenPiAndCpiObject(@RequestBody DeleteLinkBetweenPiAndCpiObjectsRequest deleteLinkBetweenPiAndCpiObjectsRequest) {
        log.debug("POST /api/migration/delete-link-between-pi-and-cpi-objects. Body: {}", deleteLinkBetweenPiAndCpiObjectsRequest);
        migrationOverviewService.deleteLinkBetweenPiAndCpiObjects(deleteLinkBetweenPiAndCpiObjectsRequest, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("A link between PI Integration object and CPI IFlow was successfully deleted");
    }

    /**
     * Bundles the organization's templates, its migration configuration and every AdapterType
     * constant into one response. The organization id is looked up once and reused for both
     * service calls.
     */
    @GetMapping(path = "/migration-templates", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationTemplates() {
        log.debug("GET /api/migration/migration-templates");
        String organizationId = userServiceFacade.retrieveOrganizationId();
        List<MigrationTemplate> migrationTemplates = migrationTemplateService.getMigrationTemplates(organizationId);
        AdapterType[] adapterTypeValues = AdapterType.values();
        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);
        return ResponseDto.create().data(MigrationTemplatesResponse.of(migrationTemplates, migrationConfiguration, adapterTypeValues));
    }

    /**
     * Saving templates uses the migrate role set, not the configurator roles that guard
     * configuration changes.
     */
    @PostMapping(path = "/migration-templates", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto saveMigrationTemplate(@RequestBody SaveMigrationTemplateRequest saveMigrationTemplateRequest) {
        log.debug("POST /api/migration/migration-templates. Request body: {}", saveMigrationTemplateRequest);
        migrationTemplateService.saveMigrationTemplate(saveMigrationTemplateRequest, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Channel mapping template was saved");
    }

    /**
     * The template id comes from the path, while the organization comes from the current user.
     * Both are passed to the service.
     */
    @DeleteMapping(path = "/migration-templates/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto deleteMigrationTemplate(@PathVariable("id") String migrationTemplateId) {
        log.debug("DELETE /api/migration/migration-templates/{}", migrationTemplateId);
        migrationTemplateService.deleteMigrationTemplate(migrationTemplateId, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Channel mapping template was deleted");
    }

    /**
     * Passes the tracked IFlow id and model step id from the body, plus the caller's organization,
     * to the template service. The generated XSLT text comes back as the response data.
     */
    @PostMapping(path = "/migration-templates/generate-xslt-template", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto generateXsltTemplate(@RequestBody GenerateXsltTemplateRequest generateXsltTemplateRequest) {
        log.debug("POST /api/migration-templates/generate-xslt-template");
        String result = migrationTemplateService.generateXsltTemplate(
            generateXsltTemplateRequest.getIflowTrackedObjectId(),
            generateXsltTemplateRequest.getModelStepId(),
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(result);
    }

    /**
     * Passes the PI channel XML, the XSLT text, the IFlow id and the profile type from the body,
     * plus the caller's organization, to the template service. The service's string result is
     * returned as data.
     */
    @PostMapping(path = "/migration-templates/run-xslt-template", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto runXsltTemplate(@RequestBody RunXsltTemplateRequest runXsltTemplateRequest) {
        log.debug("POST /api/migration-templates/run-xslt-template");
        String result = migrationTemplateService.runXsltTemplate(
            runXsltTemplateRequest.getSourcePiChannelXml(),
            runXsltTemplateRequest.getXsltTemplate(),
            runXsltTemplateRequest.getIflowTrackedObjectId(),
            runXsltTemplateRequest.getProfileType(),
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(result);
    }

    /**
     * Copies identity from the current user onto any process request and overwrites whatever the
     * client sent. Here the organization is taken from the user object, while other endpoints call
     * retrieveOrganizationId instead.
     */
    private void initUserRelatedFieldsInRequest(AbstractProcessRequest abstractProcessRequest) {
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        abstractProcessRequest.setCurrentUserName(currentUser.getName());
        abstractProcessRequest.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        abstractProcessRequest.setOrganizationId(currentUser.getOrganizationId());
    }

}
