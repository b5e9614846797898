/*
 * Converts queries between three forms: fluent builder calls, a map of request parameters ($top,
 * $skip, $orderby, $select, $filter, filterid, applyTemplate), and a URI query string. An instance
 * wraps one Query and each chained call changes it in place. The static methods parse a parameter
 * map into a new Query, or write a Query back into such a map. Filter text is parsed in two
 * passes. First, regex matching turns each condition into a QueryFilter and replaces its text with
 * its list index. Then parenthesised groups are folded innermost-first into group filters appended
 * to the same list. Bad input is reported as InvalidParameterException carrying a message key.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query.OrderBy;
import com.fendenex.environet.evo.query.Query.QueryBetweenFilter;
import com.fendenex.environet.evo.query.Query.QueryContainsFilter;
import com.fendenex.environet.evo.query.Query.QueryEQFilter;
import com.fendenex.environet.evo.query.Query.QueryEndsWithFilter;
import com.fendenex.environet.evo.query.Query.QueryFilter;
import com.fendenex.environet.evo.query.Query.QueryGEFilter;
import com.fendenex.environet.evo.query.Query.QueryGTFilter;
import com.fendenex.environet.evo.query.Query.QueryGroupFilter;
import com.fendenex.environet.evo.query.Query.QueryInFilter;
import com.fendenex.environet.evo.query.Query.QueryIsNotNullFilter;
import com.fendenex.environet.evo.query.Query.QueryIsNullFilter;
import com.fendenex.environet.evo.query.Query.QueryLEFilter;
import com.fendenex.environet.evo.query.Query.QueryLTFilter;
import com.fendenex.environet.evo.query.Query.QueryNEFilter;
import com.fendenex.environet.evo.query.Query.QueryStartsWithFilter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fendenex.environet.evo.locale.svc.MessageKeys.*;

/**
 * Every instance method changes the single wrapped Query and returns this for chaining; build
 * hands back that same object, so later builder calls still affect it.
 */
public class QueryBuilder {

	public static final String TOP = "$top";
	public static final String SKIP = "$skip";
	public static final String ORDER_BY = "$orderby";
	public static final String SELECT = "$select";
	public static final String FILTER = "$filter";
	/**
	 * Names a filter kept by CachedQueryFilterService; a request may carry this or $filter, never
	 * both.
	 */
	public static final String FILTER_ID = "filterid";

	/**
	 * Read with Boolean.valueOf, so any value other than "true" in any letter case yields false.
	 */
	public static final String APPLY_TEMPLATE = "applyTemplate";

	private Query query;

	//--------------------------------------------------------------------------
	// Constructor(s)
	//--------------------------------------------------------------------------

	public QueryBuilder() {
		this.query = new Query();
	}

	/**
	 * The given query is changed directly rather than copied, and it must not be null because
	 * every builder method dereferences it.
	 */
	public QueryBuilder(Query queryToModify) {
		this.query = queryToModify;
	}

	//--------------------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------------------

	public Query build() {
		return query;
	}

	public QueryBuilder top(long top) {
		query.setTop(top);
		return this;
	}

	public QueryBuilder skip(long skip) {
		query.setSkip(skip);
		return this;
	}

	/**
	 * A null field leaves the query unchanged, and a null direction leaves the OrderBy default in
	 * place. The new entry is appended to the existing list in place, or a new list is created
	 * when there is none.
	 */
	public QueryBuilder orderBy(String field, OrderBy.OrderDir dir) {
		if (field != null) {
			OrderBy orderBy = new OrderBy();
			orderBy.setOrderBy(field);
			if (dir != null) {
				orderBy.setOrderDir(dir);
			}
			if (query.getOrderByList() != null) {
				query.getOrderByList().add(orderBy);
			}
			else {
				List<Query.OrderBy> orderByList = new ArrayList<>();
				orderByList.add(orderBy);
				query.setOrderByList(orderByList);
			}
		}
		return this;
	}

