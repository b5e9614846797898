package com.garravan.irt.common.dto.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * One line of the consolidated diff report: a difference (message, partner, diff state, old and
 * new value), the test suites and test runs it was found in, and how many messages it affected.
 * Equality and hash use only the key.
 */
@Data
@AllArgsConstructor
@ToString
@EqualsAndHashCode(of = "key")
public class ConsolidatedDiffReportItem {

    private final Key key;

    private Set<String> affectedTestSuiteTitles;

    private Set<String> relatedTestRuns;

    private long affectedMessagesCount;

    public String getMessage() {
        return key.getMessage();
    }

    public String getPartner() {
        return key.getPartner();
    }

    public String getOldValue() {
        return key.getOldValue();
    }

    /**
     * Column order is fixed: message, partner, diff state, old value, new value, the test suite
     * titles and the test run ids joined by ",", and the affected messages count between them, as
     * the report header lists them. With the flag, old and new value are wrapped in double quotes
     * (inner quotes doubled), since they may hold separators or line breaks.
     */
    public List<String> getFieldValuesList(boolean wrapByDoubleQuotes) {
        List<String> values = new ArrayList<>();
        values.add(key.getMessage());
        values.add(key.getPartner());
        values.add(key.getDiffState());
        values.add(wrapValueByDoubleQuotesIfNeeds(key.getOldValue(), wrapByDoubleQuotes));
        values.add(wrapValueByDoubleQuotesIfNeeds(key.getNewValue(), wrapByDoubleQuotes));
        values.add(StringUtils.join(affectedTestSuiteTitles, ","));
        values.add(String.valueOf(affectedMessagesCount));
        values.add(StringUtils.join(relatedTestRuns, ","));
        return values;
    }

    private String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        if (!wrap) {
            return value;
        }
        return "\"" + StringUtils.defaultString(value).replace("\"", "\"\"") + "\"";
    }

    /**
     * Equality covers all five fields, nulls included.
     */
    @AllArgsConstructor
    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    public static class Key {

        private String message;
        private String partner;
        private String diffState;
        private String oldValue;
        private String newValue;
    }
}
