/*
 * Fills an Excel template with the results of one test run and writes the finished workbook to a
 * caller's stream. A builder is created with init, given a template, a base URL for links and a
 * fetcher for lazily loaded results, and then build is called once. build loads the template,
 * writes run-level facts into the first sheet and, when there are report entries, one row per
 * result into the second sheet. Detail rows are cloned from a template row, filled cell by cell
 * through the Column index map, and then shifted up once the template rows are removed.
 */
package com.garravan.irt.common.report;

import com.garravan.commons.Function;
import com.garravan.irt.common.exception.CompareResultIsNotAvailableYetException;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.report.LazyReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntry;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.common.util.Wrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Builds an Excel report for a test run from a template
 */

public class ReportBuilder extends AbstractReportBuilder {

    private static final Logger log = LoggerFactory.getLogger(ReportBuilder.class);

    /**
     * Formats the report build date with a 12-hour clock and an AM/PM marker. FastDateFormat is
     * thread-safe, so one static instance can be shared.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");

    /**
     * Supplies the header facts, platform and configuration that are read while filling both
     * sheets.
     */
    private TestRun testRun;
    /**
     * Each entry becomes a block of detail rows, one per result. When this is null or empty, the
     * details sheet is left untouched.
     */
    private List<ReportEntry> reportEntries;
    /**
     * Resolves LazyReceivedReportEntryItem results into full items. It is needed only when such
     * items appear in the entries.
     */
    private Function<String, ReceivedReportEntryItem> entryFetcher;
    /**
     * Prefix for every in-app link, followed by a fragment such as "#/message/<id>".
     */
    private String contextUrl;
    /**
     * Workbook whose sheet 0 holds the summary layout and sheet 1 the details layout. It must be
     * set before build runs.
     */
    private Resource template;

    /**
     * Private, so instances are only created through init.
     */
    private ReportBuilder(TestRun testRun, List<ReportEntry> reportEntries) {
        this.testRun = testRun;
        this.reportEntries = reportEntries;
    }

    public static ReportBuilder init(TestRun testRun, List<ReportEntry> reportEntries) {
        return new ReportBuilder(testRun, reportEntries);
    }

    /**
     * Each setter stores its value and returns this, so calls can be chained before build.
     */
    public ReportBuilder contextUrl(String url) {
        this.contextUrl = url;
        return this;
    }

    public ReportBuilder entryFetcher(Function<String, ReceivedReportEntryItem> entryFetcher) {
        this.entryFetcher = entryFetcher;
        return this;
    }

    public ReportBuilder template(Resource file) {
        this.template = file;
        return this;
    }

    /**
     * Building report file
     *
     * @param outputStream out put stream, where document will build
     * @throws Exception if lib will have some issues
     */

