package com.fendenex.environet.evo.query;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A query over the instances of one data set category, with the entries (columns) to select for
 * each instance.
 */
public class DataSetQuery extends Query {

    /** The kinds of object a data set is built from. */
    public enum Category {
        ASSET, CIRCUIT, DEVICE, GROUP, RACK, TENANT;

        /** The system feature this category needs, or null when it is always available. */
        public String getFeature() {
            return null;
        }

        /** The category with the name, ignoring case, or null. */
        public static Category lookup(String name) {
            if (name == null) {
                return null;
            }
            for (Category category : values()) {
                if (category.name().equalsIgnoreCase(name.trim())) {
                    return category;
                }
            }
            return null;
        }
    }

    /** The period an entry's values are taken from. */
    public enum TimeFrame {
        NOW("Now"),
        LAST_24_HOURS("Last 24 Hours"),
        TODAY("Today"),
        YESTERDAY("Yesterday"),
        LAST_WEEK("Last Week"),
        LAST_MONTH("Last Month"),
        LAST_YEAR("Last Year"),
        WEEK_TO_DATE("Week to Date"),
        MONTH_TO_DATE("Month to Date"),
        YEAR_TO_DATE("Year to Date"),
        ALL("All"),
        CURRENT_BILLING_CYCLE("Current Billing Cycle"),
        LAST_BILLING_CYCLE("Last Billing Cycle"),
        USER_DEFINED("User Defined");

        private final String displayName;

        TimeFrame(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public static TimeFrame lookup(String name) {
            if (name == null) {
                return null;
            }
            for (TimeFrame timeFrame : values()) {
                if (timeFrame.name().equalsIgnoreCase(name.trim())) {
                    return timeFrame;
                }
            }
            return null;
        }
    }

    /** How the values of a time frame are grouped. */
    public enum RollUp {
        NONE("None"),
        ONE_MIN("1 Minute"),
        FIVE_MIN("5 Minutes"),
        FIFTEEN_MIN("15 Minutes"),
        THIRTY_MIN("30 Minutes"),
        HOURLY("Hourly"),
        DAILY("Daily"),
        WEEKLY("Weekly"),
        MONTHLY("Monthly"),
        YEARLY("Yearly"),
        ALL("All");

        private final String displayName;

        RollUp(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public static RollUp lookup(String name) {
            if (name == null) {
                return null;
            }
            for (RollUp rollUp : values()) {
                if (rollUp.name().equalsIgnoreCase(name.trim())) {
                    return rollUp;
                }
            }
            return null;
        }
    }

    /** How the values of one roll-up group are combined. */
    public enum RollUpFunction {
        NONE("None"),
        AVERAGE("Average"),
        MINIMUM("Minimum"),
        MAXIMUM("Maximum"),
        SUM("Sum"),
        FIRST("First"),
        LAST("Last"),
        DELTA("Delta");

        private final String displayName;

        RollUpFunction(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public static RollUpFunction lookup(String name) {
            if (name == null) {
                return null;
            }
            for (RollUpFunction function : values()) {
                if (function.name().equalsIgnoreCase(name.trim())) {
                    return function;
                }
            }
            return null;
        }
    }

    /** One selected entry: its label, the entry name, the time frame and the roll-up. */
    @Data
    public static class EntrySelector {
        private String entryLabel;
        private String entryName;
        private RollUp rollUp = RollUp.NONE;
        private RollUpFunction rollUpFunction = RollUpFunction.NONE;
        private TimeFrame timeframe = TimeFrame.NOW;
        private long userTimeFrameStart;
        private long userTimeFrameEnd;
        private boolean notDisplayed;
        private String function;
    }

    private Category category;
    private List<EntrySelector> entrySelectors = new ArrayList<>();

    public DataSetQuery() {
        super();
    }

    /** A data set query with the paging, ordering, filter and selection of the given query. */
    public DataSetQuery(Query query) {
        super();
        if (query != null) {
            setTop(query.getTop());
            setSkip(query.getSkip());
            setOrderByList(query.getOrderByList());
            setFilter(query.getFilter());
            setSelectList(query.getSelectList());
            setApplyTemplate(query.getApplyTemplate());
        }
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public List<EntrySelector> getEntrySelectors() {
        return entrySelectors;
    }

    public void setEntrySelectors(List<EntrySelector> entrySelectors) {
        this.entrySelectors = entrySelectors;
    }
}
