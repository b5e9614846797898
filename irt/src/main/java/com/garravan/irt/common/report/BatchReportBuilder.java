/*
 * Builds an Excel batch report for one testing template run and its test runs by loading a
 * workbook template, filling fixed summary cells on its first sheet and adding one styled row for
 * each reported test run result. Callers chain init with the setters for the link base URL, the
 * template resource, the success filter and the fetcher of stored comparison entries, then call
 * build once with the output stream. build creates one fill style per result status, fillReport
 * writes the header and counts, and fillTestCasesBlock sorts the runs, turns each result into a
 * report entry and hands it to fillTestingResult to fill the row's cells. Rows are cloned from a
 * prototype template row. The row cursor and the received counter are passed between these steps
 * in mutable holders.
 */
package com.garravan.irt.common.report;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.report.NotReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.common.util.Wrapper;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * getStringForWritingToCell, addLink, printDifferences and getLinkStyle are not declared here and
 * come from AbstractReportBuilder.
 */
public class BatchReportBuilder extends AbstractReportBuilder {

    private static final Logger log = LoggerFactory.getLogger(BatchReportBuilder.class);

    /**
     * Day/month/year with a 12-hour clock and an AM/PM marker, used for the report title line.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");

    private TestingTemplateRun testingTemplateRun;
    /**
     * fillTestCasesBlock sorts this list in place, so the list passed to init must be modifiable;
     * each run's result list is sorted in place too.
     */
    private List<TestRun> testRuns;

    /**
     * Prefix for every in-application hyperlink built in fillTestingResult; the '#/' routes are
     * appended directly to it.
     */
    private String contextUrl;
    /**
     * When false, results whose status is SUCCESS are left out, and the results heading says only
     * failed messages are listed.
     */
    private boolean showSuccessfulMessages = false;
    private Resource template;
    /**
     * Turns a compare result id into a stored entry; it is only called for results that carry such
     * an id.
     */
    private Function<String, ReceivedReportEntryItem> receivedEntryFetcher;

    private BatchReportBuilder(TestingTemplateRun testingTemplateRun, List<TestRun> testRuns) {
        this.testingTemplateRun = testingTemplateRun;
        this.testRuns = testRuns;
    }

    public static BatchReportBuilder init(TestingTemplateRun testingTemplateRun, List<TestRun> testRuns) {
        return new BatchReportBuilder(testingTemplateRun, testRuns);
    }

    public BatchReportBuilder contextUrl(String url) {
        this.contextUrl = url;
        return this;
    }

    public BatchReportBuilder showSuccessfulMessages(boolean showSuccessfulMessages) {
        this.showSuccessfulMessages = showSuccessfulMessages;
        return this;
    }

    public BatchReportBuilder template(Resource template) {
        this.template = template;
        return this;
    }

    public BatchReportBuilder receivedEntryFetcher(Function<String, ReceivedReportEntryItem> receivedEntryFetcher) {
        this.receivedEntryFetcher = receivedEntryFetcher;
        return this;
    }

