/*
 * Holds the search criteria for one organization, together with paging (page size and skip count),
 * a list of sort entities, and a flag that records whether the parameters have been wrapped.
 * Subclasses supply the allowed sort column names and their own wrapParams logic. The helpers here
 * build LIKE patterns by surrounding a trimmed value with % signs, and turn text fragments into
 * Boolean filter values. Both the constructor and the setter ignore a null sort list and keep the
 * current one.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.dto.criteria.AbstractEntitySearchCriteria;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFilter extends AbstractEntitySearchCriteria {

    private static final Logger log = LoggerFactory.getLogger(AbstractFilter.class);

    /**
     * Starts empty, so validation and the getter see a list even when no sorting is given.
     */
    protected List<SortEntity> sortEntities = new ArrayList<>();
    protected int countOfObjectsOnPage;
    protected int countOfSkippedObjects;
    /**
     * Both constructors start this at false. It changes only through setAreParametersWrapped.
     */
    protected boolean areParametersWrapped;

    public AbstractFilter(String organizationId) {
        super(organizationId);
        this.areParametersWrapped = false;
    }

    public AbstractFilter(String organizationId, List<SortEntity> sortEntities, int countOfObjectsOnPage, int countOfSkippedObjects) {
        super(organizationId);
        this.countOfObjectsOnPage = countOfObjectsOnPage;
        this.countOfSkippedObjects = countOfSkippedObjects;
        if (sortEntities != null) {
            this.sortEntities = sortEntities;
        }
        this.areParametersWrapped = false;
    }

    public abstract void wrapParams();

    public abstract List<String> getPossibleColumnNames();

    /**
     * Throws ApplicationDaoException for the first sort entity whose column name is not in
     * getPossibleColumnNames. A null or empty list passes without calling that method.
     */
    public void validateSortEntitiesColumnNames() {
        if (CollectionUtils.isNotEmpty(sortEntities)) {
            List<String> possibleColumnNames = getPossibleColumnNames();

            for (SortEntity messageSort: sortEntities) {
                if (!possibleColumnNames.contains(messageSort.getColumnName())) {
                    throw new ApplicationDaoException(String.format("Column name %s is incorrect", messageSort.getColumnName()));
                }
            }
        }
    }

    public void setSortEntities(List<SortEntity> sortEntities) {
        if (sortEntities != null) {
            this.sortEntities = sortEntities;
        }
    }

    /**
     * Tests whether "true" or "false" contains the argument, ignoring case, rather than the
     * reverse. "TRU" gives true and "als" gives false. Null, or text found in neither word such as
     * "yes", gives null. "true" is tested first.
     */
    protected Boolean convertStringToBoolean(String partOfBoolean) {
        if (StringUtils.containsIgnoreCase("true", partOfBoolean)) {
            return true;
        } else if (StringUtils.containsIgnoreCase("false", partOfBoolean)) {
            return false;
        }
        return null;
    }

    /**
     * Null is returned as null. Every other value, blank ones included, goes to wrapParamIfNeeds.
     */
    protected String wrapParamForLikeStatementIfNeedsWithIgnoringNull(String paramValue) {
        if (Objects.isNull(paramValue)) {
            return null;
        }

        return wrapParamIfNeeds(paramValue);
    }

    protected String wrapParamForLikeStatementWithIgnoringNull(String paramValue) {
        return wrapParamForLikeStatementIfNeedsWithIgnoringNull(paramValue);
    }

    protected String wrapParamForLikeStatementWithIgnoringNullAndEmptyString(String paramValue) {
        return wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(paramValue);
    }

    /**
     * Blank values, null included, are returned unchanged rather than wrapped.
     */
    protected String wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(String paramValue) {
        if (StringUtils.isBlank(paramValue)) {
            return paramValue;
        }

        return wrapParamIfNeeds(paramValue);
    }

    /**
     * Requires a non-null value. It trims the value, then adds % at both ends only when neither
     * end already has one. " abc " becomes "%abc%", while " abc%" comes back trimmed as "abc%".
     */
    protected String wrapParamIfNeeds(String paramValue) {
        String value = paramValue.trim();
        if (!value.startsWith("%") && !value.endsWith("%")) {
            value = String.format("%%%s%%", value);
        }
        return value;
    }

    public List<SortEntity> getSortEntities() {
        return this.sortEntities;
    }

    public int getCountOfObjectsOnPage() {
        return this.countOfObjectsOnPage;
    }

    public int getCountOfSkippedObjects() {
        return this.countOfSkippedObjects;
    }

    public boolean isAreParametersWrapped() {
        return this.areParametersWrapped;
    }

    public void setCountOfObjectsOnPage(final int countOfObjectsOnPage) {
        this.countOfObjectsOnPage = countOfObjectsOnPage;
    }

    public void setCountOfSkippedObjects(final int countOfSkippedObjects) {
        this.countOfSkippedObjects = countOfSkippedObjects;
    }

    public void setAreParametersWrapped(final boolean areParametersWrapped) {
        this.areParametersWrapped = areParametersWrapped;
    }

    @Override
    public String toString() {
        return "AbstractFilter(sortEntities=" + getSortEntities() +
            ", countOfObjectsOnPage=" + getCountOfObjectsOnPage() +
            ", countOfSkippedObjects=" + getCountOfSkippedObjects() +
            ", areParametersWrapped=" + isAreParametersWrapped() + ")";
    }
}
