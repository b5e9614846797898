/*
 * Converts between URL-style request parameter maps and DataSetQuery objects. Parsing first lets
 * QueryBuilder handle the parts common to every query. It then adds the category, the entry
 * selectors from the ent parameter, and either an In filter on category ids or an AND group of
 * per-field selector filters. Entry selectors travel as a semicolon-separated list of
 * comma-separated fields, and getEntryString writes each field in the same position that
 * parseEntry reads it from. All members are static and share no state.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class is used to build a DataSetQuery class.  The variations of the
 * buildFromRequestParameters methods are used to parse URL like query parameters
 * into a DataSetQuery.
 */
public class DataSetQueryBuilder {

    // Additional data set parameters
    public static final String ALARM_SELECTOR = "sala";
    /**
     * addSelectorFilters reads each selector key and maps it to one query field, except
     * ALARM_TIME_SELECTOR, which carries a time frame with optional start and end bounds.
     */
    public static final String ASSET_SELECTOR = "sass";
    public static final String ASSET_ENCLOSURE_SELECTOR = "saen";
    public static final String CIRCUIT_SELECTOR = "scir";
    public static final String DEVICE_SELECTOR = "sdev";
    public static final String GROUP_SELECTOR = "sgro";
    public static final String LOCATION_SELECTOR = "sloc";
    public static final String RACK_SELECTOR = "srac";
    public static final String TENANT_SELECTOR = "sten";
    public static final String MAINTENANCE_SELECTOR = "smai";
    public static final String POINT_SELECTOR = "spoi";
    public static final String ALARM_TIME_SELECTOR = "salt";

    /**
     * Holds comma-separated category ids that become a categoryId In filter; while this key is
     * present, no selector filters are applied.
     */
    static final String CATEGORY_IDS = "id";

    /**
     * Holds the entry selectors, separated by semicolons.
     */
    static final String ENTRY_SELECTOR = "ent";

    /**
     * The common parts are parsed before the category check, so an error raised by QueryBuilder
     * comes ahead of the missing-category error.
     */
    public static DataSetQuery buildFromRequestParameters(Map<String, String> requestParams, DataSetQuery.Category category) {

        // Use the generic QueryBuilder to parse the portions common to all queries
        Query query = QueryBuilder.buildFromRequestParameters(requestParams);
        DataSetQuery dataSetQuery = new DataSetQuery(query);

        // Category must be set explicitly, so if its not specified throw an exception.
        if (category == null) {
            throw new InvalidParameterException(MessageKeys.ANALYTICS_MISSING_CATEGORY);
        }

        dataSetQuery.setCategory(category);

        // Only the key's presence is tested, so an empty value still reaches parseEntries, where
        // it splits to one empty entry and is rejected as missing a name.
        if (requestParams.containsKey(ENTRY_SELECTOR)) {
            dataSetQuery.setEntrySelectors(parseEntries(requestParams.get(ENTRY_SELECTOR)));
        }

        // The id key wins even when its value is blank; that case adds no category filter and also
        // skips every selector filter.
        if (requestParams.containsKey(CATEGORY_IDS)) {
            addCategoryIdFilter(dataSetQuery, requestParams.get(CATEGORY_IDS));
        } else {
            addSelectorFilters(dataSetQuery, requestParams);
        }

        return dataSetQuery;
    }