	/**
	 * An empty or null array is ignored. One filter on a query without a filter is stored bare. In
	 * every other case all given filters go into a new AND group, and any existing filter is added
	 * after them: existing A plus filter(B, C) gives AND(B, C, A).
	 */
	public QueryBuilder filter(QueryFilter... filters) {
		if (filters == null || filters.length <= 0) {
			return this;
		}
		if (query.getFilter() == null && filters.length <= 1) {
			query.setFilter(filters[0]);
		}
		else {
			Query.QueryGroupFilter queryGroupFilter = new Query.QueryGroupFilter(Query.QueryGroupFilter.QueryGroupJunction.AND, filters);
			if (query.getFilter() != null) {
				queryGroupFilter.addFilter(query.getFilter());
			}
			query.setFilter(queryGroupFilter);
		}
		return this;
	}

	/**
	 * New fields are placed before the existing ones, and duplicates are kept: select list [x]
	 * plus select("a", "b") becomes [a, b, x].
	 */
	public QueryBuilder select(String... selectFields) {
		if (selectFields != null) {
			List<String> selectList = new ArrayList<>();
			Collections.addAll(selectList, selectFields);
			if (query.getSelectList() != null) {
				selectList.addAll(query.getSelectList());
			}
			query.setSelectList(selectList);
		}
		return this;
	}

	public static Query buildFromRequestParameters(Map<String, String> requestParams) {
		return buildFromRequestParameters(requestParams, true);
	}

	public static Query buildFromRequestParametersNoPaging(Map<String, String> requestParams) {
		return buildFromRequestParameters(requestParams, false);
	}

	/**
	 * Keys are matched case-sensitively; a null map gives an empty Query. A non-numeric $top or
	 * $skip raises NumberFormatException from Long.parseLong, not InvalidParameterException.
	 */
	private static Query buildFromRequestParameters(Map<String, String> requestParams, boolean usePaging) {
		Query query = new Query();
		if (requestParams == null) {
			return query;
		}

		if (requestParams.containsKey(FILTER) && requestParams.containsKey(FILTER_ID)) {
			throw new InvalidParameterException(MessageKeys.QUERY_INCORRECT_PARAMETER_SPECIFICATION);
		}

		// Paging
		if (usePaging) {
			if (requestParams.containsKey(TOP)) {
				query.setTop(Long.parseLong(requestParams.get(TOP)));
			}
			if (requestParams.containsKey(SKIP)) {
				query.setSkip(Long.parseLong(requestParams.get(SKIP)));
			}
		}

		// Order by
		if (requestParams.containsKey(ORDER_BY)) {
			query.setOrderByList(parseOrderByString(requestParams.get(ORDER_BY)));
		}

		// Select
		if (requestParams.containsKey(SELECT)) {
			query.setSelectList(parseSelectString(requestParams.get(SELECT)));
		}

		// Filter
		if (requestParams.containsKey(FILTER_ID)) {
			// The cached filter text goes through the same parser as $filter, so the two follow
			// the same syntax rules.
			query.setFilter(getCachedFilter(requestParams.get(FILTER_ID)));
		} else if (requestParams.containsKey(FILTER)) {
			query.setFilter(parseFilterString(requestParams.get(FILTER)));
		}

		if (requestParams.containsKey(APPLY_TEMPLATE)) {
			query.setApplyTemplate(Boolean.valueOf(requestParams.get(APPLY_TEMPLATE)));
		}

		return query;
	}

	/**
	 * $top and $skip are always written, even when unset. Order-by, select and filter entries are
	 * written only when present, so the result can be fed back into buildFromRequestParameters.
	 */
	public static Map<String, String> toRequestParameters(Query query) {
		Map<String,String> requestParameters = new HashMap<>();
		if (query != null) {
			requestParameters.put(TOP, String.valueOf(query.getTop()));
			requestParameters.put(SKIP, String.valueOf(query.getSkip()));

			List<OrderBy> orderByList = query.getOrderByList();
			if (orderByList != null && orderByList.size() > 0) {
				String orderByString = "";
				for (int i = 0; i < orderByList.size(); i++) {
					OrderBy orderBy = orderByList.get(i);
					if (i > 0) 
						orderByString += ",";
					String orderByField = orderBy.getOrderBy();
					// Dotted paths are quoted because parseOrderByString removes quotes again;
					// [a.b, c] becomes "'a.b' <dir>,c <dir>".
					if (orderByField.contains(".")) 
						orderByField = "'" + orderByField + "'";
					orderByString += orderByField + " " + orderBy.getOrderDir();
				}
				requestParameters.put(ORDER_BY, orderByString);
			}

			List<String> selectList = query.getSelectList();
			if (selectList != null && selectList.size() > 0) {
				requestParameters.put(SELECT, StringUtils.join(query.getSelectList(), ",", true));
			}

			QueryFilter queryFilter = query.getFilter();
			if (queryFilter != null) {
				requestParameters.put(FILTER, getFilterString(queryFilter));
			}
		}
		return requestParameters;
	}

