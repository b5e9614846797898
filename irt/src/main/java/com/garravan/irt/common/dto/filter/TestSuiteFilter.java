/*
 * Carries paging, sorting and text or flag criteria for listing test suites. An instance is
 * created either directly from an organization id or through the nested TestSuiteFilterBuilder,
 * which fills one instance through its setters. Before use, wrapParams rewrites the three text
 * criteria with the inherited like-statement helper. addDefaultSortsIfNecessary falls back to
 * newest-first by creation date when no sort was requested.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.commons.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString(callSuper = true)
public class TestSuiteFilter extends AbstractFilter {

    /**
     * Shared by the column list and the default sort, so both use the same column name.
     */
    private static final String CREATION_DATE = "CREATION_DATE";
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        CREATION_DATE,
        "CREATED_BY",
        "TITLE",
        "TICKET_TITLE",
        "TEST_CASES_COUNT",
        "TOTAL_RUNS",
        "LAST_RESULT",
        "INBOUND_MESSAGES_COUNT",
        "RECORDING_REQUESTS_COUNT",
        "SCHEDULED",
        "EMAIL_NOTIFICATION",
        "USE_DEFAULT_TEST_SYSTEMS");

    private String title;
    private String createdBy;
    private String ticketTitle;
    /**
     * Boxed, so each flag may be left null as well as true or false.
     */
    private Boolean scheduled;
    private Boolean emailNotification;
    private Boolean useDefaultTestSystems;
    private Boolean onlyNonTicketRelatedTestingTemplates;

    public TestSuiteFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Only title, createdBy and ticketTitle are rewritten; the Boolean flags are left as set.
     */
    public void wrapParams() {
        title = wrapParamForLikeStatementWithIgnoringNull(title);
        createdBy = wrapParamForLikeStatementWithIgnoringNull(createdBy);
        ticketTitle = wrapParamForLikeStatementWithIgnoringNull(ticketTitle);
    }

    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    /**
     * The column-name map built from sortEntities is only checked for emptiness, so any existing
     * sort on any column suppresses the default. With none, one CREATION_DATE DESC entry is
     * appended to sortEntities itself, which must therefore accept add.
     */
    public void addDefaultSortsIfNecessary() {
        Map<String, SortEntity> sortEntityMap = Utils.buildIdToObjectMap(sortEntities, SortEntity::getColumnName);
        if (sortEntityMap.isEmpty()) {
            sortEntities.add(new SortEntity(CREATION_DATE, SortEntity.SortDirection.DESC));
        }
    }

    /**
     * Each setter writes straight into one filter created in the constructor, and build returns
     * that same instance. Later builder calls therefore still change a filter already returned,
     * and repeated build calls return one shared object.
     */
    public static final class TestSuiteFilterBuilder {

        private final TestSuiteFilter testSuiteFilter;

        public TestSuiteFilterBuilder(String organizationId) {
            testSuiteFilter = new TestSuiteFilter(organizationId);
        }

        public TestSuiteFilterBuilder sortEntities(List<SortEntity> sortEntities) {
            testSuiteFilter.setSortEntities(sortEntities);
            return this;
        }

        public TestSuiteFilterBuilder countOfObjectsOnPage(int countOfObjectsOnPage) {
            testSuiteFilter.setCountOfObjectsOnPage(countOfObjectsOnPage);
            return this;
        }

        public TestSuiteFilterBuilder countOfSkippedObjects(int countOfSkippedObjects) {
            testSuiteFilter.setCountOfSkippedObjects(countOfSkippedObjects);
            return this;
        }

        public TestSuiteFilterBuilder title(String title) {
            testSuiteFilter.setTitle(title);
            return this;
        }

        public TestSuiteFilterBuilder createdBy(String createdBy) {
            testSuiteFilter.setCreatedBy(createdBy);
            return this;
        }

        public TestSuiteFilterBuilder ticketTitle(String ticketTitle) {
            testSuiteFilter.setTicketTitle(ticketTitle);
            return this;
        }

        public TestSuiteFilterBuilder scheduled(Boolean scheduled) {
            testSuiteFilter.setScheduled(scheduled);
            return this;
        }

        public TestSuiteFilterBuilder emailNotification(Boolean emailNotification) {
            testSuiteFilter.setEmailNotification(emailNotification);
            return this;
        }

        public TestSuiteFilterBuilder useDefaultTestSystems(Boolean useDefaultTestSystems) {
            testSuiteFilter.setUseDefaultTestSystems(useDefaultTestSystems);
            return this;
        }

        public TestSuiteFilterBuilder onlyNonTicketRelatedTestingTemplates(Boolean onlyNonTicketRelatedTestingTemplates) {
            testSuiteFilter.setOnlyNonTicketRelatedTestingTemplates(onlyNonTicketRelatedTestingTemplates);
            return this;
        }

        public TestSuiteFilter build() {
            return testSuiteFilter;
        }

    }

}
