/*
 * Runs an in-memory query over a list of objects. It keeps the items that pass a tree of filter
 * nodes, sorts them by one or more fields, takes one page using skip and top, and then passes each
 * remaining item with the select list to QueryFieldService for pruning. execute chains these steps
 * in that order and records the match count before paging. Filter nodes and the sort both resolve
 * fields by name through QueryFieldService, sharing a per-instance cache of field paths and a
 * per-run cache of exclusion answers that filterList resets. Values are compared after coercing
 * the query side to the type of the item's value, with strings handled case-insensitively.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * A Query holds the query options together with two lookup caches. The field-path cache lasts as
 * long as the instance and is keyed by field name alone, so a Query reused on a list of another
 * class keeps the paths built from the first item it met. The exclusion cache is replaced at the
 * start of every filterList call.
 */
public class Query {

    /**
     * Runs the whole pipeline of query over dataList. A null query is replaced by a fresh Query
     * with no filter, no ordering, top 0 and no select list, which returns every item in its
     * original order. A null dataList yields an empty result with a total count of 0.
     */
    public static <T>QueryResult<T> executeQuery(Query query, List<T> dataList) {
        if (query == null) {
            query = new Query();
        }
        return query.execute(dataList);
    }

    /**
     * Page size. 0 means no limit, and pageList rejects negative values with QUERY_INVALID_TOP.
     */
    private long top = 0;
    /**
     * Number of sorted matches dropped before the page starts. pageList rejects negative values
     * with QUERY_INVALID_SKIP.
     */
    private long skip = 0;
    /**
     * Sort keys in priority order. The first entry decides, and each later entry only breaks ties
     * left by the entries before it.
     */
    private List<Query.OrderBy> orderByList;
    /**
     * Root of the filter tree. Null lets every item through, and addFilter grows it into
     * QueryGroupFilter nodes.
     */
    private QueryFilter filter;
    /**
     * Field names kept by selectList. Null or empty leaves every item untouched.
     */
    private List<String> selectList;
    /**
     * Only stored and returned by its accessors; no other method here reads it.
     */
    private boolean applyTemplate;

    /** Local map for caching field path by field name **/
    private Map<String, List<FieldEntry>> fieldEntryPathMap = Collections.synchronizedMap(new HashMap<>());
    /** Local map for query exclusions at field path by field name **/
    private Map<String, Boolean> fieldPathExclusions = Collections.synchronizedMap(new HashMap<>());

    public Query() {
        super();
    }

    public long getTop() {
        return top;
    }

    public void setTop(long top) {
        this.top = top;
    }

    public long getSkip() {
        return skip;
    }

    public void setSkip(long skip) {
        this.skip = skip;
    }

    public List<OrderBy> getOrderByList() {
        return orderByList;
    }

    public void setOrderByList(List<OrderBy> orderByList) {
        this.orderByList = orderByList;
    }

    public QueryFilter getFilter() {
        return filter;
    }

    public void setFilter(QueryFilter filter) {
        this.filter = filter;
    }

    public List<String> getSelectList() {
        return selectList;
    }

    public void setSelectList(List<String> selectList) {
        this.selectList = selectList;
    }

    public boolean getApplyTemplate() {
        return this.applyTemplate;
    }

    public void setApplyTemplate(boolean applyTemplate) {
        this.applyTemplate = applyTemplate;
    }

    /**
     * Returns the leaf filters on searchFieldName that can narrow the candidate values of that
     * field, as gathered by the root filter's own getFiltersForPrefiltering. With no root filter
     * it returns null rather than an empty list, so callers must check for null as
     * hasFilterForPreFiltering does.
     */
    public List<QueryFilter> getFiltersForPrefiltering(String searchFieldName) {
        List<QueryFilter> matchingFilters = null;
        if (filter != null) {
            matchingFilters = filter.getFiltersForPrefiltering(searchFieldName);
        }
        return matchingFilters;
    }

    /**
     * Collects the literal values that EQ and IN filters on fieldName allow, keeping only those
     * whose runtime type is valueType. Range, null and text filters contribute nothing, and
     * duplicates are kept. Example: a filter status IN ("A", 5) with String.class yields ["A"],
     * and with Long.class it yields []. The casts to T follow the isInstance checks.
     */
    public <T>List<T> getAllowedPrefilterValues(String fieldName, Class<T> valueType) {
        List<QueryFilter> queryFilters = getFiltersForPrefiltering(fieldName);
        List<T> prefilterValues = new ArrayList<>();
        // CollectionUtils.isEmpty also covers the null returned when there is no root filter.
        if (CollectionUtils.isEmpty(queryFilters)) {
            return new ArrayList<>();
        }

        // Groups never reach this loop, because getFiltersForPrefiltering only ever returns leaf
        // filters.
        for(QueryFilter filter : queryFilters) {
            if(filter instanceof QueryInFilter) {
                QueryInFilter inFilter = (QueryInFilter)filter;
                // getList is never null here because the QueryInFilter constructor rejects a null
                // or empty list.
                for(Object filterValue : inFilter.getList()) {
                    if(valueType.isInstance(filterValue)) {
                        prefilterValues.add((T) filterValue);
                    }
                }
            } else if (filter instanceof QueryEQFilter) {
                QueryEQFilter eqFilter = (QueryEQFilter)filter;
                if(valueType.isInstance(eqFilter.fieldValue)) {
                    prefilterValues.add((T) eqFilter.getFieldValue());
                }
            }
        }
        return prefilterValues;
    }

    /**
     * True when getFiltersForPrefiltering finds at least one leaf filter on the field, including
     * range and text filters. A null root, or an OR group whose children name other fields, gives
     * false.
     */
    public boolean hasFilterForPreFiltering(String searchFieldName) {
        boolean hasFilter = false;
        List<QueryFilter> matchingFilters = getFiltersForPrefiltering(searchFieldName);
        if (matchingFilters != null) {
            if (!matchingFilters.isEmpty()) {
                hasFilter = true;
            }
        }
        return hasFilter;
    }

    /**
     * Combines filter into the current root under junction, and ignores a null filter or a null
     * junction without error. The first filter becomes the root as is. Each later filter is
     * appended to a root group with the same junction, or it wraps the old root in a new group.
     * Example: adding A, B and C with AND gives AND(A, B, C), and then adding D with OR gives
     * OR(AND(A, B, C), D).
     */
    public void addFilter(QueryFilter filter, QueryGroupFilter.QueryGroupJunction junction) {
        if (filter != null) {
            if (junction != null) {
                if (this.filter == null) {
                    this.filter = filter;
                } else {
                    // Appending mutates the existing group object, so a group that the caller
                    // passed to setFilter and still holds also gains the new child.
                    if (this.filter instanceof QueryGroupFilter &&
                        ((QueryGroupFilter)this.filter).getJunction().equals(junction)) {
                            ((QueryGroupFilter)this.filter).addFilter(filter);
                    } else {
                        // A leaf root, or a group with a different junction, gets a new parent, so
                        // the old root keeps its own junction.
                        QueryGroupFilter groupFilter = new QueryGroupFilter(junction);
                        groupFilter.addFilter(this.filter);
                        groupFilter.addFilter(filter);
                        this.filter = groupFilter;
                    }
                }
            }
        }
    }

