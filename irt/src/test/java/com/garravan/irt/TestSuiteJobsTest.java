/*
 * Drives the test suite endpoints over HTTP through the base class helpers (signIn, call,
 * exchange), whose answers carry their payload under "data". The first test creates two suites,
 * renames one and deletes the other, then searches and narrows the result to its own "J13" titles
 * so that suites from other tests do not count. The second writes a suite run, two test runs and
 * one result straight through the mappers and DAOs. It polls the run endpoint until the scheduled
 * report generation fills in the counts and an Excel report id, then downloads the workbook and
 * reads fixed cells from its first sheet.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** The test suite jobs that stand before the licence check of a run. */
@SuppressWarnings("unchecked")
class TestSuiteJobsTest extends JobTestBase {

    /**
     * The mappers and the DAO put rows straight into the database, so the second test can build a
     * finished suite run without running it.
     */
    @Autowired
    private TestingTemplateRunMapper testingTemplateRunMapper;
    @Autowired
    private TestRunMapper testRunMapper;
    @Autowired
    private TestRunResultDao testRunResultDao;

    /** J13: test suites are created, renamed and deleted; the search shows what is left. */
    @Test
    void j13SuitesAreCreatedUpdatedAndDeleted() {
        // The same token goes in as the Authorization value of every call in this test.
        String token = signIn();
        // The id from the created suite's "data" map is what the later update and delete address.
        Map<String, Object> kept = (Map<String, Object>) call(HttpMethod.POST, "/api/testing-template", token,
            Map.of("title", "J13 nightly", "emailNotification", true)).get("data");
        Map<String, Object> dropped = (Map<String, Object>) call(HttpMethod.POST, "/api/testing-template", token,
            Map.of("title", "J13 weekly")).get("data");
        // The update sends the new title along with emailNotification true, which the search
        // result is later checked to still hold.
        call(HttpMethod.PUT, "/api/testing-template", token, Map.of("testingTemplateId", kept.get("id"), "title", "J13 nightly orders",
            "emailNotification", true));
        // The delete endpoint takes a list of ids, here only the weekly suite's id.
        call(HttpMethod.DELETE, "/api/testing-template/delete", token, List.of(dropped.get("id")));

        // Empty search criteria list every suite, so the result is filtered by the "J13" prefix;
        // singleElement then proves that the deleted suite is gone and that the rename did not add
        // a second row.
        List<Map<String, Object>> suites = (List<Map<String, Object>>) call(HttpMethod.POST, "/api/testing-template/search", token, Map.of()).get("data");
        assertThat(suites).filteredOn(suite -> String.valueOf(suite.get("title")).startsWith("J13")).singleElement()
            .satisfies(suite -> assertThat(suite).containsEntry("id", kept.get("id")).containsEntry("title", "J13 nightly orders")
                .containsEntry("emailNotification", true));
    }