    /**
     * Reads the template, fills its first sheet and writes the workbook to outputStream, which is
     * left open for the caller to close. The template must be set before this is called. The
     * workbook and the template stream are closed in the finally block even when filling throws,
     * and the exception still reaches the caller.
     */
    public void build(OutputStream outputStream) throws Exception {
        InputStream inputStream = null;
        XSSFWorkbook reportWorkBook = null;
        try {
            inputStream = template.getInputStream();

            reportWorkBook = new XSSFWorkbook(inputStream);
            // One fill style per result status; fillTestingResult picks a style by the entry's
            // status and applies it only to the status cell.
            Map<ResultStatus, XSSFCellStyle> stylesMap = new HashMap<>();
            stylesMap.put(ResultStatus.SUCCESS, getStyle(reportWorkBook, 0, 255, 34));
            stylesMap.put(ResultStatus.ERROR, getStyle(reportWorkBook, 255, 141, 141));
            stylesMap.put(ResultStatus.UNEXPECTED, getStyle(reportWorkBook, 255, 200, 117));
            stylesMap.put(ResultStatus.UNFINISHED, getStyle(reportWorkBook, 255, 255, 255));
            stylesMap.put(ResultStatus.NOT_COMPARED, getStyle(reportWorkBook, 77, 238, 255));

            XSSFSheet reportSheet = reportWorkBook.getSheetAt(0);
            fillReport(reportSheet, stylesMap, getLinkStyle(reportWorkBook));

            reportWorkBook.write(outputStream);
        } finally {
            if (reportWorkBook != null) {
                reportWorkBook.close();
            }
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Each call creates a new style in the workbook, filled with the given RGB color at alpha 64
     * of 255, with borders on all four sides and centered text.
     */
    private XSSFCellStyle getStyle(XSSFWorkbook workbook, int r, int g, int b) {
        XSSFCellStyle style = workbook.createCellStyle();
        Color color = new Color(r, g, b, 64);
        style.setFillForegroundColor(new XSSFColor(color));
        style.setFillPattern((short) 1);
        style.setBorderTop((short) 1);
        style.setBorderBottom((short) 1);
        style.setBorderLeft((short) 1);
        style.setBorderRight((short) 1);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment((short) 1);
        return style;
    }

    /**
     * Writes header cells at fixed row and column indexes, so the template must keep this layout:
     * the title in row 0, the summary counts in column 1 of rows 3 to 9, and the results heading
     * in row 12.
     */
    private void fillReport(XSSFSheet reportSheet, Map<ResultStatus, XSSFCellStyle> styleMap, XSSFCellStyle linkStyle) {
        log.debug("Filling batch report");
        reportSheet.getRow(0).getCell(0).setCellValue(getStringForWritingToCell(String.format("REPORT ON TEST RUN ON %s BY %s",
            DATE_FORMAT.format(testingTemplateRun.getLastReportBuildDate()), testingTemplateRun.getRunBy())));
        reportSheet.getRow(12).getCell(0).setCellValue(showSuccessfulMessages ? "Processed Messages" : "Processed Failed Messages");
        reportSheet.getRow(3).getCell(1).setCellValue(getStringForWritingToCell(testingTemplateRun.getTestingTemplate().getTitle()));
        reportSheet.getRow(4).getCell(1).setCellValue(testingTemplateRun.getTestCaseCount());
        reportSheet.getRow(5).getCell(1).setCellValue(testingTemplateRun.getTotalRunsCount());
        reportSheet.getRow(6).getCell(1).setCellValue(testingTemplateRun.getSuccessfulCount());
        reportSheet.getRow(7).getCell(1).setCellValue(testingTemplateRun.getFailedCount());
        reportSheet.getRow(8).getCell(1).setCellValue(testingTemplateRun.getNotComparedCount());
        reportSheet.getRow(9).getCell(1).setCellValue(testingTemplateRun.getUnfinishedCount());
        fillTestCasesBlock(reportSheet, styleMap, linkStyle);
    }

    /**
     * Template row 15 is the prototype data row and output starts at row 17; each written result
     * gets a copy of row 15 at the cursor, and the cursor then moves down one row.
     */
    private void fillTestCasesBlock(XSSFSheet reportSheet, Map<ResultStatus, XSSFCellStyle> styleMap, XSSFCellStyle linkStyle) {
        log.debug("Filling test cases block");

        // Zero-based index of the row that the next result is written to.
        Wrapper<Integer> currentRowNum = new Wrapper<>(17);
        CreationHelper helper = reportSheet.getWorkbook().getCreationHelper();

        // Orders runs by test system agent id, then test object title, test case id, message and
        // partner, so rows for one agent and object appear together; each of these values must be
        // non-null for compareTo.
        testRuns.sort((testRun1, testRun2) -> {
            TestRun.AdditionalData testRun1AdditionalData = testRun1.getDeserializedAdditionalData();
            TestRun.AdditionalData testRun2AdditionalData = testRun2.getDeserializedAdditionalData();
            int agentIdCompareResult = testRun1AdditionalData.getTestSystemAgentId().compareTo(testRun2AdditionalData.getTestSystemAgentId());
            if (agentIdCompareResult != 0) {
                return agentIdCompareResult;
            }
            int testObjectTitleCompareResult = testRun1.getTestObjectTitle().compareTo(testRun2.getTestObjectTitle());
            if (testObjectTitleCompareResult != 0) {
                return testObjectTitleCompareResult;
            }
            int testCaseIdCompareResult = testRun1.getTestCaseId().compareTo(testRun2.getTestCaseId());
            if (testCaseIdCompareResult != 0) {
                return testCaseIdCompareResult;
            }
            int messageCompareResult = testRun1.getMessage().compareTo(testRun2.getMessage());
            if (messageCompareResult != 0) {
                return messageCompareResult;
            }
            return testRun1.getPartner().compareTo(testRun2.getPartner());
        });

        // The label lets the row limit check leave both loops at once.
        main_loop: for (TestRun testRun : testRuns) {
            // Sorting by inbound message id, with nulls last, puts all results for one inbound
            // message next to each other, which the counter reset below depends on.
            testRun.getTestRunResults().sort(Comparator.comparing(
                TestRunResult::getInboundMessageId,
                Comparator.nullsLast(Comparator.naturalOrder())
            ));
            // The received counter restarts whenever the inbound message id changes, so it counts
            // the received results written for one inbound message.
            Wrapper<Integer> receivedCounter = new Wrapper<>(0);
            String counterInboundMessageId = null;
            for (TestRunResult testRunResult : testRun.getTestRunResults()) {
                // This filter runs before the reset check, so a success skipped here does not
                // restart the counter.
                if (!showSuccessfulMessages && ResultStatus.SUCCESS.equals(testRunResult.getResultStatus())) {
                    continue;
                }
                // Example: received results with inbound ids A, A, B are numbered 1 and 2 for A,
                // then 1 for B.
                if (!StringUtils.equals(counterInboundMessageId, testRunResult.getInboundMessageId())) {
                    receivedCounter.setItem(0);
                    counterInboundMessageId = testRunResult.getInboundMessageId();
                }
                ReportEntryItem reportEntryItem = null;
                // A result with a compare result id is reported with the fetched entry as it is;
                // otherwise an entry is built from the result and its run.
                if (testRunResult.getCompareResultId() != null) {
                    reportEntryItem = receivedEntryFetcher.apply(testRunResult.getCompareResultId());
                } else {
                    reportEntryItem = new ReceivedReportEntryItem();
                    // Run status is checked first, so not received and metadata-only results
                    // become not-received entries that point at the expected message. UNEXPECTED
                    // is checked before RECEIVED, so a received unexpected result keeps UNEXPECTED
                    // and gets no origin id. Not compared, unfinished or other received results
                    // are reported as NOT_COMPARED.
                    if (RunStatus.NOT_RECEIVED.equals(testRunResult.getRunStatus()) || RunStatus.METADATA_RECEIVED.equals(testRunResult.getRunStatus())) {
                        reportEntryItem = new NotReceivedReportEntryItem();
                        reportEntryItem.setOriginMessageId(testRunResult.getExpectedMessageId());
                    } else if (ResultStatus.UNEXPECTED.equals(testRunResult.getResultStatus())) {
                        reportEntryItem.setStatus(ResultStatus.UNEXPECTED);
                    } else if (ResultStatus.NOT_COMPARED.equals(testRunResult.getResultStatus())
                        || ResultStatus.UNFINISHED.equals(testRunResult.getResultStatus())
                        || RunStatus.RECEIVED.equals(testRunResult.getRunStatus())) {
                        reportEntryItem.setOriginMessageId(testRunResult.getExpectedMessageId());
                        reportEntryItem.setStatus(ResultStatus.NOT_COMPARED);
                    }
                    reportEntryItem.setTestRunResultId(testRunResult.getId());
                    reportEntryItem.setMessageTitle(Message.buildTitleFromAdditionalData(testRunResult.getDeserializedAdditionalData()));
                    reportEntryItem.setProcessingType(testRunResult.getProcessingType());
                    reportEntryItem.setStage(testRunResult.getStage());
                    reportEntryItem.setMessageType(testRunResult.getMessageType());
                    reportEntryItem.setMessage(testRun.getMessage());
                    reportEntryItem.setPartner(testRun.getPartner());
                    reportEntryItem.setExternalMessageId(testRunResult.getExternalMessageId());
                }

                // Entries from the fetcher carry their own status, which can be SUCCESS even when
                // the run result's status was not; they are left out before a row is made.
                if (!showSuccessfulMessages && reportEntryItem != null && ResultStatus.SUCCESS.equals(reportEntryItem.getStatus())) {
                    continue;
                }
                // Copies the prototype row's cells and styles to the cursor row, so the fixed
                // column cells exist before fillTestingResult calls getCell on them.
                reportSheet.copyRows(15, 15, currentRowNum.getItem(), new CellCopyPolicy());
                XSSFRow currentRow = reportSheet.getRow(currentRowNum.getItem());

                fillTestingResult(helper, currentRow, receivedCounter, testRunResult.getInboundMessageId(),
                    reportEntryItem, testRun, styleMap, linkStyle, testRunResult.isHasConfidentialData());
                currentRowNum.setItem(currentRowNum.getItem() + 1);
                // After row 5017 is written the cursor is 5018, so at most 5001 result rows, rows
                // 17 to 5017, are written before both loops stop.
                if (currentRowNum.getItem() > 5017) {
                    log.warn("Test suite report generation was terminated because max rows limit 5017 is reached.");
                    break main_loop;
                }
            }
        }

        // Removes spare template row 16. If any results were written, prototype row 15 is removed
        // too and the written rows move up by two. Example: three results at rows 17 to 19 leave
        // the cursor at 20, so those rows become 15 to 17. With no results, row 15 stays.
        reportSheet.removeRow(reportSheet.getRow(16));
        if (currentRowNum.getItem() > 17) {
            reportSheet.removeRow(reportSheet.getRow(15));
            reportSheet.shiftRows(17, currentRowNum.getItem() - 1, -2);
        }
    }

    /**
     * Fills one copied row from the entry and its run. The received number, the message type, the
     * tested outbound id and the differences are written only for received entries, and the
     * expected outbound link is left out for unexpected ones. The counter is advanced here, so
     * each received row shows how many received entries have been written so far for the current
     * inbound message.
     */
    private void fillTestingResult(CreationHelper helper, XSSFRow currentRow, Wrapper<Integer> receivedCounter, String originInboundMessageId,
                                   ReportEntryItem result, TestRun testRun, Map<ResultStatus, XSSFCellStyle> styleMap,
                                   XSSFCellStyle linkStyle, boolean encodeDifferences) {
        boolean isUnexpectedResult = ResultStatus.UNEXPECTED.equals(result.getStatus());
        // Differences are printed only for received entries with a compared status; the cast to
        // ReceivedReportEntryItem below needs such entries to be of that type.
        boolean isFillingDifferences = result.isReceived()
            && !ResultStatus.UNEXPECTED.equals(result.getStatus())
            && !ResultStatus.NOT_COMPARED.equals(result.getStatus());
        XSSFCellStyle style = styleMap.get(result.getStatus());

        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        if (result.isReceived()) {
            fillCell(currentRow, Column.STATUS.getIndex(), getStringForWritingToCell(result.getStatus().name()), style);
        } else {
            // A not-received entry shows NOT_RECEIVED in the status cell but keeps the fill of its
            // own status.
            fillCell(currentRow, Column.STATUS.getIndex(), getStringForWritingToCell(RunStatus.NOT_RECEIVED.name()), style);
        }
        currentRow.getCell(Column.AGENT_SYSTEM_ID.getIndex()).setCellValue(getStringForWritingToCell(testRun.getAgentSystemId()));
        currentRow.getCell(Column.TEST_SYSTEM_ID.getIndex()).setCellValue(getStringForWritingToCell(testRun.getTestSystemId()));
        addLink(helper,
            currentRow.getCell(Column.AGENT_OBJECT.getIndex()), testRun.getAgentObjectTitle(),
            contextUrl + "#/int-object/" + testRunAdditionalData.getAgentObjectId() + "/common-information",
            linkStyle);
        addLink(helper,
            currentRow.getCell(Column.TEST_OBJECT.getIndex()), testRun.getTestObjectTitle(),
            contextUrl + "#/int-object/" + testRun.getTestObjectId() + "/common-information",
            linkStyle);
        addLink(helper,
            currentRow.getCell(Column.TESTCASE_ID.getIndex()), testRun.getTestCaseId(),
            contextUrl + "#/test-case/" + testRun.getTestCaseId() + "/information",
            linkStyle);
        currentRow.getCell(Column.MESSAGE.getIndex()).setCellValue(getStringForWritingToCell(testRun.getMessage()));
        currentRow.getCell(Column.PARTNER.getIndex()).setCellValue(getStringForWritingToCell(testRun.getPartner()));
        if (originInboundMessageId != null) {
            addLink(helper,
                currentRow.getCell(Column.INBOUND_MSG_ID.getIndex()), originInboundMessageId,
                contextUrl + "#/message/" + originInboundMessageId,
                linkStyle);
        }
        if (result.isReceived()) {
            receivedCounter.setItem(receivedCounter.getItem() + 1);
            currentRow.getCell(Column.NUMBER_OF_RECEIVED.getIndex()).setCellValue(receivedCounter.getItem());
        }
        currentRow.getCell(Column.MESSAGE_TITLE.getIndex()).setCellValue(getStringForWritingToCell(result.getMessageTitle()));
        // The stage title depends on the processing type, so the cell gets null text when no
        // processing type is set.
        currentRow.getCell(Column.STAGE.getIndex())
            .setCellValue(getStringForWritingToCell(result.getProcessingType() != null ? result.getStage().getTitle(result.getProcessingType()) : null));
        if (result.isReceived()) {
            currentRow.getCell(Column.MESSAGE_TYPE.getIndex()).setCellValue(getStringForWritingToCell(result.getMessageType().name()));
        }
        if (!isUnexpectedResult) {
            addLink(helper,
                currentRow.getCell(Column.EXPECTED_OUTBOUND_MSG_ID.getIndex()), result.getOriginMessageId(),
                contextUrl + "#/message/" + result.getOriginMessageId(),
                linkStyle);
        }
        if (result.isReceived()) {
            addLink(helper,
                currentRow.getCell(Column.TESTED_OUTBOUND_MSG_ID.getIndex()), result.getTestRunResultId(),
                contextUrl + "#/testing-result/" + result.getTestRunResultId(),
                linkStyle);
        }
        Platform testSystemPlatform = testRun.getDeserializedAdditionalData().getTestSystemPlatform();
        // For PRO platform test systems the external id becomes a link built on the agent's
        // connect URL; for other platforms it is written as plain text; a blank id leaves the cell
        // untouched.
        if (StringUtils.isNotBlank(result.getExternalMessageId()) && Platform.PRO.equals(testSystemPlatform)) {
            addLink(helper,
                currentRow.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex()), result.getExternalMessageId(),
                testRun.getDeserializedAdditionalData().getUrlOfAgentToConnect() + "/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp?applicationID=com.sap.itsam.mon.xi.msg&msgid="
                    + result.getExternalMessageId(),
                linkStyle);
        } else if (StringUtils.isNotBlank(result.getExternalMessageId()) && !Platform.PRO.equals(testSystemPlatform)) {
            currentRow.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex()).setCellValue(getStringForWritingToCell(result.getExternalMessageId()));
        }
        // The encode flag passed here is the result's confidential data flag, taken from the run
        // result in fillTestCasesBlock.
        if (isFillingDifferences) {
            printDifferences(
                (ReceivedReportEntryItem) result,
                currentRow,
                Column.EXPECTED_DIFFERENCES.getIndex(),
                Column.ACTUAL_DIFFERENCES.getIndex(),
                Column.MSG_PROP_DIF.getIndex(),
                encodeDifferences
            );
        }
    }

    /**
     * Both calls need a cell at index to exist already; the copied prototype row provides it.
     */
    private void fillCell(XSSFRow row, int index, String value, XSSFCellStyle style) {
        row.getCell(index).setCellValue(value);
        row.getCell(index).setCellStyle(style);
    }

    /**
     * Zero-based cell indexes of a data row, as used on the rows copied from template row 15.
     */
    private enum Column {
        STATUS(0),
        AGENT_SYSTEM_ID(1),
        TEST_SYSTEM_ID(2),
        AGENT_OBJECT(3),
        TEST_OBJECT(4),
        TESTCASE_ID(5),
        MESSAGE(6),
        PARTNER(7),
        INBOUND_MSG_ID(8),
        NUMBER_OF_RECEIVED(9),
        MESSAGE_TITLE(10),
        STAGE(11),
        MESSAGE_TYPE(12),
        EXPECTED_OUTBOUND_MSG_ID(13),
        TESTED_OUTBOUND_MSG_ID(14),
        EXTERNAL_TEST_MESSAGE_ID(15),
        EXPECTED_DIFFERENCES(16),
        ACTUAL_DIFFERENCES(17),
        MSG_PROP_DIF(18);

        private int index;

        Column(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
