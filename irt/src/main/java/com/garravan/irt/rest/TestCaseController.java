/*
 * Serves the test-case REST endpoints under /api/test-case. Handlers turn HTTP requests into calls
 * on the test-case, creation, migration, anonymization, agent, step-name and Groovy-generation
 * services, and wrap the result or a status message in a ResponseDto. Most handlers take the
 * organization from UserService.retrieveOrganizationId() and pass it along, so lookups are scoped
 * per organization; the Groovy test-data download instead takes the organization from a validated
 * temporary token. Many write endpoints carry @Secured role lists. The run endpoint hands new test
 * run ids to a Camel route, and the two batch calculation endpoints collect per-id failures into
 * one error.
 */
package com.garravan.irt.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.dto.request.CloneAnonymizedTestCaseRequest;
import com.garravan.irt.common.dto.request.CreateTestcasesManuallyRequest;
import com.garravan.irt.common.dto.request.ExtractRelatedSourceDataAsTestCaseRequest;
import com.garravan.irt.common.dto.request.MigrateTestCasesRequest;
import com.garravan.irt.common.dto.request.TrimTestCasesRequest;
import com.garravan.irt.common.dto.request.UpdateLandscapeLinkForTestCasesRequest;
import com.garravan.irt.common.dto.request.UploadedMessageExtendedDto;
import com.garravan.irt.common.dto.response.GetTestCasesByFilterResponse;
import com.garravan.irt.common.dto.response.MigrateTestCasesResponse;
import com.garravan.irt.common.dto.response.TestCaseDto;
import com.garravan.irt.common.dto.response.TestCaseRunningResult;
import com.garravan.irt.common.dto.structmapper.TestCaseStructMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.abstract_controllers.AbstractTestCaseController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.CreateTestCaseFromRecordingRequestRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseUpdateRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCasesSearchRequestV1;
import com.garravan.irt.rest.request.TestCaseFilterRequest;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.CpiStepNamesService;
import com.garravan.irt.service.GroovyScriptGeneratorService;
import com.garravan.irt.service.TestCaseMigrationService;
import com.garravan.irt.service.TestCaseService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;
import com.garravan.irt.service.testcase.fileattributes.FileAttributesCalculator;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.anonymization.TestCaseAnonymizationService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;
import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

/**
 * Spring REST controller. The testCaseService, userService and testCaseCreationService fields used
 * throughout are inherited from AbstractTestCaseController through the super call. The do* helpers
 * called by several handlers are not declared here, so they come from that base class.
 */
@Slf4j
@RestController
@RequestMapping({"/api/test-case"})
public class TestCaseController extends AbstractTestCaseController {

    private final GroovyScriptGeneratorService groovyScriptGeneratorService;
    private final TestCaseMigrationService testCaseMigrationService;
    private final TestCaseAnonymizationService testCaseAnonymizationService;
    private final AgentService agentService;
    private final CpiStepNamesService cpiStepNamesService;
    // Read once from irt.testing.always-calculate-order-numbers-during-manual-upload-from-archive
    // and false when that property is unset. This controller only reports the value through
    // /should-calculate-order-numbers-forcibly and does not act on it itself.
    private final boolean alwaysCalculateOrderNumbersDuringManualUploadFromArchive;
    // Camel producer used only by runTests, to push the ids of started test runs into a direct:
    // route.
    private final ProducerTemplate producerTemplate;
    // Resolves the token id in the Groovy test-data download URL. That token, not the user
    // session, supplies both the organization id and the test case id for the download.
    private final TemporaryTokenService temporaryTokenService;

    // Called once per test case id by calculateFileTypesAndEncoding.
    private final FileAttributesCalculator fileAttributesCalculator;

