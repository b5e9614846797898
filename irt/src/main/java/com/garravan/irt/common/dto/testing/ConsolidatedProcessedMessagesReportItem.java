/*
 * Tallies, for one message and partner pair, how many inbound messages were processed and how many
 * results ended in each comparison status, and turns the tallies into a row of strings. Equality
 * and hash code use only the key, so items can serve as map or set entries found by message and
 * partner while their counts change.
 */
package com.garravan.irt.common.dto.testing;

import com.garravan.irt.common.model.enumeration.ResultStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Data
@AllArgsConstructor
@ToString
@EqualsAndHashCode(of = "key")
public class ConsolidatedProcessedMessagesReportItem {

    private final Key key;

    private int countOfProcessedInboundMessages;
    private int countOfResultsWhichComparedWithSuccessStatus;
    private int countOfResultsWhichComparedWithErrorStatus;
    private int countOfResultsWithUnexpectedStatus;
    private int countOfResultsWithNotComparedStatus;
    private int countOfResultsWithUnfinishedStatus;

    public String getMessage() {
        return key.getMessage();
    }

    public String getPartner() {
        return key.getPartner();
    }

    /**
     * Returns eight values in fixed column order: message, partner, the processed count, then the
     * success, error, unexpected, not-compared and unfinished counts; a caller's header row must
     * follow the same order.
     */
    public List<String> getFieldValuesList(boolean wrapByDoubleQuotes) {
        List<String> values = new ArrayList<>();
        values.add(key.message);
        values.add(key.partner);
        values.add(String.valueOf(countOfProcessedInboundMessages));
        values.add(String.valueOf(countOfResultsWhichComparedWithSuccessStatus));
        values.add(String.valueOf(countOfResultsWhichComparedWithErrorStatus));
        values.add(String.valueOf(countOfResultsWithUnexpectedStatus));
        values.add(String.valueOf(countOfResultsWithNotComparedStatus));
        values.add(String.valueOf(countOfResultsWithUnfinishedStatus));
        return values;
    }

    /**
     * Adds one to the counter matching the status; the processed-message count is not touched
     * here, and a null status throws NullPointerException from the switch.
     */
    public void incByStatus(ResultStatus resultStatus) {
        switch (resultStatus) {
            case SUCCESS:
                countOfResultsWhichComparedWithSuccessStatus++;
                break;
            case ERROR:
                countOfResultsWhichComparedWithErrorStatus++;
                break;
            case UNEXPECTED:
                countOfResultsWithUnexpectedStatus++;
                break;
            case NOT_COMPARED:
                countOfResultsWithNotComparedStatus++;
                break;
            case UNFINISHED:
                countOfResultsWithUnfinishedStatus++;
                break;
            default:
                break;
        }
    }

    private String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        return wrap ? "\"" + value + "\"" : value;
    }

    @AllArgsConstructor
    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    public static class Key {

        private String message;
        private String partner;

    }

}