	/**
	 * Leaves the URI unchanged when it or the map is null or empty. Each value is URL-encoded as
	 * UTF-8. Keys are lower-cased only to recognise the five query keys, and those are emitted in
	 * canonical spelling after all other parameters, in the fixed order top, skip, orderby,
	 * select, filter.
	 */
	public static String addParametersToUri(String uriStr, Map<String, String> parameters) {
		if (!(uriStr == null || parameters == null || parameters.isEmpty())) {
			List<String> params = new ArrayList<>();
			String top = null;
			String skip = null;
			String orderBy = null;
			String select = null;
			String filter = null;
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				String value = URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8);
				// "$TOP" also lands in the TOP case and is written as "$top"; unrecognised keys
				// keep their original spelling.
				switch (entry.getKey().toLowerCase()) {
				case TOP:
					top = TOP + "=" + value;
					break;
				case SKIP:
					skip = SKIP + "=" + value;
					break;
				case ORDER_BY:
					orderBy = ORDER_BY + "=" + value;
					break;
				case SELECT:
					select = SELECT + "=" + value;
					break;
				case FILTER:
					filter = FILTER + "=" + value;
					break;
				default:
					params.add(entry.getKey() + "=" + value);
				}
			}
			if (top != null) {
				params.add(top);
			}
			if (skip != null) {
				params.add(skip);
			}
			if (orderBy != null) {
				params.add(orderBy);
			}
			if (select != null) {
				params.add(select);
			}
			if (filter != null) {
				params.add(filter);
			}
			// "/items?x=1" with {$top=10} becomes "/items?x=1&$top=10"; "/items" becomes
			// "/items?$top=10".
			if (uriStr.contains("?")) {
				uriStr += "&";
			}
			else {
				uriStr += "?";
			}
			uriStr += StringUtils.join(params, "&", true);
		}
		return uriStr;
	}

	/**
	 * Keeps only the first value per key and drops keys whose value list is empty.
	 */
	public static Map<String, String> toSingleValueMap(Map<String, List<String>> requestParams) {
		Map<String,String> map = new HashMap<>();
		for (String key : requestParams.keySet()) {
			List<String> values = requestParams.get(key);
			if (!values.isEmpty()) {
				map.put(key, values.get(0));
			}
		}
		return map;
	}

	//**************************************************************************
	// Private Methods
	//**************************************************************************

	private static Query.QueryFilter getCachedFilter(String filterIdAsString) {
		long filterId;
		try {
			filterId = Long.parseLong(filterIdAsString);
		}
		catch (NumberFormatException e) {
			throw new InvalidParameterException(QUERY_INVALID_FILTER_ID, e, new Object[]{filterIdAsString});
		}
		CachedQueryFilter filter = CachedQueryFilterService.getAndRemoveCachedFilter(filterId);
		if (filter == null) {
			throw new InvalidParameterException(QUERY_FILTER_ID_NOT_FOUND, filterIdAsString);
		}
		return parseFilterString(filter.getFilterString());
	}

	/**
	 * Splits on commas, trimming whitespace around them. Each segment must fully match a bare name
	 * (word characters and dots) or a quoted name (which may also hold spaces and hyphens),
	 * optionally followed by one space and asc or desc in any case. "'a.b' desc, name" yields a.b
	 * with descending order, then name with the default order. An empty string yields one empty
	 * segment, which fails the match.
	 */
	private static List<OrderBy> parseOrderByString(String orderByString) {
		List<OrderBy> orderByList = null;
		if (orderByString != null) {
			String[] orderBySegments = orderByString.split("\\s*,\\s*");
			if (orderBySegments.length > 0) {
				orderByList = new ArrayList<>();
				for (String orderBySegment : orderBySegments) {
					String orderByParamsMatcher = "([\\w\\.]+|'[\\w\\.\\s\\-]+')(?:\\s(asc|desc))?";
					List<String> orderByParams = getRegexGroups(orderBySegment, orderByParamsMatcher);
					// getRegexGroups returns both groups on a match and nothing otherwise, so this
					// check is what rejects a segment that does not match.
					if (orderByParams.size() < 1 || orderByParams.size() > 2) {
						throw new InvalidParameterException(QUERY_INVALID_ORDER_BY_SEGMENT, orderBySegment);
					}
					String orderByNamePath = orderByParams.get(0).replace("'", "");
					validateFieldNamePath(orderByNamePath);
					OrderBy orderBy = new OrderBy();
					orderBy.setOrderBy(orderByNamePath);
					// The direction group is null when the segment names only a field.
					if (orderByParams.size() > 1 && orderByParams.get(1) != null) {
						OrderBy.OrderDir orderDir = CommonUtils.enumLookup(orderByParams.get(1), OrderBy.OrderDir.class);
						if (orderDir == null) {
							throw new InvalidParameterException(QUERY_INVALID_ORDER_BY_DIRECTION, orderByParams.get(1));
						}
						orderBy.setOrderDir(orderDir);
					}
					orderByList.add(orderBy);
				}
			}
		}
		return orderByList;
	}

	/**
	 * Only commas separate fields, every quote is stripped, and the dot-placement check is the
	 * only validation applied to each name.
	 */
	private static List<String> parseSelectString(String selectString) {
		List<String> selectList = null;
		if (selectString != null) {
			String[] selectSegments = selectString.split("\\s*,\\s*");
			if (selectSegments.length > 0) {
				selectList = new ArrayList<>();
				for (String selectSegment : selectSegments) {
					String selectField = selectSegment.replace("'", "");
					validateFieldNamePath(selectField);
					selectList.add(selectField);
				}
			}
		}
		return selectList;
	}

	/**
	 * Returns null for null or blank input; otherwise the result is the root filter of the parsed
	 * expression.
	 */
	private static QueryFilter parseFilterString(String filterString) {
		QueryFilter queryFilter = null;
		if (!(filterString == null || filterString.trim().isEmpty())) {
			// Filter parts without any operators
			String conditionMatcher = "(contains|startswith|endswith|between|in|isnull|isnotnull)\\(.+?\\)|([\\w\\.]+|'[\\w\\.\\s]+')\\s(eq|ne|gt|ge|lt|le)\\s([\\w\\.]+|'.*?')";
			// Get all the filter parts
			List<String> filters = getRegexMatches(filterString, conditionMatcher);
			if (filters == null || filters.isEmpty()) {
				throw new InvalidParameterException(QUERY_INVALID_FILTER_PARAMETER, filterString);
			}
			List<QueryFilter> queryFilters = new ArrayList<>();
			for (String filter : filters) {
				QueryFilter qf = getQueryFilterFromFilterSegment(filter);
				if (qf != null) {
					queryFilters.add(qf);
				}
			}

			// At this point: replace all filter parts with array index (needed for grouping)
			filterString = replaceWithIndex(filterString, conditionMatcher);

			if (queryFilters.size() == 1) {
				// With one condition only digits, whitespace and lower-case and/or may remain, so
				// "(a eq 1)" is rejected for its leftover "()" and "AND" is rejected because the
				// removal is case-sensitive.
				String checkFilterString = filterString.replaceAll("[0-9]|\\s|and|or","");
				if (!"".equals(checkFilterString)) {
					throw new InvalidParameterException(QUERY_INVALID_FILTER_PARAMETER, checkFilterString);
				}
				queryFilter = queryFilters.get(0);
			}
			else {
				// Each pass resolves one group. The first ")" and the nearest "(" before it bound
				// an innermost group, and the group is replaced by queryFilters.size(), the index
				// it will occupy once appended. For "0 and (1 or 2)", pass one appends OR(1,2) at
				// index 3 and leaves "0 and 3". Pass two finds no ")" and appends AND(0,3) at
				// index 4.
				boolean testNextLevel = true;
				while (testNextLevel) {
					String groupString;
					int closeParenIndex = filterString.indexOf(")");
					if (closeParenIndex != -1) {
						int openParenIndex = filterString.lastIndexOf("(", closeParenIndex);
						if (openParenIndex == -1) {
							throw new InvalidParameterException(QUERY_INVALID_FILTER_UNBALANCED_PARENTHESES, filterString);
						}
						groupString = filterString.substring(openParenIndex + 1, closeParenIndex);
						filterString = filterString.substring(0, openParenIndex) + queryFilters.size() + filterString.substring(closeParenIndex + 1);
					} else {
						groupString = filterString;
						testNextLevel = false;
					}
					String checkGroupString = groupString.replaceAll("[0-9]|\\s|and|or","");
					if (!"".equals(checkGroupString)) {
						throw new InvalidParameterException(QUERY_INVALID_GROUPING_CHARACTERS, checkGroupString);
					}
					// A single level may not mix junctions; "0 and 1 or 2" must be written with
					// parentheses.
					if (groupString.contains("and") && groupString.contains("or")) {
						throw new InvalidParameterException(QUERY_INVALID_FILTER_GROUPING);
					}
					List<String> filterIndexes = getRegexMatches(groupString, "[0-9]+");
					if (filterIndexes.size() == 1) {
						// A group holding one index, as in "(2)", re-adds that same filter so the
						// new index still resolves.
						queryFilters.add(queryFilters.get(Integer.parseInt(filterIndexes.get(0))));
					} else {
						QueryGroupFilter.QueryGroupJunction junction;
						if (groupString.contains("or")) {
							junction = QueryGroupFilter.QueryGroupJunction.OR;
						} else {
							junction = QueryGroupFilter.QueryGroupJunction.AND;
						}
						QueryGroupFilter group = new QueryGroupFilter(junction);
						for (String filterIndex : filterIndexes) {
							group.addFilter(queryFilters.get(Integer.parseInt(filterIndex)));
						}
						queryFilters.add(group);
					}
				}
				// The last filter appended is the outermost group, or the whole expression when it
				// had no parentheses.
				queryFilter = queryFilters.get(queryFilters.size()-1);
			}
		}
		return queryFilter;
	}

	/**
	 * Turns one matched segment into a filter. A segment with a word followed by "(" is treated as
	 * a function, and anything else as a binary comparison.
	 */
	private static QueryFilter getQueryFilterFromFilterSegment(String filterSegment) {
		QueryFilter queryFilter;
		String complexFilterMatcher = "^\\w+\\(.*";

		if (filterSegment.matches(complexFilterMatcher)) {
			int parenIndex = filterSegment.indexOf("(");
			String operator = filterSegment.substring(0, parenIndex);

			int start = parenIndex + 1;
			int end = filterSegment.indexOf(")");
			if (end < start) {
				throw new InvalidParameterException(QUERY_INVALID_FILTER_UNBALANCED_PARENTHESES, filterSegment);
			}
			// "(?<param>'.*?'|[^',\s]+)(,|$)"
			String groupName = "param";
			// Arguments are taken from between the first "(" and the first ")". Each argument is a
			// quoted string or a run free of quotes, commas and whitespace, and is ended by a
			// comma or the end of the text. "between(temp, 1, 2.5)" yields temp, 1 and 2.5.
			List<String> filterParams = StringUtils.getRegexNamedGroup(filterSegment.substring(start, end), "(?<" + groupName + ">'.*?'|[^',\\s]+)(,|$)", groupName);
			if (filterParams.size() == 0) {
				throw new InvalidParameterException(QUERY_INVALID_FILTER_EMPTY_PARENTHESES, filterSegment);
			}
			// The first argument is always the field path; the remaining ones are values, checked
			// and then converted to Long, Double, Boolean, Date or String.
			String filterNamePath = filterParams.get(0).replace("'", "");
			validateFieldNamePath(filterNamePath);
			List<Object> convertedToTypeList = new ArrayList<>();
			if (filterParams.size() > 1) {
				for (int i = 1; i < filterParams.size(); i++) {
					validateFilterValue(filterParams.get(i));
					convertedToTypeList.add(convertValueToType(filterParams.get(i)));
				}
			}
			// The value count is fixed per function: one for the three text functions, two for
			// between, at least one for in, and none for isnull and isnotnull.
			if ("startswith".equalsIgnoreCase(operator)) {
				if (convertedToTypeList.size() != 1) {
					throw new InvalidParameterException(QUERY_INCORRECT_VALUE_COUNT, 1, filterSegment);
				}
				queryFilter = new QueryStartsWithFilter(filterNamePath, (String) convertedToTypeList.get(0));
			} else if ("endswith".equalsIgnoreCase(operator)) {
				if (convertedToTypeList.size() != 1) {
					throw new InvalidParameterException(QUERY_INCORRECT_VALUE_COUNT, 1, filterSegment);
				}
				queryFilter = new QueryEndsWithFilter(filterNamePath, (String) convertedToTypeList.get(0));
			} else if ("contains".equalsIgnoreCase(operator)) {
				if (convertedToTypeList.size() != 1) {
					throw new InvalidParameterException(QUERY_INCORRECT_VALUE_COUNT, 1, filterSegment);
				}
				queryFilter = new QueryContainsFilter(filterNamePath, (String) convertedToTypeList.get(0));
			} else if ("between".equalsIgnoreCase(operator)) {
				if (convertedToTypeList.size() != 2) {
					throw new InvalidParameterException(QUERY_INCORRECT_VALUE_COUNT, 2, filterSegment);
				}
				queryFilter = new QueryBetweenFilter(filterNamePath, convertedToTypeList.get(0), convertedToTypeList.get(1));
			} else if ("in".equalsIgnoreCase(operator)) {
				if (convertedToTypeList.size() == 0) {
					throw new InvalidParameterException(QUERY_MISSING_FIELD_VALUE, filterSegment);
				}
				queryFilter = new QueryInFilter(filterNamePath, convertedToTypeList);
			} else if ("isnull".equalsIgnoreCase(operator)) {
				if (convertedToTypeList.size() != 0) {
					throw new InvalidParameterException(QUERY_INCORRECT_VALUE_COUNT, 0, filterSegment);
				}
				queryFilter = new QueryIsNullFilter(filterNamePath);
			} else if ("isnotnull".equalsIgnoreCase(operator)) {
				if (convertedToTypeList.size() != 0) {
					throw new InvalidParameterException(QUERY_INCORRECT_VALUE_COUNT, 0, filterSegment);
				}
				queryFilter = new QueryIsNotNullFilter(filterNamePath);
			} else {
				throw new InvalidParameterException(QUERY_INVALID_FILTER_OPERATOR, filterSegment);
			}
		}
		else {
			// Filter parts (without any operators)
			String filterParamsMatcher = "([\\w\\.]+|'[\\w\\.\\s]+')\\s(eq|ne|gt|ge|lt|le)\\s([\\w\\.]+|'.*?')";
			// On a match there are always three groups: field, operator and value. "'a.b' ge 10"
			// gives a GE filter on a.b with the Long 10.
			List<String> filterParams = getRegexGroups(filterSegment, filterParamsMatcher);
			if (filterParams.size() != 3) {
				throw new InvalidParameterException(QUERY_INVALID_FILTER_INCORRECT_COUNT, filterSegment);
			}
			String filterNamePath = filterParams.get(0).replace("'", "");
			validateFieldNamePath(filterNamePath);
			String operator = filterParams.get(1);
			String value = filterParams.get(2);
			validateFilterValue(value);
			Object convertedToType = value != null ? convertValueToType(value) : null;
			if ("eq".equalsIgnoreCase(operator)) {
				queryFilter = new QueryEQFilter(filterNamePath, convertedToType);
			} else if ("ne".equalsIgnoreCase(operator)) {
				queryFilter = new QueryNEFilter(filterNamePath, convertedToType);
			} else if ("gt".equalsIgnoreCase(operator)) {
				queryFilter = new QueryGTFilter(filterNamePath, convertedToType);
			} else if ("ge".equalsIgnoreCase(operator)) {
				queryFilter = new QueryGEFilter(filterNamePath, convertedToType);
			} else if ("lt".equalsIgnoreCase(operator)) {
				queryFilter = new QueryLTFilter(filterNamePath, convertedToType);
			} else if ("le".equalsIgnoreCase(operator)) {
				queryFilter = new QueryLEFilter(filterNamePath, convertedToType);
			} else {
				throw new InvalidParameterException(QUERY_INVALID_FILTER_OPERATOR, filterSegment);
			}
		}

		return queryFilter;
	}

	/**
	 * Recursively writes a filter in the syntax parseFilterString reads. Dotted field names are
	 * quoted, and a group with more than one child is wrapped in parentheses with its lower-cased
	 * junction between children. AND(a eq 1, OR(b eq 'x', c gt 2)) becomes "(a eq 1 and (b eq 'x'
	 * or c gt 2))". A filter type not listed here yields an empty string.
	 */
	private static String getFilterString(QueryFilter queryFilter) {
		String filterString = "";

		String fieldName = queryFilter.getFieldName();
		if (fieldName != null && fieldName.contains(".")) {
			fieldName = "'" + fieldName + "'";
		}

		if (queryFilter instanceof QueryGroupFilter) {
			List<QueryFilter> filterList = ((QueryGroupFilter)queryFilter).getFilterList();
			if (filterList.size() > 1) {
				filterString += "(";
			}
			for (int i = 0; i < filterList.size(); i++) {
				QueryFilter filter = filterList.get(i);
				if (i>0) 
					filterString += " " + ((QueryGroupFilter)queryFilter).getJunction().toString().toLowerCase() + " ";
				filterString += getFilterString(filter);
			}
			if (filterList.size() > 1) {
				filterString += ")";
			}
		}
		else if (queryFilter instanceof QueryEQFilter) {
			filterString = fieldName + " eq " + convertValueToString(((QueryEQFilter)queryFilter).getFieldValue());
		}
		else if (queryFilter instanceof QueryNEFilter) {
			filterString = fieldName + " ne " + convertValueToString(((QueryNEFilter)queryFilter).getFieldValue());
		}
		else if (queryFilter instanceof QueryLTFilter) {
			// lt and le write the filter's high bound, while gt and ge write its low bound.
			filterString = fieldName + " lt " + convertValueToString(((QueryLTFilter)queryFilter).getHighValue());
		}
		else if (queryFilter instanceof QueryGTFilter) {
			filterString = fieldName + " gt " + convertValueToString(((QueryGTFilter)queryFilter).getLowValue());
		}
		else if (queryFilter instanceof QueryLEFilter) {
			filterString = fieldName + " le " + convertValueToString(((QueryLEFilter)queryFilter).getHighValue());
		}
		else if (queryFilter instanceof QueryGEFilter) {
			filterString = fieldName + " ge " + convertValueToString(((QueryGEFilter)queryFilter).getLowValue());
		}
		else if (queryFilter instanceof QueryInFilter) {
			List<?> values = ((QueryInFilter)queryFilter).getList();
			filterString += "in(" + fieldName;
			for (Object value : values) {
				filterString += ", " + convertValueToString(value);
			}
			filterString += ")";
		}
		else if (queryFilter instanceof QueryBetweenFilter) {
			filterString += "between(" + fieldName + ", "
				+ convertValueToString(((QueryBetweenFilter)queryFilter).getLowValue()) + ", "
				+ convertValueToString(((QueryBetweenFilter)queryFilter).getHighValue()) + ")";
		}
		else if (queryFilter instanceof QueryIsNullFilter) {
			filterString += "isnull(" + fieldName + ")";
		}
		else if (queryFilter instanceof QueryIsNotNullFilter) {
			filterString += "isnotnull(" + fieldName + ")";
		}
		else if (queryFilter instanceof QueryStartsWithFilter) {
			// The three text functions quote the stored value directly rather than going through
			// convertValueToString.
			filterString += "startswith(" + fieldName + ", '" + ((QueryStartsWithFilter)queryFilter).getFieldValue() + "')";
		}
		else if (queryFilter instanceof QueryEndsWithFilter) {
			filterString += "endswith(" + fieldName + ", '" + ((QueryEndsWithFilter)queryFilter).getFieldValue() + "')";
		}
		else if (queryFilter instanceof QueryContainsFilter) {
			filterString += "contains(" + fieldName + ", '" + ((QueryContainsFilter)queryFilter).getFieldValue() + "')";
		}

		return filterString;
	}

	/**
	 * Matches are found in the unchanged input, and each match's text is replaced in the output by
	 * a running counter. The numbering therefore follows the same order as getRegexMatches, so "a
	 * eq 1 or b eq 2" becomes "0 or 1".
	 */
	private static String replaceWithIndex(String input, String regex) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);

		String output = input;
		int count = 0;
		while(matcher.find()) {
			output = output.replace(input.substring(matcher.start(), matcher.end()), Integer.toString(count));
			count++;
		}

		return output;
	}

	/**
	 * Collects every non-overlapping, case-insensitive match in order; the result is empty, never
	 * null, when nothing matches.
	 */
	private static List<String> getRegexMatches(String input, String regex) {
		List<String> matches = new ArrayList<>();

		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		while(matcher.find()) {
			matches.add(input.substring(matcher.start(), matcher.end()));
		}

		return matches;
	}

	/**
	 * The whole input must match. Every capture group is returned, with null for optional groups
	 * that took no part, and no match gives an empty list.
	 */
	private static List<String> getRegexGroups(String input, String regex) {
		List<String> matches = new ArrayList<>();

		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		if(matcher.matches()) {
			for (int i = 1; i <= matcher.groupCount(); i++) {
				matches.add(matcher.group(i));
			}
		}

		return matches;
	}

	/**
	 * Rejects a path that starts or ends with a dot or has an empty segment such as "a..b"; null
	 * and empty paths pass.
	 */
	private static void validateFieldNamePath(String fieldNamePath) {
		boolean isValid = true;
		if (fieldNamePath != null) {
			if (fieldNamePath.startsWith(".") || fieldNamePath.endsWith(".") || fieldNamePath.contains("..")) {
				isValid = false;
			}
		}
		if (!isValid) {
			throw new InvalidParameterException(QUERY_INVALID_FIELD_NAME_PATH, fieldNamePath);
		}
	}

	/**
	 * Unquoted values must be true or false in any case, a number with a dot that parses as a
	 * Double, or otherwise a Long. So "1.5e3" is accepted, while "1e5" has no dot, fails as a Long
	 * and is rejected.
	 */
	private static void validateFilterValue(String value) {
		// Quoted values are accepted as they are
		if (value != null && !value.contains("'")) {
			String valueNoQuotes = value.replace("'", "");
			boolean isValid;
			if ("true".equals(valueNoQuotes.toLowerCase())) {
				isValid = true;
			} else if ("false".equals(valueNoQuotes.toLowerCase())){
				isValid = true;
			} else if (valueNoQuotes.contains(".")) {
				try {
					Double.valueOf(valueNoQuotes);
					isValid = true;
				} catch (NumberFormatException nfe) {
					isValid = false;
				}
			} else {
				try {
					Long.valueOf(valueNoQuotes);
					isValid = true;
				} catch (NumberFormatException nfe) {
					isValid = false;
				}
			}
			if (!isValid) {
				throw new InvalidParameterException(QUERY_INVALID_FILTER_VALUE_UNQUOTED, value);
			}
		}
	}

	/**
	 * Uses the same type rules as validateFilterValue, and the result is cast to whatever type the
	 * caller expects. "42" gives 42L, "4.2" gives 4.2D, and "TRUE" gives Boolean.TRUE.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T convertValueToType(String value) {
		if (value.contains("'")) {
			// Quoted string: either an ISO 8601 date or plain text
			String trimmedString = value.replaceAll("'", "");
			T result =  (T) DateTimeUtils.getDateFromIso8601String(trimmedString);
			if (result == null) {
				result = (T)trimmedString;
			}
			return result;
		}
		if ("true".equals(value.toLowerCase())) {
			return (T) Boolean.TRUE ;
		}
		else if ("false".equals(value.toLowerCase())){
			return (T) Boolean.FALSE;
		}
		else if (value.contains(".")) {
			try {
				return (T) Double.valueOf(value);
			} catch (NumberFormatException nfe) {
				throw new InvalidParameterException(QUERY_INVALID_FILTER_VALUE_UNQUOTED, value);
			}
		} else {
			try {
				return (T) Long.valueOf(value);
			} catch (NumberFormatException nfe) {
				throw new InvalidParameterException(QUERY_INVALID_FILTER_VALUE_UNQUOTED, value);
			}
		}
	}

	/**
	 * Numbers and booleans are written bare and dates as quoted ISO 8601 text, so
	 * convertValueToType reads them back as the same type. Any other object, null included, is
	 * quoted via String.valueOf.
	 */
	private static String convertValueToString(Object object) {
		String stringValue;
		if (object instanceof Long) {
			stringValue = String.valueOf(object);
		}
		else if (object instanceof Double) {
			stringValue = String.valueOf(object);
		}
		else if (object instanceof Boolean) {
			stringValue = String.valueOf(object);
		}
		else if (object instanceof Date) {
			stringValue = "'" + DateTimeUtils.getIso8601TimeStamp((Date)object) + "'";
		}
		else {
			stringValue = "'" + String.valueOf(object) + "'";
		}
		return stringValue;
	}
}