    public void build(OutputStream outputStream) throws Exception {
        // Both resources start as null, so the finally block closes only what was actually opened
        // if an earlier step throws.
        InputStream inputStream = null;
        XSSFWorkbook reportWorkBook = null;
        try {
            inputStream = template.getInputStream();

            reportWorkBook = new XSSFWorkbook(inputStream);

            // The summary sheet is always filled, even when there are no entries.
            XSSFSheet commonInfoSheet = reportWorkBook.getSheetAt(0);
            fillCommonInfo(commonInfoSheet);

            // The details sheet at index 1 is touched only when there is at least one entry.
            if (CollectionUtils.isNotEmpty(reportEntries)) {
                XSSFSheet detailsSheet = reportWorkBook.getSheetAt(1);
                fillDetails(detailsSheet, getLinkStyle(reportWorkBook));
            }

            // The workbook is written before the finally block closes it. The output stream itself
            // is left open for the caller.
            reportWorkBook.write(outputStream);
        } finally {
            if (reportWorkBook != null) {
                reportWorkBook.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private void fillCommonInfo(XSSFSheet commonInfoSheet) {
        log.debug("Filling common info");
        // Deserialized once here and used for the platform choice and the ignore-expression
        // settings below.
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        commonInfoSheet.getRow(0).getCell(0).setCellValue(
            getStringForWritingToCell(String.format("REPORT ON TEST RUN on %s BY %s", DATE_FORMAT.format(testRun.getLastReportBuildDate()), testRun.getRunBy()))
        );
        // For PRO the template's own labels in column 0 are kept and only the header values go
        // into column 1. Any other platform relabels those rows for integration-flow data.
        if (testRunAdditionalData.getTestSystemPlatform().equals(Platform.PRO)) {

            commonInfoSheet.getRow(3).getCell(1).setCellValue(getStringForWritingToCell(
                testRunAdditionalData.getTargetTestObjectHeader().getSenderPartyID()));

            commonInfoSheet.getRow(4).getCell(1).setCellValue(getStringForWritingToCell(
                testRunAdditionalData.getTargetTestObjectHeader().getSenderComponentID()));

            commonInfoSheet.getRow(5).getCell(1).setCellValue(getStringForWritingToCell(
                testRunAdditionalData.getTargetTestObjectHeader().getInterfaceName()));

            commonInfoSheet.getRow(6).getCell(1).setCellValue(getStringForWritingToCell(
                testRunAdditionalData.getTargetTestObjectHeader().getInterfaceNamespace()));

            commonInfoSheet.getRow(7).getCell(1).setCellValue(getStringForWritingToCell(
                testRunAdditionalData.getTargetTestObjectHeader().getReceiverPartyID()));

            commonInfoSheet.getRow(8).getCell(1).setCellValue(getStringForWritingToCell(
                testRunAdditionalData.getTargetTestObjectHeader().getReceiverComponentID()));
        } else {
            // Integration-object data is read as CpiIntegrationObjectData only on the non-PRO
            // path.
            CpiIntegrationObjectData cpiIntegrationObjectData = testRun.getTestIntegrationObject().getConcreteObjectData(CpiIntegrationObjectData.class);
            commonInfoSheet.getRow(3).getCell(0).setCellValue("IFlow Name:");
            commonInfoSheet.getRow(3).getCell(1).setCellValue(getStringForWritingToCell(cpiIntegrationObjectData.getDisplayedName()));
            commonInfoSheet.getRow(4).getCell(0).setCellValue("Package:");
            commonInfoSheet.getRow(4).getCell(1).setCellValue(getStringForWritingToCell(cpiIntegrationObjectData.getPackageName()));
            commonInfoSheet.getRow(5).getCell(0).setCellValue("External Id:");
            commonInfoSheet.getRow(5).getCell(1).setCellValue(getStringForWritingToCell(cpiIntegrationObjectData.getExternalId()));
            commonInfoSheet.getRow(6).getCell(0).setCellValue("Version:");
            commonInfoSheet.getRow(6).getCell(1).setCellValue(getStringForWritingToCell(cpiIntegrationObjectData.getVersion()));
            // Rows 7 and 8 have no integration-flow counterpart, so their labels are blanked.
            commonInfoSheet.getRow(7).getCell(0).setCellValue("");
            commonInfoSheet.getRow(8).getCell(0).setCellValue("");
        }
        // The summary cells are fixed template positions: column 1 of rows 11 to 20.
        commonInfoSheet.getRow(11).getCell(1).setCellValue(testRun.getTestCaseType().toString());
        commonInfoSheet.getRow(12).getCell(1).setCellValue(testRun.getTotalTestedMessagesCount());
        commonInfoSheet.getRow(13).getCell(1).setCellValue("");
        commonInfoSheet.getRow(14).getCell(1).setCellValue(testRun.getNotReceivedMessagesCount());
        // The duration is truncated to an int before it is written.
        commonInfoSheet.getRow(15).getCell(1).setCellValue(testRun.getDuration().intValue());
        // Semicolon-separated expressions are split into a list. A blank setting gives an empty
        // list, and joining it writes an empty string.
        List<String> itemIgnoreList = StringUtils.isNotBlank(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions()) ?
            Arrays.asList(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions().split(";")) : new ArrayList<>();
        // Each expression is placed on its own line, for example "a;b" becomes "a;\nb".
        commonInfoSheet.getRow(16).getCell(1).setCellValue(getStringForWritingToCell(
            StringUtils.join(itemIgnoreList, ";\n")
        ));
        // The row height is multiplied by the number of expressions, so two expressions double the
        // height and the lines stay visible. An empty list leaves the height unchanged.
        if (CollectionUtils.isNotEmpty(itemIgnoreList)) {
            commonInfoSheet.getRow(16).setHeightInPoints(commonInfoSheet.getRow(16).getHeightInPoints() * itemIgnoreList.size());
        }
        // Message-property ignore expressions get the same split, join and row-height treatment in
        // row 17.
        List<String> msgPropertyIgnoreList = StringUtils.isNotBlank(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions()) ?
            Arrays.asList(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions().split(";")) :
            new ArrayList<>();

        commonInfoSheet.getRow(17).getCell(1).setCellValue(getStringForWritingToCell(
            StringUtils.join(msgPropertyIgnoreList, ";\n")
        ));
        if (CollectionUtils.isNotEmpty(msgPropertyIgnoreList)) {
            commonInfoSheet.getRow(17).setHeightInPoints(commonInfoSheet.getRow(17).getHeightInPoints() * msgPropertyIgnoreList.size());
        }
        commonInfoSheet.getRow(18).getCell(1).setCellValue(getStringForWritingToCell(testRun.getMessage()));
        commonInfoSheet.getRow(19).getCell(1).setCellValue(getStringForWritingToCell(testRun.getPartner()));
        commonInfoSheet.getRow(20).getCell(1).setCellValue(getStringForWritingToCell(testRun.getStatus().name()));
    }

    private void fillDetails(XSSFSheet detailsSheet, XSSFCellStyle linkStyle) {
        log.debug("Filling details");

        // Output starts at row 4, below template rows 2 and 3, which are removed when filling
        // ends. The value sits in a Wrapper so it is a mutable counter.
        Wrapper<Integer> currentOutboundRowNum = new Wrapper<>(4);
        // One-based number of the current entry. Every result row of that entry shows the same
        // number.
        int testsCounter = 0;

        CreationHelper helper = detailsSheet.getWorkbook().getCreationHelper();
        for (ReportEntry reportEntry : reportEntries) {
            testsCounter++;
            // Reset for each entry, so received results are numbered within their own entry.
            Wrapper<Integer> receivedCounter = new Wrapper<>(0);
            Wrapper<Integer> printedCounter = new Wrapper<>(0);

            // The entry's results list is sorted in place by stage number, so rows appear in stage
            // order.
            reportEntry.getResults().sort(Comparator.comparing(o -> o.getStage().getStageNumber()));

            for (ReportEntryItem reportEntryItem : reportEntry.getResults()) {
                // Template row 2 is cloned into the target row, so the new row carries the
                // template's cells and styles before they are filled.
                detailsSheet.copyRows(2, 2, currentOutboundRowNum.getItem(), new CellCopyPolicy());
                XSSFRow currentRow = detailsSheet.getRow(currentOutboundRowNum.getItem());

                fillTestingResult(helper, currentRow, receivedCounter, testsCounter, reportEntry.getOriginInboundMessageId(), reportEntryItem, printedCounter, linkStyle);

                currentOutboundRowNum.setItem(currentOutboundRowNum.getItem() + 1);
            }
        }

        // The template rows are dropped and the written rows moved up by two. For example, three
        // results written to rows 4 to 6 leave the counter at 7, so rows 4 to 6 shift to rows 2 to
        // 4.
        detailsSheet.removeRow(detailsSheet.getRow(2));
        detailsSheet.removeRow(detailsSheet.getRow(3));
        detailsSheet.shiftRows(4, currentOutboundRowNum.getItem() - 1, -2);
    }

    /**
     * Fills one cloned row from a single result and returns that row. The running counters are
     * updated through their Wrapper objects.
     */
    private XSSFRow fillTestingResult(CreationHelper helper, XSSFRow currentRow, Wrapper<Integer> receivedCounter, int testsCounter, String originInboundMessageId, ReportEntryItem result,
                                      Wrapper<Integer> printedCounter, XSSFCellStyle linkStyle) {
        ReportEntryItem tempResult = result;
        // A lazy item is replaced by the one the fetcher resolves. A null result aborts the whole
        // build with CompareResultIsNotAvailableYetException, and the workbook is still closed in
        // build's finally block.
        if (result instanceof LazyReceivedReportEntryItem) {
            tempResult = ((LazyReceivedReportEntryItem) result).getItem(entryFetcher);
            if (tempResult == null) {
                throw new CompareResultIsNotAvailableYetException("Compare result for LazyReceivedReportEntryItem " + result.getTestRunResultId() + " is null!");
            }
        }
        // Differences are printed only for results that were received, are not UNEXPECTED and are
        // not NOT_COMPARED.
        boolean isUnexpectedResult = ResultStatus.UNEXPECTED.equals(tempResult.getStatus());
        boolean isFillingDifferences = tempResult.isReceived() && !isUnexpectedResult && !ResultStatus.NOT_COMPARED.equals(tempResult.getStatus());
        printedCounter.setItem(printedCounter.getItem() + 1);

        XSSFCell cell = currentRow.getCell(Column.NUMBER_OF_TEST.getIndex());
        cell.setCellValue(testsCounter);


        // The inbound message ID links to the message page inside the application.
        cell = currentRow.getCell(Column.INBOUND_MSG_ID.getIndex());
        addLink(helper, cell, originInboundMessageId,
            contextUrl + "#/message/" + originInboundMessageId, linkStyle);

        // Only received results take a number in this column. For example, received, missed,
        // received gives 1, blank, 2.
        if (tempResult.isReceived()) {
            receivedCounter.setItem(receivedCounter.getItem() + 1);
            cell = currentRow.getCell(Column.NUMBER_OF_RECEIVED.getIndex());
            cell.setCellValue(receivedCounter.getItem());
        }

        cell = currentRow.getCell(Column.MESSAGE_TITLE.getIndex());
        cell.setCellValue(getStringForWritingToCell(tempResult.getMessageTitle()));

        cell = currentRow.getCell(Column.STAGE.getIndex());
        // The stage title depends on the processing type. When the type is null, null is passed
        // and the cell gets whatever the helper writes for null.
        cell.setCellValue(getStringForWritingToCell(tempResult.getProcessingType() != null ? tempResult.getStage().getTitle(tempResult.getProcessingType()) : null));

        // UNEXPECTED results have no expected outbound message, so that column is skipped for
        // them.
        if (!isUnexpectedResult) {
            cell = currentRow.getCell(Column.EXPECTED_OUTBOUND_MSG_ID.getIndex());
            addLink(helper, cell, tempResult.getOriginMessageId(),
                contextUrl + "#/message/" + tempResult.getOriginMessageId(), linkStyle);
        }

        // Only received results have a testing-result page to link to.
        if (tempResult.isReceived()) {
            cell = currentRow.getCell(Column.TESTED_OUTBOUND_MSG_ID.getIndex());
            addLink(helper, cell, tempResult.getTestRunResultId(),
                contextUrl + "#/testing-result/" + tempResult.getTestRunResultId(), linkStyle);
        }

        Platform testSystemPlatform = testRun.getDeserializedAdditionalData().getTestSystemPlatform();

        // On PRO the external ID becomes a link built from the agent URL. On other platforms it is
        // written as plain text, and a blank ID leaves the cell untouched.
        if (StringUtils.isNotBlank(tempResult.getExternalMessageId()) && Platform.PRO.equals(testSystemPlatform)) {
            cell = currentRow.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex());
            addLink(
                helper,
                cell,
                tempResult.getExternalMessageId(),
                testRun.getDeserializedAdditionalData().getUrlOfAgentToConnect() + "/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp?applicationID=com.sap.itsam.mon.xi.msg&msgid=" + tempResult.getExternalMessageId(), linkStyle
            );
        } else if (StringUtils.isNotBlank(tempResult.getExternalMessageId()) && !Platform.PRO.equals(testSystemPlatform)) {
            cell = currentRow.getCell(Column.EXTERNAL_TEST_MESSAGE_ID.getIndex());
            cell.setCellValue(getStringForWritingToCell(tempResult.getExternalMessageId()));
        }

        cell = currentRow.getCell(Column.MESSAGE.getIndex());
        cell.setCellValue(getStringForWritingToCell(tempResult.getMessage()));

        cell = currentRow.getCell(Column.PARTNER.getIndex());
        cell.setCellValue(getStringForWritingToCell(tempResult.getPartner()));

        // Results that were not received show RunStatus.NOT_RECEIVED instead of their own result
        // status.
        cell = currentRow.getCell(Column.STATUS.getIndex());
        if (tempResult.isReceived()) {
            cell.setCellValue(getStringForWritingToCell(tempResult.getStatus().name()));
        } else {
            cell.setCellValue(getStringForWritingToCell(RunStatus.NOT_RECEIVED.name()));
        }

        // The cast to ReceivedReportEntryItem happens only on the isFillingDifferences path. The
        // run's confidential-data flag is passed along with the three difference column indexes.
        if (isFillingDifferences) {
            printDifferences((ReceivedReportEntryItem) tempResult, currentRow, Column.EXPECTED_DIFFERENCES.getIndex(), Column.ACTUAL_DIFFERENCES.getIndex(), Column.MSG_PROP_DIF.getIndex(), testRun.isHasConfidentialData());
        }

        return currentRow;
    }

    /**
     * Maps each detail field to its zero-based cell index in the cloned template row, so the fill
     * code never uses raw column numbers.
     */
    private enum Column {
        NUMBER_OF_TEST(0),
        MESSAGE(1),
        PARTNER(2),
        INBOUND_MSG_ID(3),
        NUMBER_OF_RECEIVED(4),
        MESSAGE_TITLE(5),
        STAGE(6),
        EXPECTED_OUTBOUND_MSG_ID(7),
        TESTED_OUTBOUND_MSG_ID(8),
        EXTERNAL_TEST_MESSAGE_ID(9),
        STATUS(10),
        EXPECTED_DIFFERENCES(11),
        ACTUAL_DIFFERENCES(12),
        MSG_PROP_DIF(13);

        private int migrationIndex;

        Column(int migrationIndex) {
            this.migrationIndex = migrationIndex;
        }

        /**
         * Returns the stored index, and throws IllegalArgumentException when that index is -1.
         */
        public int getIndex() {
            if (migrationIndex == -1) {
                throw new IllegalArgumentException("Current column doesn't exist for chosen type");
            }
            return migrationIndex;
        }
    }

}
