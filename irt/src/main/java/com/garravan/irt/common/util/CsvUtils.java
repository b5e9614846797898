/*
 * Parses semicolon-separated report text into consolidated report items, and merges items that
 * share a key. The three parse methods work the same way. Each skips the first two lines, demands
 * a fixed column count on every row, and logs and rethrows any failure as ApplicationException
 * with the cause attached. Each also closes its reader in a finally block. A single bad row aborts
 * the whole parse, so no partial list is returned. The two merge methods fold items with equal
 * keys into the first one seen. They sum its counts and unite its sets, so they change the input
 * objects in place.
 */
package com.garravan.irt.common.util;

import com.garravan.irt.common.dto.testing.ConsolidatedDiffReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedProcessedMessagesReportItem;
import com.garravan.irt.common.dto.testing.ConsolidatedTestRunMetaDataReportItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvUtils {

    private static final Logger log = LoggerFactory.getLogger(CsvUtils.class);

    public static List<ConsolidatedTestRunMetaDataReportItem> getConsolidatedTestRunMetaDataReportItemsFromFile(String file) {
        List<ConsolidatedTestRunMetaDataReportItem> consolidatedTestRunMetaDataReportItems = new ArrayList<>();
        CSVReader reader = null;
        // FastDateFormat can be shared safely across threads. The pattern uses a 12-hour hour
        // field with an AM/PM marker, so report dates must be written in that form.
        FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy hh:mm a");
        try {
            // Reads from the in-memory string and never parses the first two lines. With the
            // default opencsv quote handling, a quoted field may hold a semicolon without starting
            // a new column.
            reader = new CSVReaderBuilder(new StringReader(file)).withSkipLines(2).withCSVParser(new CSVParserBuilder().withSeparator(';').build()).build();
            String[] values;
            while ((values = reader.readNext()) != null) {
                // A row must have exactly 16 columns, mapped in order: id, date, runner, case
                // type, duration, ignore list, property ignore expressions, message, partner,
                // status, and six counters. A row with 15 or 17 columns stops the whole parse.
                if (values.length != 16) {
                    log.error(String.format("Wrong format of test run meta data report line, values: %s", StringUtils.join(values, ';')));
                    throw new ApplicationException(String.format("Wrong format of test run meta data report line, values: %s", StringUtils.join(values, ';')));
                }

                ConsolidatedTestRunMetaDataReportItem consolidatedTestRunMetaDataReportItem = new ConsolidatedTestRunMetaDataReportItem(values[0]);
                // A bad date does not reject the row. The date is left null with a warning, and
                // the rest of the row is still parsed.
                try {
                    consolidatedTestRunMetaDataReportItem.setReportDate(dateFormat.parse(values[1]));
                } catch (ParseException ex) {
                    log.warn("Error occurred while parsing report date:" + ex.getMessage(), ex);
                    consolidatedTestRunMetaDataReportItem.setReportDate(null);
                }
                consolidatedTestRunMetaDataReportItem.setRunBy(values[2]);
                // Enum valueOf is case-sensitive. A name that is unknown or blank throws
                // IllegalArgumentException, which the outer catch turns into ApplicationException.
                consolidatedTestRunMetaDataReportItem.setTestCaseType(TestCaseType.valueOf(values[3]));
                // Integer.parseInt rejects blanks and spaces. An empty duration cell therefore
                // fails the whole parse.
                consolidatedTestRunMetaDataReportItem.setDuration(Integer.parseInt(values[4]));
                consolidatedTestRunMetaDataReportItem.setItemIgnoreList(new ArrayList<>());
                // StringUtils.split treats runs of commas as one separator and drops empty tokens.
                // For example, "a, b,,c" gives "a", " b", "c", which are then trimmed to "a", "b",
                // "c". An empty cell gives an empty array, so the list stays empty.
                String[] strings = StringUtils.split(values[5], ",");
                for (String str : strings) {
                    consolidatedTestRunMetaDataReportItem.getItemIgnoreList().add(StringUtils.trim(str));
                }
                consolidatedTestRunMetaDataReportItem.setMessagePropertiesIgnoreExpressions(new ArrayList<>());
                strings = StringUtils.split(values[6], ",");
                for (String str : strings) {
                    consolidatedTestRunMetaDataReportItem.getMessagePropertiesIgnoreExpressions().add(StringUtils.trim(str));
                }
                consolidatedTestRunMetaDataReportItem.setMessage(values[7]);
                consolidatedTestRunMetaDataReportItem.setPartner(values[8]);
                consolidatedTestRunMetaDataReportItem.setStatus(ResultStatus.valueOf(values[9]));
                // Columns 10 to 15 hold the total, successful, failed, not received, unexpected
                // and not compared counts, in that order.
                consolidatedTestRunMetaDataReportItem.setTotalTestedMessagesCount(Integer.parseInt(values[10]));
                consolidatedTestRunMetaDataReportItem.setSuccessfulMessagesCount(Integer.parseInt(values[11]));
                consolidatedTestRunMetaDataReportItem.setFailedMessagesCount(Integer.parseInt(values[12]));
                consolidatedTestRunMetaDataReportItem.setNotReceivedMessagesCount(Integer.parseInt(values[13]));
                consolidatedTestRunMetaDataReportItem.setUnexpectedMessagesCount(Integer.parseInt(values[14]));
                consolidatedTestRunMetaDataReportItem.setNotComparedMessagesCount(Integer.parseInt(values[15]));

                consolidatedTestRunMetaDataReportItems.add(consolidatedTestRunMetaDataReportItem);
            }

        } catch (Exception ex) {
            log.error(String.format("Error occurred while parsing test run metadata report: %s", ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while parsing test run metadata report: %s", ex.getMessage()), ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        // Text with no data rows after the two skipped lines gives an empty list.
        return consolidatedTestRunMetaDataReportItems;
    }

    public static List<ConsolidatedProcessedMessagesReportItem> getConsolidatedProcessedMessagesReportItemsFromFile(String file) {
        List<ConsolidatedProcessedMessagesReportItem> consolidatedProcessedMessagesReportItems = new ArrayList<>();
        CSVReader reader = null;
        try {
            reader = new CSVReaderBuilder(new StringReader(file)).withSkipLines(2).withCSVParser(new CSVParserBuilder().withSeparator(';').build()).build();
            String[] values;
            while ((values = reader.readNext()) != null) {
                // A row needs exactly 8 columns. The first two form the key, and the remaining six
                // are integers passed to the constructor in column order.
                if (values.length != 8) {
                    log.error(String.format("Wrong format of processed messages report line, values: %s", StringUtils.join(values, ';')));
                    throw new ApplicationException(String.format("Wrong format of processed messages report line, values: %s", StringUtils.join(values, ';')));
                }

                ConsolidatedProcessedMessagesReportItem.Key key = new ConsolidatedProcessedMessagesReportItem.Key(values[0], values[1]);
                ConsolidatedProcessedMessagesReportItem consolidatedProcessedMessagesReportItem = new ConsolidatedProcessedMessagesReportItem(key,
                        Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]),
                        Integer.parseInt(values[5]), Integer.parseInt(values[6]), Integer.parseInt(values[7]));

                consolidatedProcessedMessagesReportItems.add(consolidatedProcessedMessagesReportItem);
            }

        } catch (Exception ex) {
            log.error(String.format("Error occurred while parsing processed messages report: %s", ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while parsing processed messages report: %s", ex.getMessage()), ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return consolidatedProcessedMessagesReportItems;
    }

    public static List<ConsolidatedDiffReportItem> getConsolidatedDiffReportItemsFromFile(String file) {
        List<ConsolidatedDiffReportItem> consolidatedDiffReportItems = new ArrayList<>();
        CSVReader reader = null;
        try {
            reader = new CSVReaderBuilder(new StringReader(file)).withSkipLines(2).withCSVParser(new CSVParserBuilder().withSeparator(';').build()).build();
            String[] values;
            while ((values = reader.readNext()) != null) {
                if (values.length != 8) {
                    log.error(String.format("Wrong format of diff report line, values: %s", StringUtils.join(values, ';')));
                    throw new ApplicationException(String.format("Wrong format of diff report line, values: %s", StringUtils.join(values, ';')));
                }

                // The key is built from the first five columns. Two rows with the same five values
                // later merge in mergeDiffReportItems.
                ConsolidatedDiffReportItem.Key key = new ConsolidatedDiffReportItem.Key(values[0], values[1], values[2], values[3], values[4]);

                // A HashSet drops repeated titles and keeps no order, so " s1,s1" yields one
                // entry. The set is mutable, which the merge step relies on when it adds to it.
                Set<String> affectedTestSuiteTitles = new HashSet<>();
                String[] strings = StringUtils.split(values[5], ",");
                for (String str : strings) {
                    affectedTestSuiteTitles.add(StringUtils.trim(str));
                }

                Set<String> relatedTestRuns = new HashSet<>();
                // Column 7 holds the related run ids and column 6 holds the affected message
                // count. The count is read as a long, after both sets are built.
                strings = StringUtils.split(values[7], ",");
                for (String str : strings) {
                    relatedTestRuns.add(StringUtils.trim(str));
                }

                ConsolidatedDiffReportItem consolidatedDiffReportItem = new ConsolidatedDiffReportItem(key,
                        affectedTestSuiteTitles, relatedTestRuns, Long.parseLong(values[6]));

                consolidatedDiffReportItems.add(consolidatedDiffReportItem);
            }

        } catch (Exception ex) {
            log.error(String.format("Error occurred while parsing diff report: %s", ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while parsing diff report: %s", ex.getMessage()), ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return consolidatedDiffReportItems;
    }

    /**
     * Keeps the first item seen for each key and adds later items with the same key into it. For
     * example, {s1},{r1},3 and {s2},{r1},4 with equal keys become {s1,s2},{r1},7. This depends on
     * Key's equals and hashCode, and on the item sets being modifiable.
     */
    public static List<ConsolidatedDiffReportItem> mergeDiffReportItems(List<ConsolidatedDiffReportItem> reportItems) {
        Map<ConsolidatedDiffReportItem.Key, ConsolidatedDiffReportItem> diffReportItems = new HashMap<>();
        for (ConsolidatedDiffReportItem reportItem : reportItems) {
            if (!diffReportItems.containsKey(reportItem.getKey())) {
                diffReportItems.put(reportItem.getKey(), reportItem);
            } else {
                // The stored item is the caller's own object, so the caller's list sees the merged
                // values as well.
                ConsolidatedDiffReportItem existentReportItem = diffReportItems.get(reportItem.getKey());
                existentReportItem.getAffectedTestSuiteTitles().addAll(reportItem.getAffectedTestSuiteTitles());
                existentReportItem.getRelatedTestRuns().addAll(reportItem.getRelatedTestRuns());
                existentReportItem.setAffectedMessagesCount(existentReportItem.getAffectedMessagesCount() + reportItem.getAffectedMessagesCount());
            }
        }

        // The result follows HashMap iteration order, not input order. An empty input gives an
        // empty list.
        return new ArrayList<>(diffReportItems.values());
    }

    /**
     * Uses the same first-wins folding as mergeDiffReportItems. Each of the six counters is added
     * field by field, so inbound counts of 5 and 2 under one key give 7.
     */
    public static List<ConsolidatedProcessedMessagesReportItem> mergeProcessedMessagesReportItems(List<ConsolidatedProcessedMessagesReportItem> reportItems) {
        Map<ConsolidatedProcessedMessagesReportItem.Key, ConsolidatedProcessedMessagesReportItem> processedMessagesReportItems = new HashMap<>();
        for (ConsolidatedProcessedMessagesReportItem reportItem : reportItems) {
            if (!processedMessagesReportItems.containsKey(reportItem.getKey())) {
                processedMessagesReportItems.put(reportItem.getKey(), reportItem);
            } else {
                ConsolidatedProcessedMessagesReportItem existentReportItem = processedMessagesReportItems.get(reportItem.getKey());
                existentReportItem.setCountOfProcessedInboundMessages(existentReportItem.getCountOfProcessedInboundMessages() + reportItem.getCountOfProcessedInboundMessages());
                existentReportItem.setCountOfResultsWhichComparedWithErrorStatus(existentReportItem.getCountOfResultsWhichComparedWithErrorStatus() + reportItem.getCountOfResultsWhichComparedWithErrorStatus());
                existentReportItem.setCountOfResultsWhichComparedWithSuccessStatus(existentReportItem.getCountOfResultsWhichComparedWithSuccessStatus() + reportItem.getCountOfResultsWhichComparedWithSuccessStatus());
                existentReportItem.setCountOfResultsWithUnexpectedStatus(existentReportItem.getCountOfResultsWithUnexpectedStatus() + reportItem.getCountOfResultsWithUnexpectedStatus());
                existentReportItem.setCountOfResultsWithNotComparedStatus(existentReportItem.getCountOfResultsWithNotComparedStatus() + reportItem.getCountOfResultsWithNotComparedStatus());
                existentReportItem.setCountOfResultsWithUnfinishedStatus(existentReportItem.getCountOfResultsWithUnfinishedStatus() + reportItem.getCountOfResultsWithUnfinishedStatus());

            }
        }

        // The order of the result is not tied to the input order.
        return new ArrayList<>(processedMessagesReportItems.values());
    }
}
