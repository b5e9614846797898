/*
 * Carries one test run's settings and result counts for a message and partner, and renders them as
 * a row of strings for a consolidated report. The key, built with buildKey, is the item's
 * identity: equals and hashCode compare only it, and it cannot change after construction. The
 * one-argument constructor leaves every other field null or zero, so they must be filled through
 * setters before a row is produced.
 */
package com.garravan.irt.common.dto.testing;

import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
@ToString
@EqualsAndHashCode(of = "key")
public class ConsolidatedTestRunMetaDataReportItem {

    private static final Logger log = LoggerFactory.getLogger(ConsolidatedTestRunMetaDataReportItem.class);

    @Getter
    private final String key;

    @Setter
    @Getter
    private Date reportDate;

    @Setter
    @Getter
    private String runBy;

    @Setter
    @Getter
    private TestCaseType testCaseType;

    @Setter
    @Getter
    private Integer duration;

    @Setter
    @Getter
    private List<String> itemIgnoreList;

    @Setter
    @Getter
    private List<String> messagePropertiesIgnoreExpressions;

    @Setter
    @Getter
    private String message;

    @Setter
    @Getter
    private String partner;

    @Setter
    @Getter
    private ResultStatus status;

    @Setter
    @Getter
    private int totalTestedMessagesCount;

    @Setter
    @Getter
    private int successfulMessagesCount;

    @Setter
    @Getter
    private int failedMessagesCount;

    @Setter
    @Getter
    private int notReceivedMessagesCount;

    @Setter
    @Getter
    private int unexpectedMessagesCount;

    @Setter
    @Getter
    private int notComparedMessagesCount;

    public ConsolidatedTestRunMetaDataReportItem(String key) {
        this.key = key;
    }

    /**
     * Joins the parts with a pipe, e.g. buildKey("m1", "p1") gives "m1|p1"; a null part becomes an
     * empty segment, so buildKey("m1", null) gives "m1|".
     */
    public static String buildKey(String... params) {
        return StringUtils.join(Arrays.asList(params), "|");
    }

    /**
     * Returns sixteen values in fixed column order; testCaseType and status must be set, else
     * name() throws NullPointerException, while a null duration becomes the text null.
     */
    public List<String> getFieldValuesList(FastDateFormat dateFormat,
                                           boolean wrapByDoubleQuotes) {
        List<String> values = new ArrayList<>();
        values.add(key);
        values.add(dateFormat.format(reportDate));
        values.add(runBy);
        values.add(testCaseType.name());
        values.add(String.valueOf(duration));
        // Only the two joined lists are quoted, as they are the values that contain a comma
        // separator; a null list joins to null, which when wrapped becomes "null" in quotes.
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(itemIgnoreList, ", "), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(messagePropertiesIgnoreExpressions, ", "), wrapByDoubleQuotes));
        values.add(message);
        values.add(partner);
        values.add(status.name());
        values.add(String.valueOf(totalTestedMessagesCount));
        values.add(String.valueOf(successfulMessagesCount));
        values.add(String.valueOf(failedMessagesCount));
        values.add(String.valueOf(notReceivedMessagesCount));
        values.add(String.valueOf(unexpectedMessagesCount));
        values.add(String.valueOf(notComparedMessagesCount));
        return values;
    }

    private String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        return wrap ? "\"" + value + "\"" : value;
    }

}