    /**
     * A null name is passed on as null and ends in the missing-category error, while a name that
     * lookup does not recognise raises the invalid-category error here.
     */
    public static DataSetQuery buildFromRequestParameters(Map<String, String> requestParams, String category) {
        DataSetQuery.Category dataSetCategory = null;
        if (category != null) {
            dataSetCategory = DataSetQuery.Category.lookup(category);
            if (dataSetCategory == null) {
                throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY);
            }
        }
        return buildFromRequestParameters(requestParams, dataSetCategory);
    }

    /**
     * On top of the map from QueryBuilder, this method itself adds only the ent key.
     */
    public static Map<String, String> toRequestParameters(DataSetQuery dataSetQuery) {

        // Use the generic QueryBuilder to serialize the portions common to all queries
        Map<String, String> requestParameters = QueryBuilder.toRequestParameters(dataSetQuery);

        // Add entries to parameter string
        List<DataSetQuery.EntrySelector> entrySelectors = dataSetQuery.getEntrySelectors();
        // No ent key is written for a null or empty selector list.
        if (entrySelectors != null && !entrySelectors.isEmpty()) {
            StringBuilder entrySelectorString = new StringBuilder();
            // Entries are joined with semicolons, the separator parseEntries splits on, giving for
            // example "cpu,cpu;mem,mem".
            for (int i=0; i<entrySelectors.size(); i++) {
                if (i > 0) {
                    entrySelectorString.append(";");
                }
                entrySelectorString.append(getEntryString(entrySelectors.get(i)));
            }
            requestParameters.put(ENTRY_SELECTOR,  entrySelectorString.toString());
        }

        return requestParameters;
    }

    /**
     * Returns an empty list for null input; otherwise it parses each semicolon-separated part and
     * requires every label to be unique.
     */
    public static List<DataSetQuery.EntrySelector> parseEntries(String entrySelectorString) {
        List<DataSetQuery.EntrySelector> entrySelectors = new ArrayList<>();
        List<String> entryLabels = new ArrayList<>();
        if (entrySelectorString != null) {
            // split drops trailing empty strings, so "a;" yields one entry, but the empty middle
            // part of "a;;b" reaches parseEntry and is rejected as missing a name.
            String[] entries = entrySelectorString.split(";");
            for (String entry : entries) {
                DataSetQuery.EntrySelector entrySelector = parseEntry(entry);
                // Labels are compared with equals, so "Cpu" and "cpu" count as different.
                if (entryLabels.contains(entrySelector.getEntryLabel())) {
                    // Duplicate entry label, throw an exception
                    throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_DUPLICATE_LABEL);
                }
                entryLabels.add(entrySelector.getEntryLabel());
                entrySelectors.add(entrySelector);
            }
        }
        return entrySelectors;
    }

    /**
     * Writes label, name, roll-up, roll-up function, time frame, start, end, not-displayed flag
     * and function, in that order. A null enum becomes an empty field so the later positions stay
     * aligned.
     */
    private static String getEntryString(DataSetQuery.EntrySelector entrySelector) {
        StringBuilder entrySelectorString = new StringBuilder();
        entrySelectorString.append(entrySelector.getEntryLabel()).append(",");
        entrySelectorString.append(entrySelector.getEntryName()).append(",");
        if (entrySelector.getRollUp() != null) {
            entrySelectorString.append(entrySelector.getRollUp().name());
        }
        entrySelectorString.append(",");
        if (entrySelector.getRollUpFunction() != null) {
            entrySelectorString.append(entrySelector.getRollUpFunction().name());
        }
        entrySelectorString.append(",");
        if (entrySelector.getTimeframe() != null) {
            entrySelectorString.append(entrySelector.getTimeframe().name());
        }
        entrySelectorString.append(",");

        // Start and end are written only for these three time frames; for any other frame, both
        // positions are left empty.
        if (DataSetQuery.TimeFrame.USER_DEFINED.equals(entrySelector.getTimeframe()) || DataSetQuery.TimeFrame.LAST_BILLING_CYCLE.equals(entrySelector.getTimeframe()) || DataSetQuery.TimeFrame.CURRENT_BILLING_CYCLE.equals(entrySelector.getTimeframe())) {
            String timeFrameStart = DateTimeUtils.getIso8601TimeStamp(entrySelector.getUserTimeFrameStart());
            String timeFrameEnd = DateTimeUtils.getIso8601TimeStamp(entrySelector.getUserTimeFrameEnd());
            entrySelectorString.append(timeFrameStart).append(",");
            entrySelectorString.append(timeFrameEnd).append(",");
        } else {
            entrySelectorString.append(",,");
        }

        // Only true is written, and an empty field reads back as false through
        // Boolean.parseBoolean in parseEntry.
        if (entrySelector.isNotDisplayed()) {
            entrySelectorString.append(entrySelector.isNotDisplayed());
        }

        entrySelectorString.append(",");

        // The function goes last because it may contain commas, and parseEntry rejoins every part
        // from position 8 onward. With only label and name cpu set, the builder holds
        // "cpu,cpu,,,,,,," and the trim reduces it to "cpu,cpu".
        if (null != entrySelector.getFunction()) {
            entrySelectorString.append(entrySelector.getFunction());
        }

        // trim trailing commas
        return entrySelectorString.toString().replaceAll(",+$", "");
    }

    /**
     * Reads fields by position. split drops trailing empty fields, so any field after the last
     * non-empty one is never set, while an empty field that has text after it takes the NONE or
     * NOW default below. For example, "a,b,,,NOW" sets both roll-up and roll-up function to NONE,
     * but "a,b" sets neither.
     */
    private static DataSetQuery.EntrySelector parseEntry(String entryString) {
        String[] entryParts = entryString.split(",");
        DataSetQuery.EntrySelector entrySelector = new DataSetQuery.EntrySelector();
        if (entryParts.length > 0) {
            // An empty first field falls back to the name, so ",temp" yields label "temp". A
            // string that is only "," splits to zero parts, and ",x" with nothing after the comma
            // still works, but an empty entry, which splits to one empty part, is rejected.
            if (entryParts[0].isEmpty() && entryParts.length < 2) {
                throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_MISSING_NAME);
            }
            // An empty first field takes its label from the second field, untrimmed. The name
            // starts equal to the label and is replaced below by the trimmed second field when
            // that field exists.
            String entryLabel = entryParts[0].isEmpty() ? entryParts[1] : entryParts[0];

            // Confirm entry label does not include invalid characters
            if (entryLabel.contains("(") || entryLabel.contains(")")) {
                throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_INVALID_CHARACTERS);
            }

            entrySelector.setEntryLabel(entryLabel);
            entrySelector.setEntryName(entryLabel);
        }

        // A whitespace-only name is rejected even after it passed the label check above as the
        // fallback label.
        if (entryParts.length > 1) {
            if (entryParts[1].trim().isEmpty()) {

                // The entry name cannot be empty
                throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_MISSING_NAME);
            }
            entrySelector.setEntryName(entryParts[1].trim());
        }
        if (entryParts.length > 2) {

            // Default to NONE if not specified
            DataSetQuery.RollUp rollup = DataSetQuery.RollUp.NONE;

            String rawRollUp = entryParts[2];
            if (!rawRollUp.isEmpty()) {
                try {
                    // Values are upper-cased before valueOf, so matching ignores case. An unknown
                    // value raises an error that carries the raw text.
                    rollup = DataSetQuery.RollUp.valueOf(rawRollUp.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_INVALID_ROLLUP, rawRollUp);
                }
            }
            entrySelector.setRollUp(rollup);
        }
        if (entryParts.length > 3) {

            // Default to NONE if not specified
            DataSetQuery.RollUpFunction rollupFunction = DataSetQuery.RollUpFunction.NONE;

            String rawRollupFunction = entryParts[3];
            if (!rawRollupFunction.isEmpty()) {
                try {
                    rollupFunction = DataSetQuery.RollUpFunction.valueOf(rawRollupFunction.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_INVALID_ROLLUP_FUNCTION, rawRollupFunction);
                }
            }
            entrySelector.setRollUpFunction(rollupFunction);
        }
        if (entryParts.length > 4) {

            // Default to NOW if not specified
            DataSetQuery.TimeFrame tf = DataSetQuery.TimeFrame.NOW;

            // An empty time-frame field falls back to NOW, and an unknown one is an error, unlike
            // the alarm-time selector, which silently adds no filter.
            String rawTimeFrame = entryParts[4];
            if (!rawTimeFrame.isEmpty()) {
                try {
                    tf = DataSetQuery.TimeFrame.valueOf(rawTimeFrame.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_INVALID_TIMEFRAME, rawTimeFrame);
                }
            }
            entrySelector.setTimeframe(tf);
        }
        // The bounds are stored as epoch milliseconds. When the ISO 8601 parse returns null, the
        // bound stays unset, and nothing here ties the bounds to the chosen time frame.
        if (entryParts.length > 5) {
            Date tfStart = DateTimeUtils.getDateFromIso8601String(entryParts[5]);
            if (tfStart != null) {
                entrySelector.setUserTimeFrameStart(tfStart.getTime());
            }
        }
        if (entryParts.length > 6) {
            Date tfEnd = DateTimeUtils.getDateFromIso8601String(entryParts[6]);
            if (tfEnd != null) {
                entrySelector.setUserTimeFrameEnd(tfEnd.getTime());
            }
        }
        if (entryParts.length > 7) {
            // Any text other than "true", in any letter case, gives false.
            entrySelector.setNotDisplayed(Boolean.parseBoolean(entryParts[7]));
        }
        // Parts from position 8 on are rejoined with commas to restore a function that contained
        // commas; for example, "max(a" and "b)" become "max(a,b)".
        if (entryParts.length > 8) {
            String[] calculatedEntryFunctionParts = Arrays.copyOfRange(entryParts, 8, entryParts.length);

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < calculatedEntryFunctionParts.length; i++) {
                if (i > 0) {
                    builder.append(',');
                }

                builder.append(calculatedEntryFunctionParts[i]);
            }

            entrySelector.setFunction(builder.toString());
        }

        return entrySelector;
    }

    /**
     * Trims the text, splits it on commas and drops blank ids, so " 3, ,7 " gives [3, 7]. A blank
     * string, or one with only blank ids, adds no filter.
     */
    private static void addCategoryIdFilter(Query query, String categoryIds) {
        if (categoryIds != null && !categoryIds.trim().isEmpty()) {
            List<String> catIds = new ArrayList<String>();
            for (String catId : categoryIds.trim().split(",")) {
                if (!catId.trim().isEmpty()) {
                    catIds.add(catId.trim());
                }
            }
            addCategoryIdFilter(query, catIds);
        }
    }

    /**
     * ANDs one In filter on categoryId into the query; an empty list adds nothing.
     */
    private static void addCategoryIdFilter(Query query, List<String> categoryIds) {
        if (categoryIds.size() > 0) {
            Query.QueryInFilter categoryIdInFilter = new Query.QueryInFilter("categoryId", categoryIds);
            query.addFilter(categoryIdInFilter, Query.QueryGroupFilter.QueryGroupJunction.AND);
        }
    }

    /**
     * Each non-blank selector adds one filter to an AND group, so a row must match every selector
     * given. The group is attached only when it is non-empty, so a request without selectors adds
     * no filter.
     */
    public static void addSelectorFilters(Query query, Map<String, String> requestParams) {
         Query.QueryGroupFilter selectorGroupFilter = new Query.QueryGroupFilter(Query.QueryGroupFilter.QueryGroupJunction.AND);
         addSelectorFilter(selectorGroupFilter, requestParams.get(ALARM_SELECTOR), "alarmSource");

         addAlarmTimeSelectorToFilter(selectorGroupFilter, requestParams.get(ALARM_TIME_SELECTOR));

         addSelectorFilter(selectorGroupFilter, requestParams.get(ASSET_SELECTOR), "assetName");
         addSelectorFilter(selectorGroupFilter, requestParams.get(ASSET_ENCLOSURE_SELECTOR), "assetEnclosureName");
         addSelectorFilter(selectorGroupFilter, requestParams.get(CIRCUIT_SELECTOR), "circuitName");
         addSelectorFilter(selectorGroupFilter, requestParams.get(DEVICE_SELECTOR), "deviceName");
         addSelectorFilter(selectorGroupFilter, requestParams.get(GROUP_SELECTOR), "groupPath");
         addSelectorFilter(selectorGroupFilter, requestParams.get(LOCATION_SELECTOR), "siteName");
         addSelectorFilter(selectorGroupFilter, requestParams.get(RACK_SELECTOR), "rackName");

         // Handle the tenant variations, either tenantName or tenantId
         Query.QueryGroupFilter tenantGroupFilter = new Query.QueryGroupFilter(Query.QueryGroupFilter.QueryGroupJunction.OR);
         addSelectorFilter(tenantGroupFilter, requestParams.get(TENANT_SELECTOR), "tenantName");
         addSelectorFilter(tenantGroupFilter, requestParams.get(TENANT_SELECTOR), "tenantId");
         // Both tenant filters use the same value, so this group holds either none or two filters.
         if (tenantGroupFilter.getFilterList().size() > 0) {
             selectorGroupFilter.addFilter(tenantGroupFilter);
         }

         addSelectorFilter(selectorGroupFilter, requestParams.get(MAINTENANCE_SELECTOR), "maintenanceName");
         addSelectorFilter(selectorGroupFilter, requestParams.get(POINT_SELECTOR), "pointName");

         if (selectorGroupFilter.getFilterList().size() > 0) {
             query.addFilter(selectorGroupFilter, Query.QueryGroupFilter.QueryGroupJunction.AND);
         }
    }

    /**
     * Chooses the filter from the asterisks at either end after trimming. "*ab*" gives contains
     * ab, "*ab" gives ends-with ab, "ab*" gives starts-with ab, and anything else, including inner
     * asterisks, gives an equals match.
     */
    private static void addSelectorFilter(Query.QueryGroupFilter selectorGroupFilter, String selector, String fieldName) {
        Query.QueryFilter selectorFilter = null;
        if (selector != null && !selector.trim().isEmpty()) {
            selector = selector.trim();
            if (selector.startsWith("*") && selector.endsWith("*")) {
                // A lone "*" both starts and ends with an asterisk, but its length is 1, so no
                // filter is added; "**" yields a contains filter on the empty string.
                if (selector.length() > 1) {
                    selectorFilter = new Query.QueryContainsFilter(fieldName, selector.substring(1, selector.length()-1));
                }
            } else if (selector.startsWith("*")) {
                selectorFilter = new Query.QueryEndsWithFilter(fieldName, selector.substring(1));
            } else if (selector.endsWith("*")) {
                selectorFilter = new Query.QueryStartsWithFilter(fieldName, selector.substring(0, selector.length()-1));
            } else {
                selectorFilter = new Query.QueryEQFilter(fieldName, selector);
            }
        }
        if (selectorFilter != null) {
            selectorGroupFilter.addFilter(selectorFilter);
        }
    }

    /**
     * Expects "frame[,start[,end]]". The frame is matched through TimeFrame.lookup, and an unknown
     * frame adds no filter instead of raising an error.
     */
    private static void addAlarmTimeSelectorToFilter(Query.QueryGroupFilter selectorGroupFilter, String selector) {
        Query.QueryFilter selectorFilter = null;
        if (!StringUtils.isNullOrBlank(selector)) {
            selector = selector.trim();
            String[] selectorParts = selector.split(",");
            DataSetQuery.TimeFrame selectorTimeFrame = DataSetQuery.TimeFrame.lookup(selectorParts[0]);
            if (selectorTimeFrame != null) {
                // This EntrySelector only carries the frame and bounds into the DateTimeUtils
                // calls and is never added to the query.
                DataSetQuery.EntrySelector entrySelector = new DataSetQuery.EntrySelector();
                entrySelector.setTimeframe(selectorTimeFrame);
                if (selectorParts.length > 1) {
                    Date tfStart = DateTimeUtils.getDateFromIso8601String(selectorParts[1]);
                    if (tfStart != null) {
                        entrySelector.setUserTimeFrameStart(tfStart.getTime());
                    }
                }
                if (selectorParts.length > 2) {
                    Date tfEnd = DateTimeUtils.getDateFromIso8601String(selectorParts[2]);
                    if (tfEnd != null) {
                        entrySelector.setUserTimeFrameEnd(tfEnd.getTime());
                    }
                }
                // The begin time is computed first because the end-time calculation takes it as an
                // input.
                ZonedDateTime selectorBeginTime = DateTimeUtils.getBeginTime(ZonedDateTime.now(), entrySelector.getTimeframe(), entrySelector.getUserTimeFrameStart());
                ZonedDateTime selectorEndTime = DateTimeUtils.getEndTime(selectorBeginTime, ZonedDateTime.now(), entrySelector.getTimeframe(), entrySelector.getUserTimeFrameEnd());
                // Both bounds are written as ISO 8601 text into a between filter on alarmTime.
                selectorFilter = new Query.QueryBetweenFilter("alarmTime", DateTimeUtils.getIso8601TimeStamp(selectorBeginTime), DateTimeUtils.getIso8601TimeStamp(selectorEndTime));
            }
        }
        if (selectorFilter != null) {
            selectorGroupFilter.addFilter(selectorFilter);
        }
    }
}
