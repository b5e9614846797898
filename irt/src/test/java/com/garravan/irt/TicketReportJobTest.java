/*
 * Builds a ticket with a landscape and a last test suite run through the DAO wrappers and mappers,
 * then has the ticket report built over HTTP and checks the cells of the downloaded workbook. The
 * suite, its run, one test run and one result that never got its message are inserted first,
 * because the ticket needs the suite's id before the ticket itself can be inserted. After signing
 * in, the test posts the build request and then polls the ticket's report list until the first
 * entry is marked finished. It then downloads that entry's bytes and opens them with Apache POI.
 * The checks read cells of the first sheet and the fourth sheet, and expect five sheets in all.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * J54: the report of a ticket is built from TicketReportTemplate.xlsx and downloads as a workbook; its
 * last test suite run (J14) is rendered from TestingTemplateRunReportTemplate.xlsx into the report.
 */
class TicketReportJobTest extends JobTestBase {

    @Autowired
    private LandscapeDao landscapeDao;

    @Autowired
    private TicketDao ticketDao;

    @Autowired
    private TestingTemplateDao testingTemplateDao;

    @Autowired
    private TestingTemplateRunMapper testingTemplateRunMapper;

    @Autowired
    private TestRunMapper testRunMapper;

    @Autowired
    private TestRunResultDao testRunResultDao;

    @Test
    void j54TicketReportIsAWorkbookWithTheTicketsInformation() throws Exception {
        // ticket creation is licence-checked: the landscape and the ticket go in behind the check
        Landscape landscape = new Landscape();
        landscape.setOrganizationId(ORGANIZATION);
        landscape.setName("Report landscape");
        landscape.setPlatform(Platform.CPI);
        landscape.setAdditionalData("{}");
        // The landscape is inserted first so that its generated id can be set as the ticket's
        // target landscape below.
        landscapeDao.insert(landscape, false);
        Ticket ticket = new Ticket();
        ticket.setOrganizationId(ORGANIZATION);
        ticket.setName("Order interface change");
        ticket.setTicketType(TicketType.DEVELOPMENT);
        ticket.setStatus(TicketStatus.IN_PROGRESS);
        ticket.setTechnicalTicketId("T-54");
        ticket.setTargetLandscapeId(landscape.getId());
        ticket.setCreationDate(new Date());
        ticket.setCreatedBy("superUser");
        ticket.setAdditionalData("{}");
        // The helper inserts the whole suite chain and returns the suite's id, so the ticket's
        // testing template reference points at a suite that already has a run.
        ticket.setTestingTemplateId(testSuiteRunWithOneMissingMessage());
        ticketDao.insert(ticket, false);

        String token = signIn();
        // The response is not read, because the report is built asynchronously; awaitReport polls
        // for the finished result.
        call(HttpMethod.POST, "/api/ticket/" + ticket.getId() + "/build-report", token, null);
        // try-with-resources closes the workbook even when an assertion fails.
        try (XSSFWorkbook workbook = awaitReport(ticket.getId(), token)) {
            XSSFSheet information = workbook.getSheetAt(0);
            // Rows and cells are zero-based: rows 3, 4 and 6 of column 1 carry the technical id,
            // the name and the status, and the status is compared by getName() rather than the
            // enum constant name.
            assertThat(information.getRow(3).getCell(1).getStringCellValue()).isEqualTo("T-54");
            assertThat(information.getRow(4).getCell(1).getStringCellValue()).isEqualTo("Order interface change");
            assertThat(information.getRow(6).getCell(1).getStringCellValue()).isEqualTo(TicketStatus.IN_PROGRESS.getName());
            // The workbook is expected to have five sheets, and index 3 holds the last test suite
            // run.
            assertThat(workbook.getNumberOfSheets()).isEqualTo(5);
            XSSFSheet lastTestSuiteRun = workbook.getSheetAt(3);
            assertThat(lastTestSuiteRun.getRow(3).getCell(1).getStringCellValue()).isEqualTo("Order suite");
            // Row 15 holds the single test run result: column 0 has the run status as its enum
            // name, and column 1 has the agent system (PI1), not the test system (PI2).
            assertThat(lastTestSuiteRun.getRow(15).getCell(0).getStringCellValue()).isEqualTo(RunStatus.NOT_RECEIVED.name());
            assertThat(lastTestSuiteRun.getRow(15).getCell(1).getStringCellValue()).isEqualTo("PI1");
            // The expected value joins the componentID, the interface name and the namespace from
            // the result's additionalData with pipes, with empty fields before and after them.
            assertThat(lastTestSuiteRun.getRow(15).getCell(10).getStringCellValue()).isEqualTo("|BS_SENDER|SI_Order_Out|urn:orders||");
        }
    }

