/*
 * Serves mapping configurations under /api/mapping-configuration, either loading a stored one by
 * ID or building a new one from a source. A configuration can be built from a testing template,
 * from a list of test cases or from an agent integration object. Each handler resolves the
 * caller's organization ID through UserService and passes it with the request's identifiers. The
 * loading or building is delegated to MappingConfigurationService, TestingTemplateService or
 * TestCaseService. The result is returned as ResponseDto data. The controller itself holds only
 * these four collaborators, which are supplied once through the constructor.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.MappingConfigurationService;
import com.garravan.irt.service.TestCaseService;
import com.garravan.irt.service.TestingTemplateService;
import com.garravan.irt.service.UserService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(value = "/api/mapping-configuration")
public class MappingConfigurationController {

    /**
     * These fields are not final, but they are assigned only in the constructor below.
     */
    private MappingConfigurationService mappingConfigurationService;
    private TestingTemplateService testingTemplateService;
    private TestCaseService testCaseService;
    private UserService userService;

    @GetMapping(value = "/{id}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMappingConfigurationById(@PathVariable("id") String id) throws Exception {
        log.debug("GET /api/mapping-configuration/{}", id);
        return ResponseDto.create().data(
            mappingConfigurationService.getMappingConfigurationById(id, userService.retrieveOrganizationId())
        );
    }

    @PostMapping(path = "/build-for-testing-template/{testingTemplateId}", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildMappingConfigurationForTestingTemplate(@PathVariable("testingTemplateId") String testingTemplateId) throws LicenseException {
        log.debug("POST /api/mapping-configuration/build-for-testing-template/{}", testingTemplateId);
        MappingConfiguration mappingConfiguration =
                testingTemplateService.buildMappingConfigurationByTestingTemplateId(testingTemplateId, userService.retrieveOrganizationId());
        return ResponseDto.create().data(mappingConfiguration);
    }

    @PostMapping(path = "/build-for-test-cases", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildMappingConfigurationForTestCases(@RequestBody List<String> testCaseIds) throws LicenseException {
        log.debug("POST /api/mapping-configuration/build-for-test-cases. Request body: {}", testCaseIds);
        MappingConfiguration mappingConfiguration =
                testCaseService.buildMappingConfigurationByTestCasesIds(testCaseIds, userService.retrieveOrganizationId());
        return ResponseDto.create().data(mappingConfiguration);
    }

    @PostMapping(path = "/build-for-integration-object/{integrationObjectId}", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildMappingConfigurationForTestCases(@PathVariable("integrationObjectId") String integrationObjectId) throws LicenseException {
        log.debug("POST /api/mapping-configuration/build-for-integration-object/{}", integrationObjectId);
        MappingConfiguration mappingConfiguration =
                testCaseService.buildMappingConfigurationByAgentIntegrationObjectId(integrationObjectId, userService.retrieveOrganizationId());
        return ResponseDto.create().data(mappingConfiguration);
    }

    /**
     * This is the only constructor, so Spring uses it to inject all four services.
     */
    public MappingConfigurationController(
        MappingConfigurationService mappingConfigurationService,
        TestingTemplateService testingTemplateService,
        TestCaseService testCaseService,
        UserService userService
    ) {
        this.mappingConfigurationService = mappingConfigurationService;
        this.testingTemplateService = testingTemplateService;
        this.testCaseService = testCaseService;
        this.userService = userService;
    }

}