    /**
     * J14: a suite run (its rows put in behind the licence check, as the run leaves them: one failed and one
     * successful test run, each with its report) gets its counts and Excel report from the scheduled report
     * generation; the report downloads as a workbook holding the run's rows.
     */
    @Test
    void j14SuiteRunReportIsBuiltAndDownloadedAsWorkbook() throws Exception {
        String token = signIn();
        Map<String, Object> suite = (Map<String, Object>) call(HttpMethod.POST, "/api/testing-template", token, Map.of("title", "J14 invoices")).get("data");
        // The suite run starts as UNFINISHED with a test case count of 2 and an Excel report type;
        // the final status and counts asserted below come from the report generation, not from
        // these fields.
        TestingTemplateRun suiteRun = new TestingTemplateRun();
        suiteRun.setReportType(TestingReportType.EXCEL_REPORT);
        suiteRun.setResultStatus(ResultStatus.UNFINISHED);
        suiteRun.setTestingTemplateId((String) suite.get("id"));
        suiteRun.setOrganizationId(ORGANIZATION);
        suiteRun.setRunBy("superUser");
        suiteRun.setRunDate(new Date());
        suiteRun.setTestCaseCount(2);
        // Insert fills in the id that the test runs and the polling below use.
        testingTemplateRunMapper.insert(suiteRun);
        // Only the failed run gets a result row; the successful one needs none for the counts.
        TestRun failed = testRun(suiteRun.getId(), ResultStatus.ERROR, "SI_Invoice_Out");
        testRun(suiteRun.getId(), ResultStatus.SUCCESS, "SI_Credit_Out");
        // The NOT_RECEIVED result is marked as covered by the report; its additional data supplies
        // the component, interface name and namespace that appear joined by pipes in cell 10 of
        // row 15, "|BS_BILLING|SI_Invoice_Out|urn:invoices||".
        TestRunResult notReceived = new TestRunResult();
        notReceived.setOrganizationId(ORGANIZATION);
        notReceived.setTestRunId(failed.getId());
        notReceived.setExpectedMessageId("expected-invoice");
        notReceived.setRunStatus(RunStatus.NOT_RECEIVED);
        notReceived.setCoveredByReport(true);
        notReceived.setAdditionalData("{\"sourceSystemPlatform\":\"PRO\",\"from\":{\"componentID\":\"BS_BILLING\"},"
            + "\"interfaceInfo\":{\"name\":\"SI_Invoice_Out\",\"namespace\":\"urn:invoices\"}}");
        testRunResultDao.insert(notReceived, false);

        // Polls at most 90 times at 500 ms, about 45 s, and stops as soon as excelReportId is set;
        // if it never is, the assertions below fail on the last answer.
        Map<String, Object> run = null;
        for (int attempt = 0; attempt < 90 && (run == null || run.get("excelReportId") == null); attempt++) {
            Thread.sleep(500);
            run = (Map<String, Object>) call(HttpMethod.GET, "/api/testing-template-run/" + suiteRun.getId(), token, null).get("data");
        }
        // One ERROR and one SUCCESS run give status ERROR, counts 1 and 1, and a total of 2.
        assertThat(run).containsEntry("resultStatus", "ERROR").containsEntry("successfulCount", 1).containsEntry("failedCount", 1)
            .containsEntry("totalRunsCount", 2).containsKey("excelReportId");
        // containsKey also passes for a null value, so the id is checked separately.
        assertThat(run.get("excelReportId")).isNotNull();

        // The download is addressed by the suite run id; the filename starts with the suite title
        // and ends in ".xlsx".
        ResponseEntity<byte[]> report = exchange(HttpMethod.GET, "/api/testing-template-run/report/" + suiteRun.getId() + "/download", token, null, byte[].class);
        assertThat(report.getHeaders().getFirst("Content-Disposition")).startsWith("attachment; filename=\"J14 invoices").endsWith(".xlsx\"");
        // Try-with-resources closes the workbook after reading.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(report.getBody()))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            // Rows and cells are zero-based; row 3 holds the suite title and rows 5 to 7 hold the
            // counts 2, 1 and 1.
            assertThat(sheet.getRow(3).getCell(1).getStringCellValue()).isEqualTo("J14 invoices");
            assertThat(sheet.getRow(5).getCell(1).getNumericCellValue()).isEqualTo(2);
            assertThat(sheet.getRow(6).getCell(1).getNumericCellValue()).isEqualTo(1);
            assertThat(sheet.getRow(7).getCell(1).getNumericCellValue()).isEqualTo(1);
            assertThat(sheet.getRow(15).getCell(0).getStringCellValue()).isEqualTo(RunStatus.NOT_RECEIVED.name());
            assertThat(sheet.getRow(15).getCell(10).getStringCellValue()).isEqualTo("|BS_BILLING|SI_Invoice_Out|urn:invoices||");
        }
    }

    /** A test run of a suite run whose own report is built, as the test case report generation leaves it. */
    private TestRun testRun(String suiteRunId, ResultStatus status, String message) {
        // Each run gets its own excelReportId and lastReportBuildDate, so it reads as a run whose
        // report is already built.
        TestRun run = new TestRun();
        run.setOrganizationId(ORGANIZATION);
        run.setTestingTemplateRunId(suiteRunId);
        // The test case id is derived from the message, for example "test-case-SI_Invoice_Out".
        run.setTestCaseId("test-case-" + message);
        run.setRunDate(new Date());
        run.setRunBy("superUser");
        run.setStatus(status);
        run.setMessage(message);
        run.setPartner("ACME");
        run.setTestObjectTitle("BS_BILLING");
        run.setAdditionalData("{\"testSystemAgentId\":\"agent-PI2\"}");
        run.setExcelReportId("report-" + message);
        run.setLastReportBuildDate(new Date());
        testRunMapper.insert(run);
        return run;
    }
}