    /** A test suite whose last run (report kept as CSV bundle) has one test run that missed its message. */
    private String testSuiteRunWithOneMissingMessage() {
        // The suite title is what the fourth sheet shows at row 3, column 1.
        TestingTemplate suite = new TestingTemplate();
        suite.setOrganizationId(ORGANIZATION);
        suite.setTitle("Order suite");
        suite.setCreationDate(new Date());
        suite.setCreatedBy("superUser");
        testingTemplateDao.insert(suite, false);
        // The run records one test case and one failure with ERROR status, and a bundled CSV
        // report type with a report id and build date already set.
        TestingTemplateRun suiteRun = new TestingTemplateRun();
        suiteRun.setOrganizationId(ORGANIZATION);
        suiteRun.setTestingTemplateId(suite.getId());
        suiteRun.setRunDate(new Date());
        suiteRun.setRunBy("superUser");
        suiteRun.setTestCaseCount(1);
        suiteRun.setFailedCount(1);
        suiteRun.setResultStatus(ResultStatus.ERROR);
        suiteRun.setReportType(TestingReportType.BUNDLED_CSV_REPORT);
        suiteRun.setExcelReportId("bundled-report");
        suiteRun.setLastReportBuildDate(new Date());
        // suiteRun.getId() is read right after this insert, so the insert is expected to fill in
        // the generated id.
        testingTemplateRunMapper.insert(suiteRun);
        TestRun run = new TestRun();
        run.setOrganizationId(ORGANIZATION);
        run.setTestingTemplateRunId(suiteRun.getId());
        run.setTestCaseId("test-case-1");
        run.setRunDate(new Date());
        run.setRunBy("superUser");
        run.setStatus(ResultStatus.ERROR);
        run.setTestCaseType(TestCaseType.REGRESSION);
        // The agent and test systems differ so that the report check can tell which one lands in
        // column 1.
        run.setAgentSystemId("PI1");
        run.setTestSystemId("PI2");
        run.setMessage("Order");
        run.setPartner("ACME");
        run.setExcelReportId("run-report");
        run.setLastReportBuildDate(new Date());
        testRunMapper.insert(run);
        TestRunResult result = new TestRunResult();
        result.setOrganizationId(ORGANIZATION);
        result.setTestRunId(run.getId());
        result.setExpectedMessageId("expected-1");
        // NOT_RECEIVED is the status the report row is expected to print in column 0.
        result.setRunStatus(RunStatus.NOT_RECEIVED);
        // from.componentID, interfaceInfo.name and interfaceInfo.namespace are the three values
        // that appear in column 10 of the report row.
        result.setAdditionalData("{\"sourceSystemPlatform\":\"PRO\",\"from\":{\"componentID\":\"BS_SENDER\"},"
            + "\"interfaceInfo\":{\"name\":\"SI_Order_Out\",\"namespace\":\"urn:orders\"}}");
        testRunResultDao.insert(result, false);
        // The suite's id is returned, not the run's, because the ticket links to the suite.
        return suite.getId();
    }

    /** The report is built by a seda route: waits until it is listed as finished, then downloads it. */
    private XSSFWorkbook awaitReport(String ticketId, String token) throws Exception {
        // 60 attempts with 500 ms between them allow about 30 seconds for the report to finish.
        for (int attempt = 0; attempt < 60; attempt++) {
            // The "data" element of the response is cast without a check to a list of maps, one
            // map per report.
            List<Map<String, Object>> reports = (List<Map<String, Object>>) call(HttpMethod.GET, "/api/ticket/" + ticketId + "/reports", token, null).get("data");
            // Only the first listed report is checked, and its additionalData is compared as text,
            // so the match depends on the exact spelling "finished":true with no spaces.
            if (!reports.isEmpty() && String.valueOf(reports.get(0).get("additionalData")).contains("\"finished\":true")) {
                // The report is fetched by the id from the listing, as raw bytes rather than JSON.
                byte[] report = exchange(HttpMethod.GET, "/api/ticket/report/" + reports.get(0).get("id"), token, null, byte[].class).getBody();
                return new XSSFWorkbook(new ByteArrayInputStream(report));
            }
            Thread.sleep(500);
        }
        // Failing with AssertionError after the last attempt makes the test fail instead of
        // hanging.
        throw new AssertionError("The ticket report was not built");
    }
}