    public TestCaseController(
            TestCaseService testCaseService,
            UserService userService,
            GroovyScriptGeneratorService groovyScriptGeneratorService,
            TestCaseMigrationService testCaseMigrationService,
            TestCaseAnonymizationService testCaseAnonymizationService,
            AgentService agentService,
            CpiStepNamesService cpiStepNamesService,
            @Value("${irt.testing.always-calculate-order-numbers-during-manual-upload-from-archive:false}")
                    boolean alwaysCalculateOrderNumbersDuringManualUploadFromArchive,
            ProducerTemplate producerTemplate,
            TemporaryTokenService temporaryTokenService,
            FileAttributesCalculator fileAttributesCalculator,
            TestCaseCreationService testCaseCreationService) {

        // Hands the three shared services to the base class, which holds them for the handlers
        // here and for its own do* helpers; the remaining dependencies are kept in this class's
        // final fields.
        super(testCaseService, userService, testCaseCreationService);
        this.groovyScriptGeneratorService = groovyScriptGeneratorService;
        this.testCaseMigrationService = testCaseMigrationService;
        this.testCaseAnonymizationService = testCaseAnonymizationService;
        this.agentService = agentService;
        this.cpiStepNamesService = cpiStepNamesService;
        this.alwaysCalculateOrderNumbersDuringManualUploadFromArchive = alwaysCalculateOrderNumbersDuringManualUploadFromArchive;
        this.producerTemplate = producerTemplate;
        this.temporaryTokenService = temporaryTokenService;
        this.fileAttributesCalculator = fileAttributesCalculator;
    }