    /**
     * Returns the items that match the root filter, in their original order. A null list yields a
     * new empty list. A null filter returns the same list instance rather than a copy. The
     * exclusions argument goes with each item to QueryFieldService, which decides which field
     * conditions are skipped.
     */
    public <T>List<T> filterList(List<T> unfilteredList, QueryExtensionGroup.Group ...exclusions) {
        List<T> filteredList = null;
        // A fresh exclusion cache is needed because its answers depend on this call's exclusions
        // argument. The path cache is kept, since paths are built only from the field name and the
        // item's class.
        fieldPathExclusions = Collections.synchronizedMap(new HashMap<>());
        if (unfilteredList == null) {
            filteredList = new ArrayList<>();
        } else {
            if (filter == null) {
                filteredList = unfilteredList;
            } else {
                // The predicate runs on several threads at once, which is why both caches are
                // synchronized maps. Collecting from the ordered parallel stream keeps the input
                // order.
                filteredList = unfilteredList.parallelStream().filter(
                        (T item) -> {
                            return filter.matchesFilter(item, exclusions, fieldEntryPathMap, fieldPathExclusions);
                        }
                ).collect(Collectors.toList());
            }
        }
        return filteredList;
    }

    /**
     * Runs filterList on a one-item list, so obj matches when it survives. It has the same side
     * effects as filterList, including the reset of the exclusion cache, and it returns true for
     * any obj when there is no filter.
     */
    public<T> boolean isFilterMatch(T obj, QueryExtensionGroup.Group ... exclusions) {
        boolean isFilterMatch = false;
        List<T> unfilteredList = new ArrayList<T>();
        unfilteredList.add(obj);
        List<T> filteredList = filterList(unfilteredList, exclusions);
        if (filteredList != null && !filteredList.isEmpty()) {
            isFilterMatch = true;
        }
        return isFilterMatch;
    }

    /**
     * Returns the list sorted by every OrderBy in turn, or the input unchanged when there are no
     * sort keys or fewer than two items. Each key is computed once per item before sorting, so the
     * comparator only reads a map. The result is a fixed-size list backed by a new array. The
     * input list is not reordered, and add or remove on the result throws
     * UnsupportedOperationException.
     */
    public<T>List<T> orderList(List<T> list) {

        if (orderByList != null && !orderByList.isEmpty()) {

            if (list != null && list.size() > 1) {
                // cache the value for order by for each item for performance reasons
                final Map<Object, Map<Integer, Object>> itemOrderByFieldValueMap = new HashMap<>();
                // The key map is keyed by the item itself, so items that are equal by equals share
                // one entry. It is filled completely here and only read during the parallel sort.
                for (Object item : list) {
                    for (int i = 0; i < this.orderByList.size(); i++) {
                        Query.OrderBy orderBy = this.orderByList.get(i);
                        Query.OrderBy.OrderDir orderDir = orderBy.getOrderDir();
                        // putIfAbsent keeps the inner map already created for this item or for an
                        // earlier equal item.
                        itemOrderByFieldValueMap.putIfAbsent(item, new HashMap<>());
                        // The check uses containsKey rather than a null test, so a key that
                        // resolved to null still counts as computed.
                        if (! itemOrderByFieldValueMap.get(item).containsKey(i)) {
                            // When the field yields several values, ASC keeps the smallest and
                            // DESC keeps the largest.
                            Object fieldValue = getOrderByComparisonFieldValue(orderBy.getOrderBy(), item, orderDir);
                            itemOrderByFieldValueMap.get(item).put(i, fieldValue);
                        }
                    }
                }

                // sort the list using a custom lambda (on a copy since a parallel sort can be used)
                Object[] data = list.toArray();
                // The comparison starts at key index 0, and compareItemsForOrderBy moves to the
                // next index only on a tie.
                Comparator<Object> comparator =
                    (a, b) ->  {
                        return compareItemsForOrderBy(a, b, itemOrderByFieldValueMap, 0);
                    };
                // Arrays.parallelSort with a comparator is stable, so items that are equal on
                // every key keep their relative input order.
                Arrays.parallelSort(data, comparator);
                // The array is an Object[] at run time, so the cast to T[] is unchecked. The
                // returned list is a view over this array.
                list = Arrays.asList((T[]) data);
            }
        }
        return list;
    }

