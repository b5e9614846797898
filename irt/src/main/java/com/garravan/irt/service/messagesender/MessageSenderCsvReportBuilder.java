/*
 * Builds the semicolon-separated CSV reports for message send results and message check results,
 * returned as UTF-8 bytes. Each report starts with a "sep=;" line, the parser's own cue, and then
 * a header row. Send results give one row each. Check results give one row per adapter framework
 * entry, each repeating the result's five main fields, or a single five-cell row when there are no
 * entries.
 */
package com.garravan.irt.service.messagesender;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.service.messagesender.dto.CheckMessageResult;
import com.garravan.irt.service.messagesender.dto.SendMessageResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class MessageSenderCsvReportBuilder {

    /**
     * Timestamps are formatted in GMT. The trailing Z is a literal character, so the output reads
     * as UTC.
     */
    private static final FastDateFormat DATE_FORMAT_WITH_SECONDS = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("GMT"));

    /**
     * Each data row has six cells, matching the six header names. The header's trailing ';' leaves
     * one extra empty column in the header only.
     */
    public static byte[] buildCsvReportForSendMessageResults(List<SendMessageResult> sendMessageResults) {
        // Cells are joined without quoting; the error message's line breaks and ';' are replaced,
        // so that it stays in its one column.
        final StringBuilder csvReportBuilder = new StringBuilder("sep=;\n");
        csvReportBuilder.append("Integration Object;System Id;Message Id;Time Sent;Status Code;Error Message;").append("\n");

        for (SendMessageResult sendMessageResult : sendMessageResults) {
            List<Object> valuesList = getSendMessageResultValuesForCsvReport(sendMessageResult);
            // StringUtils.join writes null elements as empty strings. A missing error message
            // therefore gives an empty last cell.
            csvReportBuilder.append(StringUtils.join(valuesList, ";")).append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes an 18-column header: five main result fields followed by thirteen adapter framework
     * fields.
     */
    public static byte[] buildCsvReportForCheckMessageResults(List<CheckMessageResult> checkMessageResults) {
        final StringBuilder csvReportBuilder = new StringBuilder("sep=;\n");
        csvReportBuilder.append(
            "Integration Object;System Id;Inbound Message Id;Time Sent;Status Code;Status;Start Time;" +
                "End Time;Message Id;Reference Id;Parent Id;Scenario Identifier;Sender Party;" +
                "Sender Component;Interface Name;Interface Namespace;Receiver Party;" +
                "Receiver Component;"
        ).append("\n");

        for (CheckMessageResult checkMessageResult : checkMessageResults) {
            // Returns one or more rows for the result. A result never produces zero rows.
            List<List<Object>> rows = getCheckMessageResultValuesForCsvReport(checkMessageResult);
            for (List<Object> valuesList : rows) {
                csvReportBuilder.append(StringUtils.join(valuesList, ";")).append("\n");
            }
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The six values follow the header order exactly. Reordering them here shifts the columns out
     * of line with their names.
     */
    private static List<Object> getSendMessageResultValuesForCsvReport(SendMessageResult sendMessageResult) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(sendMessageResult.getIntegrationObjectName());
        valuesList.add(sendMessageResult.getSystemId());
        valuesList.add(sendMessageResult.getMessageId());
        valuesList.add(sendMessageResult.getTimeSent());
        valuesList.add(sendMessageResult.getStatusCode());
        valuesList.add(
            sendMessageResult.getErrorMessage() != null
                ? sendMessageResult.getErrorMessage().replaceAll("\r\n|\r|\n", "-->").replace(";", ",")
                : null
        );
        return valuesList;
    }

    private static List<List<Object>> getCheckMessageResultValuesForCsvReport(CheckMessageResult checkMessageResult) {
        List<List<Object>> rows = new ArrayList<>();
        List<AdapterFrameworkIrtData> adapterFrameworkIrtDataList = checkMessageResult.getAdapterFrameworkIrtDataList();
        // With no adapter entries, the row holds only the five main cells, and the remaining
        // thirteen columns stay absent.
        if (CollectionUtils.isEmpty(adapterFrameworkIrtDataList)) {
            List<Object> valuesList = getMainFieldsOfCheckMessageResultRow(checkMessageResult);
            rows.add(valuesList);
        } else {
            for (AdapterFrameworkIrtData adapterFrameworkIrtData : adapterFrameworkIrtDataList) {
                List<Object> valuesList = getMainFieldsOfCheckMessageResultRow(checkMessageResult);
                // The thirteen adapter values are appended in header order, making each row 18
                // cells long.
                valuesList.add(adapterFrameworkIrtData.getStatus());
                // A null start or end time leaves its cell empty.
                valuesList.add(adapterFrameworkIrtData.getStartTime() != null ? DATE_FORMAT_WITH_SECONDS.format(adapterFrameworkIrtData.getStartTime()) : null);
                valuesList.add(adapterFrameworkIrtData.getEndTime() != null ? DATE_FORMAT_WITH_SECONDS.format(adapterFrameworkIrtData.getEndTime()) : null);
                valuesList.add(adapterFrameworkIrtData.getMessageId());
                valuesList.add(adapterFrameworkIrtData.getReferenceId());
                valuesList.add(adapterFrameworkIrtData.getParentId());
                valuesList.add(adapterFrameworkIrtData.getScenarioIdentifier());
                valuesList.add(adapterFrameworkIrtData.getSenderParty());
                valuesList.add(adapterFrameworkIrtData.getSenderName());
                valuesList.add(adapterFrameworkIrtData.getInterfaceName());
                valuesList.add(adapterFrameworkIrtData.getInterfaceNamespace());
                valuesList.add(adapterFrameworkIrtData.getReceiverParty());
                valuesList.add(adapterFrameworkIrtData.getReceiverName());
                rows.add(valuesList);
            }
        }
        return rows;
    }

    /**
     * A new list is built on each call, so the adapter fields appended for one row never leak into
     * the next.
     */
    private static List<Object> getMainFieldsOfCheckMessageResultRow(CheckMessageResult checkMessageResult) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(checkMessageResult.getIntegrationObjectName());
        valuesList.add(checkMessageResult.getSystemId());
        valuesList.add(checkMessageResult.getMessageId());
        valuesList.add(checkMessageResult.getTimeSent());
        valuesList.add(checkMessageResult.getStatusCode());
        return valuesList;
    }

}