    @GetMapping(value = {"/{id}"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestCaseById(@PathVariable("id") String testCaseId) {
        log.debug("GET /api/test-case/{}", testCaseId);
        // Loads the test case without its messages, scoped by the caller's organization id; the
        // trailing false is passed through unchanged.
        TestCase testCase = testCaseService.getTestCaseWithoutMessages(testCaseId, userService.retrieveOrganizationId(), false);
        // editable is true when the caller holds any one of IRTAdmin, IRTOperator or IRTManager,
        // so a user with only IRTOperator gets editable=true. canViewConfidentialData is sent as
        // the string "true" or "false" through Boolean.toString and depends only on
        // ROLE_IRTSensitivePayloadViewer. These flags only inform the client; the lookup itself is
        // not role-gated here.
        return ResponseDto.create().data(testCase)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager")
            )
            .customProperty("canViewConfidentialData", Boolean.toString(AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")));
    }

    // needToCheckIfSomeCpiAgentExists is a primitive boolean with required=false, so Spring binds
    // a missing parameter as false and the extra agent query is skipped. The body's criteria are
    // built together with the caller's organization id.
    @PostMapping(value = {"/search"}, consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestCases(@RequestBody TestCasesSearchRequestV1 testCasesRequest,
                                       @RequestParam(name = "needToCheckIfSomeCpiAgentExists", required = false) boolean needToCheckIfSomeCpiAgentExists) {
        log.debug("POST /api/test-case/search, Request Body: {}", testCasesRequest);
        String organizationId = userService.retrieveOrganizationId();

        // Returns fully initialized test cases as a plain list. /filter instead returns the
        // service's GetTestCasesByFilterResponse wrapper.
        List<TestCase> testCases = testCaseService.searchFullyInitializedTestCasesByCriteria(
            testCasesRequest.toTestCaseSearchCriteria(organizationId), false
        );

        ResponseDto responseDto = ResponseDto.create().data(testCases);

        // Runs the agent query only on request and adds a cpiAgentExists property next to the
        // data. The list of test cases is not affected.
        if (needToCheckIfSomeCpiAgentExists) {
            initCpiAgentExistsField(responseDto, organizationId);
        }

        return responseDto;
    }

    // Same shape as /search, with the same optional cpiAgentExists flag, but the body is mapped to
    // a TestCaseFilter and the whole GetTestCasesByFilterResponse becomes the data.
    @PostMapping(value = {"/filter"}, consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestCasesByFilter(@RequestBody TestCaseFilterRequest testCaseFilterRequest,
                                            @RequestParam(name = "needToCheckIfSomeCpiAgentExists", required = false) boolean needToCheckIfSomeCpiAgentExists) {
        log.debug("POST /api/test-case/filter?needToCheckIfSomeCpiAgentExists={}, Request Body: {}", needToCheckIfSomeCpiAgentExists, testCaseFilterRequest);
        String organizationId = userService.retrieveOrganizationId();

        GetTestCasesByFilterResponse getTestCasesByFilterResponse = testCaseService.getTestCasesByFilter(
            testCaseFilterRequest.toTestCaseFilter(organizationId)
        );

        ResponseDto responseDto = ResponseDto.create().data(getTestCasesByFilterResponse);

        if (needToCheckIfSomeCpiAgentExists) {
            initCpiAgentExistsField(responseDto, organizationId);
        }

        return responseDto;
    }

    // Uses the same filter body and service call as /filter, but never adds a cpiAgentExists flag.
    @PostMapping(value = {"/linked-test-cases"}, consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectLinkedTestCases(@RequestBody TestCaseFilterRequest testCaseFilterRequest) {
        log.debug("GET /api/test-case/linked-test-cases. Request body: {}", testCaseFilterRequest);
        TestCaseFilter testCaseFilter = testCaseFilterRequest.toTestCaseFilter(userService.retrieveOrganizationId());
        // Unlike /filter, initFullAgentObject and initTrimmedDataCollections are switched off on
        // the mapped filter before the query, whatever the mapping produced.
        testCaseFilter.setInitFullAgentObject(false);
        testCaseFilter.setInitTrimmedDataCollections(false);
        return ResponseDto.create().data(
            testCaseService.getTestCasesByFilter(testCaseFilter)
        );
    }

    // Deprecated endpoint that returns every fully initialized test case of the organization, with
    // no filtering or paging. The entities are converted to TestCaseDto through
    // TestCaseStructMapper rather than returned directly, as /search does.
    @Deprecated
    @GetMapping(value = {"/all-test-cases"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectAllTestCases() {
        log.debug("GET /api/test-case/all-test-cases");
        List<TestCase> testCases = testCaseService.selectFullyInitializedTestCases(userService.retrieveOrganizationId());
        List<TestCaseDto> testCaseDtoList = TestCaseStructMapper.INSTANCE.transformTestCaseListToTestCaseDtoList(testCases);
        return ResponseDto.create().data(testCaseDtoList);
    }

    @PostMapping(value = {"/create-from-recordings"}, consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createTestCasesFromRecordingRequests(@RequestBody List<CreateTestCaseFromRecordingRequestRequestV1> requests) throws LicenseException {
        log.debug("POST /api/test-case/create-from-recordings, Request Body: {}", requests);
        List<TestCase> createdTestCases = doCreateTestCasesFromRecordingRequests(requests);
        return ResponseDto.create().data(createdTestCases).message("Test Cases were successfully created");
    }

    @DeleteMapping(value = {"/delete"}, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("DELETE /api/test-case/delete");
        doDeleteTestCases(testCaseIds);
        return ResponseDto.create().message("Selected test cases with all their messages, test running results and reports were successfully deleted");
    }

    @DeleteMapping(value = {"/clean"}, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cleanTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("DELETE /api/test-case/clean");
        testCaseService.cleanTestCases(testCaseIds, userService.retrieveOrganizationId());
        return ResponseDto.create().message("All test running results and reports were successfully deleted");
    }

    @RequestMapping(value = {"/run"}, method = RequestMethod.POST, produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runTests(@RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
                                @RequestBody RunTestsRequestV1 runTestsRequest) {
        log.debug("POST /api/test-case/run?disableAutomaticPolling={} Request body: {}", disableAutomaticPolling, runTestsRequest);
        String organizationId = userService.retrieveOrganizationId();
        TestCaseRunningResult testCaseRunningResult = testCaseService.runTestCases(runTestsRequest, organizationId);

        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", organizationId);
        // batchMode is always false for runs started from this endpoint.
        headers.put("batchMode", false);
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other value,
        // such as "yes" or "1", yields false.
        headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));
        // The route is called only when at least one run id came back. A request that started no
        // runs sends nothing to Camel but still gets a success message.
        if (CollectionUtils.isNotEmpty(testCaseRunningResult.getTestRunIds())) {
            // A direct: endpoint runs in the calling thread, so the route's work finishes before
            // the response is built, and an exception it raises surfaces from this call.
            producerTemplate.sendBodyAndHeaders("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary", testCaseRunningResult.getTestRunIds(), headers);
        }
        String message;
        // For example, warnings ["A", "B"] give "Test Cases were run successfully with warnings:
        // \n A\nB". The format string puts a space before the first warning.
        if (CollectionUtils.isNotEmpty(testCaseRunningResult.getTestCasePreparationWarnings())) {
            message = String.format(
                "Test Cases were run successfully with warnings: \n %s",
                StringUtils.join(testCaseRunningResult.getTestCasePreparationWarnings(), "\n")
            );
        } else {
            message = "Test Cases were run successfully";
        }
        return ResponseDto.create().message(message).data(testCaseRunningResult.getTestRunIds());
    }

    @GetMapping(value = {"/should-calculate-order-numbers-forcibly"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto checkIfForcibleCalculationEnabledPerInstance() {
        log.debug("POST /api/test-case/should-calculate-order-numbers-forcibly");
        // Returns the configured boolean unchanged as data; nothing is computed.
        return ResponseDto.create().data(alwaysCalculateOrderNumbersDuringManualUploadFromArchive);
    }

    @PostMapping(value = {"/calculate-order-numbers"}, produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto calculateOrderNumbers(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/calculate-order-numbers, Request body: {}", testCaseIds);
        // A null or empty list is rejected with IllegalArgumentException before any test case is
        // touched.
        if (CollectionUtils.isEmpty(testCaseIds)) {
            throw new IllegalArgumentException("Test case ids are empty");
        }
        List<String> errors = new ArrayList<>();
        // Each id is handled on its own. A failure is recorded through ExceptionUtils.getMessage,
        // which gives the exception's simple class name plus its message, and the loop goes on to
        // the next id. Duplicate ids are processed and counted once per occurrence.
        for (String testCaseId : testCaseIds) {
            try {
                // The organization id is looked up again on every iteration.
                testCaseService.calculateOrderNumbers(testCaseId, userService.retrieveOrganizationId());
            } catch (Exception ex) {
                errors.add(ExceptionUtils.getMessage(ex));
            }
        }
        // The error is raised only after every id has been tried, and successful updates are not
        // undone here. For example, 5 ids with 2 failures give "failed for 2 test cases. 3 were
        // updated successfully", followed by the two messages on separate lines.
        if (!errors.isEmpty()) {
            throw new ApplicationException(
                String.format(
                    "Calculation of order number failed for %d test cases. %d were updated successfully. Errors:\n%s",
                    errors.size(),
                    testCaseIds.size() - errors.size(),
                    StringUtils.join(errors, "\n")
                )
            );
        }
        return ResponseDto.create().message("Order numbers were calculated for chosen test cases");
    }

    @PostMapping(value = {"/refresh-step-names"}, produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto refreshStepNames(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/refresh-step-names, Request body: {}", testCaseIds);
        // Uses the same empty-list guard as calculateOrderNumbers. The whole list then goes to one
        // service call, so a failure ends the request as a single exception instead of being
        // collected per id.
        if (CollectionUtils.isEmpty(testCaseIds)) {
            throw new IllegalArgumentException("Test case ids are empty");
        }
        cpiStepNamesService.refreshStepNamesForTestCases(testCaseIds, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Step names were successfully refreshed for chosen test cases");
    }

    @PostMapping(value = {"/calculate-filetype-and-encoding"}, produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto calculateFileTypesAndEncoding(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/calculate-filetype-and-encoding, Request body: {}", testCaseIds);
        if (CollectionUtils.isEmpty(testCaseIds)) {
            throw new IllegalArgumentException("Test case ids are empty");
        }
        List<String> errors = new ArrayList<>();
        for (String testCaseId : testCaseIds) {
            try {
                // The literal true is passed for every id, and the organization id is looked up
                // again on each pass.
                fileAttributesCalculator.calculateFileTypeAndEncoding(testCaseId, true, userService.retrieveOrganizationId());
            } catch (Exception ex) {
                errors.add(ExceptionUtils.getMessage(ex));
            }
        }
        if (!errors.isEmpty()) {
            throw new ApplicationException(
                String.format(
                    "Calculation of file type and encoding failed for %d test cases. %d were updated successfully. Errors:\n%s",
                    errors.size(),
                    testCaseIds.size() - errors.size(),
                    StringUtils.join(errors, "\n")
                )
            );
        }
        return ResponseDto.create().message("File Type and encoding were calculated for chosen test cases");
    }

    @GetMapping(value = {"/groovy-scripts-test-data/{tokenId}"}, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public void generateGroovyScriptsTestData(
            @PathVariable("tokenId") String tokenId,
            HttpServletResponse httpServletResponse) throws Exception {

        // The token must validate for the ORGANIZATION_ID_AND_OBJECT_ID_TOKEN type. The cast
        // depends on the service returning this token class for that type.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(
            tokenId, TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN);

        // Runs before the archive is generated, so a missing test case or a missing
        // sensitive-payload role stops the request before any file is produced.
        checkIfUserHasPermissionsForTestCase(temporaryToken);

        // The archive is built only from the token's object id; the token's organization was
        // already used in the permission check.
        byte[] archive = groovyScriptGeneratorService.generateGroovyScriptsTestData(temporaryToken.getObjectId());
        // Must be set before the body is written, because a servlet response cannot change its
        // headers once the body has been committed.
        httpServletResponse.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"groovy-test-data.zip\"");
        // try-with-resources closes the servlet stream after the whole byte array has been
        // written.
        try (OutputStream os = httpServletResponse.getOutputStream()) {
            os.write(archive);
        }
    }

    @PostMapping(value = {"/groovy-scripts-test-data/{id}/upload-to-git"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto uploadGroovyScriptTestDataToGitRepository(@PathVariable("id") String testCaseId) throws Exception {
        log.debug("GET /api/test-case/groovy-scripts-test-data/{}/upload-to-git", testCaseId);
        groovyScriptGeneratorService.uploadGroovyScriptTestDataToGitRepository(testCaseId, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Test Data was uploaded to the Git repository");
    }

    @PostMapping(value = {"/merge"}, produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto mergeTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/merge Request body: {}", testCaseIds);
        testCaseCreationService.mergeTestCases(testCaseIds, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Test Cases are successfully merged");
    }

    @PostMapping(value = {"/trim"}, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto trimTestCases(@RequestBody TrimTestCasesRequest request) {
        log.debug("POST /api/test-case/trim, Request body: {}", request);
        testCaseService.trimTestCases(request, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Test cases were successfully trimmed.");
    }

    @PostMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTestCase(@RequestPart(value = "payloads") MultipartFile zipArchive,
                                      @RequestPart(value = "request") String request
    ) throws IOException, LicenseException {
        log.info("POST /api/test-case: {}", request);
        List<TestCase> createdTestCases = doCreateTestCase(zipArchive, request);
        log.info("POST /api/test-case successfully finished");
        return ResponseDto.create().data(createdTestCases).message("Test case was created.");
    }

    @PostMapping(value = {"/create-by-archive-from-server"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTestCaseByArchiveFromServer(@RequestBody CreateTestcasesManuallyRequest request) throws IOException, LicenseException {
        log.info("POST /api/test-case/create-by-archive-from-server: {}", request);
        List<TestCase> createdTestCases = doCreateTestCaseByArchiveFromServer(request);
        log.info("POST /api/test-case/create-by-archive-from-server successfully finished");
        return ResponseDto.create().data(createdTestCases).message("Test case was created.");
    }

    @PostMapping(value = {"/create-by-messages"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTestCase(@RequestPart(value = "payload") List<MultipartFile> payloads,
                                      @RequestPart(value = "dynamicConfiguration") List<MultipartFile> dynamicConfigurations,
                                      @RequestPart(value = "messages") String messagesRequest,
                                      @RequestPart(value = "request") String request) throws IOException, LicenseException {
        log.info("POST /api/test-case/create-by-messages: Request body: request: {}, messagesRequest {}", request, messagesRequest);

        // A freshly created ObjectMapper uses Jackson's default settings. For example, a JSON
        // property unknown to the target class makes readValue throw, and that IOException
        // propagates out of the handler.
        ObjectMapper objectMapper = new ObjectMapper();
        CreateTestcasesManuallyRequest requestBody = objectMapper.readValue(request.getBytes(), CreateTestcasesManuallyRequest.class);

        // The anonymous TypeReference keeps the generic element type, so the list holds
        // UploadedMessageExtendedDto objects rather than plain maps.
        List<UploadedMessageExtendedDto> messages = objectMapper.readValue(messagesRequest, new TypeReference<List<UploadedMessageExtendedDto>>() {
        });

        List<TestCase> createdTestCases = testCaseCreationService.createManually(
            requestBody, messages, payloads, dynamicConfigurations, userService.retrieveOrganizationId()
        );

        log.info("POST /api/test-case/create-by-messages successfully finished");
        return ResponseDto.create().data(createdTestCases).message("Test case was created.");
    }


    @GetMapping(value = {"/download-message-properties-template"}, produces = "application/octet-stream")
    public void download(HttpServletResponse httpServletResponse) throws IOException {
        log.debug("GET /api/test-case/download-message-properties-template");

        byte[] payload;

        try {
            payload = testCaseService.getMessagePropertiesTemplate();
            String contentDisposition = "attachment; filename=\"message-properties-template.json\"";
            String contentType = TEXT_PLAIN_VALUE + ";charset=UTF-8";
            // Headers are added only after the template bytes are obtained. On failure the
            // response therefore carries neither the attachment disposition nor the content type.
            httpServletResponse.addHeader(HttpHeaders.CONTENT_TYPE, contentType);
            httpServletResponse.addHeader(HttpHeaders.CONTENT_DISPOSITION, contentDisposition);
        } catch (Exception ex) {
            log.error("Cannot download message properties template: ", ex);
            payload = ExceptionUtils.getMessage(ex).getBytes(StandardCharsets.UTF_8);
        }

        // Both paths end here. IOUtils.write does not close the servlet stream.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    @PostMapping(value = {"/{testCaseId}/link-integration-object/{testObjectId}"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto linkTestObjectToTestCase(@PathVariable("testCaseId") String testCaseId,
                                                @PathVariable("testObjectId") String testObjectId) throws LicenseException {
        log.debug("POST /api/test-case/{}/link-integration-object/{}: ", testCaseId, testObjectId);
        doLinkTestObjectToTestCase(testCaseId, testObjectId);
        return ResponseDto.create().message("Test Object was added to the Test Case");
    }

    @DeleteMapping(value = {"/{testCaseId}/link-integration-object/{testObjectId}"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto deleteLinkToTestObject(@PathVariable("testCaseId") String testCaseId,
                                              @PathVariable("testObjectId") String testObjectId) {
        log.debug("DELETE /api/test-case/{}/link-integration-object/{}: ", testCaseId, testObjectId);
        doDeleteLinkToTestObject(testCaseId, testObjectId);
        return ResponseDto.create().message("Link to Test Object was successfully deleted");
    }

    @GetMapping(value = {"/{id}/linked-testing-templates"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectLinkedTestingTemplates(@PathVariable("id") String id) {
        log.debug("GET /api/test-case/{}/linked-testing-templates: ", id);
        List<TestingTemplate> linkedTestingTemplates = testCaseService.getLinkedTestingTemplates(id, userService.retrieveOrganizationId());
        return ResponseDto.create().data(linkedTestingTemplates);
    }

    @GetMapping(value = {"/{id}/linked-integration-objects"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectLinkedTestObjects(@PathVariable("id") String id) {
        log.debug("GET /api/test-case/{}/linked-integration-objects: ", id);
        List<IntegrationObject> linkedTestObjects = testCaseService.getLinkedTestObjects(id, userService.retrieveOrganizationId());
        return ResponseDto.create().data(linkedTestObjects);
    }

    @PostMapping(value = {"/add-to-templates"}, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addTestCasesToTemplates(@RequestBody List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks) {
        log.debug("POST /api/test-case/add-to-templates, Request body: {}", testingTemplateToTestCaseLinks);
        testCaseService.addTestCasesToTestingTemplates(testingTemplateToTestCaseLinks, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Links between test suite and test cases were added.");
    }

    @PostMapping(value = {"/delete-from-templates"}, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTestCasesFromTemplates(@RequestBody List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks) {
        log.debug("POST /api/test-case/delete-from-templates, Request body: {}", testingTemplateToTestCaseLinks);
        testCaseService.deleteTestCasesFromTestingTemplates(testingTemplateToTestCaseLinks, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Links between test suite and test cases were deleted.");
    }

    @PutMapping(value = {"/update"}, produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateTestCase(@RequestBody TestCaseUpdateRequestV1 updateTestCaseRequest) {
        log.debug("PUT /api/test-case/update. RequestBody: {}", updateTestCaseRequest);
        doUpdateTestCase(updateTestCaseRequest);
        log.debug("PUT /api/test-case/update successfully finished");
        return ResponseDto.create().message("Test Case was successfully updated");
    }

    @PutMapping(value = {"/update-links-to-landscape"}, produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateLandscapeLinkForTestCases(@RequestBody UpdateLandscapeLinkForTestCasesRequest updateLinksRequest) {
        log.debug("PUT /api/test-case/update-links-to-landscape. RequestBody: {}", updateLinksRequest);
        testCaseService.updateLandscapeLinkForTestCases(updateLinksRequest, userService.retrieveOrganizationId());
        log.debug("PUT /api/test-case/update-links-to-landscape successfully finished");
        return ResponseDto.create().message("Links to landscape were successfully updated");
    }

    @GetMapping(value = {"/{id}/xml-inbound-message-ids"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectLinkedXmlInboundMessageIdsWithIntegerGroupId(@PathVariable("id") String id) {
        log.debug("GET /api/test-case/{}/xml-inbound-message-ids.", id);
        return ResponseDto.create().data(
            testCaseService.getLinkedXmlInboundMessageIdsWithIntegerGroupId(id, userService.retrieveOrganizationId())
        );
    }

    @PostMapping(value = {"/{id}/clone-anonymized-test-case"}, produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto cloneAnonymizedTestCase(@PathVariable("id") String id, @RequestBody CloneAnonymizedTestCaseRequest cloneAnonymizedTestCaseRequest) throws LicenseException {
        log.debug("POST /api/test-case/{}/clone-anonymized-test-case. RequestBody: {}", id, cloneAnonymizedTestCaseRequest);

        List<String> errorMessages = testCaseAnonymizationService.cloneAnonymizedTestCase(
            id, cloneAnonymizedTestCaseRequest.getMessageMappingObjects(), cloneAnonymizedTestCaseRequest.isSkipFailedAnonymizations(), userService.retrieveOrganizationId()
        );

        // data holds a fixed text, and whatever list of error messages the service returned is
        // added under errorMessages with put, next to the builder-style fields.
        ResponseDto responseDto = ResponseDto.create().data("Test Case was cloned.");
        responseDto.put("errorMessages", errorMessages);

        return responseDto;
    }

    @PostMapping(value = {"/migrate-test-cases"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto migrateTestCases(@RequestBody MigrateTestCasesRequest migrateTestCasesRequest) {
        log.debug("POST /api/test-case/migrate-test-cases. Request body: {}", migrateTestCasesRequest);
        // Besides the organization, the current user name is passed to the migration service; its
        // response object becomes the data.
        MigrateTestCasesResponse migrateTestCasesResponse = testCaseMigrationService.migrateTestCases(migrateTestCasesRequest, userService.retrieveCurrentUserName(), userService.retrieveOrganizationId());
        return ResponseDto.create()
            .data(migrateTestCasesResponse)
            .message("Test cases were successfully migrated");
    }

    @PostMapping(value = {"/build-pi-message-interface-keys-for-test-cases"}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto buildPiMessageInterfaceKeysForTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/build-pi-message-interface-keys-for-test-cases. Request body: {}", testCaseIds);
        // Returns the computed key list as data, with no message.
        List<String> piMessageInterfaceKeys = testCaseMigrationService.buildPiMessageInterfaceKeysForTestCases(testCaseIds, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .data(piMessageInterfaceKeys);
    }

    @PostMapping(value = {"/extract-related-source-data-as-test-case"}, produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseBody
    public ResponseDto extractRelatedSourceDataAsTestCase(@RequestBody ExtractRelatedSourceDataAsTestCaseRequest extractRelatedSourceDataAsTestCaseRequest) {
        log.debug("POST /api/test-case/extract-related-source-data-as-test-case. Request body: {}", extractRelatedSourceDataAsTestCaseRequest);
        // The service returns a pair. Its left value goes back as data and its right value is used
        // as a count to choose the message.
        PairOfStringAndInteger testSuiteIdAndTestCasesCount =
            testCaseCreationService.extractRelatedSourceDataAsTestCase(
                userService.retrieveOrganizationId(), userService.retrieveCurrentUserName(), extractRelatedSourceDataAsTestCaseRequest
            );

        String message;
        // The plural message appears only for counts above one: 3 gives "3 new Test Cases were
        // created successfully", while 1, and also 0, give the singular text.
        if (testSuiteIdAndTestCasesCount.getRight() > 1) {
            message = String.format("%d new Test Cases were created successfully", testSuiteIdAndTestCasesCount.getRight());
        } else {
            message = "New Test Case was created successfully";
        }
        return ResponseDto.create()
            .data(testSuiteIdAndTestCasesCount.getLeft())
            .message(message);
    }

    // Searches the organization's agents restricted to the CPI platform and records whether any
    // exist. The value here is a Boolean, whereas getTestCaseById sends its flag as a string.
    private void initCpiAgentExistsField(ResponseDto responseDto, String organizationId) {

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // A single-element immutable list limits the search to one platform.
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));

        List<Agent> agents = agentService.searchByCriteria(agentSearchCriteria, false);
        responseDto.customProperty("cpiAgentExists", CollectionUtils.isNotEmpty(agents));
    }

    // Uses the organization id carried by the token, not the session's, when looking up the test
    // case.
    private void checkIfUserHasPermissionsForTestCase(OrganizationIdAndObjectIdTemporaryToken temporaryToken) {
        String testCaseId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();
        TestCase testCase = testCaseService.getTestCaseWithoutMessages(testCaseId, organizationId, false);
        // A test case that cannot be found in that organization ends the download with an
        // ApplicationException naming the id.
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }
        // Only test cases flagged with confidential data require ROLE_IRTSensitivePayloadViewer;
        // any other test case passes without a role check here.
        if (testCase.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
            throw new ApplicationException("This operation is allowed only for users having IRTSensitivePayloadViewer role");
        }
    }
}
