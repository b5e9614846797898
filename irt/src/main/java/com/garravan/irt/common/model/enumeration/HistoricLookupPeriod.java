/*
 * Lookup windows, each with an identifier and a display title, that turn a given end date into the
 * window's start date. Jackson writes them as objects and reads them back either from the constant
 * name (string form) or from the title (object form). The title is therefore the key for the
 * object form, and changing a title changes which JSON input is accepted.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum HistoricLookupPeriod {
    ONE_HOUR("ONE_HOUR", "1 hour"),
    THREE_HOURS("THREE_HOURS", "3 hours"),
    TWELVE_HOURS("TWELVE_HOURS", "12 hours"),
    ONE_DAY("ONE_DAY", "1 day"),
    THREE_DAYS("THREE_DAYS", "3 days"),
    ONE_WEEK("ONE_WEEK", "1 week"),
    TWO_WEEKS("TWO_WEEKS", "2 weeks"),
    ONE_MONTH("ONE_MONTH", "1 month");

    /**
     * Holds the same text as the constant's own name in every constant.
     */
    private String value;
    private String title;

    HistoricLookupPeriod(String value, String title) {
        this.value = value;
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    /**
     * recalculate value of left bound using value of right bound of period
     *
     * @param rightBoundOfPeriod
     * @return - new value for left bound of period
     */
    public Date getDateAtTheLeftBoundOfPeriod(Date rightBoundOfPeriod) {
        if (rightBoundOfPeriod == null) {
            throw new IllegalArgumentException("Right bound of period must be not null!");
        }
        // Subtracts calendar units from the right bound, e.g. a right bound of 10:00 with
        // THREE_HOURS gives 07:00 the same day. ONE_MONTH moves back one calendar month, so its
        // length in days varies, while ONE_WEEK and TWO_WEEKS are fixed at 7 and 14 days.
        switch (this) {
            case ONE_HOUR:
                return DateUtils.addHours(rightBoundOfPeriod, -1);
            case THREE_HOURS:
                return DateUtils.addHours(rightBoundOfPeriod, -3);
            case TWELVE_HOURS:
                return DateUtils.addHours(rightBoundOfPeriod, -12);
            case ONE_DAY:
                return DateUtils.addDays(rightBoundOfPeriod, -1);
            case THREE_DAYS:
                return DateUtils.addDays(rightBoundOfPeriod, -3);
            case ONE_WEEK:
                return DateUtils.addDays(rightBoundOfPeriod, -7);
            case TWO_WEEKS:
                return DateUtils.addDays(rightBoundOfPeriod, -14);
            case ONE_MONTH:
                return DateUtils.addMonths(rightBoundOfPeriod, -1);
            // Reached only if a constant has no case above, so each new period needs a matching
            // case here.
            default:
                throw new IllegalArgumentException("Unexpected period: " + this.name());
        }
    }

    @JsonCreator
    public static HistoricLookupPeriod fromValue(final JsonNode jsonNode) {
        // String nodes match the constant name; object nodes match the "title" field, e.g.
        // {"title":"3 hours"} gives THREE_HOURS. No match or another node type gives null, and an
        // object without "title" throws NullPointerException.
        for (HistoricLookupPeriod type : HistoricLookupPeriod.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (type.name().equals(jsonNode.asText())) {
                        return type;
                    }
                    break;
                case OBJECT:
                    if (type.title.equals(jsonNode.get("title").asText())) {
                        return type;
                    }
                    break;
                default:
                    // do nothing
            }
        }
        return null;
    }
}