    /**
     * Cuts one page out of the ordered list. A negative skip or top throws
     * InvalidParameterException before the list is looked at. With top 0 the input comes back
     * unchanged. Otherwise, a skip at or past the end, or a null or empty list, gives a new empty
     * list.
     */
    public<T> List<T> pageList(List<T> unpagedList) {
        List<T> pagedList = new ArrayList<>();
        if (skip < 0) {
            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_SKIP);
        }
        if (top < 0) {
            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_TOP);
        }
        if (top == 0) {
            // return all ($top not specified, all items to be returned)
            pagedList = unpagedList;
        } else if (unpagedList != null && !unpagedList.isEmpty() && skip < unpagedList.size()) {
            // Since skip is below the size here, start is simply skip. Example: size 10, skip 8
            // and top 5 give start 8 and end min(13, 10) = 10, so the page has two items. subList
            // returns a view backed by the input list.
            int start = (int) Math.min(skip, unpagedList.size() - 1);
            int end = (int) Math.min((skip + top), unpagedList.size());
            pagedList = unpagedList.subList(start, end);
        }
        return pagedList;
    }

    /**
     * Prunes each item in place by passing it with the select list to
     * QueryFieldService.unsetUnselectedFields, and then returns the same list. A null list comes
     * back as null. An exception on one item is dropped, so the remaining items are still
     * processed.
     */
    public <T> List<T> selectList(List<T> unprunedList) {

        if (unprunedList != null) {

            if (selectList != null && !selectList.isEmpty()) {
                for (T item: unprunedList) {
                    try {
                        QueryFieldService.unsetUnselectedFields(selectList, item);
                    } catch (Exception ex) {
                        // ignore errors and continue pruning with the next available item
                    }
                }
            }
        }
        return unprunedList;
    }

    /**
     * Looks up the field path for fieldName in the cache. On the first miss it builds the path
     * from the item's runtime class and stores it. Because the key is the name alone, the path
     * built for the first item is reused for every later item. A null item with no cached entry
     * gives null and caches nothing. A null path from the builder is cached as null.
     */
    private static <T>List<FieldEntry> getFieldEntryPath(String fieldName, T item, Map<String, List<FieldEntry>> fieldEntryPathMap) {
        List<FieldEntry> fieldEntryPath = null;
        if (fieldEntryPathMap.containsKey(fieldName)) {
            fieldEntryPath = fieldEntryPathMap.get(fieldName);
        } else if (item != null) {
            fieldEntryPath = QueryFieldService.buildFieldPathToTargetField(fieldName, item.getClass());
            fieldEntryPathMap.put(fieldName, fieldEntryPath);
        }
        return fieldEntryPath;
    }

    /**
     * Tells whether the condition on fieldName is skipped for the given exclusions. It asks
     * QueryFieldService once per field name and caches the answer in fieldPathExclusions for the
     * rest of the filterList run. The path is looked up before the cache check, so the path cache
     * is filled on every call. A null item with no cached answer gives false.
     */
    private static <T>boolean isFieldPathExcluded(
                String fieldName,
                T item,
                QueryExtensionGroup.Group[] exclusions,
                Map<String, List<FieldEntry>> fieldEntryPathMap,
                Map<String, Boolean> fieldPathExclusions) {

        boolean isFieldPathExcluded = false;
        List<FieldEntry> fieldEntryPath = getFieldEntryPath(fieldName, item, fieldEntryPathMap);

        if (fieldPathExclusions.containsKey(fieldName)) {
            isFieldPathExcluded = Boolean.TRUE.equals(fieldPathExclusions.get(fieldName));
        } else if (item != null) {
            isFieldPathExcluded = QueryFieldService.isFieldPathExcluded(fieldEntryPath, item.getClass(), exclusions);
            fieldPathExclusions.put(fieldName, isFieldPathExcluded);
        }
        return isFieldPathExcluded;
    }

    /**
     * Runs filter, count, order, page and select in that order. Taking the count before paging
     * makes it cover every match, not just one page. Because selection comes last, the filter and
     * the sort still see every field. No exclusions are passed here, so every condition applies.
     */
    private<T> QueryResult<T> execute(List<T> unprocessedList) {
        QueryResult<T> queryResult = new QueryResult<T>();

        List<T> processedList = filterList(unprocessedList);
        // filterList always returns a list, never null, so size() cannot throw here.
        queryResult.setTotalCount(processedList.size());

        processedList = orderList(processedList);
        processedList = pageList(processedList);
        processedList = selectList(processedList);
        queryResult.setResults(processedList);

        return queryResult;
    }

    /**
     * Compares two items by the cached key at orderByIndex and negates the result for DESC. On a
     * tie it recurses to the next index, and past the last index the items count as equal. Example
     * with [name ASC, age DESC]: (Ann, 30) against (Ann, 40) ties on name, then 30 against 40
     * gives -1, which is negated to 1, so (Ann, 40) sorts first.
     */
    private<T>int compareItemsForOrderBy(T a, T b,  Map<T, Map<Integer, Object>> itemOrderByFieldValueMap, int orderByIndex) {

        if (this.orderByList != null && orderByIndex < this.orderByList.size()) {

            Query.OrderBy orderBy = this.orderByList.get(orderByIndex);
            Query.OrderBy.OrderDir orderDir = orderBy.getOrderDir();

            // Null list elements go first for ASC and last for DESC, as decided by the direction
            // of the key at this index.
            if (a == null && b == null) {
                return 0;
            } else if (a == null) {
                // null values go first in ascending order
                return orderDir == Query.OrderBy.OrderDir.ASC ? -1 : 1;
            } else if (b == null) {
                // null values go first in ascending order
                return orderDir == Query.OrderBy.OrderDir.ASC ? 1 : -1;
            }

            // Equal items share one cache entry, so their keys would tie on every index anyway.
            // This returns 0 without the lookups.
            if (a.equals(b)) {
                return 0;
            }
            // retrieve cached field values for performance reasons
            Object aFieldValue = getItemOrderByFieldValue(itemOrderByFieldValueMap, a, orderByIndex);
            Object bFieldValue = getItemOrderByFieldValue(itemOrderByFieldValueMap, b, orderByIndex);

            // compareValues puts null keys below any value, so items that lack the field come
            // first in ASC and last in DESC.
            int result = compareValuesForOrderBy(aFieldValue, bFieldValue);
            if (orderDir == Query.OrderBy.OrderDir.DESC) {
                result = -result;
            }

            if (result == 0) {
                // use the next $orderby clause to determine order for the current comparison set
                result = compareItemsForOrderBy(a, b, itemOrderByFieldValueMap, orderByIndex + 1);
            }

            return result;

        } else {
            return 0;
        }
    }

    /**
     * Reads a key cached by orderList. A missing item, a missing index and a key that resolved to
     * null all give null, which compares as the smallest value.
     */
    private<T>Object getItemOrderByFieldValue(Map<T, Map<Integer, Object>> itemOrderByFieldValueMap, T item, int orderByIndex) {
        Object value = null;
        if (itemOrderByFieldValueMap.containsKey(item)) {
            Map<Integer, Object> map = itemOrderByFieldValueMap.get(item);
            if (map.containsKey(orderByIndex)) {
                value = map.get(orderByIndex);
            }
        }
        return value;
    }

    /**
     * Computes the sort key of item for one field. A field reached through collections can resolve
     * to several values. ASC keeps the smallest and DESC keeps the largest, so an item sorts by
     * its most extreme value in the chosen direction. Example: values ["b", "a", "c"] give "a" for
     * ASC and "c" for DESC. When there is no path or no value, the key is null.
     */
    private<T>Object getOrderByComparisonFieldValue(String fieldName, T item, Query.OrderBy.OrderDir orderDir) {
        Object comparisonValue = null;
        List<FieldEntry> fieldEntryPath = getFieldEntryPath(fieldName, item, fieldEntryPathMap);
        if (fieldEntryPath != null && !fieldEntryPath.isEmpty()) {
            // since some nested values might exist within collections, we need to get and compare all values.
            List<Object> fieldValues = QueryFieldService.getValuesFromFieldPath(fieldName, fieldEntryPath, 0, item, ValueTransformer.Operation.ORDER);
            if (fieldValues != null) {
                // get the value to be compared for ordering
                for(Object fieldValue : fieldValues) {
                    if (comparisonValue == null) {
                        comparisonValue=fieldValue;
                    } else {
                        if (orderDir == Query.OrderBy.OrderDir.ASC) {
                            if (compareValuesForOrderBy(fieldValue, comparisonValue) < 0) {
                                comparisonValue = fieldValue;
                            }
                        } else {
                            if (compareValuesForOrderBy(fieldValue, comparisonValue) > 0) {
                                comparisonValue = fieldValue;
                            }
                        }
                    }
                }
            }
        }
        return comparisonValue;
    }

    /**
     * Helper method to compare the item field value and query field value for filtering, case-insensitively.
     * Handle null value comparisons accordingly.
     *
     * @param itemFieldValue field value from the item being compared.
     * @param queryFieldValue field value from the query being compared.
     * @return 0 if values are equal, a negative value if itemFieldValue is less than queryFieldValue, a positive
     * value if itemFieldValue is greater than queryFieldValue.
     */
    private static int compareValuesForFilter(Object itemFieldValue, Object queryFieldValue) {
        // Used by the LT, GT, LE, GE and Between filters.
        return compareValues(itemFieldValue, queryFieldValue, false);
    }

    /**
     * Helper method to compare two field values for ordering, case-insensitively.  Handle null comparison.
     *
     * @param itemFieldValue field value from the item being compared.
     * @param queryFieldValue field value being compared against.
     * @return 0 if values are equal, a negative value if itemFieldValue is less than queryFieldValue, a positive
     * value if itemFieldValue is greater than queryFieldValue.
     */
    private static int compareValuesForOrderBy(Object itemFieldValue, Object queryFieldValue) {
        // Used to pick and compare sort keys. It shares compareValues with the range filters, so
        // sorting and range filtering order values the same way.
        return compareValues(itemFieldValue, queryFieldValue, false);
    }


    /**
     * Helper method to compare the item field value and query field value.  Handle null comparison.
     *
     * @param itemFieldValue field value from the item being compared.
     * @param queryFieldValue field value from the query being compared.
     * @param caseSensitive whether strings are compared case-sensitively.
     * @return 0 if values are equal, a negative value if itemFieldValue is less than queryFieldValue, a positive
     * value if itemFieldValue is greater than queryFieldValue.
     */
    private static int compareValues(Object itemFieldValue, Object queryFieldValue, boolean caseSensitive) {
        // Values of the same class that implement Comparable, except String, use their own
        // compareTo. Everything else is coerced to the item's type and compared there, and a value
        // that cannot be coerced throws InvalidParameterException. Example: item Integer 5 and
        // query String "7" become 5L and 7L and give -1. A Double query against an integral item
        // is truncated by longValue, so item 7 and query 7.9 compare as equal.
        int result;
        if (itemFieldValue != null && queryFieldValue != null) {
            // Strings are kept off this shortcut, so they go through lexicalCompareTo, which
            // ignores case and orders embedded numbers by value.
            if (itemFieldValue.getClass().equals(queryFieldValue.getClass()) && !(itemFieldValue instanceof String) && (itemFieldValue instanceof Comparable)) {
                return ((Comparable)itemFieldValue).compareTo(queryFieldValue);
            }

            // Integral values are converted to Long and floating point values to Double on both sides.  For dates and
            // booleans only the query value is converted; strings and characters are compared as strings.
            Object itemObj = itemFieldValue instanceof Long || itemFieldValue instanceof Integer || itemFieldValue instanceof Short || itemFieldValue instanceof Byte ? convertValueToLong(itemFieldValue) :
                itemFieldValue instanceof Double || itemFieldValue instanceof Float ? convertValueToDouble(itemFieldValue) :
                itemFieldValue instanceof Date ? itemFieldValue :
                itemFieldValue instanceof String || itemFieldValue instanceof Character ? itemFieldValue.toString() :
                itemFieldValue instanceof Boolean ? itemFieldValue : itemFieldValue;

            Object queryObj = itemFieldValue instanceof Long || itemFieldValue instanceof Integer || itemFieldValue instanceof Short || itemFieldValue instanceof Byte ? convertValueToLong(queryFieldValue) :
               itemFieldValue instanceof Double || itemFieldValue instanceof Float ? convertValueToDouble(queryFieldValue) :
               itemFieldValue instanceof Date ? convertValueToDate(queryFieldValue) :
               itemFieldValue instanceof String || itemFieldValue instanceof Character ? queryFieldValue.toString() :
               itemFieldValue instanceof Boolean ? convertValueToBoolean(queryFieldValue) : queryFieldValue;

            // For an item type outside the handled ones, the query value passes through unchanged,
            // so any difference in class ends here with QUERY_MISMATCHED_TYPE.
            if (itemObj.getClass() != queryObj.getClass()) {
                throw new InvalidParameterException(MessageKeys.QUERY_MISMATCHED_TYPE, itemObj.getClass(), queryObj.getClass(), itemObj, queryObj);
            }

            if (itemObj instanceof Long) {
                result = ((Long)itemObj).compareTo((Long)queryObj);
            } else if (itemObj instanceof Double) {
                result = ((Double)itemObj).compareTo((Double)queryObj);
            } else if (itemObj instanceof String) {
                // use custom lexical comparison which honors case specificity
                result = lexicalCompareTo(((String)itemObj), (String) queryObj, caseSensitive);
            } else if (itemObj instanceof Date) {
                // Use the direct natural date comparison method here:
                result = ((Date)itemObj).compareTo((Date)queryObj);
            } else if (itemObj instanceof Boolean) {
                result = ((Boolean)itemObj).compareTo((Boolean)queryObj);
            } else {
                // Reached when both values share a class that is neither handled above nor
                // Comparable.
                throw new InvalidParameterException(MessageKeys.QUERY_UNSUPPORTED_TYPE, itemObj.getClass(), itemObj, queryObj);
            }
        } else if (itemFieldValue == null && queryFieldValue == null) {
           // Two nulls are equal. Otherwise null sorts below any value, so a null item value gives
           // -1 and a null query value gives 1.
           result = 0;
       } else if (itemFieldValue == null) {
           result = -1;
       } else {
           result = 1;
       }
       return result;
    }

    // Natural-order string comparison.  When both strings parse as numbers they are compared by value and,
    // on equal values, the one with more leading zeros sorts first.  Otherwise the strings are walked
    // character by character: runs of digits (not starting with '0') compare by run length and then digit
    // by digit, with the order inverted when the run follows a '-' at the start of a token; other characters
    // compare individually, ignoring case unless caseSensitive is set.
    private static int lexicalCompareTo(String obj1, String obj2, boolean caseSensitive) {
        // Equal strings return at once, so the steps below only ever see strings that differ.
        if (caseSensitive && obj1.equals(obj2)) {
            return 0;
        }
        if (!caseSensitive && obj1.equalsIgnoreCase(obj2)) {
            return 0;
        }

        // Quick check for trailing numeric value
        char[] char1 = obj1.toCharArray();
        char[] char2 = obj2.toCharArray();
        // The numeric shortcut is tried only when obj1 ends in a digit. It applies only if both
        // strings parse as doubles, and a NumberFormatException from either one falls through to
        // the character walk. Example: "10" against "9" compares 10 with 9 and returns a positive
        // value, so "9" sorts first.
        if (char1.length > 0 && Character.isDigit(char1[char1.length - 1])) {
            try {
                double i1 = Double.parseDouble(obj1);
                double i2 = Double.parseDouble(obj2);
                int result = Double.compare(i1, i2);
                if (result != 0) {
                    return result;
                }
                // when values equal, prioritize leading zeros
                int tlz1 = countLeadingZeros(char1);
                int tlz2 = countLeadingZeros(char2);
                // The arguments are swapped so that more zeros means smaller. "007" against "7"
                // compares 0 with 2 and returns -1, which puts "007" first.
                return Integer.compare(tlz2, tlz1);
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        // followsInverted records whether the last character handled as a plain character was a
        // '-' that starts a token. After such a '-', a longer digit run means a more negative
        // number. followsNonSpace records whether the previous character was anything but a space.
        boolean followsInverted = false;
        boolean followsNonSpace = false;
        // Both indexes stop at the shorter length. They advance together, and a digit run is only
        // skipped when both runs have the same length, so i and j stay equal.
        int len = Math.min(char1.length, char2.length);
        for (int i = 0, j = 0; i < len && j < len; i++, j++) {
            char ch1 = char1[i];
            char ch2 = char2[j];
            // A run starting with '0' is not read as a number. Its characters are compared one by
            // one in the else branch, so "a05" against "a5" compares '0' with '5'.
            if (Character.isDigit(ch1) && Character.isDigit(ch2) && ch1 != '0' && ch2 != '0') {
                int _i = i;
                int _j = j;
                _i++;
                _j++;

                // scan numeric runs
                for(; _i < char1.length && Character.isDigit(char1[_i]); _i++) {
                    // ignore
                }
                for(; _j < char2.length && Character.isDigit(char2[_j]); _j++) {
                    // ignore
                }
                // Example: "item12" against "item9" fails the numeric shortcut. At index 4 it
                // meets the runs "12" and "9", with lengths 2 and 1, and returns 1, so "item9"
                // sorts first.
                int len1 = _i - i;
                int len2 = _j - j;

                // the longer digit run is the larger number (order inverted after a '-')
                if (len1 > len2) {
                    // After a token-starting '-', the longer run is the more negative number, so
                    // "-12a" against "-9a" returns -1.
                    return followsInverted ? -1 : 1;
                }
                if (len1 < len2) {
                    return followsInverted ? 1 : -1;
                }

                // length matches, compare digit by digit
                for(int k = 0; k < len1; k++) {
                    ch1 = char1[i+k];
                    ch2 = char2[j+k];
                    if (ch1 != ch2) {
                        // When the runs have the same length, the first differing digit decides,
                        // returned as a character difference. For example, '3' against '5' gives
                        // -2, or 2 after a token-starting '-'.
                        return followsInverted ? ch2 - ch1 : ch1 - ch2;
                    }
                }
                // advance past the numeric runs
                followsNonSpace = true;
                // Set to the last digit of the run, so the loop's increment lands on the character
                // after it.
                i = _i - 1;
                j = _j - 1;

            } else {
                // Case is folded per character with Character.toLowerCase unless caseSensitive is
                // set. The first difference returns the raw char difference.
                if (!caseSensitive) {
                    ch1 = Character.toLowerCase(ch1);
                    ch2 = Character.toLowerCase(ch2);
                }
                if (ch1 != ch2) {
                    return ch1 - ch2;
                }
                // A '-' counts as a sign only at the start of the string or right after a space.
                followsInverted = !followsNonSpace && ch1 == '-';
                followsNonSpace = !(ch1 == ' ');
            }
        }

        // on a common prefix the shorter string sorts first
        return char1.length - char2.length;
    }

    /**
     * Counts the '0' characters at the start of the array. "-007" counts none because it starts
     * with '-', and "000" counts 3.
     */
    private static int countLeadingZeros(char[] charArray) {
        int count = 0;
        for (char c : charArray) {
            if (c != '0') {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Helper method to compare value member and the filter field value.
     *
     * @param targetValue Value member from the item, which filter is to be based upon.
     * @param queryFilterValue field value from the query being compared.
     * @return true if equals, otherwise not.
     */
    private static boolean compareValuesForEquality(Object targetValue, Object queryFilterValue) {
        // Tests equality after coercing the query value to the target's type, as compareValues
        // does. Here, though, Dates are truncated to the minute on both sides and Strings compare
        // with equalsIgnoreCase. Example: 10:15:42 and 10:15:05 on the same day are equal, and
        // Character 'a' equals String "A". A null target equals only a null query value.
        boolean result;
        if (targetValue == null && queryFilterValue == null) {
            result = true;
        } else if (targetValue == null) {
            result = false;
        } else {
            result = false;

            Object itemObj = targetValue instanceof Long || targetValue instanceof Integer || targetValue instanceof Short || targetValue instanceof Byte ? convertValueToLong(targetValue) :
                targetValue instanceof Double || targetValue instanceof Float ? convertValueToDouble(targetValue) :
                targetValue instanceof Date ? DateUtils.truncate(targetValue, Calendar.MINUTE) :
                targetValue instanceof String || targetValue instanceof Character ? targetValue.toString() :
                targetValue instanceof Boolean ? targetValue : targetValue;

            Object queryObj = targetValue instanceof Long
                    || targetValue instanceof Integer
                    || targetValue instanceof Short
                    || targetValue instanceof Byte
                    ? convertValueToLong(queryFilterValue) :
               targetValue instanceof Double || targetValue instanceof Float ? convertValueToDouble(queryFilterValue) :
               targetValue instanceof Date ? DateUtils.truncate(convertValueToDate(queryFilterValue), Calendar.MINUTE) :
               targetValue instanceof String || targetValue instanceof Character ? queryFilterValue.toString() :
               targetValue instanceof Boolean ? convertValueToBoolean(queryFilterValue) : queryFilterValue;

            // Reached when the target's type is none of the coerced ones and the query value has a
            // different class.
            if (itemObj.getClass() != queryObj.getClass()) {
                throw new InvalidParameterException(MessageKeys.QUERY_MISMATCHED_TYPE,
                    itemObj.getClass(),
                    queryObj.getClass(),
                    itemObj,
                    queryObj);
            }
            if (itemObj instanceof String) {
                // compare strings ignoring case
                result = ((String)itemObj).equalsIgnoreCase((String)queryObj);
            } else if (
                    itemObj instanceof Long ||
                    itemObj instanceof Double ||
                    itemObj instanceof Date ||
                    itemObj instanceof Boolean) {
                result = itemObj.equals(queryObj);
            } else {
                // Only String, Long, Double, Date and Boolean are compared. Any other target type
                // with a query value of the same class ends here.
                throw new InvalidParameterException(MessageKeys.QUERY_UNSUPPORTED_TYPE, itemObj.getClass(), itemObj, queryObj);
            }
        }
        return result;
    }

    /**
     * Helper method to convert the parameter to type Long.  Throw exception if conversion failed.
     *
     * @param value value to be converted.
     * @return converted Long type from the parameter.
     */
    private static Long convertValueToLong(Object value) {

        // Double and Float are narrowed with longValue, which drops the fraction toward zero, so
        // -2.7 becomes -2. Strings must be plain integers, so "12.0" throws GENERAL_INVALID_LONG.
        // A Boolean, a Date or any other type leaves result null and throws the same key below.
        Long result = null;
        if (value instanceof Long) {
            result = (Long)value;
        } else if (value instanceof Byte) {
            result = ((Byte)value).longValue();
        } else if (value instanceof Short) {
            result = ((Short)value).longValue();
        } else if (value instanceof Integer) {
            result = ((Integer)value).longValue();
        } else if (value instanceof Double) {
            result = ((Double)value).longValue();
        } else if (value instanceof Float) {
            result = ((Float)value).longValue();
        } else if (value instanceof String) {
            try {
                result = Long.parseLong((String)value);
            } catch (NumberFormatException ex) {
                throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_LONG, value);
            }
        } else if (value instanceof Character) {
            result = Long.parseLong((((Character)value).toString()));
        }
        if (result == null) {
            throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_LONG, value);
        }
        return result;
    }

    /**
     * Helper method to convert the parameter to type Double.  Throw exception if conversion failed.
     *
     * @param value value to be converted.
     * @return converted Double type from the parameter.
     */
    private static Double convertValueToDouble(Object value) {
        // Long values beyond 2^53 lose precision when widened to double. Strings go through
        // Double.parseDouble, so "1e3" gives 1000.0. Unparseable strings and other types throw
        // GENERAL_INVALID_DOUBLE.
        Double result = null;
        if (value instanceof Double) {
            result = (Double)value;
        } else if (value instanceof Float) {
            result = ((Float)value).doubleValue();
        } else if (value instanceof Byte) {
            result = ((Byte)value).doubleValue();
        } else if (value instanceof Short) {
            result = ((Short)value).doubleValue();
        } else if (value instanceof Integer) {
            result = ((Integer)value).doubleValue();
        } else if (value instanceof Long) {
            result = ((Long)value).doubleValue();
        } else if (value instanceof String) {
            try {
                result = Double.parseDouble((String)value);
            } catch (NumberFormatException ex) {
                throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_DOUBLE, value);
            }
        } else if (value instanceof Character) {
            result = Double.parseDouble((((Character)value).toString()));
        }
        if (result == null) {
            throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_DOUBLE, value);
        }
        return result;
    }

    /**
     * Helper method to convert the parameter to type Date.  Throw exception if conversion failed.
     *
     * @param value value to be converted.
     * @return converted Date type from the parameter.
     */
    private static Date convertValueToDate(Object value) {
        // Only a Date, or a String that DateTimeUtils.getDateFromIso8601String turns into a Date,
        // is accepted. A number such as epoch milliseconds, or a null parse result, throws
        // GENERAL_INVALID_DATE.
        Date result = null;
        if (value instanceof Date) {
            result = (Date)value;
        } else if (value instanceof String) {
            // Use DateTimeUtils to parse ISO 8601 date strings
            result = DateTimeUtils.getDateFromIso8601String((String)value);
        }

        if (result == null) {
            throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_DATE, value);
        }
        return result;
    }

    /**
     * Helper method to convert the parameter to type Boolean.  Throw exception if conversion failed.
     *
     * @param value value to be converted.
     * @return converted Boolean type from the parameter.
     */
    private static Boolean convertValueToBoolean(Object value) {
        // Accepts a Boolean or the strings "true" and "false" in any case. Values such as "1",
        // "yes" or a blank string throw GENERAL_INVALID_BOOLEAN.
        Boolean result = null;
        if (value instanceof Boolean) {
            result = (Boolean)value;
        } else if (value instanceof String) {
            if ("true".equals(((String)value).toLowerCase())) {
                result = true;
            } else if ("false".equals(((String)value).toLowerCase())) {
                result = false;
            }
        }
        if (result == null) {
            throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_BOOLEAN, value);
        }
        return result;
    }

    //=======================================================================

    public static class OrderBy {

        /**
         * A field name that is resolved through the same path cache and QueryFieldService lookup
         * as filter fields.
         */
        private String orderBy;

        /**
         * Defaults to ASC, so an OrderBy without a direction sorts ascending.
         */
        private Query.OrderBy.OrderDir orderDir = Query.OrderBy.OrderDir.ASC;

        public OrderBy() {
            super();
        }

        public String getOrderBy() {
            return orderBy;
        }

        public void setOrderBy(String orderBy) {
            this.orderBy = orderBy;
        }

        public Query.OrderBy.OrderDir getOrderDir() {
            return orderDir;
        }

        public void setOrderDir(Query.OrderBy.OrderDir orderDir) {
            this.orderDir = orderDir;
        }

        @Override
        public String toString() {
            return "OrderBy [orderBy=" + orderBy + ", orderDir=" + orderDir + "]";
        }

        public enum OrderDir {
            ASC, DESC;
        }

    }

    //=======================================================================

    public static abstract class QueryFilter {
        /**
         * Set by each leaf constructor and validated there. Group filters leave it null, which
         * keeps them out of name-based prefiltering.
         */
        protected String fieldName;

        public QueryFilter() {
            super();
        }

        public String getFieldName() {
            return fieldName;
        }

        /**
         * Tests one resolved value of the field. matchesFilter passes null when the field yields
         * no values.
         */
        public abstract boolean doMatchesFilter(Object targetValue);

        /**
         * Evaluates a leaf condition on item. An excluded field counts as a match, so its
         * condition never removes the item. Otherwise the field path is followed, and the item
         * matches if any resolved value passes. A null or empty path fails, and a path that yields
         * no values is tested as null. Example: with no values, IsNull, NE, LT and LE match, while
         * EQ, IN, GT, GE, Between and the text filters do not.
         */
        public <T> boolean matchesFilter(T item, QueryExtensionGroup.Group[] exclusions, Map<String, List<FieldEntry>> fieldEntryPathMap, Map<String, Boolean> fieldPathExclusions) {
            boolean isFilterMatch = false;
            List<FieldEntry> fieldEntryPath = getFieldEntryPath(fieldName, item, fieldEntryPathMap);
            boolean isFieldPathExcluded = isFieldPathExcluded(fieldName, item, exclusions, fieldEntryPathMap, fieldPathExclusions);
            if (isFieldPathExcluded) {
                isFilterMatch = true;
            } else if (fieldEntryPath != null && ! fieldEntryPath.isEmpty()) {
                // since some nested values might exist within collections, we need to get and compare all values for any match.
                List<Object> fieldValues = QueryFieldService.getValuesFromFieldPath(fieldName, fieldEntryPath, 0, item, ValueTransformer.Operation.FILTER);
                if (fieldValues != null && ! fieldValues.isEmpty()) {
                    for(Object targetValue : fieldValues) {
                        if (doMatchesFilter(targetValue)) {
                            isFilterMatch = true;
                            break;
                        }
                    }
                } else {
                    // no values found: match against null
                    isFilterMatch = doMatchesFilter(null);
                }
            }
            return isFilterMatch;
        }

        /**
         * Returns this leaf in a one-element list when its field name equals searchFieldName, and
         * an empty list otherwise. A null search name never matches.
         */
        public List<QueryFilter> getFiltersForPrefiltering(String searchFieldName) {
            List<QueryFilter> matchingFilters = new ArrayList<>();
            if (fieldName != null) {
                if (fieldName.equals(searchFieldName)) {
                    matchingFilters.add(this);
                }
            }
            return matchingFilters;
        }
    }

    //=======================================================================

    public static class QueryGroupFilter extends QueryFilter {

        /**
         * Children, evaluated in insertion order.
         */
        private List<QueryFilter> filterList = new ArrayList<QueryFilter>();
        private QueryGroupFilter.QueryGroupJunction junction;

        public enum QueryGroupJunction {
            AND, OR;
        }

        /**
         * Starts a group with junction and any initial children, kept in the given order. More
         * children can be appended with addFilter, which rejects null with QUERY_NULL_FILTER.
         */
        public QueryGroupFilter(QueryGroupFilter.QueryGroupJunction junction, QueryFilter ... filters) {
            super();
            this.junction = junction;
            Collections.addAll(this.filterList, filters);
        }

        public List<QueryFilter> getFilterList() {
            return filterList;
        }

        public QueryGroupFilter.QueryGroupJunction getJunction() {
            return junction;
        }

        public void addFilter(QueryFilter filter) {
            if (filter == null) {
                throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
            }
            filterList.add(filter);
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // group filters are evaluated through matchesFilter only
            return false;
        }

        /**
         * AND matches when every child matches, and OR matches when any child does. The loop stops
         * at the first child that decides the answer. An empty group, or one with a null junction,
         * never matches. Example: AND(status EQ A, size GT 3) on an item with status A and size 2
         * stops at the second child and returns false.
         */
        @Override
        public <T> boolean matchesFilter(T item, QueryExtensionGroup.Group[] exclusions, Map<String, List<FieldEntry>> fieldPathMap, Map<String, Boolean> fieldPathExclusions) {
            boolean isFilterMatch = false;

            if (filterList != null && !filterList.isEmpty()) {

                boolean isAllFilterMatchesTrue = true;
                boolean isAnyFilterMatchesTrue = false;

                for(QueryFilter filter : filterList) {

                    boolean isCurrentFilterMatch = filter.matchesFilter(item, exclusions, fieldPathMap, fieldPathExclusions);
                    if (isCurrentFilterMatch) {
                        isAnyFilterMatchesTrue = true;
                        // For performance, exit as soon as a single match is found for "OR" junction.
                        if (junction == QueryGroupJunction.OR) {
                            break;
                        }
                    } else {
                        isAllFilterMatchesTrue = false;
                        // For performance, exit as soon as a single false condition for "AND" junction
                        if (junction == QueryGroupJunction.AND) {
                            break;
                        }
                    }
                }

                if (junction == QueryGroupJunction.AND && isAllFilterMatchesTrue) {
                    isFilterMatch = true;
                } else if (junction == QueryGroupJunction.OR && isAnyFilterMatchesTrue) {
                    isFilterMatch = true;
                }
            }
            return isFilterMatch;
        }

        /**
         * Collects prefilter leaves from the children. Under AND, every child contributes
         * recursively. Under OR, the group contributes only when every direct child is a leaf on
         * searchFieldName, because an OR branch on another field can admit items whatever this
         * field holds. Example: OR(status EQ A, status EQ B) yields both leaves for status, while
         * OR(status EQ A, type EQ X) yields none.
         */
        @Override
        public List<QueryFilter> getFiltersForPrefiltering(String searchFieldName) {
            List<QueryFilter> matchingFilters = new ArrayList<>();
            if (filterList != null && !filterList.isEmpty()) {
                for(QueryFilter filter : filterList) {
                    if (junction == QueryGroupJunction.OR) {
                        if (! isAllFilterNamesMatch(searchFieldName)) {
                            continue;
                        }
                    }
                    matchingFilters.addAll(filter.getFiltersForPrefiltering(searchFieldName));
                }
            }
            return matchingFilters;
        }

        /**
         * Gives false for an empty child list or for a null or empty search name. Nested groups
         * have a null field name, so any nested group also makes the result false.
         */
        private boolean isAllFilterNamesMatch(String searchFieldName) {
            boolean isAllMatch = true;
            if (filterList != null
                    && !filterList.isEmpty()
                    && searchFieldName != null
                    && !searchFieldName.isEmpty()) {
                for(QueryFilter filter : filterList) {
                    if (!searchFieldName.equals(filter.getFieldName())) {
                        isAllMatch = false;
                        break;
                    }
                }
            } else {
                isAllMatch = false;
            }
            return isAllMatch;
        }

        /**
         * Prints the children in order, separated by the junction, for example QueryGroupFilter
         * [Filter [A] Junction [AND] Filter [B]].
         */
        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append("QueryGroupFilter [");
            if (filterList != null) {
                int i = 0;
                for(QueryFilter filter : filterList) {
                    if (i > 0) {
                        out.append(" Junction [");
                        out.append(this.junction);
                        out.append("] ");
                    }
                    out.append("Filter [");
                    out.append(filter);
                    out.append("]");
                    i++;
                }
            }
            out.append("]");
            return out.toString();
        }

    }

    // =========================================================================

    public static class QueryEQFilter extends QueryFilter {

        /**
         * The value the target must equal after coercion to the target's type. The constructor
         * rejects null.
         */
        private final Object fieldValue;

        public QueryEQFilter(String fieldName, Object fieldValue) {
            super();
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
            validateParams();
        }

        public Object getFieldValue() {
            return fieldValue;
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // The equality rules come from compareValuesForEquality: strings ignore case, dates
            // are compared to the minute, and numbers are coerced to the target's numeric kind.
            return compareValuesForEquality(targetValue, fieldValue);
        }

        /**
         * These checks run in the constructor, so an EQ filter never exists with an empty name or
         * a null value. A missing name throws QUERY_MISSING_FIELD_NAME and a null value throws
         * QUERY_MISSING_FIELD_VALUE.
         */
        private void validateParams() {
            if (fieldName != null && !fieldName.isEmpty()) {
                if (fieldValue == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, fieldName);
                }
            } else {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryEQFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryNEFilter extends QueryFilter {

        private final Object fieldValue;

        public QueryNEFilter(String fieldName, Object fieldValue) {
            super();
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
            validateParams();
        }

        public Object getFieldValue() {
            return fieldValue;
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // This is the plain negation of equality, so on a multi-valued field the item matches
            // if any value differs. Example: values [A, B] with NE A match through B.
            return ! compareValuesForEquality(targetValue, fieldValue);
        }

        /**
         * Same checks as QueryEQFilter: a non-empty name and a non-null value.
         */
        private void validateParams() {
            if (fieldName != null && !fieldName.isEmpty()) {
                if (fieldValue == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, fieldName);
                }
            } else {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryNEFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryLTFilter extends QueryFilter {

        /**
         * Exclusive upper bound, compared with the range rules of compareValues.
         */
        private final Object highValue;

        public QueryLTFilter(String fieldName, Object highValue) {
            super();
            this.fieldName = fieldName;
            this.highValue = highValue;
            validateParams();
        }

        public Object getHighValue() {
            return highValue;
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // True when the value is strictly below highValue. Example: item 7 against highValue
            // "10" is converted to 7L and 10L and matches.
            return compareValuesForFilter(targetValue, this.highValue) < 0;
        }

        private void validateParams() {
            if (fieldName != null && !fieldName.isEmpty()) {
                if (highValue == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, fieldName);
                }
            } else {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryLTFilter [highValue=" + highValue + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryGTFilter extends QueryFilter {

        /**
         * Exclusive lower bound.
         */
        private final Object lowValue;

        public QueryGTFilter(String fieldName, Object lowValue) {
            super();
            this.fieldName = fieldName;
            this.lowValue = lowValue;
            validateParams();
        }

        public Object getLowValue() {
            return lowValue;
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // True when the value is strictly above lowValue. For strings the natural order
            // applies, so "item12" is above "item9".
            return compareValuesForFilter(targetValue, this.lowValue) > 0;
        }

        private void validateParams() {
            if (fieldName != null && !fieldName.isEmpty()) {
                if (lowValue == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, fieldName);
                }
            } else {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryGTFilter [lowValue=" + lowValue + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryLEFilter extends QueryFilter {

        private final Object highValue;

        public QueryLEFilter(String fieldName, Object highValue) {
            super();
            this.fieldName = fieldName;
            this.highValue = highValue;
            validateParams();
        }

        public Object getHighValue() {
            return highValue;
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // Inclusive bound: equal values pass, and strings that are equal ignoring case compare
            // as 0.
            return compareValuesForFilter(targetValue, this.highValue) <= 0;
        }

        private void validateParams() {
            if (fieldName != null && !fieldName.isEmpty()) {
                if (highValue == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, fieldName);
                }
            } else {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryLEFilter [highValue=" + highValue + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryGEFilter extends QueryFilter {

        private final Object lowValue;

        public QueryGEFilter(String fieldName, Object lowValue) {
            super();
            this.fieldName = fieldName;
            this.lowValue = lowValue;
            validateParams();
        }

        public Object getLowValue() {
            return lowValue;
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // Inclusive lower bound. Dates here compare at full precision through compareTo,
            // unlike the minute-truncated equality filters.
            return compareValuesForFilter(targetValue, this.lowValue) >= 0;
        }

        private void validateParams() {
            if (fieldName != null && !fieldName.isEmpty()) {
                if (lowValue == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, fieldName);
                }
            } else {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryGEFilter [lowValue=" + lowValue + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryInFilter extends QueryFilter {

        /**
         * The accepted values. The constructor rejects a null or empty list.
         */
        private final List<?> list;

        public QueryInFilter(String fieldName, List<?> list) {
            super();
            this.fieldName = fieldName;
            this.list = list;
            validateParams();
        }

        public List<?> getList() {
            return list;
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            boolean isFilterMatch = false;
            // Tests each list element with compareValuesForEquality and stops at the first hit, so
            // IN (A, B) behaves like EQ A OR EQ B. An element checked before any hit that cannot
            // be coerced to the target's type throws rather than being skipped.
            for(Object fieldValue : this.list) {
                if (compareValuesForEquality(targetValue, fieldValue)) {
                    isFilterMatch = true;
                    break;
                }
            }
            return isFilterMatch;
        }

        private void validateParams() {
            if (fieldName != null && !fieldName.isEmpty()) {
                if (list == null || list.isEmpty()) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_VALUE_LIST, fieldName);
                }
            } else {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryInFilter [list=" + list + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryBetweenFilter extends QueryFilter {

        private final Object lowValue;
        private final Object highValue;

        public QueryBetweenFilter(String fieldName, Object lowValue, Object highValue) {
            super();
            this.fieldName = fieldName;
            this.lowValue = lowValue;
            this.highValue = highValue;
            validateParams();
        }

        public Object getLowValue() {
            return lowValue;
        }

        public Object getHighValue() {
            return highValue;
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // Inclusive on both ends, so 5 between 1 and 5 passes. The two bounds are not checked
            // against each other, so when lowValue is above highValue nothing matches.
            return compareValuesForFilter(targetValue, this.lowValue) >= 0 &&
                    compareValuesForFilter(targetValue, this.highValue) <= 0;
        }

        /**
         * Each bound has its own error key, so the caller learns which bound was missing.
         */
        private void validateParams() {
            if (fieldName != null && !fieldName.isEmpty()) {
                if (lowValue == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_LOW_FIELD_VALUE, fieldName);
                }
                if (highValue == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_HIGH_FIELD_VALUE, fieldName);
                }
            } else {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryBetweenFilter [lowValue=" + lowValue + ", highValue=" + highValue + ", fieldName=" + fieldName
                    + "]";
        }
    }

    //=======================================================================

    public static class QueryIsNullFilter extends QueryFilter {

        public QueryIsNullFilter(String fieldName) {
            super();
            this.fieldName = fieldName;
            validateParams();
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // True only for the null that matchesFilter passes when the resolved path yields no
            // values. A path that cannot be resolved fails before this method is called.
            return (targetValue == null);
        }

        private void validateParams() {
            if (fieldName == null || fieldName.isEmpty()) {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryIsNullFilter [fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryIsNotNullFilter extends QueryFilter {

        public QueryIsNotNullFilter(String fieldName) {
            super();
            this.fieldName = fieldName;
            validateParams();
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            // True for any resolved value, so a collection field matches when it yields at least
            // one non-null value.
            return (targetValue != null);
        }

        private void validateParams() {
            if (fieldName == null || fieldName.isEmpty()) {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }
        }

        @Override
        public String toString() {
            return "QueryIsNotNullFilter [fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    protected static abstract class QueryLikeFilter extends QueryFilter {

        /**
         * The text to look for. It is validated as non-null, and an empty string matches every
         * non-null target.
         */
        protected final String fieldValue;

        /**
         * The shared private validateParams runs here, so all three text filters get the same name
         * and value checks.
         */
        public QueryLikeFilter(String fieldName, String fieldValue) {
            super();
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
            validateParams();
        }

        public String getFieldValue() {
            return fieldValue;
        }

        private void validateParams() {
            if (fieldName == null || fieldName.isEmpty()) {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
            }

            if (fieldValue == null) {
                throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, fieldName);
            }
        }
    }

    //=======================================================================

    public static class QueryStartsWithFilter extends QueryLikeFilter {

        public QueryStartsWithFilter(String fieldName, String fieldValue) {
            super(fieldName, fieldValue);
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            boolean isFilterMatch = false;
            if (targetValue != null) {
                // The resolved value must be a String. Any other type fails this cast with
                // ClassCastException instead of being converted.
                String stringVal = (String)targetValue;
                // Both sides are lowercased, so "Alpha" starts with "al".
                if (stringVal.toLowerCase().startsWith(this.fieldValue.toLowerCase())) {
                    isFilterMatch = true;
                }
            }
            return isFilterMatch;
        }

        @Override
        public String toString() {
            return "QueryStartsWithFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryEndsWithFilter extends QueryLikeFilter {

        public QueryEndsWithFilter(String fieldName, String fieldValue) {
            super(fieldName, fieldValue);
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            boolean isFilterMatch = false;
            if (targetValue != null) {
                String stringVal = (String)targetValue;
                // Case-insensitive like StartsWith, so "Report.PDF" ends with ".pdf".
                if (stringVal.toLowerCase().endsWith(this.fieldValue.toLowerCase())) {
                    isFilterMatch = true;
                }
            }
            return isFilterMatch;
        }

        @Override
        public String toString() {
            return "QueryEndsWithFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    public static class QueryContainsFilter extends QueryLikeFilter {

        public QueryContainsFilter(String fieldName, String fieldValue) {
            super(fieldName, fieldValue);
        }

        @Override
        public boolean doMatchesFilter(Object targetValue) {
            boolean isFilterMatch = false;
            if (targetValue != null) {
                String stringVal = (String)targetValue;
                // Case-insensitive substring test, so "Environment" contains "IRON".
                if (stringVal.toLowerCase().contains(fieldValue.toLowerCase())) {
                    isFilterMatch = true;
                }
            }
            return isFilterMatch;
        }

        @Override
        public String toString() {
            return "QueryContainsFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
        }
    }

    //=======================================================================

    @Override
    public String toString() {
        // Lists the options but not applyTemplate or the caches.
        return "Query [top=" + top + ", skip=" + skip + ", selectList=" + selectList + ", orderByList=" + orderByList
                + ", filter=" + filter + "]";
    }

} // end Query.java
