/*
 * Exports test suites (TestingTemplate entities) as a semicolon-separated CSV encoded in UTF-8.
 * build() writes the separator hint and a fixed header row. It then asks getValuesForCsvReport for
 * each suite's values in column order and escapes every value with quoteCsvValue before joining
 * the cells.
 */
package com.garravan.irt.service.report;

import com.garravan.irt.common.model.TestingTemplate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSuitesCsvReportBuilder extends CsvReportBuilder<TestingTemplate> {

    private static final Logger log = LoggerFactory.getLogger(TestSuitesCsvReportBuilder.class);

    public TestSuitesCsvReportBuilder(List<TestingTemplate> testSuites) {
        super(testSuites);
    }

    @Override
    public byte[] build() {
        // The StringBuilder starts with the "sep=;" hint line, so the header becomes the second
        // line of the file.
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        // The twelve header names must stay in the same order as the values added in
        // getValuesForCsvReport; adding a column means changing both places.
        csvReportBuilder.append("Creation Date;Create By;Title;Ticket;Test Cases Count;Total Runs;Last Result;Inbound Messages Count;Recording Requests Count;Scheduled;Email Notification;Use Default Test Systems\n");
        for (TestingTemplate testingTemplate : entities) {
            List<Object> valuesList = getValuesForCsvReport(testingTemplate);
            // Null values become empty cells; values holding a semicolon, quote or line break are
            // quoted so the later columns stay in place.
            List<String> cells = new ArrayList<>();
            for (Object value : valuesList) {
                cells.add(quoteCsvValue(value));
            }
            csvReportBuilder.append(StringUtils.join(cells, ";"));
            csvReportBuilder.append("\n");
        }
        // The text is encoded as UTF-8 with no byte-order mark added.
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Wraps a value in double quotes only when it holds a semicolon, a quote, CR or LF, and
     * doubles any inner quotes. For example, a;"b" becomes "a;""b""", while plain text is returned
     * unchanged.
     */
    private static String quoteCsvValue(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        if (StringUtils.containsAny(text, ';', '"', '\n', '\r')) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    @Override
    protected List<Object> getValuesForCsvReport(TestingTemplate testSuite) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(formatDate(testSuite.getCreationDate()));
        valuesList.add(testSuite.getCreatedBy());
        valuesList.add(testSuite.getTitle());
        // A suite without a ticket adds null, which becomes an empty cell. Otherwise the cell
        // reads as the technical id, a colon and the name.
        valuesList.add(
            testSuite.getTicket() != null
                ? String.format("%s: %s", testSuite.getTicket().getTechnicalTicketId(), testSuite.getTicket().getName())
                : null
        );
        valuesList.add(testSuite.getCountOfTestCases());
        valuesList.add(testSuite.getTotalRuns());
        valuesList.add(testSuite.getLastRunStatus());
        valuesList.add(testSuite.getCountOfInboundMessages());
        valuesList.add(testSuite.getCountOfAllRecordings());
        // Boolean flags are written through toString, so these cells read "true" or "false".
        valuesList.add(testSuite.isScheduled());
        valuesList.add(testSuite.isEmailNotification());
        valuesList.add(testSuite.isUseDefaultTestSystems());
        return valuesList;
    }
}
