/*
 * Starts one run of a test suite (testing template) and returns the new run's id together with the
 * ids of the test runs it started. runTestingTemplate checks the organization's license and builds
 * a TestingTemplateRun in UNFINISHED state. If the template has a mapping configuration, it stores
 * that configuration as a separate entry. It then inserts the run, records an audit entry and
 * hands the same TestCaseRunningPreparationResult, now linked to the run, to TestCaseRunner.
 * defineResultNotificationDelay picks the run's notification delay as the largest delay configured
 * on any integration object that the selected test cases use.
 */
package com.garravan.irt.service;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.response.TestCaseRunningPreparationResult;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TestingTemplateRunner {

    private static final Logger log = LoggerFactory.getLogger(TestingTemplateRunner.class);

    private final TestingTemplateRunMapper batchTestingTemplateRunMapper;
    private final ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper;
    private final PropertyMapper batchPropertyMapper;
    private final TestCaseRunner testCaseRunner;
    private final LicenseService licenseService;
    private final AuditService auditService;

    public TestingTemplateRunner(
        @Qualifier("batchTestingTemplateRunMapper") TestingTemplateRunMapper batchTestingTemplateRunMapper,
        @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        TestCaseRunner testCaseRunner,
        LicenseService licenseService,
        AuditService auditService
    ) {
        this.batchTestingTemplateRunMapper = batchTestingTemplateRunMapper;
        this.batchExternalConfigurationStoreEntryMapper = batchExternalConfigurationStoreEntryMapper;
        this.batchPropertyMapper = batchPropertyMapper;
        this.testCaseRunner = testCaseRunner;
        this.licenseService = licenseService;
        this.auditService = auditService;
    }

    /**
     * REQUIRES_NEW makes Spring suspend any caller transaction and open a fresh one. The
     * configuration entry, the run, the audit entry and the work of runTestCases therefore commit
     * or roll back together, apart from the caller's transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Pair<String, List<String>> runTestingTemplate(
        TestCaseRunningPreparationResult testCaseRunningPreparationResult,
        String userName,
        ScenarioMapping scenarioMapping,
        String organizationId
    ) {

        log.debug("#runTestingTemplate(TestCaseRunningPreparationResult testCaseRunningPreparationResult, String userName, ScenarioMapping scenarioMapping, String organizationId: ..., {}, ..., {}: "
            ,userName, organizationId);
        // This check comes before anything is built or inserted, so if it throws, no record for
        // this run is written.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, true);
        // An organization-level switch read as a Property row; a missing row is allowed and is
        // treated further down as "off".
        Property useBundledCsvReportGenerationStrategy = batchPropertyMapper.getByOrganizationIdAndName(
                organizationId,
            "useBundledCsvReportGenerationStrategy"
        );
        TestingTemplateRun testingTemplateRun = new TestingTemplateRun();
        testingTemplateRun.setOrganizationId(organizationId);
        // Precondition: the preparation result must already carry its linked template. It is
        // dereferenced here and again further down without a null check.
        testingTemplateRun.setTestingTemplateId(testCaseRunningPreparationResult.getLinkedTestingTemplate().getId());
        // The run is created as UNFINISHED because none of its test cases has been executed when
        // the row is first inserted.
        testingTemplateRun.setResultStatus(ResultStatus.UNFINISHED);
        testingTemplateRun.setRunBy(userName);
        testingTemplateRun.setRunDate(new Date());
        // The count is the size of the id collection that runTestCases receives, taken before any
        // test case runs.
        testingTemplateRun.setTestCaseCount(testCaseRunningPreparationResult.getTestCaseIdsWhichShouldBeRun().size());
        testingTemplateRun.setResultNotificationDelay(
            defineResultNotificationDelay(testCaseRunningPreparationResult)
        );
        testingTemplateRun.setTestingTemplate(testCaseRunningPreparationResult.getLinkedTestingTemplate());
        // Only a property value exactly equal to "true" (case-sensitive) selects the bundled CSV
        // report. A missing property or any other value, such as "TRUE" or "false", falls back to
        // the Excel report.
        if (useBundledCsvReportGenerationStrategy != null && useBundledCsvReportGenerationStrategy.getValue().equals("true")) {
            testingTemplateRun.setReportType(TestingReportType.BUNDLED_CSV_REPORT);
        } else {
            testingTemplateRun.setReportType(TestingReportType.EXCEL_REPORT);
        }


        // The try wraps only the storing of the mapping configuration, so an encoding failure here
        // does not stop the run from being created below.
        try {
            MappingConfiguration testingTemplateMappingConfiguration = testCaseRunningPreparationResult.getLinkedTestingTemplate()
                .getTestingTemplateMappingConfiguration();

            // Templates without a mapping configuration get no store entry, and the run's mapping
            // configuration id is then left unset.
            if(testingTemplateMappingConfiguration != null) {
                ExternalConfigurationStoreEntry mappingExternalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();

                mappingExternalConfigurationStoreEntry.setOrganizationId(organizationId);
                mappingExternalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.TESTING_TEMPLATE_RUN_MAPPING_CONFIG);

                // The serialized configuration is stored as UTF-8 bytes. Naming the charset
                // explicitly is what forces the checked UnsupportedEncodingException handled
                // below.
                mappingExternalConfigurationStoreEntry.setPayload(
                    MappingConfiguration.serializeMappingConfiguration(testingTemplateMappingConfiguration).getBytes("UTF-8")
                );

                // The payload size is the byte length, not the character count. A two-character
                // string whose second character is "é" is 3 bytes in UTF-8.
                mappingExternalConfigurationStoreEntry.setPayloadSize(mappingExternalConfigurationStoreEntry.getPayload().length);

                testingTemplateRun.setMappingConfigurationId(mappingExternalConfigurationStoreEntry.getId());

                batchExternalConfigurationStoreEntryMapper.insert(mappingExternalConfigurationStoreEntry);
            }
        }catch (UnsupportedEncodingException ex) {
            // On this path only a warning is logged; the run is still inserted without a linked
            // mapping configuration entry.
            log.warn("Cannot create mappingExternalConfigurationStoreEntry: ", ex);
        }

        // The run row is inserted after the optional configuration entry and before the audit
        // entry and test cases that refer to it.
        batchTestingTemplateRunMapper.insert(testingTemplateRun);

        // Putting the run on the preparation result makes it available to runTestCases, which
        // receives this same object a few lines below.
        testCaseRunningPreparationResult.setLinkedTestingTemplateRun(testingTemplateRun);

        // One CREATED lifecycle entry is built for the run and then linked to both the run and its
        // template before it is saved.
        AuditEntry testingTemplateRunAuditEntry = AuditService.objectLifecycleAuditEntry(
            userName,
            EventName.CREATED,
            "Test Suite Run was created",
            organizationId
        );
        AuditService.addTestingTemplateRunLinkToAuditEntry(testingTemplateRunAuditEntry, testingTemplateRun);
        AuditService.addTestingTemplateLinkToAuditEntry(
            testingTemplateRunAuditEntry,
            testCaseRunningPreparationResult.getLinkedTestingTemplate()
        );
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateRunAuditEntry));

        // Test cases execute only after the run, the optional configuration entry and the audit
        // entry have been written in this transaction.
        List<String> testRunIds = testCaseRunner.runTestCases(testCaseRunningPreparationResult, userName, scenarioMapping);

        log.debug(
            "Test cases from test suite {} were run. Test run ids: {}.",
            testCaseRunningPreparationResult.getLinkedTestingTemplate().getTitle(),
            StringUtils.join(testRunIds, ", ")
        );

        // The left value is the run's id as read after insert; the right value is the list of test
        // run ids returned by runTestCases.
        return new ImmutablePair<>(testingTemplateRun.getId(), testRunIds);

    }

    /**
     * Returns the maximum delay over every integration object of every test case to run, starting
     * from 0. For example, case A with objects of delay 5 and 30 and case B with delay 10 give 30.
     * If no test case has a resolvable object with a test configuration, the result is 0.
     */
    private int defineResultNotificationDelay(TestCaseRunningPreparationResult testCaseRunningPreparationResult) {
        int resultNotificationDelay = 0;
        for (String testCaseIdWhichShouldBeRun : testCaseRunningPreparationResult.getTestCaseIdsWhichShouldBeRun()) {
            List<String> integrationObjectIds = testCaseRunningPreparationResult.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCaseIdWhichShouldBeRun);
            // A test case with no entry in the map, or with an empty list, contributes nothing.
            if (CollectionUtils.isEmpty(integrationObjectIds)) {
                continue;
            }
            for (String integrationObjectId : integrationObjectIds) {
                IntegrationObject integrationObject = testCaseRunningPreparationResult.getIdToIntegrationObjectMap().get(integrationObjectId);
                // Ids that have no integration object in the id map are skipped rather than
                // treated as errors.
                if (integrationObject == null) {
                    continue;
                }

                IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
                // The strict comparison keeps the current maximum when values are equal. Objects
                // without a test configuration are ignored.
                if (testConfiguration != null && testConfiguration.getResultNotificationDelay() > resultNotificationDelay) {
                    resultNotificationDelay = testConfiguration.getResultNotificationDelay();
                }
            }
        }
        return resultNotificationDelay;
    }

}
